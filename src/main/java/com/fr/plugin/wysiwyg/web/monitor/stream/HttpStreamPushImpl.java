/*
 * Streams video to one HTTP servlet response. beforePush writes the FLV header once. Each
 * pushFrame call then writes the recorder buffer's current bytes, flushes, and stamps the
 * handler's last frame time. Both push methods first check that the response exists and still has
 * status 200. pushFrame closes the handler when that check fails or a write throws, so a broken
 * connection stops the stream. close closes the response output stream and suppresses every
 * exception.
 */
package com.fr.plugin.wysiwyg.web.monitor.stream;

import com.fr.log.FineLoggerFactory;
import com.fr.plugin.wysiwyg.web.monitor.MonitorVideoHandler;
import com.fr.plugin.wysiwyg.web.monitor.MonitorVideoLogger;
import com.fr.third.springframework.http.HttpStatus;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class HttpStreamPushImpl implements StreamPushProvider {

    private HttpServletResponse response;

    public HttpStreamPushImpl(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void beforePush(byte[] flvHeader) throws Exception {
        // An invalid response skips the header silently and does not throw, so the caller only
        // learns of the problem on the next pushFrame.
        if (invalidResponse()) {
            return;
        }
        ServletOutputStream responseOutputStream = response.getOutputStream();
        responseOutputStream.write(flvHeader);
        responseOutputStream.flush();
    }

    @Override
    public void close() {
        try {
            ServletOutputStream responseOutputStream = response.getOutputStream();
            closeIgnoreException(responseOutputStream);
        } catch (Exception ignore) {
            //ignore
        }
    }

    /**
     * The ignore flag is true, so close failures are dropped without logging and the empty message
     * is never used.
     */
    private void closeIgnoreException(final Closeable closeable) {
        close(closeable, "", true);
    }

    //close() makes sure that every Resource has been released,
    //don't throw exception in order to release resources as well as possible,
    //you should catch exception if the error is important
    private void close(final Closeable closeable, final String msg, final boolean ignoreCatch) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            // A failure is logged only when the caller asks for it, with msg as the prefix of the
            // log text.
            if (!ignoreCatch) {
                FineLoggerFactory.getLogger().error(msg + " close error", e);
            }
        }
    }

    @Override
    public void pushFrame(ByteArrayOutputStream recorderOutputStream, String url, MonitorVideoHandler handler) {
        // Closing the handler here ends the stream once the client is gone or the status has
        // changed, rather than leaving the loop to keep recording.
        if (invalidResponse()) {
            handler.close();
            return;
        }
        // The buffer is copied whole and is not reset here.
        byte[] bytes = recorderOutputStream.toByteArray();
        // An empty buffer returns before the timestamp update, so a run of empty frames leaves the
        // last frame time unchanged.
        if (bytes.length == 0) {
            return;
        }
        ServletOutputStream responseOutputStream = null;
        try {
            responseOutputStream = response.getOutputStream();
            responseOutputStream.write(bytes, 0, bytes.length);
            responseOutputStream.flush();
            // The timestamp is updated only after both write and flush succeed.
            handler.updateLastFrameTime(System.currentTimeMillis());
        } catch (Exception e) {
            // The stream is still null if getOutputStream threw, and the close helper skips null.
            closeIgnoreException(responseOutputStream);
            FineLoggerFactory.getLogger().info("{} push frame stop due to http write error", url);
            MonitorVideoLogger.error(e);
            handler.close();
        }
    }

    private boolean invalidResponse() {
        // Any status other than 200, such as 500 set after an error, counts as invalid.
        return response == null || response.getStatus() != HttpStatus.OK.value();
    }

}
