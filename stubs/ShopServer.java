/* Stand-in for the shop server, which can't be had here: a TLS HttpsServer on 127.0.0.1:443 for shop.example,
 * store.example, primary/secondary.example and pay.example. It keeps the whole shop state in one JSON object
 * (loaded from stubs/seed.json), routes requests to the handlers the route files register, and does the shared
 * duties: cookie sessions + CSRF (419), panel 401, device cookies and native-domain-check, the signed route
 * feed, and the payment gateway stand-in (awaiting page, signed notify that marks a trade paid, return page). */
package shopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopServer {
    public interface Handler { Response handle(Request r) throws Exception; }
    private static final class Route { final String method; final String[] parts; final Handler h; final boolean csrf; Route(String m, String p, Handler h, boolean c) { method = m; parts = p.split("/", -1); this.h = h; csrf = c; } }
    private static final String DIR = System.getProperty("shopstub.dir", "stubs"), HOLDER = "shopstub.httpserver";
    private static ShopServer instance;
    public final JSONObject db;
    private final List<Route> routes = new ArrayList<>(); private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Consumer<JSONObject>> paidHooks = new HashMap<>();
    private final SecureRandom random = new SecureRandom(); private final String routeFeed;

    private ShopServer() throws Exception {
        db = new JSONObject(new String(Files.readAllBytes(Path.of(DIR, "seed.json")), StandardCharsets.UTF_8));
        routeFeed = signFeed();
        core();
        StoreRoutes.register(this); SupportRoutes.register(this); PanelRoutes.register(this); PanelShopRoutes.register(this);
    }

    public static synchronized ShopServer start() {
        if (instance != null) return instance;
        try {
            // A second Robolectric sandbox loads these classes afresh: stop the server an earlier one left bound to :443.
            Object old = System.getProperties().get(HOLDER); if (old instanceof HttpServer) ((HttpServer) old).stop(0);
            ShopServer s = new ShopServer();
            KeyStore ks = KeyStore.getInstance("PKCS12"); try (FileInputStream in = new FileInputStream(Path.of(DIR, "tls-server.p12").toFile())) { ks.load(in, "changeit".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); kmf.init(ks, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS"); tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer http = bind();
            http.setHttpsConfigurator(new HttpsConfigurator(tls));
            http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shopstub"); t.setDaemon(true); return t; }));
            http.createContext("/", s::exchange); http.start();
            System.getProperties().put(HOLDER, http);
            return instance = s;
        } catch (Exception e) { throw new IllegalStateException("stand-in shop server failed to start: " + e, e); }
    }
    /** Binds 127.0.0.1:443; while another test JVM on this shared machine holds the port, waits for it (5 minutes at most). */
    private static HttpsServer bind() throws Exception {
        for (long end = System.currentTimeMillis() + 300_000; ; Thread.sleep(500)) {
            try { return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64); }
            catch (java.net.BindException e) { if (System.currentTimeMillis() > end) throw e; }
        }
    }
    public static ShopServer get() { ShopServer s = instance; return s != null ? s : start(); }

    public void route(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, h, true)); }
    public void routeNoCsrf(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, h, false)); }

    public long nextId(String counter) {
        synchronized (db) {
            JSONObject c = obj(db, "counters"); long v = c.optLong(counter, 0);
            if (v == 0) { JSONArray t = db.optJSONArray(counter); if (t != null) for (int i = 0; i < t.length(); i++) { JSONObject row = t.optJSONObject(i); if (row != null) v = Math.max(v, row.optLong("id")); } }
            put(c, counter, ++v); return v;
        }
    }
    public static String now() { return ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }
    public JSONObject find(String table, String key, Object value) {
        synchronized (db) {
            JSONArray t = db.optJSONArray(table); if (t == null) return null; String want = String.valueOf(value);
            for (int i = 0; i < t.length(); i++) { JSONObject row = t.optJSONObject(i); if (row != null && row.has(key) && want.equals(String.valueOf(row.opt(key)))) return row; }
            return null;
        }
    }
    public JSONObject moveBalance(JSONObject account, BigDecimal delta, String type, String note) {
        synchronized (db) {
            BigDecimal balance = new BigDecimal(account.optString("balance", "0.00")).add(delta).setScale(2, RoundingMode.HALF_UP);
            if (balance.signum() < 0) throw new IllegalStateException("余额不足");
            put(account, "balance", balance.toPlainString());
            JSONObject row = new JSONObject(Map.of("id", nextId("ledger"), "account_id", account.optLong("id"), "type", type, "amount", delta.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    "balance", balance.toPlainString(), "note", note, "created_at", now()));
            arr(db, "ledger").put(row); return row;
        }
    }
    public void onPaid(String kind, Consumer<JSONObject> paidTrade) { paidHooks.put(kind, paidTrade); }
    public JSONObject newTrade(String kind, String ref, BigDecimal amount, String method) {
        synchronized (db) {
            String no = "T" + ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%05d", nextId("trades"));
            JSONObject row = new JSONObject(Map.of("trade_no", no, "kind", kind, "ref", ref, "amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), "method", method, "status", "awaiting", "created_at", now()));
            arr(db, "trades").put(row); return row;
        }
    }
    /** What the gateway's signed notify does (a free site opening too): marks an awaiting trade paid and runs its kind's onPaid hook. */
    public JSONObject markPaid(String tradeNo) {
        synchronized (db) {
            JSONObject t = find("trades", "trade_no", tradeNo); if (t == null) throw new IllegalStateException("交易不存在");
            if (!"awaiting".equals(t.optString("status"))) return t;
            put(t, "status", "paid"); put(t, "paid_at", now());
            Consumer<JSONObject> hook = paidHooks.get(t.optString("kind")); if (hook != null) hook.accept(t);
            return t;
        }
    }
    /** hex HMAC-SHA256 of "trade_no=<t>&status=paid" with db.gateway.key: the sign the notify entry point expects. */
    private String gatewaySign(String tradeNo) { return hmac(db.optJSONObject("gateway").optString("key"), "trade_no=" + tradeNo + "&status=paid"); }

    // ---- plumbing ----
    Session session(String id) { synchronized (sessions) { return id == null ? null : sessions.get(id); } }
    Session newSession() { Session s = new Session(hex(20)); synchronized (sessions) { sessions.put(s.id, s); } return s; }
    String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString(); }
    static String hmac(String key, String text) {
        try { Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder(); for (byte x : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x)); return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static JSONObject put(JSONObject o, String k, Object v) { try { return o.put(k, v); } catch (Exception e) { throw new IllegalStateException(e); } }
    static JSONObject obj(JSONObject o, String k) { JSONObject v = o.optJSONObject(k); if (v == null) put(o, k, v = new JSONObject()); return v; }
    static JSONArray arr(JSONObject o, String k) { JSONArray v = o.optJSONArray(k); if (v == null) put(o, k, v = new JSONArray()); return v; }

    private void exchange(HttpExchange x) {
        try (x) {
            String method = x.getRequestMethod().equals("HEAD") ? "GET" : x.getRequestMethod();
            byte[] body = x.getRequestBody().readAllBytes();
            Request r = new Request(this, method, x.getRequestURI().getRawPath(), x.getRequestURI().getRawQuery(), x.getRequestHeaders(), body);
            // A request without device cookies gets them with this answer, and already counts as that device.
            boolean newDevice = !r.host().equals("pay.example") && r.cookie("shop_device_id") == null; String fingerprint = hex(16); if (newDevice) r.assignedDevice = hex(16);
            Response res;
            try { res = dispatch(r); }
            catch (IllegalStateException e) { res = Response.message(422, e.getMessage()); }
            catch (Exception e) { res = Response.message(500, String.valueOf(e)); }
            res.freeze();
            if (newDevice) for (String c : deviceCookies(r.host(), r.assignedDevice, fingerprint)) res.cookie(c);
            for (String c : r.setCookies) x.getResponseHeaders().add("Set-Cookie", c);
            for (String[] h : res.headers) x.getResponseHeaders().add(h[0], h[1]);
            if (res.type != null) x.getResponseHeaders().set("Content-Type", res.type);
            boolean head = x.getRequestMethod().equals("HEAD");
            x.sendResponseHeaders(res.status, res.body.length == 0 || head ? -1 : res.body.length);
            if (!head && res.body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(res.body); }
        } catch (Exception e) {
            System.err.println("shopstub exchange failed: " + e);
        }
    }
    private Response dispatch(Request r) throws Exception {
        String[] parts = r.path.split("/", -1); Route best = null; int bestLiterals = -1; boolean pathKnown = false;
        for (Route route : routes) {
            if (route.parts.length != parts.length) continue; int literals = 0; boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) { String p = route.parts[i]; if (p.startsWith("{") && p.endsWith("}")) { if (parts[i].isEmpty()) ok = false; } else if (p.equals(parts[i])) literals++; else ok = false; }
            if (!ok) continue; pathKnown = true;
            if (route.method.equals(r.method) && literals > bestLiterals) { best = route; bestLiterals = literals; }
        }
        if (best == null) return Response.message(pathKnown ? 405 : 404, pathKnown ? "Method Not Allowed" : "Not Found");
        for (int i = 0; i < parts.length; i++) { String p = best.parts[i]; if (p.startsWith("{")) r.params.put(p.substring(1, p.length() - 1), java.net.URLDecoder.decode(parts[i], StandardCharsets.UTF_8)); }
        if (best.csrf && !r.method.equals("GET")) {
            String token = r.header("X-CSRF-TOKEN"); if (token == null || token.isEmpty()) token = r.field("_token");
            Session s = r.existingSession(); if (s == null || s.csrf == null || !s.csrf.equals(token)) return Response.message(419, "CSRF token mismatch.");
        }
        if ((r.path.startsWith("/panel/api/") || r.path.equals("/panel/api")) && r.account() == null) return Response.message(401, "Unauthenticated.");
        synchronized (db) { Response res = best.h.handle(r); return (res != null ? res : Response.message(500, "no response")).freeze(); }
    }
    private static List<String> deviceCookies(String host, String id, String fingerprint) {
        String attrs = "; Path=/; Domain=" + host + "; Max-Age=31536000; Secure; HttpOnly";
        return List.of("shop_device_id=" + id + attrs, "shop_browser_fingerprint=" + fingerprint + attrs);
    }
    private String deviceProof(String deviceId) { return hmac("device-proof:" + db.optJSONObject("gateway").optString("key"), deviceId); }
    private String signFeed() throws Exception {
        String asset = new String(Files.readAllBytes(Path.of("src/main/assets/routes-initial.json")), StandardCharsets.UTF_8);
        byte[] payload = Base64.getUrlDecoder().decode(new JSONObject(asset).getString("payload"));
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of(DIR, "route-private.der")))));
        sig.update(payload); Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return "{\"payload\":\"" + b64.encodeToString(payload) + "\",\"signature\":\"" + b64.encodeToString(sig.sign()) + "\"}";
    }

    private void core() {
        routeNoCsrf("GET", "/.well-known/weilan-client/routes.json", r -> Response.bytes("application/json", routeFeed.getBytes(StandardCharsets.UTF_8)));
        route("GET", "/api/storefront/csrf-token", r -> { Session s = r.session(); if (s.csrf == null) s.csrf = hex(20); return Response.ok(new JSONObject(Map.of("token", s.csrf))); });
        route("GET", "/api/storefront/native-domain-check", r -> {
            JSONObject out = new JSONObject(Map.of("tenant", "weilan-889", "origin", "https://" + r.host()));
            String device = r.cookie("shop_device_id"), proof = r.header("X-Weilan-Device-Proof"); Response res = Response.ok(out);
            if (proof != null && !proof.isEmpty()) {
                boolean verified = device != null && deviceProof(device).equals(proof); put(out, "device_verified", verified); put(out, "device_proof", proof);
                if (verified) for (String c : deviceCookies(r.host(), device, r.cookie("shop_browser_fingerprint") == null ? hex(16) : r.cookie("shop_browser_fingerprint"))) res.cookie(c);
            } else if (device != null) put(out, "device_proof", deviceProof(device));
            return res;
        });
        // Gateway stand-in (pay.example): the order's payment form posts here; the page only ever shows "awaiting payment".
        Handler page = r -> {
            String no = r.query("trade_no").isEmpty() ? r.field("out_trade_no").isEmpty() ? r.field("trade_no") : r.field("out_trade_no") : r.query("trade_no");
            JSONObject t = find("trades", "trade_no", no); if (t == null) return Response.html("<!doctype html><meta charset=utf-8><title>支付网关</title><p>交易不存在</p>");
            return Response.html("<!doctype html><meta charset=utf-8><title>支付网关</title><h1>" + ("paid".equals(t.optString("status")) ? "已支付" : "等待支付") + "</h1><p>交易号：" + no
                    + "</p><p>金额：￥" + t.optString("amount") + "</p><p>商品：" + StoreRoutes.tradeName(this, t) + "</p><p>请在支付应用中完成付款，本页不会自动扣款。</p>");
        };
        route("GET", "/submit", page); routeNoCsrf("POST", "/submit", page);
        routeNoCsrf("POST", "/payments/epay/notify", r -> {
            String no = r.field("trade_no"); if (no.isEmpty()) no = r.query("trade_no");
            String status = r.field("status").isEmpty() ? r.query("status") : r.field("status"), sign = r.field("sign").isEmpty() ? r.query("sign") : r.field("sign");
            if (!"paid".equals(status) || !gatewaySign(no).equals(sign)) return Response.json(400, new JSONObject(Map.of("message", "fail")));
            markPaid(no); return Response.bytes("text/plain; charset=utf-8", "success".getBytes(StandardCharsets.UTF_8));
        });
        route("GET", "/payments/epay/return", r -> {
            JSONObject t = find("trades", "trade_no", r.query("trade_no"));
            return Response.html("<!doctype html><meta charset=utf-8><title>支付结果</title><p>" + (t == null ? "交易不存在" : "交易 " + t.optString("trade_no") + "：" + ("paid".equals(t.optString("status")) ? "已支付" : "等待支付")) + "</p>");
        });
    }
}
