/*
 * Wraps one AVPacket, moving data from grabber to recorder without decoding: grab stores the next
 * packet, record passes it to recordPacket, and hasData reports whether one was returned.
 */
package com.fr.plugin.wysiwyg.web.monitor.data;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;

public class PackageData implements WrappedDataProvider {
    private AVPacket packet;

    @Override
    public void grab(FFmpegFrameGrabber grabber) throws Exception {
        // A null packet, as at end of input, makes hasData false.
        packet = grabber.grabPacket();
    }

    @Override
    public void record(FFmpegFrameRecorder recorder) throws Exception {
        recorder.recordPacket(packet);
    }

    @Override
    public boolean hasData() {
        return packet != null;
    }
}
