package com.fr.plugin.observer;

/**
 * Stand-in for the host's listener of plug-in events.
 */
public abstract class PluginEventListener {

    public abstract void on(PluginEvent event);
}
