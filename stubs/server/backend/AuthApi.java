// Stand-in for the app's backend (which can't be had here): sign-in (/auth), accounts (/account),
// profiles (/profile in its five forms), settings (/profile_update), relations (/user_relations)
// and location (/gps). Replies are computed from the users, tokens and follows in State.
package backend;

import backend.BackendServer.Req;

import java.util.*;

import static backend.BackendServer.fail;
import static backend.BackendServer.m;
import static backend.BackendServer.ok;

final class AuthApi {
    private final BackendServer srv;
    private final State st;
    private static final String[] QUALITY = {"Low", "Medium", "High", "Max"};

    AuthApi(BackendServer srv) {
        this.srv = srv; this.st = srv.st;
        srv.post.put("/auth", this::auth);
        srv.post.put("/profile", this::profile);
        srv.post.put("/profile_update", this::update);
        srv.post.put("/user_relations", this::relations);
        srv.post.put("/account", this::account);
        srv.post.put("/gps", r -> { State.User u = r.need(); locate(u, r.d("latitude", 0), r.d("longitude", 0), r.f); return ok(); });
    }

    Object auth(Req r) {
        String type = r.s("auth_type", ""), data = r.s("u_data", "").trim();
        if (data.isEmpty()) throw fail("Не указаны данные для входа");
        State.User u;
        if ("f2p".equals(type)) {
            String phone = data.replaceAll("[^+0-9]", "");
            if (phone.replace("+", "").length() < 6) return m("status", -2, "error", "Неверный номер телефона");
            if (!r.has("code")) {
                String code = String.format("%04d", State.RND.nextInt(10000));
                State.CODES.put(data, code);
                if (!data.equals(phone)) State.CODES.put(phone, code);
                System.out.println("[backend] sign-in code for " + data + ": " + code);
                return m("status", 1);
            }
            String want = State.CODES.get(data);
            if (want == null || !want.equals(r.s("code").trim())) return m("status", 0, "error", "Неверный код");
            State.CODES.remove(data); State.CODES.remove(phone);
            u = find(x -> phone.equals(x.phone));
            if (u == null) { u = st.newUser("Пользователь " + phone.substring(Math.max(0, phone.length() - 4))); u.phone = phone; }
        } else return m("status", -2, "error", "Тип входа не поддерживается: " + type);
        return ok("token", st.token(u), "user_id", u.id);
    }

    State.User find(java.util.function.Predicate<State.User> p) {
        for (State.User u : st.users.values()) if (!u.removed && p.test(u)) return u;
        return null;
    }

    Object account(Req r) {
        State.User u = r.need();
        if (!"remove".equals(r.s("action"))) throw fail("Неизвестное действие");
        u.removed = true;
        st.tokens.values().removeIf(id -> id.equals(u.id));
        for (State.User x : st.users.values()) { x.follows.remove(u.id); }
        return ok();
    }

    void locate(State.User u, double lat, double lon, Map<?, ?> extra) {
        u.lat = lat; u.lon = lon; u.locTime = State.now();
        for (Map.Entry<?, ?> e : extra.entrySet()) if (!"token".equals(e.getKey())) u.device.put("gps_" + e.getKey(), String.valueOf(e.getValue()));
        st.suggest(u);
        srv.sock.counters(u);
    }

    // ---- /profile

    Object profile(Req r) {
        State.User me = r.me;
        if (r.has("action")) return action(r);
        if ("settings".equals(r.s("type"))) {
            State.User u = r.need();
            Map<String, Object> priv = m("checkins", u.priv[0], "photos", u.priv[1], "location", u.priv[2], "reviews", u.priv[3]);
            priv.putAll(u.privB);
            return m("status", 1, "user", m("name", u.name, "username", u.username,
                    "profile_card", m("img", st.avatar(u), "url", st.page("/profile_card", u)),
                    "settings", m("notification", u.notif, "privacy", priv, "data", u.data)));
        }
        if ("full".equals(r.s("type"))) { r.need(); return ok("user", user(me, me)); }
        if (r.has("uid")) {
            State.User u = st.users.get(r.s("uid"));
            if (u == null || u.removed) throw fail("Пользователь не найден");
            return ok("user", user(me, u));
        }
        if (me == null) return m("status", 0, "error", "Сессия недействительна");
        if (me.notice != null) return m("status", 1, "notification", m("title", "Учётная запись ограничена", "text", me.notice,
                "buttons", List.of(m("type", 3, "text", "Поддержка"), m("type", 4, "text", "Закрыть"))));
        for (Map.Entry<String, String> e : r.f.entrySet()) if (!"token".equals(e.getKey())) me.device.put(e.getKey(), e.getValue());
        if (r.has("push_token")) me.push = r.s("push_token");
        int q = num(me.data.get("upload_media_quality"));
        List<Object> hints = new ArrayList<>();
        for (int v : new int[]{1, 5, 10, 50}) if (v <= me.facestat) hints.add(m("title", "+" + v, "value", v));
        Map<String, Object> fl = me.fCheckins;
        boolean custom = !Boolean.TRUE.equals(fl.get("strangers")) || Boolean.TRUE.equals(fl.get("with_media")) || num(fl.get("radius")) < 175000 || !((List<?>) fl.get("hide")).isEmpty();
        return ok("prefetch_size", 10, "prefetch_index", 3, "scanner_conditions", List.of(st.link("place", "")),
                "user", m("id", me.id, "avatar", st.avatar(me), "name", me.name, "data_save_mode", me.data.get("save_data_mode"),
                        "camera_quality", QUALITY[Math.max(1, Math.min(4, q)) - 1], "facestat", me.facestat, "group", me.group, "web_key", me.webKey,
                        "debug_options", st.places.values().stream().anyMatch(p -> ContentApi.manages(me, p)) ? List.of("place_nfc", "nfc_lock") : List.of(), "active_options", new ArrayList<>(), "nds", me.data.get("nds"), "nds_scan", false,
                        "privacy_mode", me.priv[0], "inaccurate_location", 0.0, "poor_network", false,
                        "feed_filter", custom ? m("title", "Фильтр ленты", "text", srv.content.checkinLabel(me)) : null,
                        "facestat_pay", m("hints", hints)));
    }

