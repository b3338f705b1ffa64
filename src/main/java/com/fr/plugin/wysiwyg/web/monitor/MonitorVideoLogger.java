/*
 * Sets up FFmpeg's native logging and turns FFmpeg error codes found in exception messages into
 * readable labels. A static block fills a map from each code's decimal text to a bracketed label.
 * av_strerror rewrites a message with that map, and error logs the rewritten message together with
 * the exception. init reads a system property and either logs at debug level through a private
 * callback into the platform logger, or logs at error level through the JavaCV default callback.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.log.FineLoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avutil.LogCallback;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacv.FFmpegLogCallback;

public class MonitorVideoLogger {
    /**
     * Keys are String.valueOf of each code, including its minus sign, and values are the formatted
     * "[errorCode is: ..., errorMessage is: ...]" text; the map is filled once in the static block
     * and only read afterwards.
     */
    private final static Map<String, String> errorCodeMap = new HashMap<>();

    static {
        put(avutil.AVERROR_BSF_NOT_FOUND(), "Bitstream filter not found");
        put(avutil.AVERROR_BUG(), "Internal bug, should not have happened");
        put(avutil.AVERROR_BUFFER_TOO_SMALL(), "Buffer too small");
        put(avutil.AVERROR_DECODER_NOT_FOUND(), "Decoder not found");
        put(avutil.AVERROR_DEMUXER_NOT_FOUND(), "Demuxer not found");
        put(avutil.AVERROR_ENCODER_NOT_FOUND(), "Encoder not found");
        put(avutil.AVERROR_EOF(), "End of file");
        put(avutil.AVERROR_EXIT(), "Immediate exit requested; the called function should not be restarted");
        put(avutil.AVERROR_EXTERNAL(), "Generic error in an external library");
        put(avutil.AVERROR_FILTER_NOT_FOUND(), "Filter not found");
        put(avutil.AVERROR_INVALIDDATA(), "Invalid data found when processing input");
        put(avutil.AVERROR_MUXER_NOT_FOUND(), "Muxer not found");
        put(avutil.AVERROR_OPTION_NOT_FOUND(), "Option not found");
        put(avutil.AVERROR_PATCHWELCOME(), "Not yet implemented in FFmpeg, patches welcome");
        put(avutil.AVERROR_PROTOCOL_NOT_FOUND(), "Protocol not found");
        put(avutil.AVERROR_STREAM_NOT_FOUND(), "Stream not found");
        put(avutil.AVERROR_BUG2(), "bug");
        put(avutil.AVERROR_UNKNOWN(), "Unknown error, typically from an external library");
        put(avutil.AVERROR_EXPERIMENTAL, "Requested feature is flagged experimental. Set strict_std_compliance if you really want to use it.");
        put(avutil.AVERROR_INPUT_CHANGED, "Input changed between calls. Reconfiguration is required. (can be OR-ed with AVERROR_OUTPUT_CHANGED)");
        put(avutil.AVERROR_OUTPUT_CHANGED, "Output changed between calls. Reconfiguration is required. (can be OR-ed with AVERROR_INPUT_CHANGED)");
        put(avutil.AVERROR_HTTP_BAD_REQUEST(), "http error: 400");
        put(avutil.AVERROR_HTTP_UNAUTHORIZED(), "http error: 401");
        put(avutil.AVERROR_HTTP_FORBIDDEN(), "http error: 403");
        put(avutil.AVERROR_HTTP_NOT_FOUND(), "http error: 404");
        put(avutil.AVERROR_HTTP_OTHER_4XX(), "http error: 4xx");
        put(avutil.AVERROR_HTTP_SERVER_ERROR(), "http error: 5xx");
    }

    private static void put(int errorCode, String errorMessage) {
        // A second put with the same code overwrites the earlier label, since HashMap.put replaces
        // the value.
        errorCodeMap.put(
                String.valueOf(errorCode),
                String.format("[errorCode is: %s, errorMessage is: %s]", errorCode, errorMessage)
        );
    }

    /**
     * Sets the global FFmpeg log level and sink, so it affects every FFmpeg call in the process;
     * later calls replace what earlier calls set.
     */
    public static void init() {
        if (enableJavaAppLogCallBack4FR()) {
            avutil.av_log_set_level(avutil.AV_LOG_DEBUG);
            avutil.setLogCallback(LogCallBack4FR.getInstance());
        } else {
            avutil.av_log_set_level(avutil.AV_LOG_ERROR);
            FFmpegLogCallback.set();
        }
    }

    /**
     * Returns null for null input; otherwise each key is replaced as a plain substring wherever it
     * occurs, in map iteration order. For example, a message containing the number of AVERROR_EOF
     * gets "[errorCode is: <that number>, errorMessage is: End of file]" in its place.
     */
    public static String av_strerror(String error){
        if (error == null) {
            return null;
        }
        // A one-element array holds the running result because the lambda can only capture an
        // effectively final variable.
        final String[] result = {error};
        errorCodeMap.forEach((code, text) -> result[0] = result[0].replace(code, text));
        return result[0];
    }

    public static void error(Exception e) {
        // A null exception message passes through av_strerror as null and is logged as such.
        FineLoggerFactory.getLogger().error(MonitorVideoLogger.av_strerror(e.getMessage()), e);
    }

    private static boolean enableJavaAppLogCallBack4FR() {
        // Boolean.parseBoolean gives false for a missing property or any text other than "true"
        // (in any case), so the error-level JavaCV path is the default.
        return Boolean.parseBoolean(System.getProperty("org.bytedeco.javacpp.logger.callback4fr"));
    }

    private static class LogCallBack4FR extends LogCallback {
        /**
         * retainReference keeps the native callback from being freed while FFmpeg still holds it,
         * and the static field keeps the Java object reachable.
         */
        final static LogCallBack4FR instance = new LogCallBack4FR().retainReference();

        static LogCallBack4FR getInstance() {
            return instance;
        }

        @Override
        public void call(int level, BytePointer message) {
            // Levels not matched by the switch, such as AV_LOG_QUIET, keep the name "default".
            String logLevel = "default";
            switch (level) {
                case avutil.AV_LOG_PANIC:
                case avutil.AV_LOG_FATAL:
                case avutil.AV_LOG_ERROR:
                    logLevel = "error";
                    break;
                case avutil.AV_LOG_WARNING:
                    logLevel = "warn";
                    break;
                case avutil.AV_LOG_INFO:
                    logLevel = "info";
                    break;
                case avutil.AV_LOG_VERBOSE:
                case avutil.AV_LOG_DEBUG:
                case avutil.AV_LOG_TRACE:
                    logLevel = "debug";
                    break;
            }
            // Every message goes to the platform logger at error level; the mapped level name only
            // appears inside the message text.
            FineLoggerFactory.getLogger().error("[monitor video] loglevel is: {}, message is: {}", logLevel, message.getString());
        }
    }
}
