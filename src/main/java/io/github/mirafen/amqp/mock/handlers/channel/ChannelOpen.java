/*
 * Answers channel.open with channel.open-ok through IOUtils, which flushes the reply while holding
 * the client's stream lock.
 */
package io.github.mirafen.amqp.mock.handlers.channel;

import com.rabbitmq.client.impl.AMQImpl;
import com.rabbitmq.client.impl.LongStringHelper;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;
import io.github.mirafen.amqp.mock.util.IOUtils;

import java.io.IOException;

/**
 * Acknowledges the open on the channel it arrived on. Channels are not tracked.
 */
public class ChannelOpen implements IMethodHandler<AMQImpl.Channel.Open> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Channel.Open method) throws IOException {
        // The empty long string fills open-ok's reserved field.
        AMQImpl.Channel.OpenOk response = new AMQImpl.Channel.OpenOk(LongStringHelper.asLongString(""));
        // Replying on the same channel number lets the client match the reply to its pending open.
        IOUtils.writeMethod(clientHandler.getDataOutputStream(), channelNumber, response);
    }
}
