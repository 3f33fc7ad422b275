// Stand-in for the app's backend (which can't be had here): its socket.io side (Socket.IO v4 over
// netty-socketio) on the same host:port as the HTTP API and site. It answers "auth", takes the
// events the app emits, and pushes activity_counter, map_indicators, search_results and app_action
// computed from the state.
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import io.netty.channel.ChannelPipeline;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static backend.BackendServer.m;

final class SocketServer {
    private final BackendServer srv;
    private final State st;
    private SocketIOServer io;
    final Map<UUID, String> sessions = new ConcurrentHashMap<>();

    SocketServer(BackendServer srv) { this.srv = srv; this.st = srv.st; }

    void start(int port) {
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        c.setAllowCustomRequests(true);
        c.setMaxHttpContentLength(128 << 20);
        c.setMaxFramePayloadLength(4 << 20);
        c.setBossThreads(1);
        c.setWorkerThreads(2);
        io = new SocketIOServer(c);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline p) {
                super.addSocketioHandlers(p);
                p.addBefore(WRONG_URL_HANDLER, "backend", srv.new Http());
            }
        });
        io.addDisconnectListener(cl -> sessions.remove(cl.getSessionId()));
        on("auth", (cl, d) -> {
            State.User u = st.byToken(str(d, "token"));
            if (u != null) sessions.put(cl.getSessionId(), u.id); else sessions.remove(cl.getSessionId());
            cl.sendEvent("auth", m("status", u == null ? 0 : 1, "user_id", u == null ? null : u.id));
            if (u != null) counters(u);
        });
        on("active_view", (cl, d) -> {
            State.User u = user(cl);
            if (u == null) return;
            u.view = str(d, "view");
            if ("main_screen".equals(u.view) || "restored".equals(u.view)) counters(u);
        });
        on("gps", (cl, d) -> {
            State.User u = user(cl);
            Double la = num(d, "latitude"), lo = num(d, "longitude");
            if (u == null || la == null || lo == null) return;
            srv.auth.locate(u, la, lo, d instanceof Map ? (Map<?, ?>) d : Map.of());
        });
        on("gps_direction", (cl, d) -> { State.User u = user(cl); if (u != null && num(d, "direction") != null) u.device.put("direction", String.valueOf(num(d, "direction"))); });
        on("user_action", (cl, d) -> { State.User u = user(cl); if (u != null) srv.social.userAction(cl, u, d); });
        on("deeplink", (cl, d) -> { if (d instanceof String) srv.social.deeplink(cl, user(cl), (String) d); });
        on("notification", (cl, d) -> { if (d instanceof String) srv.social.notification(cl, user(cl), (String) d); });
        on("search", (cl, d) -> {
            Object loc = d instanceof Map ? ((Map<?, ?>) d).get("location") : null;
            double la = 0, lo = 0;
            if (loc instanceof List && ((List<?>) loc).size() == 2) { la = ((Number) ((List<?>) loc).get(0)).doubleValue(); lo = ((Number) ((List<?>) loc).get(1)).doubleValue(); }
            cl.sendEvent("search_results", srv.content.mapSearch(user(cl), str(d, "text"), la, lo));
        });
        io.start();
    }

    void stop() { if (io != null) io.stop(); }

    private void on(String event, java.util.function.BiConsumer<SocketIOClient, Object> h) {
        io.addEventListener(event, Object.class, (DataListener<Object>) (cl, d, ack) -> { synchronized (st) { h.accept(cl, d); } });
    }

    State.User user(SocketIOClient cl) { String id = sessions.get(cl.getSessionId()); State.User u = id == null ? null : st.users.get(id); return u == null || u.removed ? null : u; }

    static String str(Object d, String k) { Object v = d instanceof Map ? ((Map<?, ?>) d).get(k) : null; return v == null ? null : String.valueOf(v); }
    static Double num(Object d, String k) { Object v = d instanceof Map ? ((Map<?, ?>) d).get(k) : null; try { return v == null ? null : Double.valueOf(String.valueOf(v)); } catch (Exception e) { return null; } }

    /** Sends an event to every socket signed in as the user. */
    void toUser(String userId, String event, Object data) {
        if (io == null) return;
        for (Map.Entry<UUID, String> e : sessions.entrySet()) {
            if (!e.getValue().equals(userId)) continue;
            SocketIOClient cl = io.getClient(e.getKey());
            if (cl != null) cl.sendEvent(event, data);
        }
    }

    /** Pushes the activity badge and the map indicators the user's state gives. */
    void counters(State.User u) {
        int n = srv.social.unseenActivity(u);
        toUser(u.id, "activity_counter", n > 0 ? m("count", String.valueOf(n)) : m());
        toUser(u.id, "map_indicators", srv.social.indicators(u));
        toUser(u.id, "app_action", m("action", "set_badge", "count", n));
    }
}
