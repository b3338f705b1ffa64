/*
 * Supplies what the tests play and where output goes. It makes a 10-second video once and shares
 * it through h264(), which is synchronized. It can also serve that file as a live RTMP stream from
 * the bundled FFmpeg program, and build a fake HttpServletResponse that collects the body. The
 * polling helpers initRtmp and waitFor absorb the delays of FFmpeg starting and streams flowing.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.plugin.wysiwyg.web.monitor.exception.InitFailedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the tests play: videos they make, an RTMP source served by FFmpeg's program, and a response.
 */
final class TestMedia {
    static final int WIDTH = 160;
    static final int HEIGHT = 120;
    /**
     * Null until the first h264() call; read and written only inside that synchronized method.
     */
    private static File h264;

    /**
     * The H.264 video the tests share, made once.
     */
    static synchronized File h264() throws Exception {
        if (h264 == null) {
            File dir = Files.createTempDirectory("monitor-video").toFile();
            // deleteOnExit deletes in reverse order of registration, so the file, registered
            // later, is removed before its directory. The directory is then empty and can be
            // deleted.
            dir.deleteOnExit();
            h264 = make(dir, "h264.mp4", 27);
            h264.deleteOnExit();
        }
        return h264;
    }

    /**
     * A 10 s mp4 of changing grey frames, with the moov box at the end.
     */
    static File make(File dir, String name, int codec) throws Exception {
        File file = new File(dir, name);
        // Zero audio channels means the file has a video track only.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, WIDTH, HEIGHT, 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(codec);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(25);
            // At 25 fps with a GOP of 25 there is a key frame every second, and 250 frames last 10
            // s.
            recorder.setGopSize(25);
            recorder.start();
            Frame frame = new Frame(WIDTH, HEIGHT, Frame.DEPTH_UBYTE, 3);
            // A 3-channel unsigned-byte frame of 160×120 has 57,600 bytes in image[0].
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            for (int i = 0; i < 250; i++) {
                for (int p = 0; p < pixels.capacity(); p++) {
                    // Values change every 1000 bytes and shift by 7 per frame. For example, p =
                    // 2500 and i = 3 give 2 + 21 = 23, truncated to a byte.
                    pixels.put(p, (byte) (p / 1000 + i * 7));
                }
                // The frame is handed over as BGR24, and the recorder converts it to the YUV420P
                // format set above.
                recorder.record(frame, avutil.AV_PIX_FMT_BGR24);
            }
        }
        return file;
    }

    /**
     * Serves the file as a live RTMP stream, at its own pace, to the one viewer that connects.
     */
    static Process serveRtmp(File file, int port) throws Exception {
        // Loader.load gives the path of the bundled ffmpeg executable. "-re" reads at the file's
        // own rate, "-c copy" keeps the codec, and "-listen 1" makes FFmpeg act as the RTMP server
        // that the helper connects to.
        return new ProcessBuilder(Loader.load(ffmpeg.class), "-v", "error", "-re", "-i", file.getPath(),
                "-c", "copy", "-f", "flv", "-listen", "1", rtmpUrl(port))
                .inheritIO().start();
    }

    static String rtmpUrl(int port) {
        return "rtmp://127.0.0.1:" + port + "/live/x";
    }

    /**
     * Opens the served RTMP stream, waiting for FFmpeg to listen.
     */
    static String initRtmp(MonitorVideoHelper helper, int port, String sessionID) throws Exception {
        // Tries up to 41 times, 250 ms apart, which gives FFmpeg about 10 s to start listening.
        // The last failure is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                return helper.init(rtmpUrl(port), sessionID).getString("id");
            } catch (InitFailedException e) {
                if (tries == 40) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 checks 50 ms apart, then one final check that fails the test with the
        // message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "waited 10 s");
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed right away so FFmpeg can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A response with that status whose body goes to the given stream.
     */
    static HttpServletResponse response(int status, ByteArrayOutputStream body) {
        // Every byte written goes to body. isReady always answers true, and the write listener is
        // ignored.
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        // Only getStatus and getOutputStream are answered. Every other method returns null, so
        // setters such as setContentType do nothing.
        return (HttpServletResponse) Proxy.newProxyInstance(TestMedia.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class},
                (proxy, method, args) -> "getStatus".equals(method.getName()) ? status
                        : "getOutputStream".equals(method.getName()) ? out : null);
    }
}
