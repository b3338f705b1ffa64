/*
 * Pulls a live stream from a URL with FFmpeg and repackages it as FLV into an in-memory buffer,
 * handing each chunk to a push provider. The constructor opens the grabber, picks copy or
 * decode-encode mode, opens the recorder and keeps the FLV header the recorder writes on start.
 * start() sends that header first and then loops grab, record, push and reset until the stop flag
 * is set or no frame time has been reported for too long. close() only raises the flag, and the
 * loop's finally then hands teardown to a background task. release() frees a handler that was
 * opened but never started.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.invoke.Reflect;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.wysiwyg.web.monitor.data.FrameData;
import com.fr.plugin.wysiwyg.web.monitor.data.PackageData;
import com.fr.plugin.wysiwyg.web.monitor.data.WrappedDataProvider;
import com.fr.plugin.wysiwyg.web.monitor.exception.MonitorRunTimeoutException;
import com.fr.plugin.wysiwyg.web.monitor.stream.StreamPushProvider;
import com.fr.stable.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameGrabber;

public class MonitorVideoHandler {
    /**
     * Volatile so that a close() on another thread is seen by the loop in start(), which holds the
     * monitor while close() does not.
     */
    private volatile boolean stop = false;
    private FFmpegFrameGrabber grabber;
    private FFmpegFrameRecorder recorder;
    private String url;
    private StreamPushProvider streamPushProvider;
    /**
     * The recorder writes here. Each push reads the bytes written since the last reset. closeAll
     * nulls the field.
     */
    private ByteArrayOutputStream recorderOutputStream = new ByteArrayOutputStream();
    /**
     * Bytes the recorder wrote during startUnsafe in init. They are captured apart from the stream
     * so start() can send them before any frame.
     */
    private byte[] flvHeader = null;
    /**
     * Stays 0 until updateLastFrameTime is called. While it is 0 the timeout check in start() is
     * skipped.
     */
    private long lastFrameTime;
    /**
     * 是否拷贝编解码器
     * 1、拷贝编解码器，不需要解码+编码，占用资源少
     * 2、不拷贝编解码器，需要解码 + 编码，占用资源多，而且会丢帧、有延迟效果差，但是有时代码拷贝编解码器会出错，需要解码 + 编码，所以还是要留着
     */
    private boolean copyCodec;

    private static final String PULL_FRAME_TIMEOUT = System.getProperty("plugin.wysiwyg.media.pull.frame.timeout");
    /**
     * In milliseconds, 10000 when the property is unset. A non-numeric value throws at class
     * initialisation.
     */
    private static final long FRAME_TIMEOUT = PULL_FRAME_TIMEOUT == null ? 10 * 1000 : Long.parseLong(PULL_FRAME_TIMEOUT);
    private static final int MAX_FRAME_RATE = 120;
    private static final int DEFAULT_FRAME_RATE = 24;
    /**
     * Boolean.parseBoolean returns false for an unset property, so audio is kept by default.
     */
    private static final boolean NO_AUDIO = Boolean.parseBoolean(System.getProperty("plugin.wysiwyg.media.audio.no"));
    private static final boolean CUSTOM_PIXEL_FORMAT = Boolean.parseBoolean(System.getProperty("plugin.wysiwyg.media.custom.pixel.format"));
    private static final String CUSTOM_TRANSPORT = System.getProperty("plugin.wysiwyg.media.custom.transport");

    /**
     * All opening work happens here, so a URL that cannot be opened makes the constructor throw.
     */
    public MonitorVideoHandler(String url) throws Exception {
        this.url = url;
        init();
    }

    /**
     * Each handler serves one run, because the finally leaves stop true and schedules closing of
     * the grabber, recorder and buffer.
     */
    public synchronized void start(StreamPushProvider streamPushProvider) throws Exception {
        try {
            this.streamPushProvider = streamPushProvider;
            // The header goes first so the receiver can decode the FLV tags pushed after it.
            this.streamPushProvider.beforePush(flvHeader);

            // PackageData is chosen in copy mode and FrameData when frames must be decoded and
            // re-encoded.
            WrappedDataProvider wrappedData = copyCodec ? new PackageData() : new FrameData();

            while (!stop) {
                wrappedData.grab(grabber);

                // A grab may produce nothing, and then nothing is recorded or pushed in this pass.
                if (wrappedData.hasData()) {
                    wrappedData.record(recorder);
                    this.streamPushProvider.pushFrame(recorderOutputStream, url, this);
                    // Emptying the buffer means the next push carries only the newly recorded
                    // bytes.
                    recorderOutputStream.reset();
                }

                // Example with the default timeout: a last frame time of 1000 and a current time
                // of 11001 gives 10001 > 10000, so the run ends.
                if (lastFrameTime != 0 && System.currentTimeMillis() - lastFrameTime > FRAME_TIMEOUT) {
                    FineLoggerFactory.getLogger().error(url + " MonitorVideoHandler run timeout");
                    throw new MonitorRunTimeoutException();
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(url + " MonitorVideoHandler run error: " + MonitorVideoLogger.av_strerror(e.getMessage()), e);
            throw e;
        } finally {
            // This runs on every exit, including a normal end after close(), so resources are
            // always handed to closeAll.
            stop = true;
            closeAll();
        }


    }

    /**
     * The order matters: codecs are only known after the grabber starts, initRecorder reads
     * copyCodec, and the recorder's start writes the header into the buffer.
     */
    private void init() throws Exception {
        initGrabber();
        grabber.startUnsafe();
        printGrabberMessage();

        initGrabRecordMode();

        initRecorder();
        recorder.startUnsafe();
        grabber.flush();

        // 不写入了，还是输出的时候单独写入
        this.flvHeader = recorderOutputStream.toByteArray();
        recorderOutputStream.reset();

    }

    private void initGrabber() {
        grabber = new FFmpegFrameGrabber(url);
        if (!CUSTOM_PIXEL_FORMAT) {
            grabber.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        }
        // The two timeouts are in microseconds, so 5000000 is five seconds for a stalled read.
        grabber.setOption("buffer_size", "1024000");
        grabber.setOption("rw_timeout", "5000000");
        grabber.setOption("stimeout", "5000000");

        if (url.startsWith("rtsp")) {
            // TCP is used unless the property names another transport.
            grabber.setOption("rtsp_transport", StringUtils.isEmpty(CUSTOM_TRANSPORT) ? "tcp" : CUSTOM_TRANSPORT);
            grabber.setOption("rtsp_flags", "prefer_tcp");
            grabber.setOption("timeout", "5000000");
        }
        if (NO_AUDIO) {
            // No stream has this index, so no audio stream is selected.
            grabber.setAudioStream(Integer.MAX_VALUE);
        }
    }

    private void initGrabRecordMode() {
        // Copy mode needs all three conditions. For example, rtsp with H264 video and AAC audio
        // copies, while the same with another audio codec decodes and re-encodes.
        this.copyCodec = isH264() && isAACOrNoAudio() && isRtspOrRtmp();
        FineLoggerFactory.getLogger().info("grab record mode is {}", this.copyCodec ? "copies codec (no need to re-encode)" : "Decodes-encodes");
    }

    private boolean isH264() {
        return grabber.getVideoCodec() == avcodec.AV_CODEC_ID_H264;
    }

    private boolean isAACOrNoAudio() {
        // The NO_AUDIO property counts as no audio even when the source has audio.
        return NO_AUDIO
               || grabber.getAudioCodec() == avcodec.AV_CODEC_ID_AAC
               || grabber.getAudioChannels() == 0;
    }

    private boolean isRtspOrRtmp() {
        return isRtsp() || isRtmp();
    }

    private boolean isRtsp() {
        // The check is case-sensitive, which is why the helper lowercases the scheme before a
        // handler is built.
        return this.url.startsWith("rtsp");
    }

    private boolean isRtmp() {
        return this.url.startsWith("rtmp");
    }

    private void initRecorder() {
        // The recorder writes into the in-memory buffer, with the size and channel count taken
        // from the source.
        recorder = new FFmpegFrameRecorder(recorderOutputStream, grabber.getImageWidth(), grabber.getImageHeight(), grabber.getAudioChannels());
        if (copyCodec) {  // 拷贝编码解码器，就不用去编解码，只需要把数据捞出来复用就行
            // The recorder's private input-context field is set to the grabber's context so
            // packets can be muxed without re-encoding.
            Reflect.on(recorder).set("ifmt_ctx", grabber.getFormatContext());
        }

        recorder.setFormat("flv");

        // 格式一致，编码不会报
        if (!CUSTOM_PIXEL_FORMAT) {
            recorder.setPixelFormat(grabber.getPixelFormat()); // yuv420p
        }

        recorder.setVideoBitrate(grabber.getVideoBitrate());
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);

        double frameRate = grabber.getFrameRate();
        // 帧率过大, 可能为1000fps
        if (frameRate > MAX_FRAME_RATE) {
            FineLoggerFactory.getLogger().error("frame rate is too high: {}, reset frame rate = {}fps", frameRate, DEFAULT_FRAME_RATE);
            // Example: a reported 1000 fps becomes 24 fps.
            frameRate = DEFAULT_FRAME_RATE;
        }
        recorder.setFrameRate(frameRate);
        // One keyframe every two seconds. The cast applies before the doubling, so 29.97 fps gives
        // (int)29.97 * 2 = 58.
        recorder.setGopSize((int) frameRate * 2);

        recorder.setVideoQuality(1);

        // 减少延迟
        recorder.setVideoOption("tune", "zerolatency");
        recorder.setVideoOption("preset", "ultrafast");
    }

    private void printGrabberMessage() {
        FineLoggerFactory.getLogger().info(url);
        FineLoggerFactory.getLogger().info("audioChannels is {}, videoCodecName is {}, audioCodecName is {}",
                grabber.getAudioChannels(), grabber.getVideoCodecName(), grabber.getAudioCodecName());
        FineLoggerFactory.getLogger().info("width is {}, height is {}", grabber.getImageWidth(), grabber.getImageHeight());
        FineLoggerFactory.getLogger().info("frame rate is {}", grabber.getFrameRate());
    }

    public boolean hasAudioChannels() {
        return grabber.getAudioChannels() > 0;
    }

    public boolean isInitSuccess() {
        try {
            // Needs a non-empty header and one successfully grabbed frame. That frame is consumed
            // here and is never pushed.
            return flvHeader != null && flvHeader.length > 0 && grabber.grabFrame() != null;
        } catch (FrameGrabber.Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * This only signals. Cleanup happens in start()'s finally once the loop sees the flag.
     */
    public void close() {
        FineLoggerFactory.getLogger().info("close MonitorVideoHandler, url is: {}", this.url);
        this.stop = true;
    }

    /**
     * Closes what init opened, for a handler that is given up without being played.
     */
    void release() {
        // Only the recorder and grabber are closed. The in-memory buffer and the push provider are
        // not involved here.
        close(recorder, "recorder");
        close(grabber, "grabber");
    }

    private void closeAll() {
        // Teardown runs as a submitted task, so start() returns without waiting for the native
        // close calls.
        MonitorVideoTaskHelper.submitClose(() -> {
            close(recorder, "recorder");
            recorder = null;
            close(grabber, "grabber");
            grabber = null;
            close(recorderOutputStream, "recorderOutputStream");
            recorderOutputStream = null;
            streamPushProvider.close();
            FineLoggerFactory.getLogger().info("{} stop", this.url);
        });
    }

    private void close(Closeable closeable, String msg) {
        close(closeable, msg, false);
    }

    /**
     * With ignoreCatch true, close errors are dropped silently. The two-argument form passes
     * false, so its errors are logged.
     */
    private void close(Closeable closeable, String msg, boolean ignoreCatch) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            if (!ignoreCatch) {
                FineLoggerFactory.getLogger().error(msg + " close error", e);
            }
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * start() measures its timeout from the value stored here.
     */
    public void updateLastFrameTime(long lastFrameTime) {
        this.lastFrameTime = lastFrameTime;
    }
}
