/*
 * One ClientHandler runs per accepted socket on its own thread, owning that socket's buffered
 * streams and a per-channel map of partly read commands. The consumer registry and handler set
 * live in AmqpMockServer and are shared by all clients. As a result, a publish from this client
 * writes directly to the output streams of consuming clients, which is why every write goes
 * through IOUtils and its per-stream lock. stop() can run twice, from the server and from run()'s
 * finally, and each of its steps tolerates repeating.
 */
package io.github.mirafen.amqp.mock;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.impl.AMQCommand;
import com.rabbitmq.client.impl.AMQContentHeader;
import com.rabbitmq.client.impl.AMQImpl;
import com.rabbitmq.client.impl.Frame;
import com.rabbitmq.client.impl.LongStringHelper;
import com.rabbitmq.client.impl.Method;

import io.github.mirafen.amqp.mock.dto.QueueConsumer;
import io.github.mirafen.amqp.mock.dto.ServerConfig;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.handlers.NotImplementHandler;
import io.github.mirafen.amqp.mock.handlers.basic.BasicAck;
import io.github.mirafen.amqp.mock.handlers.basic.BasicCancel;
import io.github.mirafen.amqp.mock.handlers.basic.BasicConsume;
import io.github.mirafen.amqp.mock.handlers.channel.ChannelClose;
import io.github.mirafen.amqp.mock.handlers.channel.ChannelOpen;
import io.github.mirafen.amqp.mock.handlers.connection.ConnectionClose;
import io.github.mirafen.amqp.mock.handlers.connection.ConnectionOpen;
import io.github.mirafen.amqp.mock.handlers.connection.ConnectionStartOk;
import io.github.mirafen.amqp.mock.handlers.connection.ConnectionTuneOk;
import io.github.mirafen.amqp.mock.handlers.exchange.ExchangeDeclare;
import io.github.mirafen.amqp.mock.handlers.queue.QueueBind;
import io.github.mirafen.amqp.mock.handlers.queue.QueueDeclare;
import io.github.mirafen.amqp.mock.handlers.tx.TxCommit;
import io.github.mirafen.amqp.mock.handlers.tx.TxSelect;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static java.util.Map.entry;

/**
 * Serves one client connection: reads the protocol header, sends connection.start, then reads
 * frames and hands each whole method to its handler. Any IOException, including the one from
 * NotImplementHandler, ends this client only.
 */
public class ClientHandler implements Runnable {
    /**
     * Looked up by exact runtime class, so any method not listed, such as queue.delete, falls to
     * NOT_IMPLEMENTED. The handlers are shared by all clients and get per-client state only
     * through the ClientHandler argument. Basic.Publish is absent because handleCommand intercepts
     * it first.
     */
    private static final Map<Class<? extends Method>, IMethodHandler<?>> HANDLERS = Map.ofEntries(
            entry(AMQImpl.Connection.StartOk.class, new ConnectionStartOk()),
            entry(AMQImpl.Connection.TuneOk.class, new ConnectionTuneOk()),
            entry(AMQImpl.Connection.Open.class, new ConnectionOpen()),
            entry(AMQImpl.Connection.Close.class, new ConnectionClose()),
            entry(AMQImpl.Channel.Open.class, new ChannelOpen()),
            entry(AMQImpl.Channel.Close.class, new ChannelClose()),
            entry(AMQImpl.Exchange.Declare.class, new ExchangeDeclare()),
            entry(AMQImpl.Queue.Declare.class, new QueueDeclare()),
            entry(AMQImpl.Queue.Bind.class, new QueueBind()),
            entry(AMQImpl.Basic.Consume.class, new BasicConsume()),
            entry(AMQImpl.Basic.Ack.class, new BasicAck()),
            entry(AMQImpl.Basic.Cancel.class, new BasicCancel()),
            entry(AMQImpl.Tx.Select.class, new TxSelect()),
            entry(AMQImpl.Tx.Commit.class, new TxCommit()));
    private static final IMethodHandler<?> NOT_IMPLEMENTED = new NotImplementHandler();

    private final AmqpMockServer server;
    private final Socket socket;
    private final DataInputStream dataInputStream;
    private final DataOutputStream dataOutputStream;

