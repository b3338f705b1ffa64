package com.fr.web.socketio;

import com.corundumstudio.socketio.SocketIOClient;
import com.fr.cbb.websocket.core.WebSocketServerFactory;
import com.fr.cbb.websocket.utils.WebSocketEnv;

import java.util.UUID;

/**
 * Stand-in for the host's socket.io sender: sends an event to one connected client of a namespace.
 */
public class WebSocketToolBox {

    public static void sendEvent(String namespace, String clientID, String event, Object... args) {
        SocketIOClient client = WebSocketServerFactory.getWebSocketServer(WebSocketEnv.getRunningPort())
                .getNamespace(namespace).getClient(UUID.fromString(clientID));
        if (client == null) {
            throw new IllegalStateException("socket.io client " + clientID + " is not connected to " + namespace);
        }
        client.sendEvent(event, args);
    }
}
