// Stand-in for the app's backend site (which can't be had here): the plain HTML pages the app opens
// in WebViews (/privacy, /support, /coop, /startup, /telegram_auth, /insta_auth) and the pages behind
// the URLs the API hands out (shares, place info and claim, comments, chats, inventory, tickets,
// meetings, metrics). The viewer comes from the ?key= web_key; pages show what State holds.
package backend;

import backend.BackendServer.Raw;
import backend.BackendServer.Req;

import java.util.*;

import static backend.BackendServer.enc;
import static backend.BackendServer.esc;
import static backend.BackendServer.html;

final class Site {
    private final BackendServer srv;
    private final State st;
    private final Map<String, List<String[]>> chats = new HashMap<>();

    Site(BackendServer srv) {
        this.srv = srv; this.st = srv.st;
        Map<String, java.util.function.Function<Req, Object>> p = srv.pages;
        p.put("", r -> html("Сервер", "<p>Пользователей: " + st.users.size() + ", мест: " + st.places.size() + ", отметок: " + st.checkins.size() + ", событий: " + st.events.size() + "</p>"));
        p.put("privacy", r -> html("Политика конфиденциальности", "<p>Сервер хранит только то, что прислало приложение: профиль, отметки, файлы, события. Видимость задаётся в настройках приватности.</p>"));
        p.put("startup", r -> html("Добро пожаловать", "<p>Отмечайтесь в местах, делитесь фото и находите события рядом.</p>"));
        p.put("support", r -> { State.User u = viewer(r); return html("Поддержка", u == null ? "<p>Гость</p>" : "<p>" + esc(u.name) + ", ваших жалоб: "
                + st.reports.stream().filter(x -> u.id.equals(x.get("from"))).count() + "</p>" + chat("support/" + u.id, r, u)); });
        p.put("coop", r -> { State.User u = viewer(r); StringBuilder b = new StringBuilder("<p>Ваши места:</p><ul>");
            if (u != null) for (State.Place x : st.places.values()) if (ContentApi.manages(u, x)) b.append("<li>").append(esc(x.name)).append(" — акций: ").append(x.advices.size()).append("</li>");
            return html("Сотрудничество", b + "</ul>"); });
        p.put("telegram_auth", this::telegram);
        p.put("insta_auth", r -> html("Instagram", r.has("code") ? "<p>Код получен, окно можно закрыть.</p>" : "<p>Нет кода авторизации.</p>"));
        p.put("user", r -> { State.User u = st.users.get(seg(r, 2)); return u == null ? missing() : html(u.name, "<p>@" + esc(u.username) + "</p><p>" + esc(u.status) + "</p><p>FaceStat: " + u.facestat + "</p>"); });
        p.put("checkin", r -> { State.Checkin c = st.checkins.get(seg(r, 2)); if (c == null || !st.visible(viewer(r), c)) return missing();
            StringBuilder b = new StringBuilder("<p>" + esc(st.users.get(c.user).name) + " в «" + esc(st.places.get(c.place).name) + "», " + State.full(c.time) + "</p><p>" + esc(c.note) + "</p>");
            for (State.Media md : c.media) if ("image".equals(md.type)) b.append("<img style='max-width:100%' src='").append(md.url).append("'>");
            return html("Отметка", b.toString()); });
        p.put("place", this::place);
        p.put("event", r -> { State.Event e = st.events.get(seg(r, 2)); return e == null || e.removed ? missing() : html(e.title, "<p>" + esc(e.start) + " – " + esc(e.end) + "</p><div>" + e.description + "</div>"); });
        p.put("comments", this::comments);
        p.put("chat", r -> { State.User u = viewer(r); return html("Чат", u == null ? "<p>Войдите в приложении</p>" : chat(String.join("/", seg(r, 2), seg(r, 3)), r, u)); });
        p.put("status", r -> { State.User u = st.users.get(seg(r, 2)), me = viewer(r);
            if (u == null) return missing();
            if (me != null && me.id.equals(u.id) && r.has("text")) u.status = r.s("text");
            return html("Статус", "<p>" + esc(u.status.isEmpty() ? "Статус не задан" : u.status) + "</p>" + (me != null && me.id.equals(u.id)
                    ? "<form><input type=hidden name=key value='" + me.webKey + "'><input name=text value='" + esc(u.status) + "'><button>Сохранить</button></form>" : "")); });
        p.put("inventory", r -> { State.User u = viewer(r); if (u == null) return missing();
            StringBuilder b = new StringBuilder("<p>Баланс FaceStat: " + u.facestat + "</p><ul>");
            for (Map<String, Object> t : st.transfers) if (u.id.equals(t.get("from")) || u.id.equals(t.get("to")))
                b.append("<li>").append(u.id.equals(t.get("from")) ? "−" : "+").append(t.get("count")).append(" ").append(State.full((Long) t.get("time"))).append("</li>");
            return html("Рюкзак", b + "</ul>"); });
        p.put("facestat", r -> { State.User u = viewer(r); return u == null ? missing() : html("FaceStat", "<p>" + u.facestat + " FS, выше чем у " + st.userPercent(u) + "% пользователей</p>"); });
        p.put("profile_card", r -> { State.User u = viewer(r); return u == null ? missing() : html(u.name, "<img src='" + st.avatar(u) + "' width=96><p>" + st.link("user", u.id) + "</p>"); });
        p.put("ticket", this::ticket);
        p.put("meet", r -> html("Встреча " + esc(seg(r, 2)), "<p>Комната встречи открыта.</p>"));
        p.put("metrics", r -> { State.Event e = st.events.get(seg(r, 2)); State.User u = viewer(r);
            if (e == null || u == null || !srv.social.all(u, e)) return missing();
            long fav = st.users.values().stream().filter(x -> x.favEvents.contains(e.id)).count();
            return html("Статистика", "<p>Билетов: " + e.tickets.size() + ", проверено: " + e.scanned.size() + ", заявок: " + e.requests.values().stream().filter(v -> v < 3).count() + ", в избранном: " + fav + "</p>"); });
    }

