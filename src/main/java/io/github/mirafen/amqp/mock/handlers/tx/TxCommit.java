/*
 * Answers Tx.Commit with CommitOk on the request's channel, keeping no transaction state to
 * commit.
 */
package io.github.mirafen.amqp.mock.handlers.tx;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

public class TxCommit implements IMethodHandler<AMQImpl.Tx.Commit> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Tx.Commit method) throws IOException {
        // The commit always succeeds, since no published messages are buffered per transaction.
        AMQImpl.Tx.CommitOk response = new AMQImpl.Tx.CommitOk();
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), channelNumber, response);
    }
}
