// Stand-in for the app's backend (which can't be had here): HTTP on 127.0.0.1 with the API paths
// Connection.getURL builds (POST form or multipart, JSON object replies with status/error), the
// uploaded files and site pages served by GET, and socket.io on the same port. Every reply is
// computed from the state earlier requests built (State) and from what the client sent.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.*;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Route { Object handle(Req r) throws Exception; }

    static final class Part { String name, filename, type; byte[] data; }

    static final class Raw {
        int code = 200; String type; byte[] body; String location;
        Raw(String type, byte[] body) { this.type = type; this.body = body; }
    }

    static final class Fail extends RuntimeException { Fail(String m) { super(m); } }
    static Fail fail(String m) { return new Fail(m); }

    static final class Req {
        String method, path, token; State.User me;
        final Map<String, String> q = new HashMap<>(), f = new LinkedHashMap<>(), h = new HashMap<>();
        final Map<String, List<Part>> files = new HashMap<>();
        String s(String k) { String v = f.get(k); return v == null ? q.get(k) : v; }
        String s(String k, String d) { String v = s(k); return v == null ? d : v; }
        boolean has(String k) { return s(k) != null; }
        boolean b(String k) { String v = s(k); return "true".equalsIgnoreCase(v) || "1".equals(v); }
        int i(String k, int d) { try { return (int) Double.parseDouble(s(k).trim()); } catch (Exception e) { return d; } }
        double d(String k, double d) { try { return Double.parseDouble(s(k).trim()); } catch (Exception e) { return d; } }
        Part file(String k) { List<Part> l = files.get(k); return l == null || l.isEmpty() ? null : l.get(0); }
        List<Part> parts(String k) { return files.getOrDefault(k, Collections.emptyList()); }
        State.User need() { if (me == null) throw fail("Сессия недействительна, войдите снова"); return me; }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
    static Map<String, Object> ok(Object... kv) { Map<String, Object> r = m("status", 1); r.putAll(m(kv)); return r; }

    final State st;
    final SocketServer sock;
    final AuthApi auth;
    final ContentApi content;
    final SocialApi social;
    final Map<String, Route> post = new HashMap<>();
    final Map<String, Function<Req, Object>> pages = new HashMap<>();
    private final int port;

    private BackendServer(int port) {
        this.port = port;
        st = new State("http://127.0.0.1:" + port);
        sock = new SocketServer(this);
        auth = new AuthApi(this); content = new ContentApi(this); social = new SocialApi(this); new Site(this); new Admin(this);
    }

    /** Starts on 127.0.0.1 at the port (0 = a free one). */
    public static BackendServer start(int port) {
        for (int tries = 0; ; tries++) {
            int p = port;
            if (p == 0) try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { p = s.getLocalPort(); } catch (Exception e) { throw new IllegalStateException(e); }
            BackendServer b = new BackendServer(p);
            try { b.sock.start(p); return b; } catch (RuntimeException e) { if (port != 0 || tries > 4) throw e; }
        }
    }

    public String getBaseUrl() { return st.base; }
    public int getPort() { return port; }
    public void stop() { sock.stop(); }

    public static void main(String[] args) {
        int p = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080);
        BackendServer b = start(p);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("Backend stand-in at " + b.getBaseUrl() + " (sign-in codes are printed here)");
    }

    // ---- HTTP

    final class Http extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest q) {
            Map<String, String> h = new HashMap<>();
            for (Map.Entry<String, String> e : q.headers()) h.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            Raw r = handle(q.method().name(), q.uri(), h, ByteBufUtil.getBytes(q.content()));
            FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(r.code), Unpooled.wrappedBuffer(r.body));
            resp.headers().set(HttpHeaderNames.CONTENT_TYPE, r.type).setInt(HttpHeaderNames.CONTENT_LENGTH, r.body.length);
            if (r.location != null) resp.headers().set(HttpHeaderNames.LOCATION, r.location);
            boolean keep = HttpUtil.isKeepAlive(q);
            if (keep) resp.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            // replies take a network's time, as a remote server's do (-Dbackend.latency, ms)
            ctx.executor().schedule(() -> {
                ChannelFuture f = ctx.writeAndFlush(resp);
                if (!keep) f.addListener(ChannelFutureListener.CLOSE);
            }, Integer.getInteger("backend.latency", 150), java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    static Raw json(Object o) { return new Raw("application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8)); }
    static Raw html(String title, String body) {
        String s = "<!doctype html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width'><title>" + esc(title)
                + "</title></head><body style='font-family:sans-serif;margin:16px'><h2>" + esc(title) + "</h2>" + body + "</body></html>";
        return new Raw("text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }
    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;"); }
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    Raw handle(String method, String uri, Map<String, String> h, byte[] body) {
        Req r = new Req();
        r.method = method; r.h.putAll(h);
        int qi = uri.indexOf('?');
        r.path = qi < 0 ? uri : uri.substring(0, qi);
        if (qi >= 0) form(uri.substring(qi + 1), r.q);
        if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
        String ct = h.getOrDefault("content-type", "");
        if (ct.startsWith("multipart/form-data")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim(), r);
        else if (body.length > 0 && ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), r.f);
        try {
            synchronized (st) {
                r.token = r.f.containsKey("token") ? r.f.get("token") : h.get("x-api-key");
                r.me = st.byToken(r.token);
                if ("GET".equals(method) || "HEAD".equals(method)) return get(r);
                Route route = post.get(r.path);
                if (route == null && pages.containsKey(first(r.path))) return asRaw(pages.get(first(r.path)).apply(r));
                if (route == null) return json(m("status", 0, "error", "Неизвестный метод " + r.path, "message", "Неизвестный метод"));
                return asRaw(route.handle(r));
            }
        } catch (Fail e) {
            return json(m("status", 0, "error", e.getMessage(), "message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return json(m("status", 0, "error", "Ошибка сервера: " + e, "message", "Ошибка сервера"));
        }
    }

    static String first(String path) { String[] p = path.split("/"); return p.length > 1 ? p[1] : ""; }
    static Raw asRaw(Object o) { return o instanceof Raw ? (Raw) o : json(o); }

    Raw get(Req r) {
        Object[] file = st.files.get(r.path);
        if (file != null) return new Raw((String) file[0], (byte[]) file[1]);
        if (r.path.startsWith("/img/") && r.path.endsWith(".png")) return new Raw("image/png", png(r.path.substring(5, r.path.length() - 4)));
        Function<Req, Object> p = pages.get(first(r.path));
        if (p != null) return asRaw(p.apply(r));
        Raw n = html("Не найдено", "<p>" + esc(r.path) + "</p>");
        n.code = 404;
        return n;
    }

    static void form(String s, Map<String, String> out) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8);
            out.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
    }

    static int indexOf(byte[] b, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (b[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void multipart(byte[] b, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(b, delim, 0);
        while (i >= 0) {
            int s = i + delim.length;
            if (s + 1 < b.length && b[s] == '-' && b[s + 1] == '-') break;
            s += 2;
            int he = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
            if (he < 0) break;
            int end = indexOf(b, next, he + 4);
            if (end < 0) break;
            Part p = new Part();
            p.data = Arrays.copyOfRange(b, he + 4, end);
            for (String line : new String(b, s, he - s, StandardCharsets.UTF_8).split("\r\n")) {
                String low = line.toLowerCase(Locale.ROOT);
                if (low.startsWith("content-type:")) p.type = line.substring(13).trim();
                if (low.startsWith("content-disposition:")) { p.name = attr(line, "name"); p.filename = attr(line, "filename"); }
            }
            if (p.name != null) {
                if (p.filename != null) r.files.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p);
                else r.f.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
            i = end + 2;
        }
    }

    static String attr(String line, String key) {
        for (String seg : line.split(";")) {
            seg = seg.trim();
            if (seg.startsWith(key + "=")) return seg.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    /** Stores an upload and gives its absolute URL. */
    String store(Part p, String kind) {
        String type = p.type == null ? "application/octet-stream" : p.type.replace("image/jpg", "image/jpeg");
        String ext = type.startsWith("video/") ? ".mp4" : type.startsWith("image/") ? ".jpg" : ".bin";
        String path = "/files/" + kind + "/" + st.id() + "-" + State.rnd(8) + ext;
        st.files.put(path, new Object[]{type, p.data});
        return st.base + path;
    }

    // ---- placeholder images: one solid colour per kind

    static final Map<String, Integer> COLORS = Map.ofEntries(Map.entry("avatar", 0x3F7FBF), Map.entry("place_placeholder_dark", 0x333840),
            Map.entry("marker_place", 0x2E9E44), Map.entry("marker_user", 0x2F6FD6), Map.entry("marker_event", 0xE08A1E),
            Map.entry("checkin", 0x8E44AD), Map.entry("marker_poi_r", 0xC0392B), Map.entry("map", 0xD9DEE3), Map.entry("promo", 0xD64541),
            Map.entry("event_cover", 0x1E9E9E), Map.entry("icon", 0x607D8B), Map.entry("video", 0x444444), Map.entry("category", 0x7CB342));

    static byte[] png(String kind) {
        String k = kind.contains("/") ? kind.substring(0, kind.indexOf('/')) : kind;
        int rgb = COLORS.getOrDefault(k, 0x808080 ^ (k.hashCode() & 0x3F3F3F)), w = 64, h = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) { raw.write(0); for (int x = 0; x < w; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); } }
        Deflater d = new Deflater(); d.setInput(raw.toByteArray()); d.finish();
        byte[] buf = new byte[65536]; int n = d.deflate(buf); d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int len = data.length;
        out.writeBytes(new byte[]{(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 c = new CRC32(); c.update(t); c.update(data);
        out.writeBytes(t); out.writeBytes(data);
        long v = c.getValue();
        out.writeBytes(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }
}
