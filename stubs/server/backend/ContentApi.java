// Stand-in for the app's backend (which can't be had here): feeds (/get_info), check-ins (/checkin,
// 11 actions; /qr for a place's code), places (/get_place, /follow, /favourite, /edit_place, /update_place, /marker_search), advices,
// rating (/advices_list), filters, search (/search and socket "search"), map (/get_map). Places come
// into existence because users check in near a point; every list is computed from State.
package backend;

import backend.BackendServer.Part;
import backend.BackendServer.Req;

import java.text.SimpleDateFormat;
import java.util.*;

import static backend.BackendServer.fail;
import static backend.BackendServer.m;
import static backend.BackendServer.ok;

final class ContentApi {
    private final BackendServer srv;
    private final State st;
    static final String[][] CATEGORIES = {{"cafe", "Кафе и рестораны", "кафе|ресторан|кофе|coffee|cafe|бар|пицц"}, {"park", "Парки", "парк|сквер|сад|park"},
            {"shop", "Магазины", "магазин|тц|маркет|shop|store"}, {"sport", "Спорт", "спорт|фитнес|стадион|gym|бассейн"},
            {"culture", "Культура", "музей|театр|кино|галерея|museum|theatre|cinema"}, {"other", "Другое", ""}};

    ContentApi(BackendServer srv) {
        this.srv = srv; this.st = srv.st;
        srv.post.put("/get_info", this::info);
        srv.post.put("/checkin", this::checkin);
        srv.post.put("/get_place", this::place);
        srv.post.put("/follow", this::follow);
        srv.post.put("/favourite", this::favourite);
        srv.post.put("/edit_place", this::editPlace);
        srv.post.put("/create_advice", r -> editAdvice(r, true));
        srv.post.put("/edit_advice", r -> editAdvice(r, false));
        srv.post.put("/remove_advice", this::removeAdvice);
        srv.post.put("/advice", this::advice);
        srv.post.put("/advices_list", this::advicesList);
        srv.post.put("/filters", this::filters);
        srv.post.put("/search", this::search);
        srv.post.put("/get_map", this::map);
        srv.post.put("/marker_search", this::markerSearch);
        srv.post.put("/qr", this::qr);
        srv.post.put("/update_place", this::updatePlace);
    }

    static Map<String, Object> loc(double lat, double lon) { return m("latitude", lat, "longitude", lon); }

    // ---- cards

    String thumb(State.Media md) { return "video".equals(md.type) ? (md.preview != null ? md.preview : st.img("video")) : md.url; }

    Map<String, Object> card(State.User me, State.Checkin c, boolean feed) {
        State.Place p = st.places.get(c.place);
        State.User u = st.users.get(c.user);
        List<Object> g = new ArrayList<>();
        for (State.Media md : c.media) if (!"map".equals(md.type)) g.add(m("url", md.url, "type", md.type, "caption", c.note, "thumbnail", thumb(md)));
        boolean own = me != null && me.id.equals(c.user);
        Map<String, Object> r = m("id", c.id, "place_id", p.id, "name", p.name, "icon", st.cover(p), "address", p.address, "city", p.city,
                "timestamp", State.ago(c.time), "content_type", g.isEmpty() ? "map" : "gallery", "thumbnail", thumb(c.media.get(0)),
                "primary_color", AuthApi.color(p.id), "link", st.link("checkin", c.id),
                "map", m("point_icon", st.img("marker_place"), "location", loc(c.lat, c.lon)), "gallery", g,
                "allowed_actions", own ? List.of("place_update", "remove") : List.of());
        if (feed) r.put("user", m("id", u.id, "name", u.name, "avatar", st.avatar(u)));
        return r;
    }

    Map<String, Object> checkinInfo(State.User me, State.Checkin c) {
        State.Place p = st.places.get(c.place);
        State.User u = st.users.get(c.user);
        boolean own = me.id.equals(c.user);
        List<Object> g = new ArrayList<>();
        for (State.Media md : c.media) {
            int total = 0;
            List<Object> ru = new ArrayList<>();
            for (Map.Entry<String, Integer> e : md.reactions.entrySet()) {
                total += e.getValue();
                State.User x = st.users.get(e.getKey());
                if (x != null) ru.add(m("id", x.id, "avatar", st.avatar(x), "count", e.getValue()));
            }
            String orig = md.original != null ? md.original : "map".equals(md.type) ? null : md.url;
            g.add(m("id", md.id, "url", md.url, "type", md.type, "timestamp", m("min", State.ago(md.time), "full", State.full(md.time)),
                    "link", st.link("checkin", c.id) + "?media=" + md.id, "caption", c.note.isEmpty() ? null : c.note, "original_file", orig,
                    "preview", "map".equals(md.type) ? null : thumb(md), "download_url", c.license && !own ? null : orig, "muted", false,
                    "reactions", m("total_count", total, "my_count", md.reactions.getOrDefault(me.id, 0), "users", ru),
                    "comments", m("url", st.page("/comments/" + c.id + "/" + md.id, me), "count", c.comments ? md.comments.size() : 0)));
        }
        boolean gallery = c.media.stream().anyMatch(md -> !"map".equals(md.type));
        return m("id", c.id, "name", p.name, "icon", st.cover(p), "thumbnail", thumb(c.media.get(0)), "address", p.address, "city", p.city,
                "content_type", gallery ? "gallery" : "map", "primary_color", AuthApi.color(p.id), "promo_icon", st.img("promo"),
                "user", m("id", u.id, "name", u.name, "avatar", st.avatar(u), "chat", st.page("/chat/user/" + u.id, me), "subscribed", me.follows.contains(u.id)),
                "place", m("id", p.id, "subscribed", me.followPlaces.contains(p.id)),
                "map", m("point_icon", st.img("marker_place"), "location", loc(c.lat, c.lon)), "gallery", g);
    }

