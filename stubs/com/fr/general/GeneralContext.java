package com.fr.general;

import com.fr.plugin.context.PluginContext;
import com.fr.plugin.observer.PluginEvent;
import com.fr.plugin.observer.PluginEventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Plain stand-in for the host's context: listeners of plug-in running-state changes, and the call
 * the host makes when a plug-in's running state changes.
 */
public class GeneralContext {
    private static final Map<PluginEventListener, Predicate<PluginContext>> LISTENERS = new ConcurrentHashMap<>();

    public static void listenPluginRunningChanged(PluginEventListener listener, Predicate<PluginContext> filter) {
        LISTENERS.put(listener, filter);
    }

    public static void firePluginRunningChanged(PluginContext context) {
        LISTENERS.forEach((listener, filter) -> {
            if (filter.test(context)) {
                listener.on(new PluginEvent(context));
            }
        });
    }
}
