/*
 * Runs FFmpeg init and close tasks on a shared pool of ten named threads, while the calling thread
 * waits for a bounded time. The static block shuts the pool down, by its registered name, whenever
 * the running state of the plugin with the listed id changes. submitInit and submitClose differ
 * only in how long the caller waits.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.concurrent.FineExecutors;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.general.GeneralContext;
import com.fr.intelligence.IntelligenceRuntimeException;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.observer.PluginEvent;
import com.fr.plugin.observer.PluginEventListener;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 专门用一个线程池来执行ffmpeg的初始化和close操作，并限制等待时间
 */
public class MonitorVideoTaskHelper {
    private static final ExecutorService executorService = FineExecutors.newFixedThreadPool(10, new NamedThreadFactory("MonitorVideoTaskHelper"), "MonitorVideoTaskHelper");
    /**
     * Both timeouts are in minutes, applied through the TimeUnit passed in submitInit and
     * submitClose.
     */
    private static final int INIT_TIME_OUT = 5;
    private static final int CLOSE_TIME_OUT = 1;

    static {
        GeneralContext.listenPluginRunningChanged(new PluginEventListener() {
            @Override
            public void on(PluginEvent pluginEvent) {
                // The name matches the one the pool was created with.
                FineExecutors.shutdownNow("MonitorVideoTaskHelper");
            }
        }, context -> "com.fr.plugin.wysiwyg.media.v11".equals(context.getID()));
    }

    public static void submitInit(Runnable runnable) {
        submit(runnable, INIT_TIME_OUT, TimeUnit.MINUTES);
    }

    public static void submitClose(Runnable runnable) {
        submit(runnable, CLOSE_TIME_OUT, TimeUnit.MINUTES);
    }

    /**
     * Blocks the caller until the task ends or the timeout passes (init 5 minutes, close 1
     * minute). Only IntelligenceRuntimeException from the task is rethrown; timeouts and other
     * failures are just logged, and an interrupt of the caller is kept on its thread.
     */
    private static void submit(Runnable runnable, long timeout, TimeUnit unit) {
        Future<?> future = executorService.submit(runnable);
        try {
            future.get(timeout, unit);
        } catch (TimeoutException e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
        } catch (InterruptedException e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IntelligenceRuntimeException) {
                // Rethrown unwrapped so callers see the task's own exception rather than the
                // ExecutionException around it.
                throw (IntelligenceRuntimeException) e.getCause();
            } else {
                FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            }
        } finally {
            // Interrupts a task that is still running after a timeout or interrupt; on a task that
            // already finished it has no effect.
            future.cancel(true);
        }
    }

}
