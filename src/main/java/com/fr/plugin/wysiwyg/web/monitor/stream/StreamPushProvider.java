/*
 * Contract for sending an FLV header and then frame buffers to one viewer, with close releasing
 * the target.
 */
package com.fr.plugin.wysiwyg.web.monitor.stream;

import com.fr.plugin.wysiwyg.web.monitor.MonitorVideoHandler;

import java.io.ByteArrayOutputStream;

public interface StreamPushProvider {

    void beforePush(byte[] flvHeader) throws Exception;

    void close();

    void pushFrame(ByteArrayOutputStream recorderOutputStream, String url, MonitorVideoHandler handler);

}