    static int num(Object o) { try { return (int) Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return 0; } }

    Map<String, Object> user(State.User me, State.User u) {
        boolean self = me != null && me.id.equals(u.id);
        List<Object> cards = new ArrayList<>();
        List<String> gallery = new ArrayList<>();
        for (State.Checkin c : st.checkinsOf(me, u.id)) {
            cards.add(srv.content.card(me, c, false));
            for (State.Media md : c.media) if ("image".equals(md.type) && gallery.size() < 12 && st.allowed(me, u, u.priv[1])) gallery.add(md.url);
        }
        boolean seeCheckins = self || st.allowed(me, u, u.priv[0]);
        List<String> state = new ArrayList<>();
        if (me != null && !self) {
            if (me.blocked.contains(u.id)) state.add("blocked");
            if (u.follows.contains(me.id)) state.add("subscriber");
            if (me.ignored.contains(u.id)) state.add("ignored");
        }
        Map<String, Object> r = m("id", u.id, "name", u.name, "username", u.username, "avatar", st.avatar(u),
                "avatar_original", u.avatarOrig != null ? u.avatarOrig : st.avatar(u), "status", u.status,
                "facestat", m("count", u.facestat, "percent", st.userPercent(u)),
                "subscribers", st.followers(u.id), "followers", u.follows.size() + u.followPlaces.size(),
                "gallery", gallery, "cheakins", cards, "link", st.link("user", u.id), "primary_color", color(u.id),
                "chat_url", st.page("/chat/user/" + u.id, me), "status_url", st.page("/status/" + u.id, me),
                "instagram_gallery", false, "subscribed", me != null && me.follows.contains(u.id), "user_state", state);
        if (!seeCheckins) r.put("cheakins_note", "Пользователь скрыл свои отметки");
        if (gallery.isEmpty() && !self && !st.allowed(me, u, u.priv[1])) r.put("gallery_note", "Пользователь скрыл свои фото");
        if (self) {
            r.put("phone", u.phone);
            r.put("inventory_url", st.page("/inventory", u));
            r.put("settings", List.of(
                    m("text", "Данные и качество", "icon", st.img("icon/data"), "action", "data_settings"),
                    m("text", "Приватность", "icon", st.img("icon/privacy"), "action", "privacy_settings"),
                    m("text", "Уведомления", "icon", st.img("icon/notifications"), "action", "notification_settings"),
                    m("text", "Рюкзак", "icon", st.img("icon/inventory"), "action", m("action", "open_inventory"), "status", u.facestat + " FS")));
        }
        return r;
    }

    static String color(String id) { int h = id.hashCode() * 0x9E3779B1; return String.format("#%06x", (h >>> 8) & 0x7F7F7F | 0x404040); }

    Object action(Req r) {
        State.User me = r.need(), t = st.users.get(r.s("id", ""));
        if (t == null || t.removed) throw fail("Пользователь не найден");
        if (t.id.equals(me.id)) throw fail("Нельзя применить к себе");
        switch (r.s("action")) {
            case "follow":
                if (st.blockedEither(me, t)) throw fail("Подписка невозможна");
                if (me.follows.add(t.id)) { st.followTimes.put(me.id + ">" + t.id, State.now()); srv.sock.counters(t); }
                break;
            case "unfollow": me.follows.remove(t.id); break;
            case "u_unfollow": t.follows.remove(me.id); break;
            case "block": me.blocked.add(t.id); me.follows.remove(t.id); t.follows.remove(me.id); break;
            case "unblock": me.blocked.remove(t.id); break;
            case "ignore": me.ignored.add(t.id); break;
            case "unignore": me.ignored.remove(t.id); break;
            default: throw fail("Неизвестное действие");
        }
        return ok();
    }

