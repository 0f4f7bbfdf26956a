/*
 * Answers Connection.Close with CloseOk on channel 0 and then stops the ClientHandler, which ends
 * the client's session.
 */
package io.github.mirafen.amqp.mock.handlers.connection;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class ConnectionClose implements IMethodHandler<AMQImpl.Connection.Close> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Connection.Close method) throws IOException {
        AMQImpl.Connection.CloseOk response = new AMQImpl.Connection.CloseOk();
        // Channel 0 carries connection-level methods, so the reply ignores the incoming
        // channelNumber.
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), 0, response);
        // Stopping comes after the write so the CloseOk is sent before the handler shuts down.
        clientHandler.stop();
    }
}
