/*
 * One grab-then-record step between an FFmpeg grabber and recorder, implemented for decoded frames
 * and for raw packets.
 */
package com.fr.plugin.wysiwyg.web.monitor.data;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;

/**
 * 从grabber取出数据，再交给recorder推流
 */
public interface WrappedDataProvider {
    /**
     * grab must be called before record; record sends whatever the most recent grab stored.
     */
    void grab(FFmpegFrameGrabber grabber) throws Exception;

    void record(FFmpegFrameRecorder recorder) throws Exception;

    /**
     * @return 上一次grab是否取到了数据
     */
    boolean hasData();
}
