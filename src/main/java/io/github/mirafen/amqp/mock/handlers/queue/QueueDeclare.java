/*
 * Answers Queue.Declare with DeclareOk on the request's channel, echoing the requested queue name
 * without storing the queue.
 */
package io.github.mirafen.amqp.mock.handlers.queue;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class QueueDeclare implements IMethodHandler<AMQImpl.Queue.Declare> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Queue.Declare method) throws IOException {
        // The two zeros are the message count and consumer count, so every queue reports as empty
        // with no consumers.
        AMQImpl.Queue.DeclareOk response = new AMQImpl.Queue.DeclareOk(method.getQueue(), 0, 0);
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), channelNumber, response);
    }
}
