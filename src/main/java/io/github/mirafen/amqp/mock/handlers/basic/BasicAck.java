/*
 * Accepts a Basic.Ack and does nothing, since an ack gets no reply and the mock tracks no delivery
 * state.
 */
package io.github.mirafen.amqp.mock.handlers.basic;

import com.rabbitmq.client.impl.AMQImpl;

import io.github.mirafen.amqp.mock.ClientHandler;
import io.github.mirafen.amqp.mock.handlers.IMethodHandler;

public class BasicAck implements IMethodHandler<AMQImpl.Basic.Ack> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, AMQImpl.Basic.Ack method) {
        // No response with Ack
    }
}
