/*
 * Sends the FLV header and each frame buffer to a websocket client through the helper, addressed
 * by the play data's client ID and play ID. close only drops the play data reference.
 */
package com.fr.plugin.wysiwyg.web.monitor.stream;

import com.fr.log.FineLoggerFactory;
import com.fr.plugin.wysiwyg.web.monitor.MonitorVideoHandler;
import com.fr.plugin.wysiwyg.web.monitor.MonitorVideoLogger;
import com.fr.plugin.wysiwyg.web.monitor.ws.MonitorPlayData;
import com.fr.plugin.wysiwyg.web.monitor.ws.MonitorVideoWebsocketHelper;

import java.io.ByteArrayOutputStream;

public class WSStreamPushImpl implements StreamPushProvider {

    private MonitorPlayData playData;

    public WSStreamPushImpl(MonitorPlayData playData) {
        this.playData = playData;
    }

    @Override
    public void beforePush(byte[] flvHeader) throws Exception {
        // Unlike pushFrame, send failures here propagate to the caller.
        MonitorVideoWebsocketHelper.sendEvent(playData, flvHeader);
    }

    @Override
    public void close() {
        playData = null;
    }

    @Override
    public void pushFrame(ByteArrayOutputStream recorderOutputStream, String url, MonitorVideoHandler handler) {
        byte[] bytes = recorderOutputStream.toByteArray();
        // An empty buffer is skipped and does not refresh the handler's frame time.
        if (bytes.length == 0) {
            return;
        }
        try {
            MonitorVideoWebsocketHelper.sendEvent(playData, bytes);
            // The frame time advances only after a successful send.
            handler.updateLastFrameTime(System.currentTimeMillis());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("{} push frame stop due to http write error", url);
            MonitorVideoLogger.error(e);
            // A failed send closes the handler, which stops further pushes for this play.
            handler.close();
        }
    }

}
