package io.github.mirafen.amqp.mock.handlers.basic;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.dto.ServerConfig;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class BasicCancel implements IMethodHandler<AMQImpl.Basic.Cancel> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Basic.Cancel method) throws IOException {
        // Replies with the configured consumer tag, not the tag in the request. This client's
        // consumers on the channel are unregistered first.
        clientHandler.unregisterQueueConsumers(channelNumber);
        ServerConfig serverConfig = clientHandler.getServerConfig();
        AMQImpl.Basic.CancelOk response = new AMQImpl.Basic.CancelOk(serverConfig.getConsumerTag());
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), channelNumber, response);
    }
}
