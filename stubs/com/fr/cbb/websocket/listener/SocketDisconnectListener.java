package com.fr.cbb.websocket.listener;

import com.fr.cbb.websocket.core.WebSocketClientProvider;

/**
 * Stand-in for the host's listener of socket.io clients that disconnect.
 */
public interface SocketDisconnectListener {

    void onDisconnect(WebSocketClientProvider client);
}
