package io.github.mirafen.amqp.mock.handlers.connection;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;

/**
 * connection.tune-ok needs no reply, and the values the client settled on are not kept.
 */
public class ConnectionTuneOk implements IMethodHandler<AMQImpl.Connection.TuneOk> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Connection.TuneOk method) {
        // No response with TuneOk
    }
}
