/*
 * Answers Basic.Consume with ConsumeOk on the same channel and then records the consumer on the
 * ClientHandler. Cancel and channel close undo that record by unregistering the channel's
 * consumers.
 */
package io.github.mirafen.amqp.mock.handlers.basic;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.dto.ServerConfig;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class BasicConsume implements IMethodHandler<AMQImpl.Basic.Consume> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Basic.Consume method) throws IOException {
        ServerConfig serverConfig = clientHandler.getServerConfig();
        // The tag comes from ServerConfig, so every consume on every channel gets the same tag.
        AMQImpl.Basic.ConsumeOk response = new AMQImpl.Basic.ConsumeOk(serverConfig.getConsumerTag());
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), channelNumber, response);

        // Stores the consumer for that channelNumber/queue
        clientHandler.registerQueueConsumer(channelNumber, method.getQueue());
    }
}
