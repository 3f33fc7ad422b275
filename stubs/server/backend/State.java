// Stand-in for the app's backend (which can't be had here): the in-memory state that every reply
// is computed from. Users, tokens, follows, places (made by check-ins), check-ins with media and
// reactions, suggestions, advices, events, favourites, filters, reports, FaceStat transfers, files.
package backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class State {
    static final Map<String, String> CODES = new ConcurrentHashMap<>();
    static final SecureRandom RND = new SecureRandom();

    /** The sign-in code last made for a phone (as sent in u_data), for tests in-process. */
    public static String lastCode(String phone) { return CODES.get(phone); }

    final String base;
    long seq = 100;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Place> places = new LinkedHashMap<>();
    final Map<String, Checkin> checkins = new LinkedHashMap<>();
    final Map<String, Suggestion> suggestions = new LinkedHashMap<>();
    final Map<String, Event> events = new LinkedHashMap<>();
    final Map<String, Long> followTimes = new HashMap<>();
    final Map<String, Object[]> files = new ConcurrentHashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final List<Map<String, Object>> transfers = new ArrayList<>();

    State(String base) { this.base = base; }

    String id() { return String.valueOf(++seq); }
    static String rnd(int n) { StringBuilder b = new StringBuilder(); while (b.length() < n) b.append(Integer.toString(RND.nextInt(36), 36)); return b.toString(); }
    static long now() { return System.currentTimeMillis() / 1000L; }

    static final class User {
        String id, phone, tg, name, username, status = "", avatar, avatarOrig, webKey, push, view, notice;
        int group = 1, facestat = 100;
        Double lat, lon; long locTime, seenActivity;
        Map<String, String> device = new HashMap<>();
        Set<String> follows = new LinkedHashSet<>(), followPlaces = new LinkedHashSet<>(), blocked = new HashSet<>(), ignored = new HashSet<>(),
                favEvents = new LinkedHashSet<>(), favPlaces = new LinkedHashSet<>(), contacts = new LinkedHashSet<>();
        Map<String, Object> notif = new LinkedHashMap<>(), data = new LinkedHashMap<>(), privB = new LinkedHashMap<>(),
                fCheckins = new LinkedHashMap<>(), fEvents = new LinkedHashMap<>();
        int[] priv = {3, 4, 1, 4};
        boolean removed;
    }

    static final class Place {
        String id, name, description = "", cover, address, city = "", category = "other", creator, owner, lastEditBy;
        double lat, lon; long created = now(), lastEdit; int facestat;
        final Map<String, Advice> advices = new LinkedHashMap<>();
        final List<String> geocoders = new ArrayList<>();
    }

    static final class Advice {
        String id, placeId, title = "", text = "", price = "0", cover; boolean facestat;
        final Map<String, Boolean> votes = new HashMap<>();
    }

    static final class Media {
        String id, type, url, original, preview; long time = now();
        final Map<String, Integer> reactions = new LinkedHashMap<>();
        final List<String[]> comments = new ArrayList<>();
    }

    static final class Checkin {
        String id, user, place, note = "", fileName = rnd(16), orientation; double lat, lon; long time;
        Integer privacy; boolean comments = true, license, wMode, removed; Long timer;
        final List<Media> media = new ArrayList<>();
    }

    static final class Suggestion { String id, user, place; long time = now(); String state = "pending"; }

    static final class Event {
        String id, owner, title = "", category = "", type = "open", start = "", end = "", description = "", format = "live",
                onlineUrl = "", scheme, commission, cover, locDesc = "", templateId;
        int guestCount, price; double lat, lon; boolean unpublished, removed, cancelled;
        List<String> admins = new ArrayList<>(), ushers = new ArrayList<>(), invited = new ArrayList<>();
        final Map<String, Integer> requests = new LinkedHashMap<>();
        final Map<String, String> tickets = new LinkedHashMap<>();
        final Set<String> scanned = new HashSet<>();
        final Set<String> paid = new HashSet<>();
    }

    // ---- users and tokens

    User newUser(String name) {
        User u = new User();
        u.id = id(); u.name = name; u.username = "user" + u.id; u.webKey = rnd(20);
        for (String k : new String[]{"event_invitations", "new_subscribers", "chats_actions", "global"}) u.notif.put(k, true);
        u.notif.put("nearby_events", false); u.notif.put("nearby_offers", false);
        u.privB.put("near_friends", true); u.privB.put("search_visibility", false); u.privB.put("public_activity", false); u.privB.put("map_activity", false);
        u.data.put("upload_media_quality", 2); u.data.put("request_media_quality", 2); u.data.put("save_data_mode", false); u.data.put("nds", false);
        resetCheckinFilter(u); resetEventFilter(u);
        users.put(u.id, u);
        return u;
    }

    String token(User u) { String t = rnd(40); tokens.put(t, u.id); return t; }

    User byToken(String t) {
        User u = t == null ? null : users.get(tokens.get(t));
        return u == null || u.removed ? null : u;
    }

    User byWebKey(String k) {
        for (User u : users.values()) if (!u.removed && u.webKey.equals(k)) return u;
        return null;
    }

    void resetCheckinFilter(User u) {
        u.fCheckins.clear(); u.fCheckins.put("smart", true); u.fCheckins.put("strangers", true); u.fCheckins.put("with_media", false);
        u.fCheckins.put("radius", 180000); u.fCheckins.put("sort", "time"); u.fCheckins.put("hide", new ArrayList<String>());
    }

    void resetEventFilter(User u) {
        u.fEvents.clear(); u.fEvents.put("free", false); u.fEvents.put("with_friends", false); u.fEvents.put("hide_promo", false); u.fEvents.put("owner", "all");
        for (String k : new String[]{"category", "e_type", "format", "date_from", "date_to", "price_from", "price_to"}) u.fEvents.put(k, "");
    }

    // ---- relations and privacy

    boolean follows(User a, String b) { return a != null && a.follows.contains(b); }
    boolean blockedEither(User a, User b) { return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id)); }

    /** Levels 1..4 = only me, mutual followers, followers, everyone. */
    boolean allowed(User viewer, User owner, int level) {
        if (owner == null) return false;
        if (viewer != null && viewer.id.equals(owner.id)) return true;
        if (blockedEither(viewer, owner)) return false;
        if (level >= 4) return true;
        if (level == 3) return follows(viewer, owner.id);
        if (level == 2) return follows(viewer, owner.id) && owner.follows.contains(viewer.id);
        return false;
    }

    boolean flag(User u, String k) { return Boolean.TRUE.equals(u.privB.get(k)); }
    boolean openTo(User viewer, User u, String flag) { return viewer != null && (viewer.id.equals(u.id) || (!blockedEither(viewer, u) && (flag(u, flag) || follows(viewer, u.id)))); }

    boolean visible(User viewer, Checkin c) {
        User o = users.get(c.user);
        if (c.removed || o == null || o.removed) return false;
        if (c.timer != null && c.timer > 0 && now() > c.time + c.timer && (viewer == null || !viewer.id.equals(o.id))) return false;
        return allowed(viewer, o, c.privacy != null ? c.privacy : o.priv[0]);
    }

    List<Checkin> checkinsOf(User viewer, String userId) {
        List<Checkin> r = new ArrayList<>();
        for (Checkin c : checkins.values()) if (c.user.equals(userId) && visible(viewer, c)) r.add(c);
        r.sort((a, b) -> Long.compare(b.time, a.time));
        return r;
    }

    int followers(String userId) { int n = 0; for (User u : users.values()) if (!u.removed && u.follows.contains(userId)) n++; return n; }

    int percent(int mine, Collection<Integer> all) {
        int lower = 0, n = 0;
        for (int v : all) { n++; if (v < mine) lower++; }
        return n <= 1 ? 100 : Math.min(100, lower * 100 / (n - 1));
    }

    int userPercent(User u) { List<Integer> l = new ArrayList<>(); for (User x : users.values()) if (!x.removed) l.add(x.facestat); return percent(u.facestat, l); }
    int placePercent(Place p) { List<Integer> l = new ArrayList<>(); for (Place x : places.values()) l.add(x.facestat); return percent(p.facestat, l); }

    // ---- geography

    static double dist(double la1, double lo1, double la2, double lo2) {
        double r = 6371000, p1 = Math.toRadians(la1), p2 = Math.toRadians(la2), dp = p2 - p1, dl = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String fmtDist(double m) { return m < 1000 ? Math.round(m) + " м" : String.format(Locale.US, "%.1f км", m / 1000); }
    String distFrom(User me, double lat, double lon) { return me == null || me.lat == null ? "" : fmtDist(dist(me.lat, me.lon, lat, lon)); }
    double metres(User me, double lat, double lon) { return me == null || me.lat == null ? 0 : dist(me.lat, me.lon, lat, lon); }

    Place nearestPlace(double lat, double lon, double within) {
        Place best = null; double bd = within;
        for (Place p : places.values()) { double d = dist(lat, lon, p.lat, p.lon); if (d <= bd) { bd = d; best = p; } }
        return best;
    }

    Place newPlace(String name, double lat, double lon, String creator) {
        Place p = new Place();
        p.id = id(); p.name = name == null || name.isEmpty() ? "Место " + p.id : name; p.lat = lat; p.lon = lon; p.creator = creator;
        p.address = String.format(Locale.US, "%.5f, %.5f", lat, lon);
        places.put(p.id, p);
        return p;
    }

    /** A check-in joins the nearest place within 100 m, or makes a new one at its point. */
    Place placeFor(double lat, double lon, String creator) {
        Place p = nearestPlace(lat, lon, 100);
        return p != null ? p : newPlace(null, lat, lon, creator);
    }

    /** A location update proposes check-ins at known places the user stands at and has not visited today. */
    void suggest(User u) {
        if (u.lat == null) return;
        Place p = nearestPlace(u.lat, u.lon, 100);
        if (p == null) return;
        for (Checkin c : checkins.values()) if (!c.removed && c.user.equals(u.id) && p.id.equals(c.place) && now() - c.time < 86400) return;
        for (Suggestion s : suggestions.values()) if (s.user.equals(u.id) && s.place.equals(p.id) && now() - s.time < 86400) return;
        Suggestion s = new Suggestion(); s.id = id(); s.user = u.id; s.place = p.id;
        suggestions.put(s.id, s);
    }

    // ---- urls and display

    String img(String kind) { return base + "/img/" + kind + ".png"; }
    String avatar(User u) { return u.avatar != null ? u.avatar : img("avatar"); }
    String cover(Place p) { return p.cover != null ? p.cover : img("place_placeholder_dark"); }
    String link(String kind, String id) { return base + "/" + kind + "/" + id; }
    String page(String path, User u) { return base + path + (path.contains("?") ? "&" : "?") + "key=" + (u == null ? "guest" : u.webKey); }

    static String ago(long t) {
        long d = now() - t;
        if (d < 60) return "только что";
        if (d < 3600) return d / 60 + " мин назад";
        if (d < 86400) return d / 3600 + " ч назад";
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(t * 1000));
    }

    static String full(long t) { return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(t * 1000)); }

    // ---- event timing

    static final String DF = "yyyy-MM-dd HH:mm";
    static long parse(String s) {
        try { return new SimpleDateFormat(DF).parse(s).getTime() / 1000; } catch (Exception e) { return 0; }
    }
}
