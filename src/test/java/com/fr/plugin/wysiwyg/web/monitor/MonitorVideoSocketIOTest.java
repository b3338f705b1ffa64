/*
 * Checks the socket.io delivery path end to end. Before each test, an FFmpeg RTMP source is
 * started and opened with init. A socket.io client then connects to the plug-in's namespace and
 * collects every decoded video message for that play id. The tests drive start and end on the
 * helper directly and watch what arrives and what MonitorVideoManager still holds.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.cbb.websocket.utils.WebSocketEnv;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.socket.client.IO;
import io.socket.client.Socket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MonitorVideoSocketIOTest {
    final MonitorVideoHelper helper = new MonitorVideoHelper();
    /**
     * socket.io callbacks add from their own threads while the test thread reads, so a thread-safe
     * list is needed.
     */
    final List<byte[]> received = new CopyOnWriteArrayList<>();
    Process source;
    Socket socket;
    String id;

    @BeforeEach
    void connectAndOpenALiveStream() throws Exception {
        int port = TestMedia.freePort();
        source = TestMedia.serveRtmp(TestMedia.h264(), port);
        id = TestMedia.initRtmp(helper, port, "socket-session");
        socket = IO.socket("http://localhost:" + WebSocketEnv.getRunningPort() + MonitorVideoConstants.WEBSOCKET_NAMESPACE);
        // Video arrives on an event named VIDEO_EVENT followed by the play id, as Base64 text of
        // the FLV bytes.
        socket.on(MonitorVideoConstants.VIDEO_EVENT + id, args -> received.add(Base64.getDecoder().decode((String) args[0])));
        socket.connect();
        // socket.id() is only set once the client is connected, and start needs it.
        TestMedia.waitFor(socket::connected);
    }

    @AfterEach
    void stop() {
        socket.disconnect();
        source.destroy();
    }

    @Test
    void startSendsFlvUntilEnd() throws Exception {
        helper.start(socket.id(), id);
        TestMedia.waitFor(() -> received.size() > 3);
        assertEquals("FLV", new String(received.get(0), 0, 3, StandardCharsets.US_ASCII));
        helper.end(socket.id(), id);
        assertNull(MonitorVideoManager.getInstance().get(id));
        // The first pause lets messages already in flight arrive. After that, no new ones may come
        // during a further second.
        TimeUnit.MILLISECONDS.sleep(500);
        int count = received.size();
        TimeUnit.MILLISECONDS.sleep(1000);
        assertEquals(count, received.size(), "frames still come after end");
    }

    @Test
    void aDisconnectStopsTheClientsStreams() throws Exception {
        helper.start(socket.id(), id);
        TestMedia.waitFor(() -> received.size() > 3);
        socket.disconnect();
        // The disconnect alone, with no call to end, must remove the stream from the manager.
        TestMedia.waitFor(() -> MonitorVideoManager.getInstance().get(id) == null);
    }

    @Test
    void aSourceThatStallsAsksTheClientToRetry() throws Exception {
        String file = helper.init(TestMedia.h264().getPath(), "socket-session").getString("id");
        AtomicBoolean retry = new AtomicBoolean();
        // The test expects a file source started over socket.io to send RETRY_EVENT plus its id.
        socket.on(MonitorVideoConstants.RETRY_EVENT + file, args -> retry.set(true));
        helper.start(socket.id(), file);
        TestMedia.waitFor(retry::get);
    }
}
