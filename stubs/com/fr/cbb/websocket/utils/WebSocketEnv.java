package com.fr.cbb.websocket.utils;

/**
 * Stand-in for the host's websocket settings: the port comes from -Dwebsocket.port, 9092 by default.
 */
public class WebSocketEnv {

    public static int getRunningPort() {
        return Integer.getInteger("websocket.port", 9092);
    }
}
