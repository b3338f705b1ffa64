package com.fr.cbb.websocket.holder;

import com.fr.cbb.websocket.listener.SocketDisconnectListener;

/**
 * Stand-in for the host's pairing of a socket.io namespace with a disconnect listener.
 */
public class DisconnectHolder {
    private final String namespace;
    private final SocketDisconnectListener listener;

    private DisconnectHolder(String namespace, SocketDisconnectListener listener) {
        this.namespace = namespace;
        this.listener = listener;
    }

    public static DisconnectHolder build(String namespace, SocketDisconnectListener listener) {
        return new DisconnectHolder(namespace, listener);
    }

    public String getNamespace() {
        return namespace;
    }

    public SocketDisconnectListener getListener() {
        return listener;
    }
}
