package io.github.mirafen.amqp.mock.handlers.channel;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

/**
 * Acknowledges the close on the same channel it arrived on. This client's consumers on that channel
 * are dropped first.
 */
public class ChannelClose implements IMethodHandler<AMQImpl.Channel.Close> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Channel.Close method) throws IOException {
        clientHandler.unregisterQueueConsumers(channelNumber);
        AMQImpl.Channel.CloseOk response = new AMQImpl.Channel.CloseOk();
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), channelNumber, response);
    }
}
