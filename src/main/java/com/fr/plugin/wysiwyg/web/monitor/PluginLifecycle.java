/*
 * Starts FFmpeg logging once the plugin has started. A native linking failure is logged with
 * hints, the plugin is forbidden persistently, and the error is rethrown; any other failure is
 * only logged.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.manage.PluginManager;
import com.fr.plugin.observer.inner.AbstractPluginLifecycleMonitor;

public class PluginLifecycle extends AbstractPluginLifecycleMonitor {

    @Override
    public void afterRun(PluginContext pluginContext) {
        try {
            MonitorVideoLogger.init();
        } catch (UnsatisfiedLinkError e) {
            FineLoggerFactory.getLogger().error("low version linux env, can not play monitor video normally");
            FineLoggerFactory.getLogger().error("solution one: update GCC");
            FineLoggerFactory.getLogger().error("solution two: delete FineVis media plugin, then install FineVis media adapter low linux plugin, then update FineVis plugin to v3.4.0");
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            PluginManager
                    .getController()
                    .forbidPersistently(pluginContext.getMarker(), null);
            throw e;
        } catch (Throwable throwable) {
            FineLoggerFactory.getLogger().error(throwable.getMessage(), throwable);
        }
    }

    @Override
    public void beforeStop(PluginContext pluginContext) {
    }
}
