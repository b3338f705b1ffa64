package com.fr.cbb.websocket.core;

import com.corundumstudio.socketio.SocketIOClient;

import java.util.UUID;

/**
 * Stand-in for the host's socket.io client: a netty-socketio client.
 */
public class WebSocketClientProvider {
    private final SocketIOClient client;

    public WebSocketClientProvider(SocketIOClient client) {
        this.client = client;
    }

    public UUID getSessionId() {
        return client.getSessionId();
    }
}
