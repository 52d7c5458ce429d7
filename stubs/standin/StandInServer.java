/*
 * Stand-in server for the broadcast service API (POST liveid/ios/ios.php with form fields method=..., XML replies with the
 * liveid_response root the model classes read) and the sign-in service (GET api/me, JSON MeResponse), for
 * tests and the start command. It also serves the sign-in page (/login, redirecting to the app's redirect
 * URI with tokens), the pages the app opens in web views (sign-up, overlay, game tracker, portal), the
 * speed-test endpoints (/speedtest/ping, /speedtest/upload) and, optionally, a plain TCP sink that counts
 * the bytes of the stream. State (accounts, events, event types, tokens) is kept in memory, seeded from
 * seed.json beside this file. Binds 127.0.0.1 only.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class StandInServer {
    public static final String DEFAULT_REDIRECT_URI = "ixsaren://sso/callback";

    // Seed / state records, filled by Gson from seed.json.
    static final class Seed { long tokenLifetimeSeconds = 3600; int streamPort = 1935; List<Type> eventTypes = new ArrayList<>();
        List<User> users = new ArrayList<>(); List<Acct> accounts = new ArrayList<>(); }
    static final class Type { int id; String name, table; int active = 1; }
    static final class User { String email, password, username, firstName, lastName; }
    static final class Acct { String liveId, password, email, orgName, audioEnabled = "Y", videoEnabled = "Y", maxAudioLevel,
        maxVideoLevel, usingPaidContent, activeCustomer = "Y", accountType, mediaType, languageCode = "en", app = "live", key;
        List<Ev> events = new ArrayList<>(); List<Sched> scheduled = new ArrayList<>(); }
    static final class Ev { String id, name, type, status = "L", date, encoderType = "android", wasArchived = "Y", recordedLocally = "N",
        homeName, homeScore, awayName, awayScore, period, time; Integer width, broadcastType = 3; String height; }
    static final class Sched { String id, name, type, venue, description; long inMinutes; transient long startsAt; }
    static final class Token { String idToken, accessToken, refreshToken, email; long expiresAt; }
    @SuppressWarnings("serial") private static final class Fail extends Exception { final String xml; Fail(String xml) { super(null, null, false, false); this.xml = xml; } }

    private final Seed seed;
    private final Map<String, Acct> accounts = new LinkedHashMap<>();
    private final List<Token> tokens = new ArrayList<>();
    private final AtomicInteger nextEventId = new AtomicInteger(5000);
    private final AtomicLong streamBytes = new AtomicLong();
    private final AtomicInteger streamConnections = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private HttpServer http;
    private ExecutorService executor;
    private ServerSocket sink;
    private final List<Socket> sinkClients = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private StandInServer(Seed seed) {
        this.seed = seed;
        long now = System.currentTimeMillis();
        for (Acct a : seed.accounts) {
            accounts.put(a.liveId, a);
            for (Sched s : a.scheduled) s.startsAt = now + s.inMinutes * 60_000L;
            for (Ev e : a.events) if (e.date == null) e.date = date(now);
        }
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port), seeded from seed.json. */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(loadSeed());
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool();
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    private static Seed loadSeed() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        if (in == null) in = new FileInputStream(System.getProperty("standin.seed", "stubs/standin/seed.json"));
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) { return new Gson().fromJson(r, Seed.class); }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        int sinkPort = s.startStreamSink(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in server at " + s.baseUrl() + ", stream sink at rtmp://127.0.0.1:" + sinkPort + "/live/<key>");
        System.out.println("-Dixsaren.api.url=" + s.baseUrl() + " -Dixsaren.auth.url=" + s.baseUrl()
                + " -Dixsaren.web.url=" + s.webUrl() + " -Dixsaren.speedtest.url=" + s.speedTestUrl());
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }
    private String webUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    private String speedTestUrl() { return baseUrl() + "speedtest"; }

    public void setProperties() {
        System.setProperty("ixsaren.api.url", baseUrl());
        System.setProperty("ixsaren.auth.url", baseUrl());
        System.setProperty("ixsaren.web.url", webUrl());
        System.setProperty("ixsaren.speedtest.url", speedTestUrl());
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try { if (sink != null) sink.close(); for (Socket c : sinkClients) c.close(); } catch (IOException ignored) { }
    }

    // ---- stream sink: accepts connections and counts the bytes it receives ----

    /** Listens on 127.0.0.1:port (0 = a free port) for the stream; accounts' stream URLs then use that port. */
    public synchronized int startStreamSink(int port) throws IOException {
        sink = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(() -> {
            while (!sink.isClosed()) {
                try {
                    Socket c = sink.accept();
                    sinkClients.add(c);
                    streamConnections.incrementAndGet();
                    executor.execute(() -> {
                        byte[] buf = new byte[16384];
                        try (Socket s = c; InputStream in = s.getInputStream()) {
                            for (int n; (n = in.read(buf)) > 0; ) streamBytes.addAndGet(n);
                        } catch (IOException ignored) { }
                    });
                } catch (IOException e) { return; }
            }
        });
        return sink.getLocalPort();
    }

    /** Stops listening and drops the stream's connections, as an unreachable stream server. */
    public synchronized void stopStreamSink() {
        try { sink.close(); for (Socket c : sinkClients) c.close(); } catch (IOException ignored) { }
    }

    public synchronized int streamPort() { return sink != null ? sink.getLocalPort() : seed.streamPort; }
    public long streamBytes() { return streamBytes.get(); }
    public int streamConnections() { return streamConnections.get(); }

    // ---- accessors for tests ----

    /** Makes every token issued for this e-mail (null: all tokens) expired. */
    public synchronized void expireTokens(String email) {
        for (Token t : tokens) if (email == null || t.email.equalsIgnoreCase(email)) t.expiresAt = 0;
    }

    /** Issues tokens as the sign-in page does: id_token, access_token, refresh_token. */
    public synchronized Map<String, String> issueTokens(String email) {
        Token t = issue(email, "rt" + randomString(32));
        return Map.of("id_token", t.idToken, "access_token", t.accessToken, "refresh_token", t.refreshToken);
    }

    /** State of an event by id ("L" live, "A" ended by live.modify), or null if there is none. */
    public synchronized String eventStatus(String eventId) {
        for (Acct a : accounts.values()) for (Ev e : a.events) if (e.id.equals(eventId)) return e.status;
        return null;
    }

    /** Ends the account's live event as if from elsewhere (the app's polling then sees it ended). */
    public synchronized void endLiveEvent(String liveId) { Ev e = liveEvent(accounts.get(liveId)); if (e != null) e.status = "A"; }

    public synchronized List<String> liveIds(String email) {
        List<String> ids = new ArrayList<>();
        for (Acct a : accounts.values()) if (a.email != null && a.email.equalsIgnoreCase(email)) ids.add(a.liveId);
        return ids;
    }

    /** Each request so far: its HTTP method and target (what request logs keep), then the API method it called. */
    public List<String> requests() { return requests; }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            handleRequest(ex);
        }
    }

    private void handleRequest(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (q.containsKey("method") ? " " + q.get("method") : ""));
            if (path.equals("/liveid/ios/ios.php")) {
                String[] r = api(q);
                send(ex, Integer.parseInt(r[0]), r[1].startsWith("{") ? "application/json" : "text/xml; charset=utf-8", r[1]);
            } else if (path.equals("/api/me")) {
                me(ex);
            } else if (path.equals("/login")) {
                send(ex, 200, "text/html; charset=utf-8", loginPage(q.getOrDefault("redirect_uri", DEFAULT_REDIRECT_URI), null));
            } else if (path.equals("/login/submit")) {
                loginSubmit(ex, q);
            } else if (path.equals("/speedtest/ping")) {
                send(ex, 200, "text/plain", "Ixsaren stand-in speed test server " + baseUrl());
            } else if (path.equals("/speedtest/upload")) {
                long n = 0;
                byte[] buf = new byte[65536];
                try (InputStream in = ex.getRequestBody()) { for (int r; (r = in.read(buf)) > 0; ) n += r; }
                send(ex, 200, "text/plain", Long.toString(n));
            } else {
                send(ex, 200, "text/html; charset=utf-8", page(path, q));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- sign-in service ----

    private synchronized void me(HttpExchange ex) throws IOException {
        String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
        String id = auth.startsWith("Bearer ") ? auth.substring(7).trim() : auth.trim();
        // The sign-in service knows every token it issued; expiry is checked by the broadcast service.
        Token t = tokens.stream().filter(k -> k.idToken.equals(id)).findFirst().orElse(null);
        if (t == null) {
            send(ex, 401, "application/json", "{\"status\":\"UNAUTHORIZED\",\"error_message\":\"Invalid token - sign in again\"}");
            return;
        }
        User u = user(t.email);
        Map<String, String> me = new LinkedHashMap<>();
        me.put("email", t.email);
        me.put("username", u != null && u.username != null ? u.username : t.email.substring(0, t.email.indexOf('@')));
        me.put("firstName", u != null && u.firstName != null ? u.firstName : "");
        me.put("lastName", u != null && u.lastName != null ? u.lastName : "");
        send(ex, 200, "application/json", gson.toJson(me));
    }

    private User user(String email) {
        for (User u : seed.users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private String loginPage(String redirect, String error) {
        StringBuilder users = new StringBuilder();
        for (User u : seed.users) users.append("<li>").append(esc(u.email)).append("</li>");
        return "<!DOCTYPE html><html><head><title>Sign in (stand-in sign-in service)</title></head><body><h1>Sign in</h1>"
                + (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                + "<form method=\"get\" action=\"/login/submit\"><input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(redirect) + "\">"
                + "<label>E-mail <input type=\"email\" name=\"email\"></label> <label>Password <input type=\"password\" name=\"password\"></label>"
                + " <button type=\"submit\">Sign in</button></form><p>Users:</p><ul>" + users + "</ul></body></html>";
    }

    /** Checks the e-mail and password, then redirects (302) to redirect_uri?id_token=..?access_token=..?refresh_token=.. */
    private synchronized void loginSubmit(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.getOrDefault("redirect_uri", DEFAULT_REDIRECT_URI);
        User u = user(q.getOrDefault("email", ""));
        if (u == null || !Objects.equals(u.password, q.get("password"))) {
            send(ex, 200, "text/html; charset=utf-8", loginPage(redirect, "Wrong e-mail or password."));
            return;
        }
        Map<String, String> t = issueTokens(u.email);
        // LoginActivity.handleLoginFromTheAppLinks splits the query on '?' and takes each value after the last '='.
        ex.getResponseHeaders().set("Location", redirect + "?id_token=" + t.get("id_token") + "?access_token="
                + t.get("access_token") + "?refresh_token=" + t.get("refresh_token"));
        ex.sendResponseHeaders(302, -1);
    }

    private static String page(String path, Map<String, String> q) {
        String title;
        if (path.startsWith("/signup")) title = "Sign up for an Ixsaren channel";
        else if (path.startsWith("/overlay")) title = "Overlay for " + q.getOrDefault("liveid", "") + " (render " + q.getOrDefault("render", "none")
                + ", position " + q.getOrDefault("position", "default") + ", scale " + q.getOrDefault("scale", "") + ")";
        else if (path.startsWith("/events/gametracker/")) title = "Score / game tracker for event " + path.substring(20);
        else if (path.startsWith("/portal")) title = "Ixsaren management portal";
        else title = "Ixsaren broadcaster";
        return "<!DOCTYPE html><html><head><title>" + esc(title) + " (stand-in)</title></head><body><h1>" + esc(title) + "</h1></body></html>";
    }

    // ---- broadcast service API ----

    /** Answers one API call: {HTTP code, body}. */
    private synchronized String[] api(Map<String, String> q) {
        String method = q.getOrDefault("method", "");
        try {
            switch (method) {
                case "account.info": return ok(n("account", account(auth(q))));
                case "account.list": {
                    Token t = token(q);
                    String email = q.getOrDefault("email_address", "");
                    if (!t.email.equalsIgnoreCase(email)) throw error("403", "The token does not belong to this e-mail.");
                    StringBuilder ch = new StringBuilder();
                    List<String> ids = liveIds(email);
                    if (ids.isEmpty()) return new String[]{"404", "{\"status\":\"NO_ACCOUNTS\",\"error_message\":\"No LiveID for this e-mail - register a free channel\"}"};
                    for (String id : ids) ch.append(n("channel", x("evrliveid", id) + x("evrorg_email", accounts.get(id).email)));
                    return ok(x("liveid", email) + x("total_returned", ids.size()) + ch);
                }
                case "user.registration": {
                    Token t = token(q);
                    String liveId = q.getOrDefault("liveid", "");
                    if (liveId.isEmpty() || accounts.containsKey(liveId)) throw error("409", "This LiveID is taken.");
                    Acct a = new Acct();
                    a.liveId = liveId;
                    a.password = randomString(12);
                    a.email = q.getOrDefault("email", t.email);
                    a.orgName = q.getOrDefault("orgname", "Free Org");
                    a.accountType = "free";
                    a.mediaType = "video";
                    a.key = liveId;
                    accounts.put(liveId, a);
                    return ok(x("liveid", liveId) + x("message", "Free channel registered"));
                }
                case "live.info": {
                    Acct a = auth(q);
                    Ev e = liveEvent(a);
                    if (e == null) throw error("404", "No live event.");
                    return ok(n("event", event(e, a.liveId)));
                }
                case "schedule.upcoming": {
                    Acct a = auth(q);
                    StringBuilder s = new StringBuilder();
                    long now = System.currentTimeMillis();
                    int count = 0;
                    for (Sched e : a.scheduled) {
                        if (e.startsAt < now) continue;
                        count++;
                        s.append(n("schedule_event", x("scheduleid", e.id) + x("event_liveid", a.liveId) + x("event_date", date(e.startsAt))
                                + x("event_type", e.type) + x("event_name", e.name) + x("event_venue", e.venue)
                                + x("event_description", e.description) + x("event_minutes_until", (e.startsAt - now) / 60_000L)));
                    }
                    return ok(x("time", date(now)) + x("total_returned", count) + s);
                }
                case "live.add": {
                    Acct a = auth(q);
                    int br = Integer.parseInt(q.getOrDefault("br_type", "3"));
                    if (!"Y".equals(br == 3 ? a.videoEnabled : a.audioEnabled)) throw error("403", "This broadcast type is not enabled for the account.");
                    Ev e = new Ev();
                    e.id = Integer.toString(nextEventId.incrementAndGet());
                    e.name = q.getOrDefault("event_name", "");
                    e.type = q.getOrDefault("event_type", "");
                    e.broadcastType = br;
                    e.encoderType = q.getOrDefault("encoder_type", "android");
                    e.wasArchived = q.getOrDefault("was_archived", "Y");
                    e.date = date(System.currentTimeMillis());
                    if (br == 3) { e.width = 1280; e.height = "720"; }
                    a.events.add(e);
                    return ok(n("event", event(e, a.liveId)));
                }
                case "live.modify": {
                    Acct a = auth(q);
                    Ev e = liveEvent(a);
                    if (e == null) throw error("404", "No live event to modify.");
                    e.status = q.getOrDefault("status", "A");
                    return new String[]{"200", reply(x("method", method) + x("status", "OK") + x("time", date(System.currentTimeMillis()))
                            + x("liveid", a.liveId) + x("update_response", "Event updated") + x("update_eventid", e.id))};
                }
                case "event.types": {
                    auth(q);
                    StringBuilder s = new StringBuilder();
                    for (Type t : seed.eventTypes) s.append(n("event_type", x("event_type_id", t.id) + x("event_type_name", t.name)
                            + x("event_type_table", t.table) + x("event_type_active", t.active)));
                    return ok(s.toString());
                }
                default: throw error("400", "Unknown method " + method + ".");
            }
        } catch (Fail f) {
            return new String[]{"200", f.xml};
        }
    }

    /** The account of liveid, by password or by tokens (whose e-mail must own the LiveID). */
    private Acct auth(Map<String, String> q) throws Fail {
        Acct a = accounts.get(q.getOrDefault("liveid", ""));
        if (q.containsKey("password")) {
            if (a == null || !a.password.equals(q.get("password"))) throw error("401", "Invalid LiveID or password.");
            return a;
        }
        Token t = token(q);
        if (a == null || a.email == null || !a.email.equalsIgnoreCase(t.email)) throw error("403", "This LiveID does not belong to the signed-in user.");
        return a;
    }

    /** The valid token of the call; an expired one gives EXPIRED_TOKEN with new tokens in refresh_response. */
    private Token token(Map<String, String> q) throws Fail {
        Token t = null;
        for (Token k : tokens) if (k.accessToken.equals(q.get("access_token")) || k.idToken.equals(q.get("id_token"))) t = k;
        if (t == null) throw new Fail(reply(x("status", "INVALID_TOKEN") + x("error_type", "401") + x("error_reason", "Invalid token, sign in again.")));
        if (t.expiresAt > System.currentTimeMillis()) return t;
        Token n = issue(t.email, t.refreshToken);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("AccessToken", n.accessToken);
        result.put("ExpiresIn", seed.tokenLifetimeSeconds);
        result.put("TokenType", "Bearer");
        result.put("IdToken", n.idToken);
        Map<String, Object> refresh = new LinkedHashMap<>();
        refresh.put("ChallengeParameters", Map.of());
        refresh.put("AuthenticationResult", result);
        // Utility.getRefreshedIdTokenAndAccessToken takes a quoted JSON string with escaped quotes.
        String quoted = "\"" + gson.toJson(refresh).replace("\"", "\\\"") + "\"";
        throw new Fail(reply(x("status", "EXPIRED_TOKEN") + x("error_type", "401") + x("error_reason", "The token has expired.") + x("refresh_response", quoted)));
    }

    private Token issue(String email, String refreshToken) {
        Token t = new Token();
        t.idToken = "id" + randomString(32);
        t.accessToken = "at" + randomString(32);
        t.refreshToken = refreshToken;
        t.email = email;
        t.expiresAt = System.currentTimeMillis() + seed.tokenLifetimeSeconds * 1000L;
        tokens.add(t);
        return t;
    }

    private static Ev liveEvent(Acct a) {
        Ev live = null;
        if (a != null) for (Ev e : a.events) if ("L".equals(e.status)) live = e;
        return live;
    }

    private String account(Acct a) {
        return x("evrliveid", a.liveId) + x("evrorg_name", a.orgName) + x("audio_enabled", a.audioEnabled) + x("max_audio_level", a.maxAudioLevel)
                + x("video_enabled", a.videoEnabled) + x("max_video_level", a.maxVideoLevel) + x("using_paid_content", a.usingPaidContent)
                + x("active_customer", a.activeCustomer) + x("account_type", a.accountType) + x("media_type", a.mediaType)
                + x("language_code", a.languageCode) + x("ios_host", "127.0.0.1") + x("ios_port", streamPort()) + x("ios_app", a.app)
                + x("ios_stream", a.key) + x("ios_key", a.key);
    }

    private static String event(Ev e, String liveId) {
        return x("eventid", e.id) + x("event_liveid", liveId) + x("event_width", e.width) + x("event_height", e.height)
                + x("event_broadcast_type", e.broadcastType) + x("event_encoder_type", e.encoderType) + x("event_was_archived", e.wasArchived)
                + x("event_recorded_locally", e.recordedLocally) + x("event_type", e.type) + x("event_date", e.date) + x("event_status", e.status)
                + x("event_name", e.name) + x("away_name", e.awayName) + x("away_score", e.awayScore) + x("home_name", e.homeName)
                + x("home_score", e.homeScore) + x("event_period", e.period) + x("event_time", e.time);
    }

    private static String[] ok(String body) { return new String[]{"200", reply(x("status", "OK") + body)}; }
    private static Fail error(String type, String reason) { return new Fail(reply(x("status", "ERROR") + x("error_type", type) + x("error_reason", reason))); }
    private static String reply(String body) { return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><liveid_response>" + body + "</liveid_response>"; }

    /** One element with text; a null value leaves it out. */
    private static String x(String name, Object v) { return v == null ? "" : n(name, esc(v.toString())); }
    /** One element around elements already built. */
    private static String n(String name, String inner) { return "<" + name + ">" + inner + "</" + name + ">"; }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private static String date(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t)); }

    private String randomString(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }
}
