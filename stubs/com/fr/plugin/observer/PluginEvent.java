package com.fr.plugin.observer;

import com.fr.plugin.context.PluginContext;

/**
 * Stand-in for the host's plug-in event: the plug-in it is about.
 */
public class PluginEvent {
    private final PluginContext context;

    public PluginEvent(PluginContext context) {
        this.context = context;
    }
}
