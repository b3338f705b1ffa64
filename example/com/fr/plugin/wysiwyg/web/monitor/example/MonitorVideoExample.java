/*
 * Runs the monitor-video plug-in in a small standalone process. main starts the plug-in through
 * PluginLifecycle and loads its text bundle. It then sends socket.io play and end events and every
 * HTTP call under /monitor to one shared MonitorVideoHelper, and blocks until Jetty stops. The
 * socket.io listeners identify the caller by the socket.io client's session id. The servlet uses
 * the HTTP session id instead. A shutdown hook stops the plug-in and then announces its
 * running-state change.
 */
package com.fr.plugin.wysiwyg.web.monitor.example;

import com.corundumstudio.socketio.SocketIONamespace;
import com.fr.cbb.websocket.core.WebSocketServerFactory;
import com.fr.cbb.websocket.utils.WebSocketEnv;
import com.fr.general.GeneralContext;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.wysiwyg.web.monitor.LocaleFinder;
import com.fr.plugin.wysiwyg.web.monitor.MonitorVideoConstants;
import com.fr.plugin.wysiwyg.web.monitor.MonitorVideoHelper;
import com.fr.plugin.wysiwyg.web.monitor.PluginLifecycle;
import com.fr.plugin.wysiwyg.web.monitor.exception.InitFailedException;
import com.fr.stable.collections.combination.Pair;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

/**
 * Does the host's part, and no more: starts the plug-in, loads its texts, serves MonitorVideoHelper
 * over HTTP (Jetty, with HTTP sessions) and socket.io, and stops the plug-in on shutdown.
 * The HTTP port comes from -Dexample.http.port (8080), the socket.io port from -Dwebsocket.port (9092).
 */
public class MonitorVideoExample {
    /**
     * afterRun, beforeStop and the running-state event all receive this one context, so startup
     * and shutdown address the same plug-in id.
     */
    private static final PluginContext CONTEXT = new PluginContext("com.fr.plugin.wysiwyg.media.v11");
    /**
     * Both transports share this single helper, so any stream state it keeps is common to
     * socket.io and HTTP callers.
     */
    private static final MonitorVideoHelper HELPER = new MonitorVideoHelper();

    public static void main(String[] args) throws Exception {
        PluginLifecycle lifecycle = new PluginLifecycle();
        // Starts the plug-in before either server exists, so no request can reach HELPER early; if
        // afterRun throws, main exits before any port is opened.
        lifecycle.afterRun(CONTEXT);
        String bundle = new LocaleFinder().find();
        // getBundle throws MissingResourceException when no bundle has the name LocaleFinder
        // returns, which aborts startup here.
        ResourceBundle texts = ResourceBundle.getBundle(bundle);
        FineLoggerFactory.getLogger().info("loaded bundle {} ({} texts)", bundle, texts.keySet().size());

        // The event payload is the play id as a String. The ack argument is ignored, so clients
        // get no acknowledgement.
        SocketIONamespace namespace = WebSocketServerFactory.getWebSocketServer(WebSocketEnv.getRunningPort())
                .getNamespace(MonitorVideoConstants.WEBSOCKET_NAMESPACE);
        namespace.addEventListener(MonitorVideoConstants.PLAY_EVENT, String.class,
                (client, id, ack) -> HELPER.start(client.getSessionId().toString(), id));
        namespace.addEventListener(MonitorVideoConstants.END_EVENT, String.class,
                (client, id, ack) -> HELPER.end(client.getSessionId().toString(), id));

        // Integer.getInteger falls back to 8080 when the property is absent or not a valid
        // integer.
        Server server = new Server(Integer.getInteger("example.http.port", 8080));
        // SESSIONS installs session handling on this context, which request.getSession(true) in
        // doGet relies on to hand out a session id.
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.addServlet(new ServletHolder(new MonitorServlet()), "/monitor/*");
        server.setHandler(handler);
        // beforeStop must run before the running-state change is fired, because listeners of that
        // event (such as the task pool's shutdown) assume the plug-in has already stopped its
        // work.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            lifecycle.beforeStop(CONTEXT);
            GeneralContext.firePluginRunningChanged(CONTEXT);
        }));
        server.start();
        // Blocks the main thread until Jetty stops, so the JVM, and with it the shutdown hook,
        // waits for the server.
        server.join();
    }

    private static class MonitorServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // getSession(true) creates a session when the request has none, so every call gets an
            // id. Repeated calls from the same browser share the id, which ties init, play and
            // close together.
            String sessionID = request.getSession(true).getId();
            String path = request.getParameter("path");
            // String.valueOf turns a null path info (a request to /monitor itself) into "null".
            // That falls to the 404 branch instead of throwing NullPointerException in the switch.
            switch (String.valueOf(request.getPathInfo())) {
                case "/init":
                    answerInit(request, response, sessionID);
                    break;
                case "/play":
                    // The content type is set before play starts writing, since headers cannot
                    // change once the body has begun.
                    response.setContentType("video/x-flv");
                    HELPER.play(request.getParameter("id"), sessionID, response);
                    break;
                case "/close":
                    HELPER.close(sessionID);
                    // "true" is written whatever close did, because close returns nothing to
                    // report.
                    answer(response, "true");
                    break;
                case "/supportedCodec":
                    answer(response, String.valueOf(HELPER.supportedCodec(path)));
                    break;
                case "/checkMoovAtEnd":
                    answer(response, String.valueOf(HELPER.checkMoovAtEnd(path)));
                    break;
                case "/moveMoovToBegin":
                    // in is the source file path and out the path the rewritten file is written
                    // to.
                    answer(response, String.valueOf(HELPER.moveMoovToBegin(request.getParameter("in"), request.getParameter("out"))));
                    break;
                case "/generateVideoCoverImage":
                    answerCover(response, path);
                    break;
                default:
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }

        /**
         * The three-argument init is used only when a transport parameter is present; otherwise
         * the two-argument form picks the transport itself.
         */
        private void answerInit(HttpServletRequest request, HttpServletResponse response, String sessionID) throws IOException {
            String url = request.getParameter("url");
            String transport = request.getParameter("transport");
            response.setContentType("application/json");
            try {
                answer(response, (transport == null ? HELPER.init(url, sessionID) : HELPER.init(url, sessionID, transport)).toString());
            } catch (InitFailedException e) {
                // An init failure becomes status 500 with a JSON body carrying the exception's
                // errorCode and message. Any other exception propagates to Jetty.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                answer(response, new JSONObject().put("errorCode", e.errorCode()).put("message", e.getMessage()).toString());
            }
        }

        /**
         * Headers are set only after the cover was generated. A failure of any kind can therefore
         * still change the status through sendError, because nothing has been written yet.
         */
        private void answerCover(HttpServletResponse response, String path) throws IOException {
            try {
                Pair<byte[], Double> cover = HELPER.generateVideoCoverImage(path);
                response.setContentType("image/png");
                // The second element of the pair is the video's duration, sent as a header because
                // the body holds only the PNG bytes.
                response.setHeader("X-Video-Duration", String.valueOf(cover.getSecond()));
                response.getOutputStream().write(cover.getFirst());
            } catch (Exception e) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        private void answer(HttpServletResponse response, String text) throws IOException {
            response.getWriter().write(text);
        }
    }
}
