/*
 * Holds, as string constants, one websocket namespace and four event names for video push.
 */
package com.fr.plugin.wysiwyg.web.monitor;

public class MonitorVideoConstants {
    public static final String WEBSOCKET_NAMESPACE = "/fvs-data-push";
    public static final String VIDEO_EVENT = "video";
    public static final String PLAY_EVENT = "play";
    public static final String RETRY_EVENT = "retry";
    public static final String END_EVENT = "end";
}
