package com.fr.plugin.context;

/**
 * Stand-in for the host's context of one loaded plug-in; its marker is its id here.
 */
public class PluginContext {
    private final String id;

    public PluginContext(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public String getMarker() {
        return id;
    }
}
