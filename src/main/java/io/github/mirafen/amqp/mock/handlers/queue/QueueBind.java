/*
 * Answers Queue.Bind with BindOk on the request's channel and records no binding, so routing is
 * not modelled.
 */
package io.github.mirafen.amqp.mock.handlers.queue;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class QueueBind implements IMethodHandler<AMQImpl.Queue.Bind> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Queue.Bind method) throws IOException {
        // The exchange, queue and routing key in the request go unread; every bind succeeds.
        AMQImpl.Queue.BindOk response = new AMQImpl.Queue.BindOk();
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), channelNumber, response);
    }
}
