// Stand-in for the chat service the app talks to (HTTP API /LAPI/me-talk/api.php, the raw endpoints, the upload,
// long-poll /cometListen and websocket /WS_cometListen), which can't be had here. Data from data.json, state in memory.
// Tests start it in-process (StandInServer.start(0)); main() starts it standalone.
package com.garbenia.metalk.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static com.garbenia.metalk.standin.Json.map;

/**
 * Builds operators, sites and visitors from a JSON text, then serves them over a loopback
 * HttpServer and a WsServer, keeping all state in memory under this object's monitor. Visitor
 * actions, from the Java methods or /standin/visitor, and operator calls change the visitor maps
 * and queue events through emit, which stamps each one with a strictly rising tick, keeps at most
 * 20000 and wakes any waiters. /cometListen finds the operator by the X-Who-Knows header and
 * blocks in eventsFor until an event after its cursor arrives, holdMillis passes or stop() sets
 * stopped. Uploaded files live in a map keyed by sequence number and name.
 */
public final class StandInServer {
    /** The service writes and reads its times as GMT+03:00 "yyyy-MM-dd HH:mm:ss". */
    static final TimeZone TZ = TimeZone.getTimeZone("GMT+03:00");

    static final class Op {
        String login, password, jabber, jabberPassword, channel, channelGCM, fio, avatar, token;
        int canForward, canViewTyping, status;
        boolean online;
        long authTime, lastPong;
        Map<String, Object> tokenParams = new LinkedHashMap<>();
        final Set<String> subs = new LinkedHashSet<>();
    }

    static final class Site {
        String id, title, domain;
        int weight;
        boolean paid;
        Map<String, Object> raw;
        List<String> ops = new ArrayList<>();
        final List<Map<String, Object>> templates = new ArrayList<>();
    }

    static final class Ev {
        final long time;
        final Set<String> to;
        final Map<String, Object> body;

        Ev(long time, Set<String> to, Map<String, Object> body) {
            this.time = time;
            this.to = to;
            this.body = body;
        }
    }

    final Map<String, Object> data;
    final String orgId;
    final Map<String, Op> ops = new LinkedHashMap<>();
    final Map<String, Site> sites = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> visitors = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> failNext = new HashMap<>();
    private final List<Ev> events = new ArrayList<>();
    private long lastTick, seq = 1000, msgSeq = 5000;
    private volatile long holdMillis = 10000, wsPingMillis = 60000;
    private volatile boolean stopped;
    private final Api api = new Api(this);
    private HttpServer http;
    private ExecutorService pool;
    private WsServer ws;

