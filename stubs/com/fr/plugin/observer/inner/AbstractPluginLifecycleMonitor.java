package com.fr.plugin.observer.inner;

import com.fr.plugin.context.PluginContext;

/**
 * Stand-in for the host's plug-in lifecycle hook: the host calls afterRun on start, beforeStop on stop.
 */
public abstract class AbstractPluginLifecycleMonitor {

    public abstract void afterRun(PluginContext pluginContext);

    public abstract void beforeStop(PluginContext pluginContext);
}