    // ---- /get_info

    Object info(Req r) {
        State.User me = r.need();
        int skip = Math.max(0, r.i("skip", 0)), limit = r.i("limit", 10);
        if (limit <= 0) limit = 10;
        int step = skip / limit + 1;
        if ("events".equals(r.s("type"))) {
            List<State.Event> l = srv.social.feed(me);
            List<Object> out = new ArrayList<>();
            for (int i = skip; i < Math.min(l.size(), skip + limit); i++) out.add(srv.social.card(me, l.get(i)));
            return ok("step", step, "last_step", skip + limit >= l.size(), "events", out);
        }
        List<State.Checkin> l = feed(me);
        List<Object> feeds = new ArrayList<>(), advices = new ArrayList<>();
        for (int i = skip; i < Math.min(l.size(), skip + limit); i++) feeds.add(card(me, l.get(i), true));
        if (step == 1) for (State.Suggestion s : st.suggestions.values()) {
            if (!s.user.equals(me.id) || !"pending".equals(s.state)) continue;
            State.Place p = st.places.get(s.place);
            advices.add(m("id", s.id, "place_id", p.id, "name", p.name, "address", p.address, "city", p.city, "timestamp", State.ago(s.time),
                    "icon", st.cover(p), "map", m("point_icon", st.img("marker_place"), "location", loc(p.lat, p.lon))));
        }
        return ok("step", step, "last_step", skip + limit >= l.size(), "places", m("advices", advices, "feeds", feeds));
    }

    List<State.Checkin> feed(State.User me) {
        Map<String, Object> f = me.fCheckins;
        boolean strangers = Boolean.TRUE.equals(f.get("strangers")), media = Boolean.TRUE.equals(f.get("with_media")), smart = Boolean.TRUE.equals(f.get("smart"));
        int radius = AuthApi.num(f.get("radius"));
        List<?> hide = (List<?>) f.get("hide");
        List<State.Checkin> l = new ArrayList<>();
        for (State.Checkin c : st.checkins.values()) {
            if (!st.visible(me, c) || hide.contains(c.user) || me.ignored.contains(c.user)) continue;
            if (!strangers && !c.user.equals(me.id) && !me.follows.contains(c.user)) continue;
            if (media && c.media.stream().allMatch(md -> "map".equals(md.type))) continue;
            if (radius < 175000 && me.lat != null && State.dist(me.lat, me.lon, c.lat, c.lon) > radius) continue;
            l.add(c);
        }
        Comparator<State.Checkin> cmp;
        switch (String.valueOf(f.get("sort"))) {
            case "rating": cmp = Comparator.comparingInt(c -> -c.media.stream().mapToInt(md -> md.reactions.values().stream().mapToInt(Integer::intValue).sum()).sum()); break;
            case "poi": cmp = Comparator.comparingLong(c -> -st.checkins.values().stream().filter(x -> !x.removed && x.place.equals(c.place)).count()); break;
            case "travels": cmp = Comparator.comparingDouble(c -> -st.metres(me, c.lat, c.lon)); break;
            default: cmp = (a, b) -> 0;
        }
        cmp = cmp.thenComparingLong(c -> -c.time);
        if (smart) cmp = Comparator.<State.Checkin>comparingInt(c -> me.follows.contains(c.user) || c.user.equals(me.id) ? 0 : 1).thenComparing(cmp);
        l.sort(cmp);
        return l;
    }

    // ---- /checkin

    State.Checkin own(Req r, State.User me) {
        State.Checkin c = st.checkins.get(r.s("id", ""));
        if (c == null || c.removed) throw fail("Отметка не найдена");
        if (!c.user.equals(me.id)) throw fail("Это не ваша отметка");
        return c;
    }

    State.Checkin create(State.User me, double lat, double lon, long time, State.Place p) {
        State.Checkin c = new State.Checkin();
        c.id = st.id(); c.user = me.id; c.lat = lat; c.lon = lon; c.time = time;
        c.place = (p != null ? p : st.placeFor(lat, lon, me.id)).id;
        State.Media map = new State.Media(); map.id = st.id(); map.type = "map"; map.url = st.img("map/" + c.id); c.media.add(map);
        st.checkins.put(c.id, c);
        for (State.Suggestion s : st.suggestions.values()) if (s.user.equals(me.id) && s.place.equals(c.place) && "pending".equals(s.state)) s.state = "done";
        return c;
    }

