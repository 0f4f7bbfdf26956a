/*
 * Pairs a channel number with the ClientHandler that owns the consumer on that channel, as an
 * immutable holder for consumer registrations.
 */
package io.github.mirafen.amqp.mock.dto;

import io.github.mirafen.amqp.mock.ClientHandler;

public class QueueConsumer {
    private final int channelNumber;
    private final ClientHandler clientHandler;

    public int getChannelNumber() {
        return channelNumber;
    }

    public ClientHandler getClientHandler() {
        return clientHandler;
    }

    public QueueConsumer(int channelNumber, ClientHandler clientHandler) {
        this.channelNumber = channelNumber;
        this.clientHandler = clientHandler;
    }
}
