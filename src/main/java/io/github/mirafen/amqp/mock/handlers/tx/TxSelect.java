/*
 * Answers Tx.Select with SelectOk on the request's channel, without marking the channel as
 * transactional.
 */
package io.github.mirafen.amqp.mock.handlers.tx;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class TxSelect implements IMethodHandler<AMQImpl.Tx.Select> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Tx.Select method) throws IOException {
        // The reply always succeeds, and nothing records that the channel entered transaction
        // mode.
        AMQImpl.Tx.SelectOk response = new AMQImpl.Tx.SelectOk();
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), channelNumber, response);
    }
}