    void announce(State.User me) {
        for (State.User u : st.users.values()) if (u.follows.contains(me.id)) srv.sock.counters(u);
    }

    Object checkin(Req r) {
        State.User me = r.need();
        String action = r.s("action", "");
        switch (action) {
            case "create": {
                double lat = r.d("latitude", Double.NaN), lon = r.d("longitude", Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lon)) throw fail("Нет координат");
                long t = r.has("timestamp") ? (long) r.d("timestamp", State.now()) : State.now();
                State.Checkin c = create(me, lat, lon, Math.min(t, State.now()), r.has("placeid") ? st.places.get(r.s("placeid")) : null);
                c.note = r.s("note", "");
                c.wMode = r.b("w_mode"); c.orientation = r.s("orientation");
                if (r.has("privacy_mode")) c.privacy = r.i("privacy_mode", 4);
                if (r.has("comments_mode")) c.comments = r.b("comments_mode");
                c.license = r.b("license_protection");
                if (r.has("destruction_timer")) c.timer = (long) r.d("destruction_timer", 0);
                if (!r.parts("attachment").isEmpty()) c.media.clear();
                for (Part a : r.parts("attachment")) {
                    State.Media md = new State.Media();
                    md.id = st.id();
                    md.type = a.type != null && a.type.startsWith("video") ? "video" : "image";
                    md.url = srv.store(a, "checkin");
                    if ("video".equals(md.type)) md.preview = st.img("video");
                    c.media.add(md);
                }
                if (me.locTime <= c.time) { me.lat = lat; me.lon = lon; me.locTime = c.time; }
                announce(me);
                return ok("id", c.id, "file_name", c.fileName);
            }
            case "addload": {
                State.Checkin c = own(r, me);
                if (!c.fileName.equals(r.s("file_name"))) throw fail("Неверный file_name");
                List<Part> parts = r.parts("attachment");
                for (Part a : parts) {
                    String type = a.type != null && a.type.startsWith("video") ? "video" : "image";
                    State.Media md = c.media.stream().filter(x -> x.type.equals(type) && x.original == null).findFirst().orElse(null);
                    if (md == null) { c.media.removeIf(x -> "map".equals(x.type)); md = new State.Media(); md.id = st.id(); md.type = type; c.media.add(md); }
                    md.original = srv.store(a, "original");
                    if (md.url == null) md.url = md.original;
                    if ("video".equals(type) && md.preview == null) md.preview = st.img("video");
                }
                return ok("count", parts.size());
            }
            case "get": {
                State.Checkin c = st.checkins.get(r.s("id", ""));
                if (c == null || !st.visible(me, c)) throw fail("Отметка недоступна");
                return ok("result", checkinInfo(me, c));
            }
            case "react": {
                State.Checkin c = st.checkins.get(r.s("id", ""));
                if (c == null || !st.visible(me, c)) throw fail("Отметка недоступна");
                State.Media md = c.media.stream().filter(x -> x.id.equals(r.s("att_id"))).findFirst().orElseThrow(() -> fail("Файл не найден"));
                int n = Math.max(0, Math.min(50, r.i("count", 0)));
                if (n == 0) md.reactions.remove(me.id); else md.reactions.put(me.id, n);
                if (!c.user.equals(me.id)) srv.sock.counters(st.users.get(c.user));
                return ok("total_count", md.reactions.values().stream().mapToInt(Integer::intValue).sum());
            }
            case "near": {
                double lat = r.d("latitude", Double.NaN), lon = r.d("longitude", Double.NaN);
                if (r.has("id")) { State.Checkin c = st.checkins.get(r.s("id")); if (c == null) throw fail("Отметка не найдена"); lat = c.lat; lon = c.lon; }
                if (Double.isNaN(lat) || Double.isNaN(lon)) throw fail("Нет координат");
                final double la = lat, lo = lon;
                List<State.Place> l = new ArrayList<>();
                for (State.Place p : st.places.values()) if (State.dist(la, lo, p.lat, p.lon) <= 1000) l.add(p);
                l.sort(Comparator.comparingDouble(p -> State.dist(la, lo, p.lat, p.lon)));
                List<Object> out = new ArrayList<>();
                for (State.Place p : l.subList(0, Math.min(20, l.size()))) out.add(m("name", p.name, "placeid", p.id));
                return ok("list", out);
            }
            case "update": {
                State.Checkin c = own(r, me);
                State.Place p = st.places.get(r.s("place_id", ""));
                if (p == null) throw fail("Место не найдено");
                c.place = p.id;
                return ok();
            }
            case "remove": own(r, me).removed = true; return ok();
            case "confirm": case "reject": {
                State.Suggestion s = st.suggestions.get(r.s("id", ""));
                if (s == null || !s.user.equals(me.id)) throw fail("Предложение не найдено");
                if (!"pending".equals(s.state)) throw fail("Предложение уже обработано");
                if ("confirm".equals(action)) {
                    State.Place p = st.places.get(s.place);
                    create(me, p.lat, p.lon, s.time, p);
                    announce(me);
                }
                s.state = action + "ed";
                return ok();
            }
            case "reject_all":
                for (State.Suggestion s : st.suggestions.values()) if (s.user.equals(me.id) && "pending".equals(s.state)) s.state = "rejected";
                return ok();
            case "unfollow": me.followPlaces.remove(r.s("id", "")); return ok();
            default: throw fail("Неизвестное действие " + action);
        }
    }

    // ---- places

    State.Place placeOf(Req r, String key) {
        State.Place p = st.places.get(r.s(key, ""));
        if (p == null) throw fail("Место не найдено");
        return p;
    }

    static boolean manages(State.User me, State.Place p) { return me.id.equals(p.creator) || me.id.equals(p.owner); }

    Object place(Req r) {
        State.User me = r.need();
        State.Place p = placeOf(r, "place_id");
        List<Object> gallery = new ArrayList<>(), reviews = new ArrayList<>(), visitors = new ArrayList<>(), advices = new ArrayList<>(), perms = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<State.Checkin> l = new ArrayList<>();
        for (State.Checkin c : st.checkins.values()) if (p.id.equals(c.place) && st.visible(me, c)) l.add(c);
        l.sort((a, b) -> Long.compare(b.time, a.time));
        for (State.Checkin c : l) {
            State.User u = st.users.get(c.user);
            for (State.Media md : c.media) if (!"map".equals(md.type)) gallery.add(m("id", md.id, "ch_id", c.id, "file", md.url, "thumbnail", thumb(md)));
            if (!c.note.isEmpty() && st.allowed(me, u, u.priv[3])) reviews.add(m("uid", u.id, "name", u.name, "text", c.note, "avatar", st.avatar(u), "ratext", State.ago(c.time)));
            if (seen.add(u.id)) visitors.add(m("id", u.id, "avatar", st.avatar(u)));
        }
        for (State.Advice a : p.advices.values()) advices.add(m("id", a.id, "title", a.title, "price", a.price, "text", a.text, "cover", a.cover != null ? a.cover : st.img("promo"), "facestat", a.facestat));
        if (manages(me, p)) {
            perms.add(m("text", "Изменить место", "icon", st.img("icon/edit"), "action", "edit_place"));
            perms.add(m("text", "Акции", "icon", st.img("icon/advices"), "action", "edit_advices"));
            perms.add(m("text", "NFC-метка", "icon", st.img("icon/nfc"), "action", "nfc_tool"));
            perms.add(m("text", "Статистика", "icon", st.img("icon/stats"), "action", m("action", "place_stats", "place_id", p.id)));
        }
        String owner = p.owner;
        return ok("place", m("image", st.cover(p), "name", p.name, "description", p.description, "facestat", m("count", p.facestat, "percent", st.placePercent(p)),
                "gallery", gallery, "reviews", reviews, "user_cheakins", visitors, "advices", advices,
                "subscribed", me.followPlaces.contains(p.id), "favorite", me.favPlaces.contains(p.id),
                "map", m("point_icon", st.img("marker_place"), "location", loc(p.lat, p.lon)), "info", st.page("/place/" + p.id + "/info", me),
                "link", st.link("place", p.id), "owner", owner, "owner_text", owner == null ? null : "Владелец: " + st.users.get(owner).name,
                "owner_confirm_url", owner == null ? st.page("/place/" + p.id + "/claim", me) : null, "chat", m("url", st.page("/chat/place/" + p.id, me)),
                "internal_data", m("last_place_edit", m("time_ago", p.lastEdit > 0 ? State.ago(p.lastEdit) : "не изменялось"), "meta_link", st.link("place", p.id) + "/info"),
                "geocoders", p.geocoders, "user_permissions", perms));
    }

    /** A system geocoder's placemark for the place: its address and city are kept, and the geocoder is not asked again. */
    Object updatePlace(Req r) {
        r.need();
        State.Place p = placeOf(r, "place_id");
        String geocoder = r.s("geocoder", "");
        if (geocoder.isEmpty()) throw fail("Не указан геокодер");
        p.address = r.s("address", p.address); p.city = r.s("city", p.city);
        if (!p.geocoders.contains(geocoder)) p.geocoders.add(geocoder);
        return ok();
    }

    /** A scanned code: a place's link (as shared, or as written to an NFC tag with ?fs=1, which awards 1 FaceStat) checks the user in there. */
    Object qr(Req r) {
        State.User me = r.need();
        String code = r.s("data", ""), prefix = st.link("place", "");
        State.Place p = code.startsWith(prefix) ? st.places.get(code.substring(prefix.length()).split("[?#/]")[0]) : null;
        if (p == null) throw fail("Код не распознан");
        create(me, p.lat, p.lon, State.now(), p);
        int award = code.contains("fs=1") ? 1 : 0;
        me.facestat += award;
        announce(me);
        return ok("result", m("checkin", true, "fs_award", award, "color", AuthApi.color(p.id), "place", m("id", p.id, "name", p.name)));
    }

    Object follow(Req r) {
        State.User me = r.need();
        State.Place p = placeOf(r, "id");
        if ("remove".equals(r.s("action"))) me.followPlaces.remove(p.id); else if ("add".equals(r.s("action"))) me.followPlaces.add(p.id); else throw fail("Неизвестное действие");
        return ok("subscribed", me.followPlaces.contains(p.id));
    }

    Object favourite(Req r) {
        State.User me = r.need();
        boolean events = "events".equals(r.s("type"));
        if ("get".equals(r.s("action"))) {
            List<Object> out = new ArrayList<>();
            for (String id : me.favEvents) { State.Event e = st.events.get(id); if (e != null && !e.removed) out.add(srv.social.card(me, e)); }
            return ok("result", m("events", out));
        }
        if (!"touch".equals(r.s("action"))) throw fail("Неизвестное действие");
        String id = r.s("id", "");
        if (events ? st.events.get(id) == null : st.places.get(id) == null) throw fail("Не найдено");
        Set<String> set = events ? me.favEvents : me.favPlaces;
        if (!set.remove(id)) set.add(id);
        return ok("favorite", set.contains(id));
    }

    Object editPlace(Req r) {
        State.User me = r.need();
        State.Place p = placeOf(r, "place_id");
        if (!manages(me, p)) throw fail("Нет прав на изменение места");
        if (r.has("name")) { if (r.s("name").isBlank()) throw fail("Название не может быть пустым"); p.name = r.s("name").trim(); }
        if (r.has("description")) p.description = r.s("description");
        Part cover = r.file("cover");
        if (cover != null) p.cover = srv.store(cover, "cover");
        else if ("reset".equals(r.s("cover"))) p.cover = null;
        p.lastEdit = State.now(); p.lastEditBy = me.id;
        return ok();
    }

    Object editAdvice(Req r, boolean create) {
        State.User me = r.need();
        State.Place p = placeOf(r, "place_id");
        if (!manages(me, p)) throw fail("Нет прав на акции этого места");
        State.Advice a;
        if (create) {
            if (r.s("title", "").isBlank()) throw fail("Укажите заголовок");
            a = new State.Advice(); a.id = st.id(); a.placeId = p.id;
        } else {
            a = p.advices.get(r.s("advice_id", ""));
            if (a == null) throw fail("Акция не найдена");
        }
        if (r.has("price") && !r.s("price").matches("\\d*")) throw fail("Цена должна быть числом");
        if (r.has("title")) a.title = r.s("title").trim();
        if (r.has("text")) a.text = r.s("text");
        if (r.has("price")) a.price = r.s("price").isEmpty() ? "0" : r.s("price");
        if (r.has("facestat")) a.facestat = r.b("facestat");
        if (r.file("cover") != null) a.cover = srv.store(r.file("cover"), "advice");
        p.advices.put(a.id, a);
        if (create) for (State.User u : st.users.values()) if (u.followPlaces.contains(p.id)) srv.sock.counters(u);
        return ok("advice_id", a.id);
    }

    Object removeAdvice(Req r) {
        State.User me = r.need();
        State.Place p = placeOf(r, "place_id");
        if (!manages(me, p)) throw fail("Нет прав на акции этого места");
        if (p.advices.remove(r.s("advice_id", "")) == null) throw fail("Акция не найдена");
        return ok();
    }

    State.Advice adviceOf(String id) {
        for (State.Place p : st.places.values()) if (p.advices.containsKey(id)) return p.advices.get(id);
        throw fail("Акция не найдена");
    }

    Object advice(Req r) {
        State.User me = r.need();
        State.Advice a = adviceOf(r.s("advice_id", ""));
        String act = r.s("action");
        if ("like".equals(act) || "dislike".equals(act)) {
            Boolean cur = a.votes.get(me.id), v = "like".equals(act);
            if (v.equals(cur)) a.votes.remove(me.id); else a.votes.put(me.id, v);
            return ok();
        }
        if (act != null) throw fail("Неизвестное действие");
        State.Place p = st.places.get(a.placeId);
        long likes = a.votes.values().stream().filter(b -> b).count(), all = a.votes.size();
        return ok("result", m("title", a.title, "price", a.price, "text", a.text, "rating_s", all == 0 ? "Нет оценок" : (likes * 100 / all) + "% из " + all,
                "place_image", st.cover(p), "is_liked", a.votes.get(me.id), "place", m("id", p.id, "name", p.name, "image", st.cover(p), "facestat", p.facestat)));
    }

    static String category(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        for (String[] c : CATEGORIES) if (!c[2].isEmpty() && n.matches(".*(" + c[2] + ").*")) return c[0];
        return "other";
    }

    static Set<String> list(String s) {
        Set<String> r = new LinkedHashSet<>();
        if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) r.add(x.trim());
        return r;
    }

    Object advicesList(Req r) {
        State.User me = r.need();
        Set<String> cats = list(r.s("filters"));
        List<State.Place> l = new ArrayList<>();
        for (State.Place p : st.places.values()) if (cats.isEmpty() || cats.contains(p.category)) l.add(p);
        Map<String, Long> visits = new HashMap<>();
        for (State.Checkin c : st.checkins.values()) if (!c.removed) visits.merge(c.place, 1L, Long::sum);
        l.sort(Comparator.comparingInt((State.Place p) -> -p.facestat).thenComparingLong(p -> -visits.getOrDefault(p.id, 0L)).thenComparingDouble(p -> st.metres(me, p.lat, p.lon)));
        List<Object> places = new ArrayList<>(), advices = new ArrayList<>();
        for (State.Place p : l) {
            Map<String, Object> map = m("point_icon", st.img("marker_place"), "location", loc(p.lat, p.lon));
            if (places.size() < 50) places.add(m("id", p.id, "name", p.name, "image", st.cover(p), "facestat", p.facestat, "distance", st.distFrom(me, p.lat, p.lon),
                    "map_holder", st.img("map/" + p.id), "map", map));
            if (p.advices.isEmpty()) continue;
            List<Object> a = new ArrayList<>();
            for (State.Advice x : p.advices.values()) a.add(m("id", x.id, "title", x.title, "text", x.text, "image", x.cover != null ? x.cover : st.img("promo")));
            advices.add(m("place_id", p.id, "name", p.name, "image", st.cover(p), "distance", st.distFrom(me, p.lat, p.lon), "map", map, "advices", a));
        }
        return m("status", 1, "places", places, "advices", advices);
    }

    // ---- filters

    String checkinLabel(State.User u) {
        Map<String, Object> f = u.fCheckins;
        int radius = AuthApi.num(f.get("radius"));
        List<String> s = new ArrayList<>();
        s.add(Boolean.TRUE.equals(f.get("strangers")) ? "Все" : "Подписки");
        if (Boolean.TRUE.equals(f.get("with_media"))) s.add("с медиа");
        s.add(radius >= 175000 ? "∞" : State.fmtDist(radius));
        s.add(Map.of("time", "по времени", "poi", "по местам", "rating", "по рейтингу", "travels", "по поездкам").getOrDefault(String.valueOf(f.get("sort")), "по времени"));
        int hidden = ((List<?>) f.get("hide")).size();
        if (hidden > 0) s.add("скрыто: " + hidden);
        return String.join(" · ", s);
    }

    String eventLabel(State.User u) {
        Map<String, Object> f = u.fEvents;
        List<String> s = new ArrayList<>();
        if (Boolean.TRUE.equals(f.get("free"))) s.add("бесплатные");
        if (Boolean.TRUE.equals(f.get("with_friends"))) s.add("с друзьями");
        if (Boolean.TRUE.equals(f.get("hide_promo"))) s.add("без анонсов");
        if ("place".equals(f.get("owner"))) s.add("от мест");
        for (String k : new String[]{"category", "e_type", "format"}) if (!String.valueOf(f.get(k)).isEmpty()) s.add(String.valueOf(f.get(k)));
        if (!String.valueOf(f.get("date_from")).isEmpty() || !String.valueOf(f.get("date_to")).isEmpty()) s.add(f.get("date_from") + "–" + f.get("date_to"));
        if (!String.valueOf(f.get("price_from")).isEmpty() || !String.valueOf(f.get("price_to")).isEmpty()) s.add(f.get("price_from") + "–" + f.get("price_to") + " ₽");
        return s.isEmpty() ? "Все события" : String.join(" · ", s);
    }

    Object filters(Req r) {
        State.User me = r.need();
        String type = r.s("type", "");
        if ("places".equals(type)) {
            List<Object> out = new ArrayList<>();
            for (String[] c : CATEGORIES) out.add(m("id", c[0], "title", c[1], "icon", st.img("category/" + c[0])));
            return ok("filters", out);
        }
        if ("checkins".equals(type)) {
            Map<String, Object> f = me.fCheckins;
            if (r.b("reset")) st.resetCheckinFilter(me);
            for (String k : new String[]{"smart", "strangers", "with_media"}) if (r.has(k)) f.put(k, r.b(k));
            if (r.has("radius")) f.put("radius", Math.max(1000, Math.min(180000, r.i("radius", 180000))));
            if (r.has("sort")) {
                if (!List.of("time", "poi", "rating", "travels").contains(r.s("sort"))) throw fail("Неизвестная сортировка");
                f.put("sort", r.s("sort"));
            }
            if (r.has("hide")) f.put("hide", new ArrayList<>(list(r.s("hide"))));
            List<Object> hide = new ArrayList<>();
            for (Object id : (List<?>) f.get("hide")) {
                State.User u = st.users.get(String.valueOf(id));
                if (u != null) hide.add(m("id", u.id, "avatar", st.avatar(u), "name", u.name, "facestat", u.facestat));
            }
            Map<String, Object> res = new LinkedHashMap<>(f);
            res.put("hide", hide);
            return ok("label", checkinLabel(me), "result", res);
        }
        if ("events".equals(type)) {
            Map<String, Object> f = me.fEvents;
            if (r.b("reset")) st.resetEventFilter(me);
            for (String k : new String[]{"free", "with_friends", "hide_promo"}) if (r.has(k)) f.put(k, r.b(k));
            if (r.has("owner")) f.put("owner", "place".equals(r.s("owner")) ? "place" : "all");
            for (String k : new String[]{"date_from", "date_to"}) if (r.has(k)) {
                String v = r.s(k).trim();
                if (!v.isEmpty() && day(v) == 0) throw fail("Дата должна быть в виде дд-мм-гггг");
                f.put(k, v);
            }
            for (String k : new String[]{"price_from", "price_to"}) if (r.has(k)) {
                if (!r.s(k).trim().matches("\\d*")) throw fail("Цена должна быть числом");
                f.put(k, r.s(k).trim());
            }
            if (r.has("e_type") && !List.of("", "open", "close", "private").contains(r.s("e_type"))) throw fail("Неизвестный тип");
            if (r.has("format") && !List.of("", "live", "online", "hybrid").contains(r.s("format"))) throw fail("Неизвестный формат");
            for (String k : new String[]{"category", "e_type", "format"}) if (r.has(k)) f.put(k, r.s(k));
            Map<String, Object> res = new LinkedHashMap<>(f);
            for (String k : new String[]{"price_from", "price_to"}) res.put(k, String.valueOf(f.get(k)).isEmpty() ? null : Integer.valueOf(String.valueOf(f.get(k))));
            return ok("label", eventLabel(me), "result", res);
        }
        throw fail("Неизвестный тип фильтра");
    }

    static long day(String ddMMyyyy) {
        try { SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy"); f.setLenient(false); return f.parse(ddMMyyyy).getTime() / 1000; } catch (Exception e) { return 0; }
    }

    // ---- search

    boolean findable(State.User me, State.User u, String text) {
        if (u.removed || u.id.equals(me.id) || st.blockedEither(me, u)) return false;
        boolean exact = text != null && (text.equalsIgnoreCase(u.username) || text.equalsIgnoreCase("@" + u.username) || text.equalsIgnoreCase(u.name));
        return exact || st.openTo(me, u, "search_visibility");
    }

    static boolean match(String text, String... fields) {
        if (text == null || text.isEmpty()) return true;
        String t = text.toLowerCase(Locale.ROOT);
        for (String f : fields) if (f != null && f.toLowerCase(Locale.ROOT).contains(t.startsWith("@") ? t.substring(1) : t)) return true;
        return false;
    }

    Object search(Req r) {
        State.User me = r.need();
        String text = r.s("text", "").trim();
        boolean usersOnly = "users".equals(r.s("type"));
        List<Map<String, Object>> out = new ArrayList<>();
        List<Double> d = new ArrayList<>();
        for (State.User u : st.users.values()) {
            if (!findable(me, u, text) || !match(text, u.name, u.username)) continue;
            double[] p = srv.auth.shownLocation(me, u);
            out.add(m("id", u.id, "title", u.name, "image", st.avatar(u), "subtitle", "@" + u.username, "distance", p == null ? "" : st.distFrom(me, p[0], p[1]),
                    "type", "user", "facestat", u.facestat, "location", p == null ? null : loc(p[0], p[1])));
            d.add(p == null ? 1e9 : st.metres(me, p[0], p[1]));
        }
        if (!usersOnly) {
            for (State.Place p : st.places.values()) {
                if (!match(text, p.name, p.address, p.city)) continue;
                out.add(m("id", p.id, "title", p.name, "image", st.cover(p), "subtitle", p.address, "distance", st.distFrom(me, p.lat, p.lon),
                        "type", "place", "facestat", p.facestat, "location", loc(p.lat, p.lon)));
                d.add(st.metres(me, p.lat, p.lon));
            }
            for (State.Event e : srv.social.visibleEvents(me)) {
                if (!match(text, e.title, e.category)) continue;
                out.add(m("id", e.id, "title", e.title, "image", srv.social.cover(e), "subtitle", srv.social.date(e) + " " + srv.social.range(e),
                        "distance", "online".equals(e.format) ? "онлайн" : st.distFrom(me, e.lat, e.lon), "type", "event", "location", loc(e.lat, e.lon)));
                d.add(st.metres(me, e.lat, e.lon));
            }
        }
        Integer[] idx = new Integer[out.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        Arrays.sort(idx, Comparator.comparingDouble(d::get));
        List<Object> res = new ArrayList<>();
        for (int i = 0; i < Math.min(50, idx.length); i++) res.add(out.get(idx[i]));
        return ok("results", res);
    }

    Map<String, Object> mapSearch(State.User me, String text, double lat, double lon) {
        List<State.Place> l = new ArrayList<>();
        for (State.Place p : st.places.values()) if (match(text, p.name, p.address, p.city)) l.add(p);
        l.sort(Comparator.comparingDouble(p -> State.dist(lat, lon, p.lat, p.lon)));
        List<Object> res = new ArrayList<>();
        for (State.Place p : l.subList(0, Math.min(30, l.size())))
            res.add(m("id", p.id, "title", p.name, "sub_title", p.address + (p.city.isEmpty() ? "" : ", " + p.city), "s_icon", st.img("category/" + p.category),
                    "distance", State.fmtDist(State.dist(lat, lon, p.lat, p.lon)), "map", m("point_icon", st.img("marker_place"), "location", loc(p.lat, p.lon))));
        return m("results", res);
    }

    // ---- map

    static double[] point(String s) {
        try { String[] p = s.split(","); return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())}; } catch (Exception e) { return null; }
    }

    Object map(Req r) {
        State.User me = r.need();
        double[] c = point(r.s("location", "")), ne = point(r.s("_ne", "")), sw = point(r.s("_sw", ""));
        if (c == null) c = me.lat != null ? new double[]{me.lat, me.lon} : new double[]{0, 0};
        if (ne == null || sw == null) { ne = new double[]{c[0] + 0.05, c[1] + 0.05}; sw = new double[]{c[0] - 0.05, c[1] - 0.05}; }
        final double[] n = ne, s = sw;
        java.util.function.BiPredicate<Double, Double> in = (la, lo) -> la >= s[0] && la <= n[0] && (s[1] <= n[1] ? lo >= s[1] && lo <= n[1] : lo >= s[1] || lo <= n[1]);
        Set<String> f = r.has("filters") ? list(r.s("filters")) : null;
        Set<String> cats = new HashSet<>();
        if (f != null) for (String x : f) if (!List.of("friends", "strangers", "checkins", "events", "poi", "open_places").contains(x)) cats.add(x);
        boolean mini = "mini".equals(r.s("map_type"));
        List<Object> places = new ArrayList<>(), users = new ArrayList<>(), checkins = new ArrayList<>(), events = new ArrayList<>(), poi = new ArrayList<>();
        for (State.Place p : st.places.values()) if (in.test(p.lat, p.lon) && (cats.isEmpty() || cats.contains(p.category)))
            places.add(m("id", p.id, "name", p.name, "icon", st.img("marker_place"), "location", loc(p.lat, p.lon)));
        for (State.User u : st.users.values()) {
            if (u.removed || u.id.equals(me.id) || u.lat == null || State.now() - u.locTime > 86400) continue;
            boolean friend = me.follows.contains(u.id);
            if (f != null && !(friend ? f.contains("friends") : f.contains("strangers"))) continue;
            if (!st.openTo(me, u, "map_activity") || !st.allowed(me, u, u.priv[2]) || !in.test(u.lat, u.lon)) continue;
            users.add(m("id", u.id, "icon", st.avatar(u), "location", loc(u.lat, u.lon)));
        }
        if (!mini && (f == null || f.contains("checkins")))
            for (State.Checkin x : st.checkins.values()) if (State.now() - x.time < 7 * 86400 && st.visible(me, x) && in.test(x.lat, x.lon))
                checkins.add(m("id", x.id, "user", x.user, "icon", st.img("checkin"), "location", loc(x.lat, x.lon), "text", x.note.isEmpty() ? null : x.note));
        if (f == null || f.contains("events"))
            for (State.Event e : srv.social.visibleEvents(me)) if (!"online".equals(e.format) && in.test(e.lat, e.lon))
                events.add(m("id", e.id, "type", (Integer) ((Map<?, ?>) srv.social.status(e)).get("color"), "location", loc(e.lat, e.lon)));
        if (f == null || f.contains("poi"))
            for (State.Suggestion x : st.suggestions.values()) {
                State.Place p = st.places.get(x.place);
                if (x.user.equals(me.id) && "pending".equals(x.state) && in.test(p.lat, p.lon))
                    poi.add(m("id", p.id, "type", "place", "icon", st.img("marker_poi_r"), "location", loc(p.lat, p.lon), "text", "Вы были в «" + p.name + "»?"));
            }
        double diag = State.dist(s[0], s[1], n[0], n[1]);
        return ok("info", m("users", users.size(), "places", places.size()), "places", places, "events", events, "users", users, "checkins", checkins, "poi", poi,
                "cluster_mode", r.d("zoom", 15) < 11 ? "grid" : null, "distance", (long) Math.max(300, diag / 4));
    }

    Object markerSearch(Req r) {
        r.need();
        double[] p = point(r.s("location", ""));
        String name = r.s("name", "").trim();
        if (p == null || name.isEmpty()) throw fail("Нужны название и координаты");
        State.Place best = null;
        double bd = 150;
        for (State.Place x : st.places.values()) {
            double d = State.dist(p[0], p[1], x.lat, x.lon);
            if (d <= bd && (x.name.equalsIgnoreCase(name) || d <= 15)) { bd = d; best = x; }
        }
        if (best == null) { best = st.newPlace(name, p[0], p[1], null); best.category = category(name); }
        else if (best.name.equals("Место " + best.id)) { best.name = name; best.category = category(name); }
        return ok("place", m("id", best.id, "name", best.name));
    }
}
