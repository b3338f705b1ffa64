/*
 * Singleton registry of MonitorVideoHandler objects by id, with groupings of those ids by HTTP
 * session id and by websocket client id so that all handlers of one session or client can be
 * closed together. The connect methods add an id to its group's set. The clear methods take
 * handlers out of the map and close them, either one id, which is also removed from its group, or
 * a whole group at once. Building the instance registers the websocket listener.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.plugin.transform.FunctionRecorder;
import com.fr.plugin.wysiwyg.web.monitor.ws.MonitorVideoWebsocketHelper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

@FunctionRecorder
public class MonitorVideoManager {
    /**
     * volatile is needed for the double-checked locking below, so another thread never sees a
     * partly built instance.
     */
    private static volatile MonitorVideoManager INSTANCE;

    private final Map<String/*id*/, MonitorVideoHandler> map = new ConcurrentHashMap<>();

    private final Map<String/*clientID*/, Set<String>> clientMap = new ConcurrentHashMap<>();

    private final Map<String/*sessionID*/, Set<String>> sessionMap = new ConcurrentHashMap<>();

    private MonitorVideoManager() {
        // Runs once, on the first getInstance call.
        MonitorVideoWebsocketHelper.registerWebsocketListener();
    }

    public static MonitorVideoManager getInstance() {
        if (INSTANCE == null) {
            synchronized (MonitorVideoManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MonitorVideoManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * An existing handler under the same id is replaced and is not closed here.
     */
    public void put(String id, MonitorVideoHandler handler) {
        map.put(id, handler);
    }

    public MonitorVideoHandler get(String id) {
        return map.get(id);
    }

    /**
     * The id is added inside compute, so it keeps one shared set per session even when two threads
     * connect at the same time, and a session-wide cleanup either sees the id or leaves a new set.
     */
    public void connect2SessionID4Http(String sessionID, String id) {
        sessionMap.compute(sessionID, (key, ids) -> add(ids, id));
    }


    public void connect2ClientID4WS(String clientID, String id) {
        clientMap.compute(clientID, (key, ids) -> add(ids, id));
    }

    /**
     * Creates the set on first use; a duplicate id is ignored by the set. Copy-on-write lets a
     * group cleanup iterate the set while other threads remove ids from it.
     */
    private static Set<String> add(Set<String> ids, String id) {
        Set<String> set = ids == null ? new CopyOnWriteArraySet<>() : ids;
        set.add(id);
        return set;
    }

    /**
     * The handler is closed first, then its id is dropped from the session set, so a later
     * clearBySessionID4Http will not reach it again.
     */
    public void clear4Http(String sessionID, String id) {
        // 把该MonitorVideoHandler对应的id从sessionMap中移除，避免清理session时造成误杀
        clear(id);
        disConnect2SessionID4Http(sessionID, id);
    }

    private void disConnect2SessionID4Http(String sessionID, String id) {
        Set<String> set = sessionMap.get(sessionID);
        if (set != null) {
            set.remove(id);
        }
    }

    public void clearBySessionID4Http(String sessionID) {
        // Removing the whole set first means a connect after this call starts a fresh set instead
        // of joining the one being cleared.
        Set<String> ids = sessionMap.remove(sessionID);
        clear(ids);
    }

    public void clear4WS(String clientID, String id) {
        // 把该MonitorVideoHandler对应的id从clientMap中移除，避免清理client时造成误杀
        clear(id);
        disConnect2ClientID4WS(clientID, id);
    }

    private void disConnect2ClientID4WS(String clientID, String id) {
        Set<String> set = clientMap.get(clientID);
        if (set != null) {
            set.remove(id);
        }
    }

    public void clearByClientID4WS(String clientID) {
        Set<String> ids = clientMap.remove(clientID);
        clear(ids);
    }

    /**
     * A null set, for an unknown session or client, does nothing.
     */
    private void clear(Set<String> ids) {
        if (ids != null) {
            for (String id : ids) {
                clear(id);
            }
        }
    }

    private void clear(String id) {
        // map.remove returns the handler to only one caller, so two racing clears of the same id
        // close it only once.
        MonitorVideoHandler handler = map.remove(id);
        if (handler != null) {
            handler.close();
        }
    }
}