    private StandInServer(String json) {
        data = Json.obj(json);
        orgId = str(m(data.get("org")).get("id"));
        for (Object o : list(data.get("operators"))) {
            Map<String, Object> d = m(o);
            Op op = new Op();
            op.login = str(d.get("login"));
            op.password = str(d.get("password"));
            op.jabber = str(d.get("jabber"));
            op.jabberPassword = str(d.get("jabberPassword"));
            op.channel = str(d.get("operatorChannel"));
            op.channelGCM = str(d.get("operatorChannelGCM"));
            op.fio = str(d.get("fio"));
            op.avatar = str(d.get("avatar"));
            op.status = num(d.get("status"), 1);
            op.canForward = num(d.get("canForwardOnAllOperators"), 0);
            op.canViewTyping = num(d.get("canViewTyping"), 1);
            ops.put(op.jabber, op);
        }
        for (Object o : list(data.get("sites"))) {
            Map<String, Object> d = m(o);
            Site s = new Site();
            s.id = str(d.get("id"));
            s.title = str(d.get("title"));
            s.domain = str(d.get("domain"));
            s.weight = num(d.get("weight"), 0);
            s.raw = d;
            for (Object j : list(d.get("operators"))) s.ops.add(str(j));
            for (Object t : list(d.get("templates"))) {
                Map<String, Object> td = m(t);
                s.templates.add(template(str(td.get("categoryID")), str(td.get("name")), str(td.get("text")),
                        td.get("owner") == null ? null : str(td.get("owner"))));
            }
            sites.put(s.id, s);
        }
        long now = System.currentTimeMillis();
        for (Object o : list(data.get("visitors"))) {
            Map<String, Object> d = m(o);
            Map<String, Object> v = newVisitor(sites.get(str(d.get("siteID"))), str(d.get("descr")));
            for (String k : new String[]{"email", "phone", "lastUrl", "lastTitle", "visits", "device", "customData", "utcTimeZone"})
                if (d.containsKey(k)) v.put(k, d.get(k));
            if (d.containsKey("city")) v.put("city", map("russian", d.get("city")));
            for (Object h : list(d.get("history"))) {
                Map<String, Object> hd = m(h);
                addMessage(v, str(hd.get("whoSend")), str(hd.get("operator")), "",
                        str(hd.get("text")), now - num(hd.get("ago"), 0) * 60000L);
                if ("operator".equals(hd.get("whoSend"))) v.put("_operator", str(hd.get("operator")));
            }
            List<Map<String, Object>> h = msgs(v);
            if (!h.isEmpty() && "client".equals(h.get(h.size() - 1).get("whoSend"))) {
                v.put("haveNoAnswer", 1);
                v.put("dialog", map("id", v.get("talkID"), "dtStart", h.get(0).get("dt")));
            }
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts on the given port (0 = a free one) with the built-in data; the websocket gets a free port. */
    public static StandInServer start(int port) throws IOException {
        return start(port, 0);
    }

    public static StandInServer start(int port, int wsPort) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            return start(port, wsPort, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static StandInServer start(int port, int wsPort, String dataJson) throws IOException {
        StandInServer s = new StandInServer(dataJson);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.ws = new WsServer(s, wsPort);
        return s;
    }

    /** Standalone: java -jar standin-server.jar [port=8080] [wsPort=port+1] [data.json]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
        StandInServer s = args.length > 2
                ? start(port, wsPort, new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8))
                : start(port, wsPort);
        System.out.println("stand-in server: " + s.baseUrl() + "  websocket: " + s.wsUrl());
        System.out.println("app: -Dmetalk.server=" + s.baseUrl() + " -Dmetalk.server.ws=" + s.wsUrl());
        Thread.currentThread().join();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        ws.close();
        pool.shutdownNow();
    }

    boolean stopped() {
        return stopped;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + ws.port();
    }

    /** How long /cometListen holds a request without events (default 10 s; the app reads for 15 s). */
    public void setHoldMillis(long ms) {
        holdMillis = ms;
    }

    /** How long the websocket stays silent before it sends a ping envelope (default 60 s). */
    public void setWsPingMillis(long ms) {
        wsPingMillis = ms;
    }

    long wsPingMillis() {
        return wsPingMillis;
    }

    // ---------------------------------------------------------------- Java API for tests (visitors' side, tariff, state)

    public synchronized String visitorArrives(String siteId, String name) {
        return visitorArrives(siteId, name, null);
    }

    /** A visitor opens the site; a non-empty target makes it a target visitor. Returns its username. */
    public synchronized String visitorArrives(String siteId, String name, String target) {
        Site s = sites.get(siteId);
        if (s == null) throw new IllegalArgumentException("no site " + siteId);
        Map<String, Object> v = newVisitor(s, name);
        v.put("online", 1);
        v.put("lastVisitStartTime", System.currentTimeMillis() / 1000);
        pages(v).add(map("url", v.get("lastUrl"), "title", v.get("lastTitle"), "dt", fmt(System.currentTimeMillis())));
        String u = str(v.get("username"));
        emit(s.ops, map("action", "updateClient", "userdata", ud(v), "username", u));
        if (target != null && !target.isEmpty()) {
            v.put("target", Json.write(List.of(target)));
            emit(s.ops, map("action", "newTargetClient", "userdata", ud(v), "username", u,
                    "sitedomain", s.title, "text", target));
        }
        return u;
    }

    public synchronized void visitorTypes(String username, String text) {
        Map<String, Object> v = visitor0(username);
        emit(siteOf(v).ops, map("action", "typing", "talkID", v.get("talkID"), "username", username, "text", text));
    }

    /** The visitor writes; returns the message id. */
    public synchronized String visitorWrites(String username, String text) {
        Map<String, Object> v = visitor0(username);
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("empty text");
        if ("1".equals(str(v.get("ban")))) throw new IllegalStateException("visitor is banned");
        Site s = siteOf(v);
        Map<String, Object> msg = addMessage(v, "client", "", "", text, System.currentTimeMillis());
        v.put("online", 1);
        if (m(v.get("dialog")).isEmpty()) v.put("dialog", map("id", v.get("talkID"), "dtStart", msg.get("dt")));
        boolean fresh = num(v.get("haveNoAnswer"), 0) != 1;
        v.put("haveNoAnswer", 1);
        Map<String, Object> ev = out(msg, str(v.get("_operator")));
        ev.put("action", "message");
        ev.put("userdata", ud(v));
        ev.put("username", username);
        ev.put("sitedomain", s.title);
        emit(s.ops, ev);
        if (fresh)
            emit(s.ops, map("action", "newClientHaveNoAnswer", "userdata", ud(v), "username", username,
                    "text", text, "sitedomain", s.title, "dt", msg.get("dt")));
        return str(msg.get("id"));
    }

    /** The visitor reads the operators' messages. */
    public synchronized void visitorReads(String username) {
        Map<String, Object> v = visitor0(username);
        String last = null;
        for (Map<String, Object> msg : msgs(v))
            if ("operator".equals(msg.get("whoSend")) && !"readed".equals(msg.get("status"))) {
                msg.put("status", "readed");
                last = str(msg.get("id"));
            }
        if (last != null)
            emit(siteOf(v).ops, map("action", "changeMessageStatus", "username", username, "id", last, "status", "readed"));
    }

    public synchronized void visitorLeaves(String username) {
        Map<String, Object> v = visitor0(username);
        v.put("online", 0);
        v.put("lastVisitStopTime", System.currentTimeMillis() / 1000);
        emit(siteOf(v).ops, map("action", "updateClient", "userdata", ud(v), "username", username));
    }

    /** The service refuses the next call of an API method: code 0 with this descr. */
    public synchronized void failNext(String method, String descr) {
        failNext.put(method, descr);
    }

    /** A copy of the visitor's state: userdata fields plus _messages, _operator and the other "_" records. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> visitor(String username) {
        return (Map<String, Object>) Json.parse(Json.write(visitor0(username)));
    }

    /** A copy of the visitor's messages, oldest first. */
    public synchronized List<Map<String, Object>> history(String username) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> msg : msgs(visitor0(username))) r.add(out(msg, ""));
        return r;
    }

    /** A copy of the site's reply templates, each with _owner (the operator's jabber, null = shared). */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> templates(String siteId) {
        return (List<Map<String, Object>>) Json.parse(Json.write(sites.get(siteId).templates));
    }

    /** The operator's state: status (1/0/-1 as set), online, token, subscriptions, the device's tokenParams. */
    public synchronized Map<String, Object> operator(String jabber) {
        Op op = ops.get(jabber);
        if (op == null) throw new IllegalArgumentException("no operator " + jabber);
        return map("jabber", op.jabber, "status", op.status, "online", op.online, "token", op.token,
                "subscriptions", new ArrayList<>(op.subs), "lastPong", op.lastPong,
                "tokenParams", Json.parse(Json.write(op.tokenParams)));
    }

    // ---------------------------------------------------------------- state helpers (callers hold the lock)

    Map<String, Object> newVisitor(Site s, String name) {
        long n = ++seq;
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("username", "v" + n);
        v.put("orgID", orgId);
        v.put("talkID", String.valueOf(880000 + n));
        v.put("siteID", s.id);
        v.put("descr", name == null || name.isEmpty() ? "Гость " + n : name);
        v.put("cc", 100000 + n);
        for (String k : new String[]{"email", "phone", "skype", "category", "flag"}) v.put(k, "");
        v.put("lastUrl", "https://" + s.domain + "/");
        v.put("lastTitle", s.title);
        v.put("ip", "127.0.0.1");
        v.put("country", map("russian", "Россия"));
        v.put("browser", map("name", "Chrome", "version", "120", "platform", "Android"));
        v.put("online", 0);
        v.put("ban", "0");
        v.put("haveNoAnswer", 0);
        v.put("visits", 1);
        v.put("device", "desktop");
        v.put("target", "[]");
        v.put("customData", new LinkedHashMap<>());
        v.put("dialog", new LinkedHashMap<>());
        v.put("linkToClientInApplication", "onlinechat://open-client/?username=v" + n);  // the app's open-client deep link
        v.put("_operator", "");
        v.put("_messages", new ArrayList<>());
        v.put("_pages", new ArrayList<>());
        visitors.put("v" + n, v);
        return v;
    }

    Map<String, Object> addMessage(Map<String, Object> v, String who, String operator, String type, String text, long t) {
        Map<String, Object> msg = map("id", String.valueOf(++msgSeq), "text", text, "dt", fmt(t), "operator", operator,
                "whoSend", who, "messageType", type, "status", "");
        msg.put("_t", t);
        msgs(v).add(msg);
        return msg;
    }

    Map<String, Object> template(String categoryID, String name, String text, String owner) {
        Map<String, Object> t = map("id", String.valueOf(++seq), "categoryID", categoryID, "name", name, "text", text,
                "messageType", "text", "html", "", "block", 0, "system", "");
        t.put("_owner", owner);
        return t;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> msgs(Map<String, Object> v) {
        return (List<Map<String, Object>>) v.get("_messages");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> pages(Map<String, Object> v) {
        return (List<Map<String, Object>>) v.get("_pages");
    }

    Site siteOf(Map<String, Object> v) {
        return sites.get(str(v.get("siteID")));
    }

    private Map<String, Object> visitor0(String username) {
        Map<String, Object> v = visitors.get(username);
        if (v == null) throw new IllegalArgumentException("no visitor " + username);
        return v;
    }

    /** userdata as the app reads it: the visitor without the "_" records. */
    static Map<String, Object> ud(Map<String, Object> v) {
        return out(v, null);
    }

    /** A copy without "_" keys; an empty operator becomes defOperator (messages need one). */
    static Map<String, Object> out(Map<String, Object> src, String defOperator) {
        Map<String, Object> r = new LinkedHashMap<>();
        src.forEach((k, val) -> {
            if (!k.startsWith("_")) r.put(k, val);
        });
        if (defOperator != null && str(r.get("operator")).isEmpty()) r.put("operator", defOperator);
        return r;
    }

    /** Shown status of an operator: 0 offline, 1 online, 2 away, -1 invisible. */
    static int shown(Op op) {
        if (!op.online) return 0;
        return op.status == 0 ? 2 : op.status;
    }

    void onlineChanged(Op op) {
        Set<String> to = new HashSet<>(ops.keySet());
        to.remove(op.jabber);
        emit(to, map("action", "operatorsOnlineUpdated", "data", map(op.jabber, shown(op))));
    }

    Op opByToken(String token) {
        for (Op op : ops.values()) if (token != null && token.equals(op.token)) return op;
        return null;
    }

    synchronized Op opByWsCid(String cid) {
        for (Op op : ops.values())
            if (op.channelGCM.equals(cid) || (op.token != null && cid.equals("gcm_" + op.token))) return op;
        return null;
    }

    synchronized void pong(String token) {
        Op op = opByToken(token);
        if (op != null) op.lastPong = System.currentTimeMillis();
    }

    synchronized long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    synchronized long lastTick() {
        return lastTick;
    }

    synchronized void emit(Collection<String> to, Map<String, Object> body) {
        body.put("time", tick());
        body.put("messID", msgSeq);
        body.put("dtServer", fmt(System.currentTimeMillis()));
        events.add(new Ev(lastTick, new HashSet<>(to), body));
        if (events.size() > 20000) events.remove(0);
        notifyAll();
    }

    /** The operator's events after the cursor; waits up to waitMs for the first one. */
    synchronized List<Ev> eventsFor(Op op, long cursor, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            List<Ev> r = new ArrayList<>();
            for (Ev e : events) if (e.time > cursor && e.to.contains(op.jabber)) r.add(e);
            long left = end - System.currentTimeMillis();
            if (!r.isEmpty() || left <= 0 || stopped) return r;
            wait(left);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/LAPI/me-talk/api.php":
                    send(x, 200, "application/json", Json.write(api.handle(form(body))));
                    break;
                case "/LAPI/misc/fileShare.php":
                    send(x, 200, "application/json", Json.write(upload(x, body)));
                    break;
                case "/tokenPong":
                case "/setChatMessageStatus":
                case "/comet/setMessageStatusByOperator":
                case "/cometTypePublishOperator":
                case "/requestSnippet":
                case "/standin/visitor": {
                    Map<String, Object> r = raw(path, x, Json.obj(body));
                    send(x, "1".equals(str(r.get("code"))) ? 200 : 400, "application/json", Json.write(r));
                    break;
                }
                case "/cometListen":
                    cometListen(x);
                    break;
                case "/cabinet/assets/operatorApplication/checkConnection.json":
                    send(x, 200, "application/json", "{\"status\":\"ok\"}");
                    break;
                case "/support/paidVersionAdvertise.php":
                    send(x, 200, "text/html; charset=utf-8", advert(form(str(x.getRequestURI().getRawQuery()))));
                    break;
                default:
                    if (path.startsWith("/files/")) file(x, path.substring(7));
                    else if (path.startsWith("/avatars/")) avatar(x, path);
                    else send(x, 404, "text/plain", "");
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    static Map<String, String> form(String body) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) r.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    private void cometListen(HttpExchange x) throws Exception {
        Op op;
        synchronized (this) {
            op = null;
            for (Op o : ops.values()) if (o.channel.equals(x.getRequestHeaders().getFirst("X-Who-Knows"))) op = o;
        }
        if (op == null) {
            send(x, 403, "text/plain", "");
            return;
        }
        long cursor = lnum(form(str(x.getRequestURI().getRawQuery())).get("time"));
        List<Ev> evs = eventsFor(op, cursor > 0 ? cursor : op.authTime, holdMillis);
        StringBuilder b = new StringBuilder();
        for (Ev e : evs) b.append(Json.write(e.body)).append('\n');
        if (!evs.isEmpty()) lastModified(x, String.valueOf(evs.get(evs.size() - 1).time));
        send(x, 200, "text/plain; charset=utf-8", b.toString());
    }

    /**
     * Sends Last-Modified spelt as the service does: the app looks it up with getHeaderFields().get("Last-Modified"),
     * which is case-sensitive on the JDK's client (tests), while Headers.set would send "Last-modified". Needs
     * --add-opens jdk.httpserver/com.sun.net.httpserver; without it the header goes out as Headers.set writes it.
     */
    @SuppressWarnings("unchecked")
    private static void lastModified(HttpExchange x, String time) {
        try {
            java.lang.reflect.Field f = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            f.setAccessible(true);
            ((Map<String, List<String>>) f.get(x.getResponseHeaders())).put("Last-Modified", List.of(time));
        } catch (ReflectiveOperationException | RuntimeException e) {
            x.getResponseHeaders().set("Last-Modified", time);
        }
    }

    /** The raw JSON endpoints; an answer without code 1 goes out as HTTP 400. */
    private synchronized Map<String, Object> raw(String path, HttpExchange x, Map<String, Object> b) {
        if (b == null) return err("Тело запроса не JSON");
        try {
            switch (path) {
                case "/tokenPong": {
                    Op op = opByToken(str(b.get("token")));
                    if (op == null) return err("Неизвестный token");
                    op.lastPong = System.currentTimeMillis();
                    return map("code", 1);
                }
                case "/setChatMessageStatus":
                case "/comet/setMessageStatusByOperator": {
                    boolean alt = path.startsWith("/comet");
                    Op op = ops.get(str(b.get("receiver")));
                    String u = str(b.get(alt ? "chatId" : "chatID")), status = str(b.get("status"));
                    Map<String, Object> v = visitors.get(u);
                    if (op == null || v == null || !siteOf(v).ops.contains(op.jabber)) return err("Неизвестный чат");
                    if (!status.equals("delivered") && !status.equals("readed")) return err("Неверный статус");
                    long id = lnum(b.get("id"));
                    for (Map<String, Object> msg : msgs(v))
                        if ("client".equals(msg.get("whoSend")) && lnum(msg.get("id")) <= id && !"readed".equals(msg.get("status")))
                            msg.put("status", status);
                    if (status.equals("readed")) {
                        Set<String> to = new HashSet<>(siteOf(v).ops);
                        to.remove(op.jabber);
                        emit(to, map("action", "allMessagesReaded", "username", u, "close", 0));
                    }
                    return map("code", 1);
                }
                case "/cometTypePublishOperator": {
                    Op op = ops.get(str(b.get("operator")));
                    Map<String, Object> v = visitors.get(str(b.get("username")));
                    if (op == null || v == null || !siteOf(v).ops.contains(op.jabber)) return err("Неизвестный чат");
                    v.put("_operatorTyping", str(b.get("text")));
                    Set<String> to = new HashSet<>(siteOf(v).ops);
                    to.remove(op.jabber);
                    emit(to, map("action", "operator_typing", "username", v.get("username"), "text", b.get("text"),
                            "operator", op.jabber));
                    return map("code", 1);
                }
                case "/requestSnippet": {
                    Op op = null;
                    for (Op o : ops.values()) if (o.channel.equals(str(b.get("channel")))) op = o;
                    String url = str(b.get("url"));
                    int at = url.indexOf("/files/");
                    byte[] f = at < 0 ? null : files.get(URLDecoder.decode(url.substring(at + 7), StandardCharsets.UTF_8));
                    BufferedImage img = f == null ? null : ImageIO.read(new ByteArrayInputStream(f));
                    if (op == null || img == null) return err("Нет такого изображения");
                    emit(Set.of(op.jabber), map("action", "snippet", "id", b.get("id"), "snipurl", url,
                            "image_size", List.of(img.getWidth(), img.getHeight())));
                    return map("code", 1);
                }
                default: {
                    String a = str(b.get("action")), u = str(b.get("username"));
                    switch (a) {
                        case "arrive":
                            return map("code", 1, "username", visitorArrives(str(b.get("siteID")), str(b.get("name")), str(b.get("target"))));
                        case "type": visitorTypes(u, str(b.get("text"))); return map("code", 1);
                        case "write": return map("code", 1, "id", visitorWrites(u, str(b.get("text"))));
                        case "read": visitorReads(u); return map("code", 1);
                        case "leave": visitorLeaves(u); return map("code", 1);
                        default: return err("action: arrive, type, write, read, leave");
                    }
                }
            }
        } catch (RuntimeException | IOException e) {
            return err(String.valueOf(e.getMessage()));
        }
    }

    /** Body: filename=<URL-encoded name>&base64=<URL-encoded base64>. */
    private synchronized Map<String, Object> upload(HttpExchange x, String body) {
        int b64 = body.indexOf("&base64=");
        String name = body.startsWith("filename=") && b64 > 9
                ? URLDecoder.decode(body.substring(9, b64), StandardCharsets.UTF_8) : "";
        byte[] bytes;
        try {
            bytes = b64 < 0 ? new byte[0] : Base64.getMimeDecoder().decode(
                    URLDecoder.decode(body.substring(b64 + 8), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (name.isEmpty() || name.contains("/") || bytes.length == 0) return err("Файл не передан");
        String key = (++seq) + "/" + name;
        files.put(key, bytes);
        String host = x.getRequestHeaders().getFirst("Host");
        return map("code", 1, "fullURL", "http://" + host + "/files/" + (seq) + "/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"),
                "filename", name, "size", String.valueOf(bytes.length));
    }

    private void file(HttpExchange x, String key) throws IOException {
        byte[] b;
        synchronized (this) {
            b = files.get(key);
        }
        if (b == null) send(x, 404, "text/plain", "");
        else {
            String type = URLConnection.guessContentTypeFromName(key);
            send(x, 200, type == null ? "application/octet-stream" : type, b);
        }
    }

    /** Operator avatars: a plain coloured square per name. */
    private static void avatar(HttpExchange x, String path) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        send(x, 200, "image/png", b.toByteArray());
    }

    private synchronized String advert(Map<String, String> q) {
        Site s = sites.get(str(q.get("siteID")));
        String what = s == null ? "Сайт не найден." : s.paid
                ? "Сайт «" + s.title + "» уже на платном тарифе."
                : "Сайт «" + s.title + "» на бесплатном тарифе. Шаблоны, вкладки, напоминания, оценка, бан и передача "
                + "диалога доступны на платном тарифе; подключить его можно в личном кабинете организации.";
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>Платная версия</h3><p>" + what + "</p></body></html>";
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, Object> err(String descr) {
        return map("code", 0, "descr", descr);
    }

    static String fmt(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TZ);
        return f.format(t);
    }

    /** Milliseconds of a service date/time (GMT+03:00) in one of the app's formats, or -1. */
    static long parseDate(String s) {
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy"}) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setTimeZone(TZ);
            f.setLenient(false);
            try {
                if (s.trim().length() == p.length()) return f.parse(s.trim()).getTime();
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o.toString();
    }

    static int num(Object o, int def) {
        try {
            return (int) Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static long lnum(Object o) {
        try {
            return Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** An object given as a map or as JSON text; empty when it is neither. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> m(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        Map<String, Object> r = o instanceof String ? Json.obj((String) o) : null;
        return r == null ? new LinkedHashMap<>() : r;
    }

    /** An array given as a list or as JSON text; empty when it is neither. */
    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        if (o instanceof List) return (List<Object>) o;
        try {
            Object v = o instanceof String ? Json.parse((String) o) : null;
            return v instanceof List ? (List<Object>) v : new ArrayList<>();
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }
}
