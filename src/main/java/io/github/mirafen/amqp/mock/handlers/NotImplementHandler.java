/*
 * Rejects any method by throwing an IOException whose message names the method, so callers see
 * unsupported methods as an I/O failure.
 */
package io.github.mirafen.amqp.mock.handlers;

import com.rabbitmq.client.impl.Method;

import io.github.mirafen.amqp.mock.ClientHandler;

import java.io.IOException;

public class NotImplementHandler implements IMethodHandler<Method> {
    @Override
    public void handleMethod(ClientHandler clientHandler, int channelNumber, Method method) throws IOException {
        throw new IOException(String.format("Method %s not supported", method.toString()));
    }
}
