// Stand-in for the app's backend (which can't be had here): its operator side, as staff and the
// service's other parts use it. A user's state as the server holds it; an account notice, which the
// bootstrap profile then carries (a blocking alert in the app); an app_action pushed to the user's live sockets;
// a user's ticket order marked paid, as the payment service reports it (a stand-in that answers unpaid otherwise).
package backend;

import java.util.Map;

import static backend.BackendServer.fail;
import static backend.BackendServer.m;
import static backend.BackendServer.ok;

final class Admin {
    Admin(BackendServer srv) {
        srv.post.put("/admin/user", r -> {
            State.User u = user(srv, r);
            return ok("user", m("id", u.id, "view", u.view, "latitude", u.lat, "longitude", u.lon, "push_token", u.push,
                    "device", u.device, "online", srv.sock.sessions.containsValue(u.id)));
        });
        srv.post.put("/admin/notice", r -> {
            user(srv, r).notice = r.s("text", "").isEmpty() ? null : r.s("text");
            return ok();
        });
        srv.post.put("/admin/paid", r -> {
            State.Event e = srv.st.events.get(r.s("id", ""));
            if (e == null) throw fail("Событие не найдено");
            e.paid.add(user(srv, r).id);
            return ok();
        });
        srv.post.put("/admin/app_action", r -> {
            State.User u = user(srv, r);
            Map<?, ?> action = BackendServer.GSON.fromJson(r.s("action", ""), Map.class);
            if (action == null || action.get("action") == null) throw fail("Нет действия");
            srv.sock.toUser(u.id, "app_action", action);
            return ok("sent", srv.sock.sessions.values().stream().filter(u.id::equals).count());
        });
    }

    static State.User user(BackendServer srv, BackendServer.Req r) {
        State.User u = srv.st.users.get(r.s("user_id", ""));
        if (u == null || u.removed) throw fail("Пользователь не найден");
        return u;
    }
}