    public ClientHandler(AmqpMockServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        // Nothing reaches the client until a flush, which IOUtils does after each write; other
        // clients' threads also write to this output stream when they publish to a queue this
        // client consumes.
        this.dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public ServerConfig getServerConfig() {
        return server.getServerConfig();
    }

    public DataOutputStream getDataOutputStream() {
        return dataOutputStream;
    }

    /**
     * computeIfAbsent creates a queue's list once even under concurrent registration, and the
     * copy-on-write list lets publish iterate while entries change. Duplicates are kept: consuming
     * one queue twice on channel 1 makes each publish arrive twice on that channel.
     */
    public void registerQueueConsumer(int channelNumber, String queue) {
        server.getQueueConsumers().computeIfAbsent(queue, q -> new CopyOnWriteArrayList<>())
                .add(new QueueConsumer(channelNumber, this));
    }

    public void unregisterQueueConsumers(int channelNumber) {
        removeQueueConsumers(consumer -> consumer.getChannelNumber() == channelNumber);
    }

    private void removeQueueConsumers(Predicate<QueueConsumer> filter) {
        // The identity check spares other connections' consumers that use the same channel number;
        // lists emptied here stay in the map.
        server.getQueueConsumers().values()
                .forEach(consumers -> consumers.removeIf(c -> c.getClientHandler() == this && filter.test(c)));
    }

    /**
     * Closes the connection and drops every consumer this client registered.
     */
    public void stop() {
        server.getClientHandlers().remove(this);
        removeQueueConsumers(consumer -> true);
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed
        }
    }

    @Override
    public void run() {
        try {
            dataInputStream.readFully(new byte[8]); // "AMQP" 0 0 9 1
            AMQImpl.Connection.Start start = new AMQImpl.Connection.Start(AMQP.PROTOCOL.MAJOR, AMQP.PROTOCOL.MINOR, Map.of(),
                    LongStringHelper.asLongString("PLAIN AMQPLAIN"), LongStringHelper.asLongString("en_US"));
            IOUtils.writeMethod(dataOutputStream, 0, start);
            // Frames of one command may interleave with those of other channels
            Map<Integer, AMQCommand> commands = new HashMap<>();
            while (!socket.isClosed()) {
                Frame frame = Frame.readFrom(dataInputStream, () -> Integer.MAX_VALUE);
                if (frame.getType() == AMQP.FRAME_HEARTBEAT) {
                    // Each client heartbeat is echoed at once on channel 0, so an idle client
                    // still hears from the server.
                    IOUtils.writeFrames(dataOutputStream, new Frame(AMQP.FRAME_HEARTBEAT, 0));
                    continue;
                }
                // A content-bearing method arrives as method, header and body frames; the command
                // is removed once handleFrame reports it complete, so the channel's next frame
                // starts a new one.
                AMQCommand command = commands.computeIfAbsent(frame.getChannel(), c -> new AMQCommand());
                if (command.handleFrame(frame)) {
                    commands.remove(frame.getChannel());
                    handleCommand(frame.getChannel(), command);
                }
            }
        } catch (IOException e) {
            // A closed socket means stop() caused the failed read, so only other endings are
            // printed.
            if (!socket.isClosed()) {
                System.err.println("Client connection ended: " + e);
            }
        } finally {
            // Runs on every exit, so a client that disconnects or sends an unsupported method
            // loses its consumers.
            stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void handleCommand(int channelNumber, AMQCommand command) throws IOException {
        Method method = command.getMethod();
        if (method instanceof AMQImpl.Basic.Publish publish) {
            publish(publish, command.getContentHeader(), command.getContentBody());
            return;
        }
        IMethodHandler<Method> handler = (IMethodHandler<Method>) HANDLERS.getOrDefault(method.getClass(), NOT_IMPLEMENTED);
        handler.handleMethod(this, channelNumber, method);
    }

    /**
     * Delivers to every consumer registered on the queue named by the routing key; bindings are
     * not recorded. No consumer means the message is dropped.
     */
    private void publish(AMQImpl.Basic.Publish publish, AMQContentHeader header, byte[] body) throws IOException {
        ServerConfig serverConfig = getServerConfig();
        // One Deliver serves all consumers of this publish; its tags come from config, so every
        // delivery carries the same consumer tag and delivery tag, for example delivery tag 7 in
        // the test.
        AMQImpl.Basic.Deliver deliver = new AMQImpl.Basic.Deliver(serverConfig.getConsumerTag(),
                serverConfig.getDeliveryTag(), false, publish.getExchange(), publish.getRoutingKey());
        // The routing key is used as the queue name and the exchange is ignored; a key with no
        // consumers, such as "nobody" in the test, gets an empty list and nothing is sent.
        List<QueueConsumer> consumers = server.getQueueConsumers().getOrDefault(publish.getRoutingKey(), List.of());
        for (QueueConsumer consumer : consumers) {
            int channelNumber = consumer.getChannelNumber();
            // Frames are built per consumer for its channel number; the header frame states the
            // body length, and the whole body goes in one frame, as the tune sent by
            // ConnectionStartOk sets no frame size limit.
            Frame[] frames = {deliver.toFrame(channelNumber), header.toFrame(channelNumber, body.length),
                    new Frame(AMQP.FRAME_BODY, channelNumber, ByteBuffer.wrap(body))};
            // An empty body is sent as no body frame at all
            IOUtils.writeFrames(consumer.getClientHandler().getDataOutputStream(),
                    body.length == 0 ? new Frame[]{frames[0], frames[1]} : frames);
        }
    }
}
