/*
 * Answers Connection.Open with OpenOk on channel 0, using the known-hosts value from the server
 * config, which defaults to "/".
 */
package io.github.mirafen.amqp.mock.handlers.connection;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class ConnectionOpen implements IMethodHandler<AMQImpl.Connection.Open> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Connection.Open method) throws IOException {
        AMQImpl.Connection.OpenOk response = new AMQImpl.Connection.OpenOk(clientHandler.getServerConfig().getKnownHosts());
        // The reply always goes to channel 0, the connection channel, whatever channel the request
        // came in on.
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), 0, response);
    }
}
