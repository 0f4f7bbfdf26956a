/*
 * Runs the mock server on port 5673 and drives it with the RabbitMQ Java client. The tests cover
 * the handshake, heartbeat negotiation and echo, declare and transaction replies, consumer
 * bookkeeping, publish routing and per-client cleanup. Each test starts a server through start(),
 * which stores it in the field that the @AfterEach stop() closes. Automatic recovery is off, so a
 * connection the server ends stays closed and the tests can observe it.
 */
package io.github.mirafen.amqp.mock;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import io.github.mirafen.amqp.mock.dto.QueueConsumer;
import io.github.mirafen.amqp.mock.dto.ServerConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class AmqpMockServerTest {
    /**
     * Kept apart from the default port, which main binds and which the first test reaches with an
     * unconfigured ConnectionFactory.
     */
    private static final int PORT = 5673;
    private AmqpMockServer server;

    private ConnectionFactory start(ServerConfig config) throws IOException {
        server = new AmqpMockServer(config.withPort(PORT));
        server.start();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setPort(PORT);
        factory.setAutomaticRecoveryEnabled(false);
        return factory;
    }

    private Channel channel() throws Exception {
        return start(ServerConfig.defaultConfig()).newConnection().createChannel();
    }

    private static BlockingQueue<Delivery> consume(Channel channel, String queue) throws IOException {
        BlockingQueue<Delivery> deliveries = new LinkedBlockingQueue<>();
        // Auto-ack is on, so no basic.ack is sent per delivery; each delivery is queued for the
        // test to poll, and cancellation is ignored.
        channel.basicConsume(queue, true, (tag, delivery) -> deliveries.add(delivery), tag -> { });
        return deliveries;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, then asserts the condition one last
        // time.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @AfterEach
    void stop() throws IOException {
        server.stop();
    }

    @Test
    void stopFreesThePortAndMainUsesTheDefaultPort() throws Exception {
        ConnectionFactory factory = start(ServerConfig.defaultConfig());
        Connection connection = factory.newConnection();
        // Stopping the server closes the client's socket, which the client sees as a lost
        // connection; binding the same port again then succeeds.
        server.stop();
        await(() -> !connection.isOpen());
        start(ServerConfig.defaultConfig()).newConnection().close();

        AmqpMockServer.main(new String[0]);
        new ConnectionFactory().newConnection().close();
    }

    @Test
    void connectNegotiatesTheConfiguredHeartbeat() throws Exception {
        ConnectionFactory factory = start(ServerConfig.defaultConfig().withHeartbeatIntervalInSeconds(30));
        // The client asks for 120 seconds but the server offers 30, and the connection settles on
        // 30.
        factory.setRequestedHeartbeat(120);
        try (Connection connection = factory.newConnection()) {
            assertEquals(30, connection.getHeartbeat());
        }
    }

    @Test
    void heartbeatsKeepAnIdleConnectionOpen() throws Exception {
        Connection connection = start(ServerConfig.defaultConfig().withHeartbeatIntervalInSeconds(1)).newConnection();
        // Four seconds span four one-second intervals; the open connection and the later
        // queueDeclare rely on ClientHandler answering each heartbeat.
        Thread.sleep(4000);
        assertTrue(connection.isOpen());
        connection.createChannel().queueDeclare("q", false, false, false, null);
    }

    @Test
    void channelDeclareBindAckAndTransactions() throws Exception {
        Channel channel = channel();
        channel.exchangeDeclare("ex", "direct");
        AMQP.Queue.DeclareOk declareOk = channel.queueDeclare("q", false, false, false, null);
        assertEquals("q", declareOk.getQueue());
        assertEquals(0, declareOk.getMessageCount());
        assertEquals(0, declareOk.getConsumerCount());
        channel.queueBind("q", "ex", "key");
        channel.basicAck(1, false);
        channel.txSelect();
        channel.txCommit();
        channel.close();
    }

    @Test
    void consumeRegistersTheConsumerAndCancelReturns() throws Exception {
        Channel channel = start(ServerConfig.defaultConfig().withConsumerTag("tag-x")).newConnection().createChannel();
        // The tag returned by consume-ok is the configured one, not one generated by the client.
        assertEquals("tag-x", channel.basicConsume("q", true, (tag, delivery) -> { }, tag -> { }));
        List<QueueConsumer> consumers = server.getQueueConsumers().get("q");
        assertEquals(1, consumers.size());
        assertEquals(channel.getChannelNumber(), consumers.get(0).getChannelNumber());
        // Only one connection is open, so the only handler in the set is this client's.
        assertEquals(server.getClientHandlers().iterator().next(), consumers.get(0).getClientHandler());
        channel.basicCancel("tag-x");
    }

    @Test
    void publishDeliversInOrderToConsumersOfOtherConnections() throws Exception {
        ConnectionFactory factory = start(ServerConfig.defaultConfig().withConsumerTag("c").withDeliveryTag(7));
        Channel consumer = factory.newConnection().createChannel();
        BlockingQueue<Delivery> deliveries = consume(consumer, "q");
        Channel publisher = factory.newConnection().createChannel();
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .contentType("text/plain").headers(Map.of("h", "v")).build();
        // No consumer is registered for "nobody", so this message is dropped and the first
        // delivery is "one".
        publisher.basicPublish("ex", "nobody", props, "lost".getBytes());
        publisher.basicPublish("ex", "q", props, "one".getBytes());
        // An empty body is sent without a body frame, yet it still arrives as a zero-length body.
        publisher.basicPublish("ex", "q", null, new byte[0]);

        Delivery first = deliveries.poll(5, TimeUnit.SECONDS);
        assertEquals("one", new String(first.getBody()));
        assertEquals(7, first.getEnvelope().getDeliveryTag());
        assertEquals("ex", first.getEnvelope().getExchange());
        assertEquals("q", first.getEnvelope().getRoutingKey());
        assertEquals("text/plain", first.getProperties().getContentType());
        assertEquals("v", first.getProperties().getHeaders().get("h").toString());
        assertEquals(0, deliveries.poll(5, TimeUnit.SECONDS).getBody().length);
        // A later RPC on the consumer channel still gets its reply, and the publisher's connection
        // is still open.
        consumer.queueDeclare("q", false, false, false, null);
        assertTrue(publisher.isOpen());
    }

    @Test
    void cancelAndChannelCloseStopDeliveriesToThatChannelOnly() throws Exception {
        ConnectionFactory factory = start(ServerConfig.defaultConfig());
        Connection connection = factory.newConnection();
        BlockingQueue<Delivery> kept = consume(connection.createChannel(), "q");
        Channel cancelled = connection.createChannel();
        consume(cancelled, "q");
        // Cancel and close each drop only their own channel's registration, leaving the first
        // channel's in place.
        cancelled.basicCancel("consumerTag");
        Channel closed = connection.createChannel();
        consume(closed, "q");
        closed.close();
        Channel reopened = connection.createChannel();
        // The freed channel number is reused, so a stale registration would now deliver to the
        // reopened channel.
        assertEquals(closed.getChannelNumber(), reopened.getChannelNumber());
        Channel other = factory.newConnection().createChannel();
        BlockingQueue<Delivery> otherDeliveries = consume(other, "q");

        // Of the four registrations on "q", only two remain, one on each connection, and each gets
        // the message.
        other.basicPublish("", "q", null, "m".getBytes());
        assertEquals("m", new String(kept.poll(5, TimeUnit.SECONDS).getBody()));
        assertEquals("m", new String(otherDeliveries.poll(5, TimeUnit.SECONDS).getBody()));
        reopened.queueDeclare("q", false, false, false, null);
        assertTrue(connection.isOpen());
    }

    @Test
    void closeEndsTheClientAndDropsItsConsumers() throws Exception {
        Channel channel = channel();
        consume(channel, "q");
        channel.getConnection().close();
        // The emptied list for "q" stays in the map, so get("q") is not null once the client is
        // gone.
        await(() -> server.getClientHandlers().isEmpty() && server.getQueueConsumers().get("q").isEmpty());
    }

    @Test
    void unsupportedMethodEndsOnlyThatClientAndItsConsumers() throws Exception {
        ConnectionFactory factory = start(ServerConfig.defaultConfig());
        Channel failing = factory.newConnection().createChannel();
        consume(failing, "q");
        BlockingQueue<Delivery> deliveries = consume(factory.newConnection().createChannel(), "q");
        // queue.delete has no handler, so the server ends this client; the pending RPC fails with
        // an IOException and the connection closes.
        assertThrows(IOException.class, () -> failing.queueDelete("q"));
        assertFalse(failing.getConnection().isOpen());
        // Only the other connection's consumer remains, and it still receives the next publish.
        await(() -> server.getQueueConsumers().get("q").size() == 1);

        factory.newConnection().createChannel().basicPublish("", "q", null, "after".getBytes());
        assertEquals("after", new String(deliveries.poll(5, TimeUnit.SECONDS).getBody()));
    }
}
