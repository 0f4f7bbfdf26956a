/*
 * Defines the contract for handling one decoded AMQP method of type T on a given channel, replying
 * through the passed ClientHandler.
 */
package io.github.mirafen.amqp.mock.handlers;

import com.rabbitmq.client.impl.Method;

import io.github.mirafen.amqp.mock.ClientHandler;

import java.io.IOException;

public interface IMethodHandler<T extends Method> {
    void handleMethod(ClientHandler clientHandler, int channelNumber, T method) throws IOException;
}
