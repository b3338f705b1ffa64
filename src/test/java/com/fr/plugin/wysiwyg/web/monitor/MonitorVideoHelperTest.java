/*
 * Exercises MonitorVideoHelper's HTTP-side calls against real media from TestMedia. Each stream is
 * opened with init, then played into a fake response or closed, and the test inspects the shared
 * MonitorVideoManager singleton to see whether the stream's id is still registered. Sessions are
 * told apart by the plain strings the tests pass as session ids.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.json.JSONObject;
import com.fr.plugin.wysiwyg.web.monitor.exception.InitFailedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitorVideoHelperTest {
    final MonitorVideoHelper helper = new MonitorVideoHelper();

    @Test
    void initOpensTheStreamForTheSession() throws Exception {
        // The shared test video has no audio track, so hasAudio is false. Without a transport
        // argument, "http" is reported.
        JSONObject result = helper.init(TestMedia.h264().getPath(), "init-session");
        assertTrue(result.getBoolean("success"));
        assertFalse(result.getBoolean("hasAudio"));
        assertEquals("http", result.getString("transport"));
        assertNotNull(MonitorVideoManager.getInstance().get(result.getString("id")));
    }

    @Test
    void initOfAnUnopenableUrlThrowsFFmpegsReadableError() {
        // FFmpeg knows no "nosuch" protocol, so opening fails. The test expects the code
        // "72300203" and a message that includes FFmpeg's readable reason.
        InitFailedException e = assertThrows(InitFailedException.class, () -> helper.init("nosuch://camera/1", "init-session"));
        assertEquals("72300203", e.errorCode());
        assertTrue(e.getMessage().contains("errorMessage is: Protocol not found"), e.getMessage());
    }

    @Test
    void aSourceWithoutFramesFailsInitAndIsLeftClosed(@TempDir File dir) throws Exception {
        // Builds a file holding only the boxes before mdat plus mdat's 8-byte header. Each MP4 box
        // starts with a 4-byte big-endian size and a 4-byte type. So the loop jumps by each box's
        // size until the type field matches; with moov moved first, this leaves the metadata but
        // no frame bytes.
        File front = new File(dir, "front.mp4");
        assertTrue(helper.moveMoovToBegin(TestMedia.h264().getPath(), front.getPath()));
        ByteBuffer boxes = ByteBuffer.wrap(Files.readAllBytes(front.toPath()));
        while (boxes.getInt(boxes.position() + 4) != 0x6d646174) { // mdat
            boxes.position(boxes.position() + boxes.getInt(boxes.position()));
        }
        File noFrames = new File(dir, "no-frames.mp4");
        // For example, if mdat starts at byte 932, 940 bytes are kept: everything up to and
        // including mdat's header.
        Files.write(noFrames.toPath(), Arrays.copyOf(boxes.array(), boxes.position() + 8));

        InitFailedException e = assertThrows(InitFailedException.class, () -> helper.init(noFrames.getPath(), "init-session"));
        assertEquals("init failed, flv header is null", e.getMessage());
        int open = 0;
        // On Linux each entry in /proc/self/fd links to a file this process has open. Counting the
        // entries that resolve to noFrames shows whether the failed init released the file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalFile().equals(noFrames.getCanonicalFile()) ? 1 : 0;
        }
        assertEquals(0, open, "handlers given up still hold the source open");
    }

    @Test
    void playReEncodesAFileIntoTheResponseUntilItEnds() throws Exception {
        String id = helper.init(TestMedia.h264().getPath(), "play-session").getString("id");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // play returns only once the file has been sent completely. After that, the id is gone
        // from the manager.
        helper.play(id, "play-session", TestMedia.response(200, body));
        assertFlv(body.toByteArray());
        assertNull(MonitorVideoManager.getInstance().get(id));
    }

    @Test
    void playCopiesTheCodecOfAnRtmpSource() throws Exception {
        int port = TestMedia.freePort();
        // The source is FFmpeg serving the test video over RTMP on a free port.
        Process source = TestMedia.serveRtmp(TestMedia.h264(), port);
        try {
            String id = TestMedia.initRtmp(helper, port, "rtmp-session");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            helper.play(id, "rtmp-session", TestMedia.response(200, body));
            assertFlv(body.toByteArray());
        } finally {
            source.destroy();
        }
    }

    @Test
    void aResponseThatIsNotOkGetsNothing() throws Exception {
        String id = helper.init(TestMedia.h264().getPath(), "error-session").getString("id");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A response whose status is 500 receives no bytes, yet the stream is still removed from
        // the manager.
        helper.play(id, "error-session", TestMedia.response(500, body));
        assertEquals(0, body.size());
        assertNull(MonitorVideoManager.getInstance().get(id));
    }

    @Test
    void closeStopsEveryStreamOfThatSessionAndNoOther() throws Exception {
        int port = TestMedia.freePort();
        Process source = TestMedia.serveRtmp(TestMedia.h264(), port);
        try {
            String live = TestMedia.initRtmp(helper, port, "closed-session");
            String idle = helper.init(TestMedia.h264().getPath(), "closed-session").getString("id");
            String other = helper.init(TestMedia.h264().getPath(), "other-session").getString("id");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // play blocks while the live stream runs, so it runs on its own thread while this
            // thread closes the session.
            Thread player = new Thread(() -> helper.play(live, "closed-session", TestMedia.response(200, body)));
            player.start();
            // Waiting for the first bytes makes close stop a stream that is actually playing.
            TestMedia.waitFor(() -> body.size() > 0);
            helper.close("closed-session");
            player.join(3000);
            assertFalse(player.isAlive(), "the live stream goes on after its session closed");
            // Closing the session ends only the viewer side; the RTMP source process keeps
            // running.
            assertTrue(source.isAlive());
            assertNull(MonitorVideoManager.getInstance().get(idle));
            assertNotNull(MonitorVideoManager.getInstance().get(other));
        } finally {
            source.destroy();
        }
    }

    /**
     * FLV data starts with the ASCII signature "FLV"; the size check rules out a header with no
     * frames behind it.
     */
    static void assertFlv(byte[] bytes) {
        assertEquals("FLV", new String(bytes, 0, 3, StandardCharsets.US_ASCII));
        assertTrue(bytes.length > 1000, "only " + bytes.length + " bytes");
    }
}