    State.User viewer(Req r) { String k = r.s("key"); return k == null ? null : st.byWebKey(k); }
    static String seg(Req r, int i) { String[] p = r.path.split("/"); return p.length > i ? p[i] : ""; }
    static Raw missing() { Raw n = html("Не найдено", "<p>Страница недоступна</p>"); n.code = 404; return n; }

    Raw redirect(String to) { Raw r = html("Переход", "<a href='" + esc(to) + "'>Продолжить</a>"); r.code = 302; r.location = to; return r; }

    Object telegram(Req r) {
        if (r.has("token")) return html("Telegram", st.byToken(r.s("token")) != null ? "<p>Вход выполнен.</p>" : "<p>Сессия недействительна.</p>");
        String name = r.s("tg_user", "").trim();
        if (name.isEmpty()) return html("Вход через Telegram", "<form><p>Имя в Telegram</p><input name=tg_user><button>Войти</button></form>");
        State.User u = null;
        for (State.User x : st.users.values()) if (!x.removed && name.equalsIgnoreCase(x.tg)) u = x;
        if (u == null) { u = st.newUser(name); u.tg = name; }
        return redirect(st.base + "/telegram_auth?token=" + st.token(u));
    }

    Object place(Req r) {
        State.Place p = st.places.get(seg(r, 2));
        if (p == null) return missing();
        State.User u = viewer(r);
        if ("claim".equals(seg(r, 3))) {
            if (u == null) return html("Подтверждение", "<p>Откройте страницу из приложения.</p>");
            if (p.owner == null && r.has("confirm")) p.owner = u.id;
            return html("Владелец «" + p.name + "»", p.owner == null ? "<form><input type=hidden name=key value='" + u.webKey + "'><input type=hidden name=confirm value=1><button>Я владелец</button></form>"
                    : "<p>Владелец: " + esc(st.users.get(p.owner).name) + "</p>");
        }
        long n = st.checkins.values().stream().filter(c -> p.id.equals(c.place) && !c.removed).count();
        return html(p.name, "<p>" + esc(p.address) + "</p><div>" + p.description + "</div><p>Отметок: " + n + ", FaceStat: " + p.facestat + "</p>");
    }

    Object comments(Req r) {
        State.Checkin c = st.checkins.get(seg(r, 2));
        State.User u = viewer(r);
        if (c == null || !st.visible(u, c)) return missing();
        State.Media md = c.media.stream().filter(x -> x.id.equals(seg(r, 3))).findFirst().orElse(null);
        if (md == null) return missing();
        if (!c.comments) return html("Комментарии", "<p>Автор отключил комментарии.</p>");
        if ("POST".equals(r.method) && u != null && !r.s("text", "").isBlank()) md.comments.add(new String[]{u.id, r.s("text").trim(), String.valueOf(State.now())});
        StringBuilder b = new StringBuilder("<ul>");
        for (String[] x : md.comments) b.append("<li><b>").append(esc(st.users.get(x[0]).name)).append("</b>: ").append(esc(x[1])).append("</li>");
        b.append("</ul>");
        if (u != null) b.append("<form method=post><input type=hidden name=key value='").append(u.webKey).append("'><input name=text><button>Отправить</button></form>");
        return html("Комментарии (" + md.comments.size() + ")", b.toString());
    }

    String chat(String key, Req r, State.User u) {
        List<String[]> l = chats.computeIfAbsent(key, k -> new ArrayList<>());
        if (r.has("text") && !r.s("text").isBlank()) l.add(new String[]{u.id, r.s("text").trim()});
        StringBuilder b = new StringBuilder("<ul>");
        for (String[] x : l) b.append("<li><b>").append(esc(st.users.get(x[0]).name)).append("</b>: ").append(esc(x[1])).append("</li>");
        return b + "</ul><form method=post><input type=hidden name=key value='" + u.webKey + "'><input name=text><button>Отправить</button></form>";
    }

    Object ticket(Req r) {
        State.Event e = st.events.get(seg(r, 2));
        State.User u = viewer(r);
        if (e == null || e.removed || u == null) return missing();
        if ("buy".equals(seg(r, 3)) && !e.tickets.containsKey(u.id) && !e.cancelled && srv.social.ticketType(u, e) == 1
                && (e.guestCount == 0 || e.tickets.size() < e.guestCount)) {
            // the payment service's answer: only an order the operator side marked paid gets its ticket
            if (!e.paid.remove(u.id)) return html("Оплата: " + e.title, "<p>Оплата не прошла, билет не выдан.</p>");
            srv.social.issue(e, u);
            return redirect(st.page("/ticket/" + e.id + "/success_pay", u));
        }
        String code = e.tickets.get(u.id);
        if (code != null) return html("Билет: " + e.title, "<p>Код билета:</p><h1 style='font-family:monospace'>" + code + "</h1><p>" + esc(e.start) + "</p>");
        return html("Билет: " + e.title, e.price > 0 && srv.social.ticketType(u, e) == 1 ? "<p>Цена: " + e.price + " ₽</p><a href='" + st.base + "/ticket/" + e.id + "/buy?key=" + enc(u.webKey) + "'>Купить</a>"
                : "<p>" + esc(srv.social.ticketText(srv.social.ticketType(u, e), e)) + "</p>");
    }

}
