package com.fr.cbb.websocket.core;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fr.cbb.websocket.holder.DisconnectHolder;

/**
 * Stand-in for the host's socket.io server: a real netty-socketio server on one port.
 */
public class WebSocketServerProvider {
    private final SocketIOServer server;

    WebSocketServerProvider(int port) {
        Configuration configuration = new Configuration();
        configuration.setPort(port);
        configuration.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(configuration);
        server.start();
    }

    /**
     * The namespace of that name, made on first use; the host's part registers its events on it.
     */
    public SocketIONamespace getNamespace(String name) {
        return server.addNamespace(name);
    }

    public void addDisconnectListener(DisconnectHolder holder) {
        getNamespace(holder.getNamespace()).addDisconnectListener(
                client -> holder.getListener().onDisconnect(new WebSocketClientProvider(client)));
    }
}
