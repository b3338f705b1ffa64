/*
 * Wraps one decoded Frame: grab stores the grabber's next frame, record hands it to the recorder
 * for encoding, and hasData reports whether the last grab returned a frame.
 */
package com.fr.plugin.wysiwyg.web.monitor.data;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

public class FrameData implements WrappedDataProvider {
    private Frame frame;

    @Override
    public void grab(FFmpegFrameGrabber grabber) throws Exception {
        // grab returns null when no frame is available, for example at end of stream, which makes
        // hasData false.
        frame = grabber.grab();
    }


    @Override
    public void record(FFmpegFrameRecorder recorder) throws Exception {
        recorder.record(frame);
    }

    @Override
    public boolean hasData() {
        return frame != null;
    }
}
