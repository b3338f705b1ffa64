/*
 * Checks the plug-in's lifecycle against the host. afterRun sets FFmpeg's log level from a system
 * property, and native libraries that cannot load mark the plug-in forbidden. The test also checks
 * the bundle name LocaleFinder gives and how FFmpeg error codes are explained. Finally it checks
 * how MonitorVideoTaskHelper passes on failures and when the media plug-in's running-state event
 * shuts its pool.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.general.GeneralContext;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.manage.PluginManager;
import com.fr.plugin.wysiwyg.web.monitor.exception.InitFailedException;

import java.util.ResourceBundle;
import java.util.concurrent.RejectedExecutionException;

import org.bytedeco.ffmpeg.global.avutil;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs last: a running-state change of the media plug-in ends MonitorVideoTaskHelper's pool for the JVM.
 */
@Order(Integer.MAX_VALUE)
class PluginTest {
    static final PluginContext MEDIA = new PluginContext("com.fr.plugin.wysiwyg.media.v11");

    @Test
    void afterRunSetsFFmpegsLogLevel() {
        // The property is set only for the first afterRun. With it the level is DEBUG; after it is
        // cleared, a second afterRun sets ERROR.
        System.setProperty("org.bytedeco.javacpp.logger.callback4fr", "true");
        try {
            new PluginLifecycle().afterRun(MEDIA);
            assertEquals(avutil.AV_LOG_DEBUG, avutil.av_log_get_level());
        } finally {
            System.clearProperty("org.bytedeco.javacpp.logger.callback4fr");
        }
        new PluginLifecycle().afterRun(MEDIA);
        assertEquals(avutil.AV_LOG_ERROR, avutil.av_log_get_level());
    }

    @Test
    void nativesThatFailToLoadForbidThePluginAndAbortItsStart() throws Exception {
        // A child JVM with the same classpath but JavaCPP platform "none" finds no native
        // libraries. This way the link failure cannot affect this JVM.
        Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dorg.bytedeco.javacpp.platform=none",
                WithoutNatives.class.getName()).inheritIO().start();
        // Exit code 3 means afterRun threw UnsatisfiedLinkError and the plug-in was marked
        // forbidden. Code 4 means it threw but was not forbidden, and a normal return exits with
        // 0.
        assertEquals(3, start.waitFor());
    }

    static class WithoutNatives {
        public static void main(String[] args) {
            try {
                new PluginLifecycle().afterRun(MEDIA);
            } catch (UnsatisfiedLinkError e) {
                System.exit(PluginManager.getController().isForbidden(MEDIA.getMarker()) ? 3 : 4);
            }
        }
    }

    @Test
    void theHostLoadsTheBundleTheLocaleFinderNames() {
        assertNotNull(ResourceBundle.getBundle(new LocaleFinder().find()));
    }

    @Test
    void avStrerrorExplainsKnownCodesOnly() {
        // The code -541478725 gains FFmpeg's text for it, while the trailing -12 is left as it is.
        assertEquals("open error [errorCode is: -541478725, errorMessage is: End of file]: x -12",
                MonitorVideoLogger.av_strerror("open error -541478725: x -12"));
        assertNull(MonitorVideoLogger.av_strerror(null));
    }

    @Test
    void tasksPassInitFailuresOnAndOnlyLogOthers() {
        // An InitFailedException thrown inside submitInit reaches the caller, while the
        // IllegalStateException in submitClose must not: the test fails if it escapes.
        assertThrows(InitFailedException.class, () -> MonitorVideoTaskHelper.submitInit(() -> {
            throw new InitFailedException();
        }));
        MonitorVideoTaskHelper.submitClose(() -> {
            throw new IllegalStateException("only logged");
        });
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void theMediaPluginsRunningChangeShutsTheTaskPool() {
        // An event for another plug-in is ignored, so the pool still accepts work. Only the media
        // plug-in's event shuts it, after which submissions are rejected.
        GeneralContext.firePluginRunningChanged(new PluginContext("com.fr.plugin.other"));
        MonitorVideoTaskHelper.submitInit(() -> { });
        GeneralContext.firePluginRunningChanged(MEDIA);
        assertThrows(RejectedExecutionException.class, () -> MonitorVideoTaskHelper.submitInit(() -> { }));
    }
}
