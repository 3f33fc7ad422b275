// Stand-in for the app's backend (which can't be had here): events (/event, 8 actions, and
// /event_categories), activity (/activity), people nearby (/near), contacts (/contacts_sync), reports, FaceStat transfers,
// the share tool (/web_tool) and the socket user_action / deeplink / notification events. Replies
// are computed from State: tickets, requests, follows, locations, balances.
package backend;

import backend.BackendServer.Req;
import com.corundumstudio.socketio.SocketIOClient;

import java.text.SimpleDateFormat;
import java.util.*;

import static backend.BackendServer.fail;
import static backend.BackendServer.m;
import static backend.BackendServer.ok;
import static backend.ContentApi.loc;

final class SocialApi {
    private final BackendServer srv;
    private final State st;
    static final String[] EVENT_CATEGORIES = {"Концерты", "Вечеринки", "Спорт", "Выставки", "Встречи", "Обучение", "Другое"};
    static final List<String> REPORTS = List.of("user", "event", "checkin", "place_warn_exist", "place_warn_info", "place_warn_location", "place_reflection", "place_warn_other");

    SocialApi(BackendServer srv) {
        this.srv = srv; this.st = srv.st;
        srv.post.put("/event", this::event);
        srv.post.put("/event_categories", r -> {
            r.need();
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < EVENT_CATEGORIES.length; i++) l.add(m("id", i + 1, "title", EVENT_CATEGORIES[i]));
            return ok("categories", l);
        });
        srv.post.put("/activity", this::activity);
        srv.post.put("/near", this::near);
        srv.post.put("/report", this::report);
        srv.post.put("/facestat", this::facestat);
        srv.post.put("/web_tool", this::webTool);
        srv.post.put("/contacts_sync", this::contactsSync);
    }

    // ---- events: views

    State.Event eventOf(Req r) {
        State.Event e = st.events.get(r.s("id", ""));
        if (e == null || e.removed) throw fail("Событие не найдено");
        return e;
    }

    boolean all(State.User me, State.Event e) { return me.id.equals(e.owner) || e.admins.contains(me.id); }
    boolean usher(State.User me, State.Event e) { return all(me, e) || e.ushers.contains(me.id); }

    boolean canSee(State.User me, State.Event e) {
        if (e.removed) return false;
        State.User o = st.users.get(e.owner);
        if (o == null || o.removed || st.blockedEither(me, o)) return false;
        return !"private".equals(e.type) || usher(me, e) || e.invited.contains(me.id) || e.requests.containsKey(me.id);
    }

    List<State.Event> visibleEvents(State.User me) {
        List<State.Event> l = new ArrayList<>();
        for (State.Event e : st.events.values()) if (canSee(me, e)) l.add(e);
        return l;
    }

    long start(State.Event e) { return State.parse(e.start); }
    long end(State.Event e) { long s = start(e), x = State.parse(e.end); return x < s ? s + 3 * 3600 : x; }
    String cover(State.Event e) { return e.cover != null ? e.cover : st.img("event_cover/" + e.id); }
    String date(State.Event e) { return new SimpleDateFormat("d MMMM", new Locale("ru")).format(new Date(start(e) * 1000)); }
    String range(State.Event e) { SimpleDateFormat f = new SimpleDateFormat("HH:mm"); return f.format(new Date(start(e) * 1000)) + " – " + f.format(new Date(end(e) * 1000)); }

    Object status(State.Event e) {
        long now = State.now(), s = start(e), x = end(e);
        if (e.cancelled) return m("text", "Отменено организатором", "color", 0, "processed", 0);
        if (now < s) return m("text", s - now < 86400 ? "Через " + Math.max(1, (s - now) / 3600) + " ч" : "Скоро", "color", 2, "processed", 0);
        if (now <= x) return m("text", "Идёт", "color", 1, "processed", (int) ((now - s) * 100 / Math.max(1, x - s)));
        return m("text", "Завершено", "color", 3, "processed", 100);
    }

    /** An event is the place's when its creator manages a place within 100 m of it. */
    Map<String, Object> owner(State.Event e) {
        State.User o = st.users.get(e.owner);
        if (!"online".equals(e.format)) for (State.Place p : st.places.values())
            if (ContentApi.manages(o, p) && State.dist(e.lat, e.lon, p.lat, p.lon) <= 100) return m("id", p.id, "name", p.name, "type", "place");
        return m("id", o.id, "name", o.name, "type", "user");
    }

    int ticketType(State.User me, State.Event e) {
        if (e.unpublished) return 10;
        if (e.tickets.containsKey(me.id)) return "online".equals(e.format) ? 6 : 4;
        Integer rq = e.requests.get(me.id);
        if (rq != null && rq == 1) return 3;
        if ("open".equals(e.type) || (rq != null && rq == 2)) return e.price > 0 ? 1 : 2;
        return 5;
    }

    String ticketText(int t, State.Event e) {
        switch (t) {
            case 1: return "Купить · " + e.price + " ₽";
            case 2: return "Пойду";
            case 3: return "Заявка на рассмотрении";
            case 4: case 6: return "У вас есть билет";
            case 5: return "Отправить заявку";
            default: return "Подробнее";
        }
    }

    Map<String, Object> card(State.User me, State.Event e) {
        int t = ticketType(me, e);
        List<String> tags = new ArrayList<>();
        Integer color = (Integer) ((Map<?, ?>) status(e)).get("color");
        if (me.favEvents.contains(e.id)) tags.add("like");
        if (e.price > 0) tags.add("money");
        if (!"open".equals(e.type)) tags.add(e.requests.containsKey(me.id) ? "lock_open" : "lock");
        if (!"live".equals(e.format)) tags.add("global");
        if (color == 1) tags.add("live");
        return m("id", e.id, "title", e.title, "cover", cover(e), "date", date(e), "time_range", range(e), "favorite", me.favEvents.contains(e.id),
                "price", e.price, "primary_color", AuthApi.color(e.id), "link", st.link("event", e.id), "icon_tags", tags, "status", status(e),
                "owner", owner(e), "ticket", m("event_type", t, "text", ticketText(t, e)), "guests", m("now", e.tickets.size(), "total", e.guestCount));
    }

    List<State.Event> feed(State.User me) {
        Map<String, Object> f = me.fEvents;
        String cat = String.valueOf(f.get("category")), et = String.valueOf(f.get("e_type")), fmt = String.valueOf(f.get("format"));
        long from = ContentApi.day(String.valueOf(f.get("date_from"))), to = ContentApi.day(String.valueOf(f.get("date_to")));
        int pf = AuthApi.num(f.get("price_from")), pt = String.valueOf(f.get("price_to")).isEmpty() ? Integer.MAX_VALUE : AuthApi.num(f.get("price_to"));
        List<State.Event> l = new ArrayList<>();
        for (State.Event e : visibleEvents(me)) {
            if (end(e) < State.now() - 86400) continue;
            if (Boolean.TRUE.equals(f.get("free")) && e.price > 0) continue;
            if (Boolean.TRUE.equals(f.get("hide_promo")) && e.unpublished) continue;
            if ("place".equals(f.get("owner")) && !"place".equals(owner(e).get("type"))) continue;
            if (Boolean.TRUE.equals(f.get("with_friends")) && e.tickets.keySet().stream().noneMatch(me.follows::contains) && !me.follows.contains(e.owner)) continue;
            if (!cat.isEmpty() && !cat.equals(e.category) || !et.isEmpty() && !et.equals(e.type) || !fmt.isEmpty() && !fmt.equals(e.format)) continue;
            if (from > 0 && end(e) < from || to > 0 && start(e) >= to + 86400 || e.price < pf || e.price > pt) continue;
            l.add(e);
        }
        l.sort(Comparator.comparingLong(this::start));
        return l;
    }

    List<Object> people(Collection<String> ids) {
        List<Object> l = new ArrayList<>();
        for (String id : ids) { State.User u = st.users.get(id); if (u != null && !u.removed) l.add(m("id", u.id, "avatar", st.avatar(u), "name", u.name, "facestat", u.facestat)); }
        return l;
    }

    Map<String, Object> full(State.User me, State.Event e) {
        int t = ticketType(me, e);
        boolean manager = all(me, e), holder = e.tickets.containsKey(me.id);
        List<Object> gallery = new ArrayList<>(), friends = new ArrayList<>(), requests = new ArrayList<>();
        for (State.Checkin c : st.checkins.values())
            if (st.visible(me, c) && c.time >= start(e) - 3600 && c.time <= end(e) + 3600 && State.dist(c.lat, c.lon, e.lat, e.lon) <= 300)
                for (State.Media md : c.media) if (!"map".equals(md.type)) gallery.add(m("id", md.id, "ch_id", c.id, "file", md.url, "thumbnail", srv.content.thumb(md)));
        for (String id : e.tickets.keySet()) if (me.follows.contains(id)) friends.add(m("id", id, "avatar", st.avatar(st.users.get(id))));
        if (manager) for (Map.Entry<String, Integer> x : e.requests.entrySet()) {
            State.User u = st.users.get(x.getKey());
            if (u != null) requests.add(m("id", u.id, "avatar", st.avatar(u), "name", u.name, "facestat", u.facestat, "status", x.getValue()));
        }
        String note = e.cancelled ? "Событие отменено организатором" : holder ? "Вы идёте" : e.unpublished ? "Анонс: организатор не указан"
                : "open".equals(e.type) ? "Открытое событие" : "Вход по заявке";
        List<String> perms = manager ? List.of("all") : usher(me, e) ? List.of("usher") : List.of();
        List<String> prohibited = e.tickets.isEmpty() ? List.of() : List.of("start_date", "end_date", "type", "location", "location_description", "format", "payment_scheme");
        boolean online = !"live".equals(e.format);
        Map<String, Object> r = m("id", e.id, "title", e.title, "cover", cover(e), "description", e.description, "link", st.link("event", e.id), "note", note,
                "date", date(e), "time_range", range(e), "start_date", e.start, "end_date", e.end, "favorite", me.favEvents.contains(e.id), "price", e.price,
                "format", e.format, "status", status(e), "owner", owner(e),
                "location", m("address", e.locDesc.isEmpty() ? String.format(Locale.US, "%.5f, %.5f", e.lat, e.lon) : e.locDesc, "latitude", e.lat, "longitude", e.lon,
                        "point_icon", st.img("marker_event"), "location_description", e.locDesc,
                        "platform_url", online && (holder || manager) ? e.onlineUrl : null, "platform_name", online ? "Онлайн-трансляция" : null),
                "ticket", m("event_type", t, "url", t == 10 ? st.link("event", e.id) : st.page("/ticket/" + e.id, me), "status", ticketText(t, e)),
                "gallery", gallery, "guests", m("total", e.guestCount, "now", e.tickets.size()), "friends_in", friends, "category", e.category, "type", e.type,
                "payment_scheme", e.scheme, "\u0441ommission_from", e.commission, "online_url", holder || manager ? e.onlineUrl : null,
                "primary_color", AuthApi.color(e.id), "chat", holder || usher(me, e) ? m("url", st.page("/chat/event/" + e.id, me)) : null,
                "metrics", manager ? st.page("/metrics/" + e.id, me) : null, "user_permissions", perms, "prohibited_changes", prohibited,
                "admins", people(e.admins), "ushers", people(e.ushers), "invited", people(e.invited), "requests_list", manager ? requests : null);
        return r;
    }

    // ---- events: actions

    Object event(Req r) {
        State.User me = r.need();
        String action = r.s("action", "");
        switch (action) {
            case "get": { State.Event e = eventOf(r); if (!canSee(me, e)) throw fail("Событие недоступно"); return ok("result", full(me, e)); }
            case "create": {
                State.Event e = new State.Event();
                e.id = st.id(); e.owner = me.id;
                apply(r, e, true);
                st.events.put(e.id, e);
                for (String id : e.invited) { e.requests.putIfAbsent(id, 2); State.User u = st.users.get(id); if (u != null) srv.sock.counters(u); }
                return ok("id", e.id);
            }
            case "edit": {
                State.Event e = eventOf(r);
                if (!all(me, e)) throw fail("Нет прав на изменение события");
                apply(r, e, false);
                for (String id : e.invited) e.requests.putIfAbsent(id, 2);
                return ok("id", e.id);
            }
            case "remove": {
                State.Event e = eventOf(r);
                if (!me.id.equals(e.owner)) throw fail("Удалить событие может только организатор");
                if (e.tickets.isEmpty()) e.removed = true; else e.cancelled = true;
                return ok("cancelled", e.cancelled);
            }
            case "join": {
                State.Event e = eventOf(r);
                if (!canSee(me, e)) throw fail("Событие недоступно");
                if (e.cancelled || end(e) < State.now()) throw fail("Событие уже недоступно");
                if (e.unpublished) throw fail("Это анонс, билеты продаёт организатор");
                if (e.tickets.containsKey(me.id)) throw fail("У вас уже есть билет");
                if (e.guestCount > 0 && e.tickets.size() >= e.guestCount) throw fail("Мест больше нет");
                Integer rq = e.requests.get(me.id);
                boolean allowed = "open".equals(e.type) || (rq != null && rq == 2);
                if (!allowed) {
                    if (rq != null) throw fail("Заявка уже отправлена");
                    e.requests.put(me.id, 1);
                    srv.sock.counters(st.users.get(e.owner));
                    return m("status", 2, "message", "Заявка отправлена");
                }
                if (e.price > 0) throw fail("Билет покупается на странице билета");
                issue(e, me);
                return ok("message", "Билет получен");
            }
            case "refund": {
                State.Event e = eventOf(r);
                if (e.tickets.remove(me.id) == null) throw fail("У вас нет билета");
                e.scanned.remove(me.id);
                if ("open".equals(e.type)) e.requests.remove(me.id); else e.requests.put(me.id, 2);
                return ok();
            }
            case "restate": {
                State.Event e = eventOf(r);
                if (!all(me, e)) throw fail("Нет прав на заявки");
                String uid = r.s("user_id", "");
                Integer rq = e.requests.get(uid);
                if (rq == null) throw fail("Заявка не найдена");
                if (rq == 3) throw fail("У участника уже есть билет");
                e.requests.put(uid, rq == 1 ? 2 : 1);
                State.User u = st.users.get(uid);
                if (u != null) srv.sock.counters(u);
                return ok("request_status", e.requests.get(uid));
            }
            case "scan": return scan(me, r.s("data", "").trim());
            default: throw fail("Неизвестное действие " + action);
        }
    }

    void issue(State.Event e, State.User u) {
        e.tickets.put(u.id, "T-" + e.id + "-" + u.id + "-" + State.rnd(6).toUpperCase(Locale.ROOT));
        e.requests.put(u.id, 3);
    }

    Object scan(State.User me, String data) {
        for (State.Event e : st.events.values()) for (Map.Entry<String, String> t : e.tickets.entrySet()) {
            if (!t.getValue().equalsIgnoreCase(data)) continue;
            if (!usher(me, e)) return m("status", 0, "name", e.title, "text", "Вы не можете проверять билеты этого события");
            State.User u = st.users.get(t.getKey());
            boolean first = e.scanned.add(u.id);
            return m("status", first ? 1 : 0, "name", u.name, "text", first ? "Билет действителен: «" + e.title + "»" : "Билет уже был проверен",
                    "guests", e.scanned.size() + " / " + e.tickets.size());
        }
        return m("status", 0, "name", "Билет не найден", "text", "Код «" + data + "» не относится ни к одному билету");
    }

    void apply(Req r, State.Event e, boolean create) {
        List<String> prohibited = e.tickets.isEmpty() ? List.of() : List.of("start_date", "end_date", "type", "location", "location_description", "format", "payment_scheme");
        for (String k : prohibited) if (r.has(k) && !r.s(k).equals(field(e, k))) throw fail("Нельзя изменить «" + k + "» после выдачи билетов");
        if (create || r.has("title")) { if (r.s("title", "").isBlank()) throw fail("Укажите название"); e.title = r.s("title").trim(); }
        if (r.has("type")) { if (!List.of("open", "close", "private").contains(r.s("type"))) throw fail("Неизвестный тип события"); e.type = r.s("type"); }
        if (r.has("format")) { if (!List.of("live", "online", "hybrid").contains(r.s("format"))) throw fail("Неизвестный формат"); e.format = r.s("format"); }
        if (r.has("start_date")) e.start = r.s("start_date");
        if (r.has("end_date")) e.end = r.s("end_date");
        if (State.parse(e.start) == 0) throw fail("Укажите дату начала (гггг-мм-дд чч:мм)");
        if (!e.end.isEmpty() && State.parse(e.end) < State.parse(e.start)) throw fail("Окончание раньше начала");
        if (r.has("category")) e.category = r.s("category");
        if (r.has("description")) e.description = r.s("description");
        if (r.has("guest_count")) e.guestCount = Math.max(0, r.i("guest_count", 0));
        if (r.has("online_url")) e.onlineUrl = r.s("online_url");
        if (!"live".equals(e.format) && e.onlineUrl.isEmpty() && create) throw fail("Укажите ссылку на трансляцию");
        if (r.has("price")) { if (!r.s("price").trim().matches("\\d+")) throw fail("Цена должна быть числом"); e.price = Integer.parseInt(r.s("price").trim()); }
        if (r.has("payment_scheme")) e.scheme = r.s("payment_scheme");
        if (r.has("commission_from")) e.commission = r.s("commission_from");
        if (e.price == 0) { e.scheme = null; e.commission = null; }
        if (r.has("anpublish")) e.unpublished = r.b("anpublish");
        if (r.has("location")) { double[] p = ContentApi.point(r.s("location")); if (p == null) throw fail("Неверные координаты"); e.lat = p[0]; e.lon = p[1]; }
        if (r.has("location_description")) e.locDesc = r.s("location_description");
        if (r.has("template_id")) e.templateId = r.s("template_id");
        for (String k : new String[]{"admins", "ushers", "invited"}) if (r.has(k)) {
            List<String> ids = new ArrayList<>();
            for (String id : ContentApi.list(r.s(k))) if (st.users.containsKey(id) && !id.equals(e.owner)) ids.add(id);
            if ("admins".equals(k)) e.admins = ids; else if ("ushers".equals(k)) e.ushers = ids; else e.invited = ids;
        }
        if (r.file("cover") != null) e.cover = srv.store(r.file("cover"), "event");
        else if (create && e.templateId != null && st.events.containsKey(e.templateId)) e.cover = st.events.get(e.templateId).cover;
    }

    static String field(State.Event e, String k) {
        switch (k) {
            case "start_date": return e.start;
            case "end_date": return e.end;
            case "type": return e.type;
            case "format": return e.format;
            case "location_description": return e.locDesc;
            case "payment_scheme": return e.scheme;
            case "location": return e.lat + "," + e.lon;
            default: return null;
        }
    }

    // ---- activity, near

    Object activity(Req r) {
        State.User me = r.need();
        List<Object[]> users = new ArrayList<>(), places = new ArrayList<>();
        for (State.User u : st.users.values()) {
            if (u.removed || u.id.equals(me.id) || st.blockedEither(me, u)) continue;
            boolean following = me.follows.contains(u.id), follower = u.follows.contains(me.id);
            if (!following && !follower) continue;
            List<State.Checkin> cs = st.checkinsOf(me, u.id);
            boolean show = !cs.isEmpty() && st.openTo(me, u, "public_activity");
            long since = st.followTimes.getOrDefault(u.id + ">" + me.id, 0L), last = show ? Math.max(cs.get(0).time, follower ? since : 0) : follower ? since : 0;
            String status = show && cs.get(0).time >= (follower ? since : 0) ? "Отметка в «" + st.places.get(cs.get(0).place).name + "» · " + State.ago(cs.get(0).time)
                    : follower ? "Подписан(а) на вас" + (since > 0 ? " · " + State.ago(since) : "") : "Нет новой активности";
            Map<String, Object> row = srv.auth.row(me, u);
            row.put("status", status);
            row.put("onclick", "f2p://user/" + u.id);
            row.put("actions", following ? List.of(m("text", "Отписаться", "action", "unfollow", "destructive", true), m("text", me.ignored.contains(u.id) ? "Показывать в ленте" : "Скрыть из ленты", "action", me.ignored.contains(u.id) ? "unignore" : "ignore"))
                    : List.of(m("text", "Подписаться в ответ", "action", "follow")));
            users.add(new Object[]{last, row});
        }
        Set<String> ids = new LinkedHashSet<>(me.followPlaces);
        for (State.Checkin c : st.checkins.values()) if (c.user.equals(me.id) && !c.removed) ids.add(c.place);
        for (String id : ids) {
            State.Place p = st.places.get(id);
            if (p == null) continue;
            long last = 0; int n = 0;
            for (State.Checkin c : st.checkins.values()) if (id.equals(c.place) && st.visible(me, c)) { n++; last = Math.max(last, c.time); }
            Map<String, Object> row = srv.auth.placeRow(me, p);
            row.put("status", n + " отмет." + (last > 0 ? " · последняя " + State.ago(last) : "") + (p.advices.isEmpty() ? "" : " · акций: " + p.advices.size()));
            row.put("onclick", "f2p://place/" + p.id);
            boolean sub = me.followPlaces.contains(p.id);
            row.put("actions", List.of(m("text", sub ? "Отписаться" : "Подписаться", "action", sub ? "unfollow_place" : "follow_place", "destructive", sub)));
            places.add(new Object[]{last, row});
        }
        Comparator<Object[]> byTime = Comparator.comparingLong(o -> -(Long) o[0]);
        users.sort(byTime); places.sort(byTime);
        me.seenActivity = State.now();
        srv.sock.counters(me);
        List<Object> u = new ArrayList<>(), p = new ArrayList<>();
        for (Object[] o : users) u.add(o[1]);
        for (Object[] o : places) p.add(o[1]);
        return m("status", 1, "users", u, "places", p);
    }

    int unseenActivity(State.User me) {
        int n = 0;
        for (State.Checkin c : st.checkins.values()) if (c.time > me.seenActivity && me.follows.contains(c.user) && st.visible(me, c)) n++;
        for (Map.Entry<String, Long> e : st.followTimes.entrySet()) if (e.getKey().endsWith(">" + me.id) && e.getValue() > me.seenActivity && st.users.get(e.getKey().split(">")[0]).follows.contains(me.id)) n++;
        for (State.Event e : st.events.values()) if (!e.removed && all(me, e)) n += (int) e.requests.values().stream().filter(v -> v == 1).count();
        return n;
    }

    List<State.User> nearUsers(State.User me, double radius) {
        List<State.User> l = new ArrayList<>();
        if (me.lat == null) return l;
        for (State.User u : st.users.values()) {
            if (u.removed || u.id.equals(me.id) || u.lat == null || State.now() - u.locTime > 86400 || st.blockedEither(me, u)) continue;
            boolean seen = st.allowed(me, u, u.priv[2]) || (st.flag(u, "near_friends") && u.follows.contains(me.id));
            if (seen && State.dist(me.lat, me.lon, u.lat, u.lon) <= radius) l.add(u);
        }
        l.sort(Comparator.comparingDouble(u -> State.dist(me.lat, me.lon, u.lat, u.lon)));
        return l;
    }

    Object near(Req r) {
        State.User me = r.need();
        List<Object> out = new ArrayList<>();
        for (State.User u : nearUsers(me, 10000)) {
            boolean online = srv.sock.sessions.containsValue(u.id);
            out.add(m("id", u.id, "avatar", st.avatar(u), "name", u.name,
                    "status", online ? "#2ecc71" : State.now() - u.locTime < 3600 ? "#f1c40f" : "#95a5a6",
                    "bage", m("text", State.fmtDist(State.dist(me.lat, me.lon, u.lat, u.lon)), "tip", "Был(а) здесь " + State.ago(u.locTime),
                            "location", m("point_icon", st.avatar(u), "latitude", u.lat, "longitude", u.lon))));
        }
        return m("status", 1, "users", out);
    }

    List<Object> indicators(State.User u) {
        int near = nearUsers(u, 5000).size(), sugg = 0, ev = 0;
        for (State.Suggestion s : st.suggestions.values()) if (s.user.equals(u.id) && "pending".equals(s.state)) sugg++;
        for (State.Event e : visibleEvents(u)) {
            long s = start(e);
            if (s < State.now() + 86400 && end(e) > State.now() && ("online".equals(e.format) || u.lat == null || State.dist(u.lat, u.lon, e.lat, e.lon) < 20000)) ev++;
        }
        return List.of(m("symbol", "👥", "title", "Люди рядом", "text", String.valueOf(near), "opacity", near > 0 ? 1.0 : 0.4),
                m("symbol", "📍", "title", "Предложения", "text", String.valueOf(sugg), "opacity", sugg > 0 ? 1.0 : 0.4),
                m("symbol", "🎉", "title", "События сегодня", "text", String.valueOf(ev), "opacity", ev > 0 ? 1.0 : 0.4));
    }

    // ---- contacts: the phone numbers of the user's address book; the users they belong to are found

    Object contactsSync(Req r) {
        State.User me = r.need();
        Object[] list;
        try { list = BackendServer.GSON.fromJson(r.s("contacts", ""), Object[].class); } catch (Exception e) { list = null; }
        if (list == null) throw fail("Неверный список контактов");
        me.contacts.clear();
        for (Object c : list) {
            String phone = String.valueOf(c instanceof Map ? ((Map<?, ?>) c).get("phone") : "").replaceAll("[^0-9]", "");
            if (phone.length() >= 6) me.contacts.add(phone);
        }
        List<Object> found = new ArrayList<>();
        for (State.User u : st.users.values())
            if (!u.removed && u.phone != null && !u.id.equals(me.id) && me.contacts.contains(u.phone.replaceAll("[^0-9]", "")) && !st.blockedEither(me, u))
                found.add(m("id", u.id, "name", u.name, "avatar", st.avatar(u)));
        return ok("count", me.contacts.size(), "found", found);
    }

    // ---- reports, FaceStat, share tool

    Object report(Req r) {
        State.User me = r.need();
        String type = r.s("type", ""), id = r.s("id", "");
        if (!REPORTS.contains(type)) throw fail("Неизвестный тип жалобы");
        boolean exists = "user".equals(type) ? st.users.containsKey(id) : "event".equals(type) ? st.events.containsKey(id)
                : "checkin".equals(type) ? st.checkins.containsKey(id) : st.places.containsKey(id);
        if (!exists) throw fail("Объект жалобы не найден");
        for (Map<String, Object> x : st.reports)
            if (me.id.equals(x.get("from")) && type.equals(x.get("type")) && id.equals(x.get("id")) && Objects.equals(x.get("att_id"), r.s("att_id")))
                return ok("message", "Вы уже отправили эту жалобу");
        st.reports.add(m("from", me.id, "type", type, "id", id, "att_id", r.s("att_id"), "text", r.s("text"), "time", State.now()));
        return ok("message", "Спасибо! Жалоба №" + st.reports.size() + " принята");
    }

    Object facestat(Req r) {
        State.User me = r.need();
        String id = r.s("id", "");
        State.User u = st.users.get(id);
        State.Place p = st.places.get(id);
        int count = r.has("count") ? r.i("count", -1) : 1;
        String err = null;
        if (u == null && p == null || u != null && u.removed) err = "Получатель не найден";
        else if (me.id.equals(id)) err = "Нельзя отправить FaceStat себе";
        else if (u != null && st.blockedEither(me, u)) err = "Этот пользователь недоступен";
        else if (count <= 0) err = "Укажите количество больше нуля";
        else if (count > me.facestat) err = "Недостаточно FaceStat: у вас " + me.facestat;
        if (err != null) return m("status", 0, "alert", m("title", "FaceStat", "text", err));
        me.facestat -= count;
        if (u != null) u.facestat += count; else p.facestat += count;
        st.transfers.add(m("from", me.id, "to", id, "count", count, "note", r.s("note"), "time", State.now()));
        if (u != null) srv.sock.toUser(u.id, "app_action", toast("Вам отправили " + count + " FaceStat от " + me.name, "normal"));
        return ok("balance", me.facestat);
    }

    /** Resolves a link to one of this server's pages or an f2p:// link as {type, id}. */
    String[] target(String link, boolean anyHost) {
        String s = link.trim();
        if (s.startsWith("f2p://")) s = "/" + s.substring(6);
        else if (s.startsWith(st.base)) s = s.substring(st.base.length());
        else if (anyHost && s.matches("(?i)https?://[^/]+/.*")) s = s.replaceFirst("(?i)https?://[^/]+", "");
        else return null;
        String[] p = s.split("[?#]")[0].split("/");
        if (p.length < 3) return null;
        String type = p[1], id = p[2];
        boolean ok = "user".equals(type) && st.users.containsKey(id) || "place".equals(type) && st.places.containsKey(id)
                || "event".equals(type) && st.events.containsKey(id) || "checkin".equals(type) && st.checkins.containsKey(id);
        return ok ? new String[]{type, id} : null;
    }

    Object webTool(Req r) {
        r.need();
        String url = r.s("url", "").trim();
        String[] t = target(url, false);
        if (t != null) return ok("action", "f2p://" + t[0] + "/" + t[1]);
        if (!url.matches("(?i)https?://\\S+")) return m("status", 0, "alert_title", "Ссылка не распознана");
        String host = url.replaceFirst("(?i)https?://", "").split("[/?#]")[0];
        return ok("action", url, "alert_title", "Внешняя ссылка", "alert_text", "Открыть " + host + "?", "alert_action_title", "Открыть");
    }

    // ---- socket events

    static Map<String, Object> toast(String text, String kind) {
        return m("action", "notification", "type", "toast", "notification", m("type", kind, "position", "bottom", "text", text, "duration", 2500));
    }

    static Map<String, Object> frame(String type, String url) { return m("action", "open_frame", "type", type, "url", url); }

    void userAction(SocketIOClient cl, State.User u, Object d) {
        String action = d instanceof String ? (String) d : SocketServer.str(d, "action"), type = SocketServer.str(d, "type");
        if ("meeting_tool".equals(type) && "get_new_url".equals(action)) {
            cl.sendEvent("app_action", m("action", "meeting", "meeting_url", st.base + "/meet/" + State.rnd(10)));
            return;
        }
        if ("open".equals(type) && "facestat_click".equals(SocketServer.str(d, "section"))) { cl.sendEvent("app_action", frame("_app", st.page("/facestat", u))); return; }
        String uid = SocketServer.str(d, "user_id"), pid = SocketServer.str(d, "place_id");
        State.User t = uid == null ? null : st.users.get(uid);
        State.Place p = pid == null ? null : st.places.get(pid);
        String done = null;
        switch (String.valueOf(action)) {
            case "open_inventory": cl.sendEvent("app_action", frame("_inventory", st.page("/inventory", u))); return;
            case "open_privacy": cl.sendEvent("app_action", frame("_app", st.base + "/privacy")); return;
            case "place_stats": if (p != null && ContentApi.manages(u, p)) { cl.sendEvent("app_action", frame("_self", st.page("/place/" + p.id + "/info", u))); return; } break;
            case "follow": if (t != null && !st.blockedEither(u, t) && !t.id.equals(u.id)) { u.follows.add(t.id); st.followTimes.put(u.id + ">" + t.id, State.now()); srv.sock.counters(t); done = "Вы подписались на " + t.name; } break;
            case "unfollow": if (t != null) { u.follows.remove(t.id); done = "Вы отписались от " + t.name; } break;
            case "ignore": if (t != null) { u.ignored.add(t.id); done = t.name + " скрыт(а) из ленты"; } break;
            case "unignore": if (t != null) { u.ignored.remove(t.id); done = t.name + " снова в ленте"; } break;
            case "follow_place": if (p != null) { u.followPlaces.add(p.id); done = "Вы подписались на «" + p.name + "»"; } break;
            case "unfollow_place": if (p != null) { u.followPlaces.remove(p.id); done = "Вы отписались от «" + p.name + "»"; } break;
            default:
        }
        cl.sendEvent("app_action", done != null ? toast(done, "normal") : toast("Действие недоступно: " + action, "warning"));
        if (done != null) srv.sock.counters(u);
    }

    void deeplink(SocketIOClient cl, State.User u, String link) {
        String[] t = target(link, true);
        cl.sendEvent("app_action", t != null ? m("action", "deeplink", "type", t[0], "id", t[1]) : toast("Ссылка не распознана", "error"));
    }

    void notification(SocketIOClient cl, State.User u, String action) {
        String[] p = action.trim().split("\\s+");
        String kind = p[0].startsWith("open_") ? p[0].substring(5) : p[0], id = p.length > 1 ? p[1] : "";
        if ("chat".equals(kind) && st.users.containsKey(id)) cl.sendEvent("app_action", frame("_chat", st.page("/chat/user/" + id, u)));
        else deeplink(cl, u, "f2p://" + kind + "/" + id);
    }
}
