/*
 * Links monitor video playback to the websocket server. A disconnect listener on the server for
 * the running port, scoped to the monitor namespace, makes the manager clear every video of the
 * disconnected session. Outgoing data goes to a single client as events named by a constant prefix
 * plus the play ID, so each play has its own channel.
 */
package com.fr.plugin.wysiwyg.web.monitor.ws;

import com.fr.base.Base64;
import com.fr.cbb.websocket.core.WebSocketClientProvider;
import com.fr.cbb.websocket.core.WebSocketServerFactory;
import com.fr.cbb.websocket.core.WebSocketServerProvider;
import com.fr.cbb.websocket.holder.DisconnectHolder;
import com.fr.cbb.websocket.listener.SocketDisconnectListener;
import com.fr.cbb.websocket.utils.WebSocketEnv;
import com.fr.plugin.wysiwyg.web.monitor.MonitorVideoConstants;
import com.fr.plugin.wysiwyg.web.monitor.MonitorVideoManager;
import com.fr.web.socketio.WebSocketToolBox;

public class MonitorVideoWebsocketHelper {

    public static void registerWebsocketListener() {
        WebSocketServerProvider webSocketServer = WebSocketServerFactory.getWebSocketServer(WebSocketEnv.getRunningPort());
        webSocketServer.addDisconnectListener(DisconnectHolder.build(MonitorVideoConstants.WEBSOCKET_NAMESPACE, new SocketDisconnectListener() {
            @Override
            public void onDisconnect(WebSocketClientProvider socketIOClient) {
                stopAllMonitorVideo(socketIOClient);
            }
        }));
    }

    private static void stopAllMonitorVideo(WebSocketClientProvider socketIOClient) {
        // The session ID string is the client ID that the manager uses to key websocket videos.
        String clientID = socketIOClient.getSessionId().toString();
        MonitorVideoManager.getInstance().clearByClientID4WS(clientID);
    }

    public static void sendEvent(MonitorPlayData playData, byte[] bytes) throws Exception {
        // The bytes are Base64-encoded so they travel as a text event payload.
        String encode = Base64.encode(bytes);
        // The event name is the video prefix followed by the play ID, so a client with several
        // plays receives each stream on its own event.
        WebSocketToolBox.sendEvent(MonitorVideoConstants.WEBSOCKET_NAMESPACE, playData.getClientID(), MonitorVideoConstants.VIDEO_EVENT + playData.getId(), encode);
    }

    public static void sendRetryEvent(MonitorPlayData playData) {
        // The retry event carries no payload, only the per-play event name.
        WebSocketToolBox.sendEvent(MonitorVideoConstants.WEBSOCKET_NAMESPACE, playData.getClientID(), MonitorVideoConstants.RETRY_EVENT + playData.getId());
    }
}
