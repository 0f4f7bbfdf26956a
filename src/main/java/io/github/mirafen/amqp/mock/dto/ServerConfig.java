/*
 * Holds the settings the mock server uses when it replies, such as heartbeat, port, known hosts
 * and the consumer and delivery tags. It starts from fixed defaults through defaultConfig(). Each
 * with-method leaves the receiver unchanged and yields a config that differs in one field, so
 * instances can be shared between client handlers.
 */
package io.github.mirafen.amqp.mock.dto;

import com.rabbitmq.client.AMQP;

public class ServerConfig {
    /**
     * Defaults below apply only through the no-argument constructor, which defaultConfig() calls.
     */
    private int heartbeatIntervalInSeconds = 60;
    /**
     * Defaults to the client library's standard AMQP port constant.
     */
    private int port = AMQP.PROTOCOL.PORT;
    private String knownHosts = "/";
    /**
     * Handlers send this one tag in every ConsumeOk and CancelOk reply, whatever tag the client
     * asked for.
     */
    private String consumerTag = "consumerTag";
    private int deliveryTag = 1;

    public static ServerConfig defaultConfig() {
        return new ServerConfig();
    }

    public int getHeartbeatIntervalInSeconds() {
        return heartbeatIntervalInSeconds;
    }

    public int getPort() {
        return port;
    }

    public String getKnownHosts() {
        return knownHosts;
    }

    public String getConsumerTag() {
        return consumerTag;
    }

    public int getDeliveryTag() {
        return deliveryTag;
    }

    /**
     * Returns this unchanged when the value already matches, and otherwise builds a copy with the
     * other four fields carried over.
     */
    public ServerConfig withHeartbeatIntervalInSeconds(int heartbeatIntervalInSeconds) {
        return this.heartbeatIntervalInSeconds == heartbeatIntervalInSeconds ? this :
                new ServerConfig(heartbeatIntervalInSeconds, port, knownHosts, consumerTag, deliveryTag);
    }

    public ServerConfig withPort(int port) {
        return this.port == port ? this : new ServerConfig(heartbeatIntervalInSeconds, port, knownHosts, consumerTag, deliveryTag);
    }

    public ServerConfig withKnownHosts(String knownHosts) {
        // The match test uses ==, so only the identical String reference returns this; an equal
        // but distinct string still builds a copy.
        return this.knownHosts == knownHosts ? this :
                new ServerConfig(heartbeatIntervalInSeconds, port, knownHosts, consumerTag, deliveryTag);
    }

    public ServerConfig withConsumerTag(String consumerTag) {
        return this.consumerTag == consumerTag ? this :
                new ServerConfig(heartbeatIntervalInSeconds, port, knownHosts, consumerTag, deliveryTag);
    }

    public ServerConfig withDeliveryTag(int deliveryTag) {
        return this.deliveryTag == deliveryTag ? this :
                new ServerConfig(heartbeatIntervalInSeconds, port, knownHosts, consumerTag, deliveryTag);
    }

    /**
     * Private, so callers start from defaultConfig() and derive changes through the with-methods.
     */
    private ServerConfig() {
    }

    private ServerConfig(int heartbeatIntervalInSeconds, int port, String knownHosts, String consumerTag, int deliveryTag) {
        this.heartbeatIntervalInSeconds = heartbeatIntervalInSeconds;
        this.port = port;
        this.knownHosts = knownHosts;
        this.consumerTag = consumerTag;
        this.deliveryTag = deliveryTag;
    }
}