    // ---- /profile_update

    Object update(Req r) {
        State.User u = r.need();
        String[] privI = {"privacy_checkins", "privacy_photos", "privacy_location", "privacy_reviews"};
        for (int i = 0; i < 4; i++) if (r.has(privI[i])) {
            int v = r.i(privI[i], -1);
            if (v < 1 || v > 4) throw fail("Недопустимое значение " + privI[i]);
            u.priv[i] = v;
        }
        for (String k : new String[]{"near_friends", "search_visibility", "public_activity", "map_activity"}) if (r.has("privacy_" + k)) u.privB.put(k, r.b("privacy_" + k));
        for (String k : new String[]{"event_invitations", "new_subscribers", "chats_actions", "nearby_events", "nearby_offers"}) if (r.has("notifications_" + k)) u.notif.put(k, r.b("notifications_" + k));
        if (r.has("notification_global")) u.notif.put("global", r.b("notification_global"));
        for (String k : new String[]{"upload_media_quality", "request_media_quality"}) if (r.has(k)) {
            int v = r.i(k, -1);
            if (v < 1 || v > 4) throw fail("Недопустимое качество");
            u.data.put(k, v);
        }
        for (String k : new String[]{"save_data_mode", "nds"}) if (r.has(k)) u.data.put(k, r.b(k));
        if (r.has("name")) { if (r.s("name").isBlank()) throw fail("Имя не может быть пустым"); u.name = r.s("name").trim(); }
        if (r.has("username")) u.username = r.s("username").trim();
        if (r.has("status")) u.status = r.s("status");
        BackendServer.Part crop = r.file("avatar_croped"), orig = r.file("avatar");
        if (crop != null) u.avatar = srv.store(crop, "avatar");
        if (orig != null) u.avatarOrig = srv.store(orig, "avatar");
        else if (crop != null) u.avatarOrig = u.avatar;
        return ok("user", m("avatar", st.avatar(u), "avatar_original", u.avatarOrig));
    }

    // ---- /user_relations

    Object relations(Req r) {
        State.User me = r.need(), u = st.users.get(r.s("uid", me.id));
        if (u == null || u.removed) throw fail("Пользователь не найден");
        List<Object> users = new ArrayList<>(), places = new ArrayList<>();
        if ("subscribers".equals(r.s("type"))) {
            for (State.User x : st.users.values()) if (!x.removed && x.follows.contains(u.id) && !st.blockedEither(me, x)) users.add(row(me, x));
        } else {
            for (String id : u.follows) { State.User x = st.users.get(id); if (x != null && !x.removed && !st.blockedEither(me, x)) users.add(row(me, x)); }
            for (String id : u.followPlaces) { State.Place p = st.places.get(id); if (p != null) places.add(placeRow(me, p)); }
        }
        return m("status", 1, "users", users, "places", places);
    }

    /** Where others may see a user: the last point if privacy_location allows, else the last visible check-in. */
    double[] shownLocation(State.User me, State.User u) {
        if (u.lat != null && st.allowed(me, u, u.priv[2])) return new double[]{u.lat, u.lon};
        List<State.Checkin> l = st.checkinsOf(me, u.id);
        return l.isEmpty() ? null : new double[]{l.get(0).lat, l.get(0).lon};
    }

    int badge(long last) {
        long d = State.now() - last;
        return d < 600 ? 5 : d < 3600 ? 4 : d < 86400 ? 3 : d < 7 * 86400 ? 2 : 1;
    }

    long lastActive(State.User u) {
        long t = u.locTime;
        for (State.Checkin c : st.checkins.values()) if (c.user.equals(u.id) && !c.removed) t = Math.max(t, c.time);
        return t;
    }

    Map<String, Object> row(State.User me, State.User u) {
        double[] p = shownLocation(me, u);
        long last = lastActive(u);
        return m("id", u.id, "name", u.name, "avatar", st.avatar(u), "status", !u.status.isEmpty() ? u.status : last > 0 ? "Был(а) " + State.ago(last) : "Новый пользователь",
                "distance", p == null ? "" : st.distFrom(me, p[0], p[1]), "badge", srv.sock.sessions.containsValue(u.id) ? 5 : badge(last),
                "location", m("latitude", p == null ? 0.0 : p[0], "longitude", p == null ? 0.0 : p[1], "point_icon", st.avatar(u)));
    }

    Map<String, Object> placeRow(State.User me, State.Place p) {
        long last = p.created;
        for (State.Checkin c : st.checkins.values()) if (p.id.equals(c.place) && !c.removed) last = Math.max(last, c.time);
        return m("id", p.id, "name", p.name, "avatar", st.cover(p), "status", p.address, "distance", st.distFrom(me, p.lat, p.lon), "badge", badge(last),
                "location", m("latitude", p.lat, "longitude", p.lon, "point_icon", st.img("marker_place")));
    }
}
