/*
 * One shared controller keeps forbidden plug-in markers in an in-memory set and logs each reason.
 */
package com.fr.plugin.manage;

import com.fr.log.FineLoggerFactory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plain stand-in for the host's plug-in manager: its controller records the plug-ins it forbids.
 */
public class PluginManager {
    private static final Controller CONTROLLER = new Controller();

    public static Controller getController() {
        return CONTROLLER;
    }

    public static class Controller {
        private final Set<String> forbidden = new CopyOnWriteArraySet<>();

        public void forbidPersistently(String marker, String reason) {
            forbidden.add(marker);
            FineLoggerFactory.getLogger().error("plugin {} forbidden persistently: {}", marker, reason);
        }

        public boolean isForbidden(String marker) {
            return forbidden.contains(marker);
        }
    }
}
