/*
 * Answers Exchange.Declare with DeclareOk on the request's channel without storing the exchange or
 * checking its arguments.
 */
package io.github.mirafen.amqp.mock.handlers.exchange;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class ExchangeDeclare implements IMethodHandler<AMQImpl.Exchange.Declare> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Exchange.Declare method) throws IOException {
        // The declare arguments are not read, so every declaration succeeds.
        AMQImpl.Exchange.DeclareOk response = new AMQImpl.Exchange.DeclareOk();
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), channelNumber, response);
    }
}
