package io.github.mirafen.amqp.mock;

import io.github.mirafen.amqp.mock.dto.QueueConsumer;
import io.github.mirafen.amqp.mock.dto.ServerConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on the config's port and serves each accepted client on its own thread. The consumers
 * that clients register are held here by queue name, shared by all clients.
 */
public class AmqpMockServer {
    private final ServerConfig serverConfig;
    private final Map<String, List<QueueConsumer>> queueConsumers = new ConcurrentHashMap<>();
    private final Set<ClientHandler> clientHandlers = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;

    public static void main(String[] args) throws IOException {
        new AmqpMockServer(ServerConfig.defaultConfig()).start();
    }

    public AmqpMockServer(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public Map<String, List<QueueConsumer>> getQueueConsumers() {
        return queueConsumers;
    }

    Set<ClientHandler> getClientHandlers() {
        return clientHandlers;
    }

    /**
     * Binds the port, then accepts clients on a separate thread and returns.
     */
    public void start() throws IOException {
        serverSocket = new ServerSocket(serverConfig.getPort());
        new Thread(this::acceptClients, "amqp-mock-server").start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        clientHandlers.forEach(ClientHandler::stop);
    }

    private void acceptClients() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                ClientHandler clientHandler = new ClientHandler(this, socket);
                clientHandlers.add(clientHandler);
                new Thread(clientHandler, "amqp-mock-client-" + socket.getPort()).start();
            } catch (IOException e) {
                // The server socket was closed by stop()
            }
        }
    }
}
