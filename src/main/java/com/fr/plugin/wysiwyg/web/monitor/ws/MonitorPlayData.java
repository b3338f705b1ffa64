package com.fr.plugin.wysiwyg.web.monitor.ws;

/**
 * One socket.io play: the play id of the stream and the socket.io client that watches it.
 */
public class MonitorPlayData {
    private String id;
    /**
     * Both fields stay null until set; no constructor fills them.
     */
    private String clientID;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }
}
