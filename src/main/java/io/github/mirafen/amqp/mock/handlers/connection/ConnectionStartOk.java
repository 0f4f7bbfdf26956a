/*
 * Answers connection.start-ok, the client's reply to the connection.start sent by
 * ClientHandler.run, with connection.tune; the credentials carried in start-ok are not checked.
 */
package io.github.mirafen.amqp.mock.handlers.connection;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class ConnectionStartOk implements IMethodHandler<AMQImpl.Connection.StartOk> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Connection.StartOk method) throws IOException {
        // Channel max and frame max are left unlimited (0); the heartbeat interval comes from config.
        int heartbeat = clientHandler.getServerConfig().getHeartbeatIntervalInSeconds();
        AMQImpl.Connection.Tune response = new AMQImpl.Connection.Tune(0, 0, heartbeat);
        // Connection-class methods use channel 0, so the reply goes there regardless of
        // channelNumber.
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), 0, response);
    }
}
