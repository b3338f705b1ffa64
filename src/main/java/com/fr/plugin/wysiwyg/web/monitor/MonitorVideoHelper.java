/*
 * Entry points for live monitor video and for stored video files. init builds a
 * MonitorVideoHandler on a submitted task, retrying when opening yields no header or frame, and
 * registers it with MonitorVideoManager under a random id linked to the HTTP session. play streams
 * a registered handler over an HTTP response on the caller's thread. start streams it over
 * websocket on a new thread. Both unregister the handler when streaming ends. The file methods run
 * the FFmpeg binary loaded by JavaCPP to find or move the moov box, and use a grabber to check the
 * codec or build a cover image.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.concurrent.FineExecutors;
import com.fr.json.JSONObject;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.wysiwyg.web.monitor.exception.InitFailedException;
import com.fr.plugin.wysiwyg.web.monitor.stream.HttpStreamPushImpl;
import com.fr.plugin.wysiwyg.web.monitor.stream.WSStreamPushImpl;
import com.fr.plugin.wysiwyg.web.monitor.ws.MonitorPlayData;
import com.fr.plugin.wysiwyg.web.monitor.ws.MonitorVideoWebsocketHelper;
import com.fr.stable.StringUtils;
import com.fr.stable.collections.combination.Pair;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public class MonitorVideoHelper {
    /**
     * Retries cover only handlers that open but fail isInitSuccess. An exception ends the attempts
     * at once.
     */
    private static final int INIT_RETRY_TIMES = 5;

    public JSONObject init(String url, String sessionID) {
        return init(url, sessionID, "http");
    }

    /**
     * Keys are put into the result only inside the submitted task and only on success. If every
     * attempt fails, no keys are put.
     */
    public JSONObject init(String url, String sessionID, String transport) {
        String finalUrl = dealUrl(url);
        JSONObject result = JSONObject.create();
        MonitorVideoTaskHelper.submitInit(() -> {
            for (int i = 0; i < INIT_RETRY_TIMES; i++) {
                try {
                    MonitorVideoHandler monitorVideoHandler = new MonitorVideoHandler(finalUrl);
                    if (monitorVideoHandler.isInitSuccess()) {
                        String id = UUID.randomUUID().toString();
                        MonitorVideoManager.getInstance().put(id, monitorVideoHandler);
                        MonitorVideoManager.getInstance().connect2SessionID4Http(sessionID, id);
                        result.put("id", id);
                        result.put("hasAudio", monitorVideoHandler.hasAudioChannels());
                        result.put("success", true);
                        result.put("transport", transport);

                        return;
                    }

                    // The failed handler's grabber and recorder are closed before the next attempt
                    // opens new ones.
                    monitorVideoHandler.release();
                    FineLoggerFactory.getLogger().error("{} init failed {} times, flv header is null", finalUrl, i + 1);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error(finalUrl + " init failed", e);
                    // Any exception stops the loop without further attempts.
                    throw new InitFailedException("init failed, " + MonitorVideoLogger.av_strerror(e.getMessage()));
                }
            }

            // This is reached only after five handlers in a row opened but failed isInitSuccess.
            throw new InitFailedException("init failed, flv header is null");
        });

        return result;
    }

    private static String dealUrl(String url) {
        url = dealUrl(url, "rtsp");
        url = dealUrl(url, "rtmp");
        return url;
    }

    private static String dealUrl(String url, String protocol) {
        if (StringUtils.isNotBlank(url) && url.toLowerCase().startsWith(protocol)) {
            // Only the scheme prefix is replaced. The rest of the URL keeps its case.
            url = protocol + url.substring(protocol.length());
        }
        return url;
    }

    /**
     * This blocks the calling thread for the whole stream, because start() loops until stopped. An
     * unknown id does nothing. The finally unregisters the handler whether the stream ended
     * normally or with an error.
     */
    public void play(String id, String sessionID, HttpServletResponse response) {
        MonitorVideoHandler monitorVideo = MonitorVideoManager.getInstance().get(id);
        if (monitorVideo != null) {
            try {
                monitorVideo.start(new HttpStreamPushImpl(response));
            } catch (Exception e) {
                MonitorVideoLogger.error(e);
            } finally {
                MonitorVideoManager.getInstance().clear4Http(sessionID, id);
            }
        }
    }

    public void start(String clientID, String id) {
        // A dedicated thread runs the stream so the websocket caller returns at once.
        FineExecutors.newThread(() -> {
            try {
                MonitorPlayData monitorPlayData = new MonitorPlayData();
                monitorPlayData.setId(id);
                monitorPlayData.setClientID(clientID);
                startPlay(monitorPlayData);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }, "MonitorVideoWebsocketHelper.play").start();
    }

    public void end(String clientID, String id) {
        MonitorVideoManager.getInstance().clear4WS(clientID, id);
    }

    private void startPlay(MonitorPlayData monitorPlayData) {
        MonitorVideoHandler monitorVideo = MonitorVideoManager.getInstance().get(monitorPlayData.getId());
        if (monitorVideo != null) {
            try {
                // The client is linked before streaming starts, and the finally removes the link
                // however the stream ends.
                MonitorVideoManager.getInstance().connect2ClientID4WS(monitorPlayData.getClientID(), monitorPlayData.getId());
                monitorVideo.start(new WSStreamPushImpl(monitorPlayData));
            } catch (Exception e) {
                MonitorVideoLogger.error(e);
                // On failure the client is sent a retry event.
                MonitorVideoWebsocketHelper.sendRetryEvent(monitorPlayData);
            } finally {
                MonitorVideoManager.getInstance().clear4WS(monitorPlayData.getClientID(), monitorPlayData.getId());
            }
        } else {
            FineLoggerFactory.getLogger().error("MonitorVideoHandler is null, id is: {}", monitorPlayData.getId());
        }
    }

    public void close(String sessionID) {
        MonitorVideoManager.getInstance().clearBySessionID4Http(sessionID);
    }

    /**
     * Returns true only when FFmpeg's trace output reports a moov offset above 1024. A missing
     * file, no moov line, a line with two or fewer tokens, an unparsable offset or any other error
     * gives false. Reading stops at the moov line, and the process is not waited for.
     */
    public boolean checkMoovAtEnd(String filePath) {
        FineLoggerFactory.getLogger().debug("[moov] checkMoovAtEnd path: {}", filePath);
        if (!new File(filePath).exists()) {
            FineLoggerFactory.getLogger().warn("[moov] checkMoovAtEnd path: {} not exist", filePath);
            return false;
        }
        // 通过ffmpeg的trace输出检测moov盒子的位置, 靠后时需要通过ffmpeg命令移动到开头
        InputStream inputStream = null;
        try {
            String ffmpegPath = Loader.load(ffmpeg.class);
            FineLoggerFactory.getLogger().debug("[moov] ffmpeg path: {}", ffmpegPath);
            // 可通过如下命令查看mp4box信息
            // ffmpeg -v trace -i input.mp4
            ProcessBuilder ffmpegProcessBuilder = new ProcessBuilder(ffmpegPath, "-v", "trace", "-i", filePath);
            ffmpegProcessBuilder.redirectErrorStream(true);

            Process ffmpegProcess = ffmpegProcessBuilder.start();
            inputStream = ffmpegProcess.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                FineLoggerFactory.getLogger().debug("[moov] {}", line);
                // 获取moov相关行
                if (line.contains("type:\'moov\'")) {
                    FineLoggerFactory.getLogger().info("[moov] found moov line: {}", line);
                    String[] split = line.split(" ");
                    // At least three tokens are needed for the second-to-last token to exist.
                    if (split.length <= 2) {
                        break;
                    }
                    // moov在文件中的位置, 不超过 1024 时不需要移动到开头
                    long moovOffset = Long.parseLong(split[split.length - 2]);
                    return moovOffset > 1024;
                }
            }
        } catch (Exception e) {
            MonitorVideoLogger.error(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                }
            }
        }

        return false;
    }

    /**
     * Rewrites inPath to outPath with the streams copied and faststart set, which places moov at
     * the front. Returns true only when the FFmpeg exit code is 0. A missing input or any
     * exception gives false.
     */
    public boolean moveMoovToBegin(String inPath, String outPath) {
        try {
            FineLoggerFactory.getLogger().debug("[moov] moveMoovToBegin in path: {}", inPath);
            if (!new File(inPath).exists()) {
                FineLoggerFactory.getLogger().warn("[moov] moveMoovToBegin in path: {} not exist", inPath);
                return false;
            }

            String ffmpegPath = Loader.load(ffmpeg.class);
            FineLoggerFactory.getLogger().debug("[moov] ffmpeg path: {}", ffmpegPath);
            /*
            ffmpeg -i testvideo/output.mp4 -c copy -movflags +faststart testvideo/out.mp4
             */
            ProcessBuilder processBuilder = new ProcessBuilder(ffmpegPath, "-i", inPath, "-c", "copy", "-movflags", "+faststart", outPath);
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            // 读完ffmpeg的输出, 否则管道满时ffmpeg会阻塞
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    FineLoggerFactory.getLogger().debug("[moov] {}", line);
                }
            }
            int exitCode = process.waitFor();
            FineLoggerFactory.getLogger().info("[moov] exitCode is: {}", exitCode);
            return exitCode == 0;
        } catch (Exception e) {
            MonitorVideoLogger.error(e);
            return false;
        }

    }

    /**
     * Accepts H264, HEVC, VP8, VP9 and AV1 video. When the grabber fails to open or start the
     * file, it returns true.
     */
    public boolean supportedCodec(String path) {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.start();
            int videoCodec = grabber.getVideoCodec();
            FineLoggerFactory.getLogger().info("video codec is {}, codec name is {}, path is {}", videoCodec, grabber.getVideoCodecName(), path);
            return videoCodec == avcodec.AV_CODEC_ID_H264
                    || videoCodec == avcodec.AV_CODEC_ID_HEVC
                    || videoCodec == avcodec.AV_CODEC_ID_VP8
                    || videoCodec == avcodec.AV_CODEC_ID_VP9
                    || videoCodec == avcodec.AV_CODEC_ID_AV1;
        } catch (FrameGrabber.Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return true;
        }
    }

    /**
     * Returns PNG bytes of the first video image and the length in seconds. getLengthInTime is in
     * microseconds, so 90000000 gives 90.0.
     */
    public Pair<byte[], Double> generateVideoCoverImage(String path) throws Exception {
        FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(path);
        Java2DFrameConverter java2DFrameConverter = new Java2DFrameConverter();
        BufferedImage bufferedImage;
        double duration;
        try {
            frameGrabber.start();
            Frame frame = frameGrabber.grabImage();
            bufferedImage = java2DFrameConverter.convert(frame);
            duration = frameGrabber.getLengthInTime() / 1000000.0d;
        } finally {
            // The grabber is stopped before encoding, so a failure in PNG writing does not leave
            // it open.
            frameGrabber.stop();
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", os);

        return new Pair<>(os.toByteArray(), duration);
    }
}
