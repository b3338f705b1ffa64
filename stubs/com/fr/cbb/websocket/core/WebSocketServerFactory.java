package com.fr.cbb.websocket.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's socket.io server factory: one server a port, started on first use.
 */
public class WebSocketServerFactory {
    private static final Map<Integer, WebSocketServerProvider> SERVERS = new ConcurrentHashMap<>();

    public static WebSocketServerProvider getWebSocketServer(int port) {
        return SERVERS.computeIfAbsent(port, WebSocketServerProvider::new);
    }
}
