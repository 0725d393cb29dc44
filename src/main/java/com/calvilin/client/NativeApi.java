/*
 * Sends the app's storefront HTTP traffic through routes taken from a signed route configuration,
 * which is checked against a bundled public key, kept with a version floor and refreshed in the
 * background. Public calls go through perform or sendOnce. Those call currentRoutes (initialize,
 * loadConfig, expiry check), rank the candidates with usableRoutes, send with LogicalHttps, store
 * Set-Cookie in a per-origin NativeCookies jar, and then write or clear the offline catalog cache
 * in the app cache directory. Static state is shared by every instance: the jars, the CSRF token,
 * route failure times and the refresh flags. LOCK guards config and prefs bookkeeping, AUTH_LOCK
 * serializes everything that carries a session or changes the domain, and REFRESH_LOCK lets only
 * one signed refresh run at a time. A refresh that finds a config with a new origin must pass the
 * device-migration checks in prepareDomain before importConfig persists anything.
 */
package com.calvilin.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance fields hold the context, prefs and loaded configs. The static fields (jars, CSRF
 * token, failure map, executors, refresh flags) are shared by every NativeApi in the process.
 */
public final class NativeApi {
    public static final String LOGICAL_ORIGIN = "https://shop.example";
    /**
     * Guards JARS, FAILED_ROUTES, the auto-refresh flags, config loading, initialization and the
     * lastTime/publicCacheScope prefs updates; it is entered by many short critical sections and
     * is never held across a network call.
     */
    private static final Object LOCK = new Object();
    // Orders and login forms hold this lock across CSRF bootstrap, submission and the
    // session response, so no other request can reuse the same credential before this
    // one's Set-Cookie is committed.
    private static final Object AUTH_LOCK = new Object();
    /**
     * Serializes refreshRoutesOnce, so background refreshes and explicit refreshes never fetch and
     * import sources at the same moment.
     */
    private static final Object REFRESH_LOCK = new Object();
    /**
     * One cookie jar per origin string, built lazily by jar() and kept for the life of the
     * process.
     */
    private static final Map<String, NativeCookies> JARS = new HashMap<>();
    /**
     * An empty value means the next unsafe request must bootstrap a token first. It is reset after
     * login/logout paths, after 401/419, after any 2xx/3xx from sendOnce and when importConfig
     * switches domains.
     */
    private static volatile String csrf = "";
    // Independent, bounded lane for the cold first read.
    private static final ExecutorService COLD_HOME = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "catalog-first-read");
        thread.setDaemon(true); return thread;
    });
    /**
     * Maps a route id to the elapsedRealtime of its last failure. usableRoutes pushes a route to
     * the end while that entry is under 60 s old, and routeSucceeded, setForceDirect and
     * importConfig remove entries.
     */
    private static final Map<String, Long> FAILED_ROUTES = new HashMap<>();
    /**
     * A single worker runs the tasks queued by autoRefresh; together with refreshRunning, at most
     * one such task is pending or running.
     */
    private static final ExecutorService REFRESH = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "route-refresh");
        thread.setDaemon(true); return thread;
    });
    /**
     * Fetches signed config sources in parallel, at most three at once, for refreshRoutesOnce.
     */
    private static final ExecutorService SOURCES = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "route-source");
        thread.setDaemon(true); return thread;
    });
    private static long autoRefreshAt;
    private static boolean refreshRunning;
    /**
     * Highest wall-clock second returned by now() in this process, so time read through now()
     * never moves backwards even if the system clock does.
     */
    private static volatile long processTimeFloor;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * State of the last response on each thread: served from cache, cache age, and the origin it
     * was sent to. The volatile fields below are one copy shared across threads.
     */
    private final ThreadLocal<ResultState> result = ThreadLocal.withInitial(ResultState::new);
    /**
     * The origin a caller said it expects, checked by currentRoutes so a request fails instead of
     * going to a different origin after a config import.
     */
    private final ThreadLocal<String> expectedOrigin = new ThreadLocal<>();
    /**
     * Created lazily inside initialize under LOCK.
     */
    private LogicalHttps wire;
    private byte[] publicKey;
    /**
     * config is the verified configuration in use; seed is the one verified from the bundled asset
     * and is used as a version floor and source list.
     */
    private volatile RouteConfig config;
    private volatile RouteConfig seed;
    /**
     * Kept after the first initialize attempt and rethrown by every later call, because initialize
     * never runs its loading steps twice.
     */
    private Exception initFailure;
    private boolean initialized;
    /**
     * Id of the route that last succeeded, mirrored in the "activeRoute" pref; usableRoutes ranks
     * it ahead of its peers.
     */
    private volatile String activeId = "";
    /**
     * Written by any thread in perform and cacheRead and read by routeSummary; callers that need
     * per-request accuracy should use the thread-local getters.
     */
    public volatile boolean lastFromCache = false;
    public volatile long lastCacheAgeMillis = 0;

    /**
     * The body is parsed as JSON when possible and replaced by an empty object otherwise, so json
     * is never null.
     */
    public static final class ApiException extends IOException {
        public final int status; public final String responseBody; public final JSONObject json;
        ApiException(int status, String body) { super("HTTP " + status); this.status=status; responseBody=body;
            JSONObject parsed; try { parsed = new JSONObject(body); } catch (Exception ignored) { parsed = new JSONObject(); } json=parsed; }
    }

    /**
     * Thrown only when the checkout bytes are known not to have left the device: CSRF bootstrap
     * failed, or every tried route failed with BeforeSendException.
     */
    static final class CheckoutNotSent extends IOException {
        CheckoutNotSent(Exception cause) { super("未能连接商城，订单未提交。请检查网络后再试。", cause); }
    }

    /**
     * Keeps the raw response for its Set-Cookie headers next to the parsed check body.
     */
    private static final class DomainCheck {
        final LogicalHttps.Response response;
        final JSONObject body;
        DomainCheck(LogicalHttps.Response response, JSONObject body) { this.response=response; this.body=body; }
    }

    /**
     * Records which route produced a raced home response, so perform can continue on that route
     * alone.
     */
    private static final class RoutedRead {
        final RouteConfig.Route route;
        final LogicalHttps.Response response;
        RoutedRead(RouteConfig.Route route, LogicalHttps.Response response) { this.route=route; this.response=response; }
    }

    /**
     * Keeps the application context, so the instance does not hold on to the caller's component.
     */
    public NativeApi(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("native_network_v1", Context.MODE_PRIVATE);
    }

    /** Binds work to the origin currently selected by the UI without changing any response state. */
    void expectOrigin(String origin) { expectedOrigin.set(origin); }
    void clearExpectedOrigin() { expectedOrigin.remove(); }
    /**
     * Reads this thread's ResultState, not the shared volatile fields.
     */
    public boolean getLastFromCache() { return result.get().cached; }
    public long getLastCacheAgeMillis() { return result.get().age; }

    /** Local-only, privacy-safe timing for the last native request processed on this thread. */
    public JSONObject performanceDiagnostics() {
        // Timing keys appear only when LogicalHttps.timing() returns a value; the two cache keys
        // are always written.
        JSONObject output = new JSONObject(); LogicalHttps.Timing timing = LogicalHttps.timing();
        try { if (timing != null) output.put("queue_ms", timing.queueMillis).put("connect_ms", timing.connectMillis)
                .put("tls_ms", timing.tlsMillis).put("read_ms", timing.readMillis).put("total_ms", timing.totalMillis)
                .put("reused", timing.reused);
            output.put("cached", getLastFromCache()).put("cache_age_ms", getLastCacheAgeMillis());
        } catch (JSONException ignored) {}
        return output;
    }

    /**
     * Runs once per instance. It loads the public key (up to 4096 bytes) and the bundled config
     * (up to 192 KiB), verifies the bundled config with version floor 0 and no expected digest,
     * and then lets loadConfig pick between it and the persisted last-good config.
     */
    private void initialize() throws Exception {
        synchronized (LOCK) {
            if (initialized) { if (initFailure != null) throw initFailure; return; }
            // Set before any loading, so a failure is recorded in initFailure and rethrown later
            // rather than retried.
            initialized = true;
            if (wire == null) wire = new LogicalHttps();
            try {
                publicKey = asset("route-public.der", 4096);
                String json = new String(asset("routes-initial.json", RouteConfig.MAX_ENVELOPE), StandardCharsets.UTF_8);
                seed = RouteConfig.verify(json, publicKey, 0, "", now(), true);
                loadConfig();
            } catch (Exception exception) { initFailure = exception; throw exception; }
        }
    }

    /**
     * The logical origin uses the unsuffixed pref files; any other origin with host h gets "_" + h
     * appended to both file names. Each new origin is also added to "cookieOrigins", so
     * clearSession can find its jar later.
     */
    private NativeCookies jar(String origin) throws Exception {
        synchronized (LOCK) { NativeCookies jar = JARS.get(origin); if (jar != null) return jar;
            URI uri = URI.create(origin); String file = LOGICAL_ORIGIN.equals(origin) ? "" : "_" + uri.getHost();
            jar = new NativeCookies(context.getSharedPreferences("native_cookies_v1" + file, Context.MODE_PRIVATE),
                    context.getSharedPreferences("native_device_orders_v1" + file, Context.MODE_PRIVATE), uri);
            Set<String> scopes = new HashSet<>(prefs.getStringSet("cookieOrigins", Collections.emptySet()));
            // add returns false for an origin already recorded, so nothing is written; if commit
            // fails, the jar is not cached and the next call tries again.
            if (scopes.add(origin) && !prefs.edit().putStringSet("cookieOrigins", scopes).commit())
                throw new IOException("Cannot record local session scope");
            JARS.put(origin, jar); return jar; }
    }

    public String origin() { return prefs.getString("activeOrigin", LOGICAL_ORIGIN); }

    /** Internal automatic update poll; failures are ignored. */
    void checkForDomainUpdate() { try { initialize(); autoRefresh(false); } catch (Exception ignored) {} }

    /** Origin that produced the latest response consumed synchronously on this thread. */
    String responseOrigin() { return result.get().origin; }

    /**
     * Flags are reset first and set only by a cache hit. It returns null for non-cacheable paths
     * and for missing, unreadable or over-seven-day entries.
     */
    public JSONObject getCached(String path) {
        result.get().cached = false; result.get().age = 0;
        if (!cacheable(path)) return null; try { String body = cacheRead(path); return body == null ? null : new JSONObject(body); } catch (Exception ignored) { return null; }
    }
    /** Public read; sent without cookies. */
    JSONObject getMerchantAnnouncements() throws Exception {
        // perform special-cases this exact path: no Cookie header, no Set-Cookie capture, a 256
        // KiB response cap and no cache.
        return new JSONObject(perform("GET", "/api/storefront/mobile-announcements/v1", null));
    }
    /**
     * A dashboard response that carries a user object is taken as proof of a live panel session
     * and reported to NativeSupportService.
     */
    public JSONObject get(String path) throws Exception { JSONObject value = requestJson("GET", path, null); if ("/panel/api/dashboard".equals(path) && value.optJSONObject("user") != null) NativeSupportService.panelSessionVerified(); return value; }

    /**
     * Opens merchant chat under the same ordered lock as login/orders.  Public reads
     * stay concurrent, but this session-bound GET must follow the latest observed
     * login/logout and cannot race instance setup.
     */
    JSONObject openOrderConversation(long orderId) throws Exception {
        // Rejected before any lock or network call.
        if (orderId <= 0) throw new IOException("缺少有效订单编号");
        synchronized (AUTH_LOCK) {
            // sessionBound=true makes perform treat this GET like a write: a single route,
            // the cache cleared, no cache fallback and no resend after an uncertain failure.
            return new JSONObject(perform("GET", "/panel/api/chat/new?order_id=" + orderId, null, true));
        }
    }
    public JSONObject post(String path, JSONObject body) throws Exception { return requestJson("POST", path, body); }

    /** Unsafe methods are sent once; only an order query rejected with HTTP 419 is sent again. */
    public JSONObject requestJson(String method, String path, JSONObject body) throws Exception {
        // Every method other than GET and HEAD is sent under AUTH_LOCK, so writes never overlap
        // one another or login forms.
        String normalized = method.toUpperCase(Locale.ROOT); String text;
        if ("GET".equals(normalized) || "HEAD".equals(normalized)) {
            text = perform(normalized, path, body);
        } else {
            synchronized (AUTH_LOCK) {
                try { text = perform(normalized, path, body); }
                catch (ApiException error) {
                    // Never replay an unsafe operation.  A stale token is recoverable only
                    // when the server explicitly rejected the first request (HTTP 419).
                    if (error.status == 419 && "POST".equals(normalized) && "/api/storefront/orders/query".equals(path)) {
                        text = perform(normalized, path, body);
                    } else {
                        throw error;
                    }
                }
            }
        }
        // A 2xx body that is not a JSON object is reported as an IOException, not as an
        // ApiException.
        try { return new JSONObject(text); } catch (JSONException exception) {
            throw new IOException("Server returned invalid JSON", exception);
        }
    }
    public String text(String path) throws Exception { return perform("GET", path, null); }
    /**
     * Returns the cached token when one is present. Otherwise it fetches one with a GET (which
     * never recurses into bootstrap) and accepts 1 to 4096 characters. The synchronized block is
     * reentrant, so callers already holding AUTH_LOCK can call it.
     */
    public String bootstrapCsrf() throws Exception {
        synchronized (AUTH_LOCK) {
            initialize(); if (!csrf.isEmpty()) return csrf;
            String value = new JSONObject(perform("GET", "/api/storefront/csrf-token", null))
                    .optString("token", "");
            if (value.isEmpty() || value.length() > 4096) throw new IOException("Missing CSRF token");
            csrf = value; return value;
        }
    }

    private String perform(String method, String path, JSONObject body) throws Exception {
        return perform(method, path, body, false);
    }

    /**
     * Core request path: resolve routes, optionally race a cold home read, try routes up to a
     * limit that depends on the request kind, store cookies, update cache and token, and fall back
     * to the cache when every route fails on a read.
     */
    private String perform(String method, String path, JSONObject body, boolean sessionBound) throws Exception {
        // Clears both the shared and the thread-local cache flags so a network answer is never
        // reported as cached.
        lastFromCache = false; lastCacheAgeMillis = 0; result.get().cached = false; result.get().age = 0;
        RouteConfig current = currentRoutes(); List<RouteConfig.Route> routes = usableRoutes(current);
        boolean homeRead = "GET".equals(method)
                && (path.equals("/api/storefront/mobile-home") || path.startsWith("/api/storefront/mobile-home?"));
        // checkout matches paths such as "/products/42/orders"; readOnlyCacheable excludes
        // session-bound GETs (sessionBound=true).
        boolean readOnlyCacheable = "GET".equals(method) && !sessionBound; boolean checkout = "POST".equals(method) && path.matches("/products/[0-9]+/orders");
        // The token request is itself a perform call and may load a newer config, so routes are
        // read again afterwards to build headers from the current config.
        if (!"GET".equals(method) && !"HEAD".equals(method) && csrf.isEmpty()) {
            try { bootstrapCsrf(); } catch (Exception exception) {
                if (checkout) throw new CheckoutNotSent(exception); throw exception;
            }
            current = currentRoutes(); routes = usableRoutes(current);
        }
        Map<String, String> headers = new LinkedHashMap<>(); URI uri = URI.create(current.origin + path);
        // The origin is recorded before sending, so responseOrigin names the origin that was
        // attempted even when the request then fails.
        NativeCookies jar = jar(current.origin); result.get().origin = current.origin;
        // Merchant announcements are public; this read is sent without any cookie.
        boolean publicAnnouncements = "GET".equals(method)
                && "/api/storefront/mobile-announcements/v1".equals(path);
        // The jar generation is taken before the request and handed to receive with the response.
        long cookieGeneration = jar.generation();
        String cookie = publicAnnouncements ? "" : jar.header(uri); if (!cookie.isEmpty()) headers.put("Cookie", cookie);
        headers.put("Origin", current.origin); headers.put("Referer", current.origin + "/");
        headers.put("X-Requested-With", "XMLHttpRequest");
        // Unsafe methods carry the session CSRF token, plus the jar's XSRF value when it has one.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            headers.put("X-CSRF-TOKEN", csrf); String xsrf = jar.xsrf();
            if (!xsrf.isEmpty()) headers.put("X-XSRF-TOKEN", xsrf);
        }
        byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        String contentType = "application/json; charset=utf-8";
        boolean cacheRead = "GET".equals(method) && !sessionBound;
        // The scope is taken before sending. If clearCache rotates the scope during the round
        // trip, this response is filed under the old scope, which cacheRead no longer looks up.
        String cacheScope = cacheRead && !publicAnnouncements ? cacheScope() : null;
        // Any request that is not a plain cached read drops the whole public cache before it is
        // sent.
        if (!cacheRead) clearCache();
        IOException exception = null; String requestPath = current.requestPath(path); RoutedRead preferred = null;
        // A cold home read without cookies races the first two DNS routes; only valid
        // catalog JSON (or a non-gateway error response) wins the race.
        if (homeRead && cookie.isEmpty() && routes.size() > 1 && routes.get(0).ip == null &&
                routes.get(1).ip == null) {
            // The race is skipped when the first route already is the active one, since that route
            // just proved healthy.
            if (!routes.get(0).id.equals(activeId)) {
                preferred = fastPublicHome(routes.get(0), routes.get(1), requestPath, headers);
                // With a winner, the loop below runs once and reuses the raced response instead of
                // sending again.
                if (preferred != null) routes = Collections.singletonList(preferred.route);
                else {
                    // Do not retry an origin whose request was just cancelled by the race.
                    routeFailed(routes.get(0)); routeFailed(routes.get(1));
                    // With only two routes the list becomes empty, the loop does not run, and a
                    // read falls through to the cache.
                    routes = new ArrayList<>(routes.subList(2, routes.size()));
                }
            }
        }
        // Reads may try every route; writes get a single route, checkout at most two.
        int limit = readOnlyCacheable ? routes.size() : Math.min(checkout ? 2 : 1, routes.size());
        for (int index = 0; index < limit; index++) { RouteConfig.Route route = routes.get(index);
            LogicalHttps.Response response;
            // Checkout waits up to 20 s and everything else 5 s; announcement bodies are capped at
            // 256 KiB and all others at 8 MiB.
            try { response = preferred == null ? wire.execute(URI.create(route.origin), route.ip, method, requestPath,
                    headers, payload, publicAnnouncements ? 256 * 1024 : LogicalHttps.MAX_BODY, contentType, route.tlsHost,
                    checkout ? 20_000 : 5_000)
                    : preferred.response;
            } catch (IOException sent) { exception = sent;
                if (checkout && sent instanceof LogicalHttps.BeforeSendException) {
                // Only a failure before sending proves the checkout bytes never left the device.
                routeFailed(route); continue; }
                // Once a mutable request may have reached the origin, retrying a different
                // path can execute it twice. Read-only requests may move routes.
                if (!readOnlyCacheable) throw new IOException(sessionBound ?
                        "会话打开结果未确认；未自动重发。请返回会话列表查看。" : "请求结果未确认，未自动重发。", sent);
                // Only reads reach this line: the route is marked failed and the next one is
                // tried.
                routeFailed(route); continue;
            }
            // On reads, 502, 503 and 504 count as the route failing; any other status means the
            // route answered.
            if (readOnlyCacheable && isGatewayFailure(response.status)) { exception = new ApiException(response.status, response.body);
                routeFailed(route); continue; }
            routeSucceeded(route);
            // This MUST happen before any non-2xx exit.
            if (!publicAnnouncements) jar.receive(uri, response.headers, cookieGeneration);
            if (response.status >= 200 && response.status < 300) {
                // Only 2xx public catalog reads are cached; announcements and session reads never
                // are.
                if (readOnlyCacheable && !publicAnnouncements && cacheable(path)) cacheWrite(path, response.body, cacheScope);
                if (!readOnlyCacheable) { clearCache();
                    // A successful login or logout clears the token, so the next write bootstraps
                    // a new one.
                    if (path.contains("login") || path.contains("logout")) csrf = "";
                }
                // autoRefresh(false) only schedules work when a refresh is due and not
                // rate-limited.
                if (homeRead) autoRefresh(false);
                return response.body;
            } ApiException error = new ApiException(response.status, response.body);
            // 401 and 419 drop the token, so the next unsafe call re-bootstraps; requestJson's
            // single order-query retry depends on this.
            if (response.status == 419 || response.status == 401) { csrf = ""; throw error; }
            throw error;
        }
        // Reads fall back to the local cache once every route failed.
        if (readOnlyCacheable) autoRefresh(true);
        if (readOnlyCacheable && !publicAnnouncements && cacheable(path)) {
            String cache = cacheRead(path); if (cache != null) return cache;
        }
        // Writes and session reads that fail without a captured exception report that no route was
        // available.
        if (!checkout) throw exception == null ? new IOException("No authorized API route") : exception;
        throw new CheckoutNotSent(exception);
    }

    /**
     * Uses DNS resolution (no pinned IP) and the default timeout of that execute overload.
     */
    private RoutedRead publicHome(RouteConfig.Route route, String path,
                                  Map<String, String> headers) throws IOException {
        return new RoutedRead(route, wire.execute(URI.create(route.origin), null, "GET", path, headers,
                null, LogicalHttps.MAX_BODY, "application/json; charset=utf-8", route.tlsHost));
    }

    /**
     * Returns the first 200 response with the expected tenant and an initialCatalog object.
     * Otherwise it returns the first non-gateway response with status 300 or above, or null when
     * neither arrives within the time limits. Example: the first route answers 503 after 200 ms;
     * that is neither valid nor a fallback, so the second route starts and only one more result is
     * awaited.
     */
    private RoutedRead fastPublicHome(RouteConfig.Route first, RouteConfig.Route second, String path,
                                      Map<String, String> headers) throws IOException {
        // The first route gets a 400 ms head start before the second one is started.
        CompletionService<RoutedRead> results = new ExecutorCompletionService<>(COLD_HOME);
        Future<RoutedRead> cloudflare = results.submit(() -> publicHome(first, path, headers));
        Future<RoutedRead> origin = null; RoutedRead fallback = null;
        try { Future<RoutedRead> done = results.poll(400, TimeUnit.MILLISECONDS);
            if (done != null) { RoutedRead value = completedHome(done);
                if (validHome(value)) return value;
                if (value != null && !isGatewayFailure(value.response.status) && value.response.status >= 300) {
                    fallback = value;
                }
            }
            origin = results.submit(() -> publicHome(second, path, headers));
            // Both outstanding reads share a bounded 2.4 s window.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(2400);
            // Counts the results still owed: both when the first poll timed out, otherwise only
            // the second route's.
            for (int remaining = done == null ? 2 : 1; remaining > 0; remaining--) {
                Future<RoutedRead> next = results.poll(Math.max(0, deadline - System.nanoTime()),
                        TimeUnit.NANOSECONDS);
                if (next == null) break;
                RoutedRead value = completedHome(next);
                if (validHome(value)) return value;
                if (fallback == null && value != null && !isGatewayFailure(value.response.status)
                        && value.response.status >= 300) fallback = value;
            }
            // A fallback such as a 404 becomes the preferred response, and perform then raises it
            // as an ApiException for that route.
            return fallback;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting the interruption into an IOException.
            Thread.currentThread().interrupt(); throw new IOException("Catalog loading interrupted", exception);
        } finally { cloudflare.cancel(true); if (origin != null) origin.cancel(true); }
    }

    /**
     * A task that threw or was cancelled yields null, which the callers treat as no usable result.
     */
    private static RoutedRead completedHome(Future<RoutedRead> done) throws InterruptedException {
        try { return done.get(); }
        catch (ExecutionException | CancellationException ignored) { return null; }
    }

    /**
     * Requires status 200, a tenant field equal to the fixed literal, and an initialCatalog
     * object; anything else, including unparseable JSON, is invalid.
     */
    private static boolean validHome(RoutedRead value) {
        if (value == null || value.response.status != 200) return false;
        try { JSONObject json = new JSONObject(value.response.body);
            return "weilan-889".equals(json.optString("tenant")) && json.optJSONObject("initialCatalog") != null;
        } catch (JSONException ignored) { return false; }
    }

    /**
     * Requires https, a host, no user info or fragment, the default port and an artwork path. The
     * host must be the persisted active origin's host, or the TLS host of a route that belongs to
     * the current config's origin.
     */
    boolean isShopArtworkUrl(URI uri) {
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null ||
                uri.getRawFragment() != null || (uri.getPort() != -1 && uri.getPort() != 443) ||
                !isShopArtwork(uri.getRawPath())) return false;
        if (URI.create(origin()).getHost().equals(uri.getHost())) return true;
        RouteConfig current = config;
        if (current == null) return false;
        for (RouteConfig.Route route : current.effectiveRoutes()) {
            if (current.origin.equals(route.origin) && route.tlsHost.equals(uri.getHost())) return true;
        }
        return false;
    }

    /**
     * Matches "/assets/img/shop/t/a_1.webp?v=2" but not "/assets/img/shop/x/a.png", because only
     * the optional t/ directory is allowed.
     */
    private static boolean isShopArtwork(String path) {
        // Shop artwork lives either directly below /assets/img/shop/ or below its t/ subdirectory.
        return path != null && path.matches("/assets/img/shop/(?:t/)?[A-Za-z0-9_-]+\\.(?:webp|jpg|jpeg|png|gif|avif)(?:\\?.*)?");
    }

    /**
     * Accepts a path or an absolute https URL and always sends through the current config's
     * routes. Gateway failures move on to the next route, other non-2xx statuses are thrown at
     * once, and the raw response bytes are returned.
     */
    public byte[] bytes(String source) throws Exception {
        initialize(); result.get().cached = false; result.get().age = 0;
        RouteConfig current = currentRoutes(); String path = source;
        if (source.startsWith("https://")) {
            URI absolute = new URI(source);
            // Absolute URLs are accepted only for shop artwork on a signed route host
            // or for the storefront host itself.
            if (!isShopArtworkUrl(absolute) &&
                    (!"https".equals(absolute.getScheme()) || !URI.create(current.origin).getHost().equals(absolute.getHost())
                    || absolute.getRawUserInfo() != null || absolute.getRawFragment() != null
                    || (absolute.getPort() != -1 && absolute.getPort() != 443)))
                throw new IOException("External image origin not authorized");
            // Only the path and query of an accepted URL are kept; the connection still goes to
            // the route's origin, not to the URL's host.
            path = absolute.getRawPath() + (absolute.getRawQuery() == null ? "" : "?" + absolute.getRawQuery());
        }
        Map<String, String> headers = new LinkedHashMap<>();
        // Artwork requests carry no cookies; any other path sends the jar's cookies for the
        // current origin.
        if (!isShopArtwork(path)) {
            String cookieHeader = jar(current.origin).header(URI.create(current.origin + path));
            if (!cookieHeader.isEmpty()) headers.put("Cookie", cookieHeader);
        }
        IOException last = null; for (RouteConfig.Route route : usableRoutes(current)) {
            LogicalHttps.Response response;
            try { response = wire.execute(URI.create(route.origin), route.ip, "GET", current.requestPath(path), headers,
                    null, LogicalHttps.MAX_BODY, "application/json", route.tlsHost); }
            catch (IOException exception) { last = exception; routeFailed(route); continue; }
            if (response.status < 200 || response.status >= 300) { ApiException error = new ApiException(response.status, response.body);
                if (isGatewayFailure(response.status)) { last = error; routeFailed(route); continue; }
                throw error; }
            routeSucceeded(route); return response.bytes;
        } throw last == null ? new IOException("Image unavailable") : last;
    }

    /**
     * Encodes the JSON keys in iteration order, with values converted by optString. The session
     * token is appended as _token unless the caller supplied one. session=true lets a login
     * redirect return normally.
     */
    public String postForm(String path, JSONObject values) throws Exception {
        synchronized (AUTH_LOCK) {
            initialize(); if (csrf.isEmpty()) bootstrapCsrf(); StringBuilder form = new StringBuilder();
            Iterator<String> keys = values.keys(); while (keys.hasNext()) { String key = keys.next();
                if (form.length() > 0) form.append('&'); form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(values.optString(key, ""), "UTF-8")); }
            if (!values.has("_token")) form.append(form.length() > 0 ? "&" : "").append("_token=").append(URLEncoder.encode(csrf, "UTF-8"));
            return sendOnce(path, form.toString().getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded; charset=utf-8", true).body;
        }
    }

    /**
     * Accepts at most 5 MiB of image bytes of one of four types and sends them as a single-part
     * multipart body under AUTH_LOCK.
     */
    public JSONObject upload(String path, String field, String filename, String type, byte[] bytes) throws Exception {
        synchronized (AUTH_LOCK) {
            initialize(); if (bytes == null || bytes.length > 5 * 1024 * 1024) throw new IOException("Image exceeds 5 MiB");
            if (!field.matches("[a-zA-Z0-9_-]{1,64}") || !type.matches("image/(jpeg|png|gif|webp)")
                    ) throw new IOException("Invalid upload field/type");
            // The file name comes from the type alone, e.g. image/jpeg gives upload.jpg and
            // image/png gives upload.png; the caller's filename is not used.
            String name = "upload." + (type.endsWith("jpeg") ? "jpg" : type.substring(6));
            if (csrf.isEmpty()) bootstrapCsrf(); String boundary = "Weilan" + UUID.randomUUID().toString().replace("-", "");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
                    + name + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            output.write(bytes); output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
            return new JSONObject(sendOnce(path, output.toByteArray(), "multipart/form-data; boundary=" + boundary, false).body);
        }
    }

    /**
     * Sends exactly once, always on the highest-ranked usable route, and never falls back to
     * another route. Any I/O failure is reported as unconfirmed, because the server may already
     * have acted on it.
     */
    private LogicalHttps.Response sendOnce(String path, byte[] body, String contentType, boolean session) throws Exception {
        // One post owns AUTH_LOCK, so CSRF read, submission, and Set-Cookie capture
        // happen atomically before the session can be visible to anything else.
        RouteConfig current = currentRoutes(); RouteConfig.Route route = usableRoutes(current).get(0);
        Map<String, String> headers = new LinkedHashMap<>(); URI uri = URI.create(current.origin + path);
        NativeCookies jar = jar(current.origin); long generation = jar.generation();
        String cookie = jar.header(uri); if (!cookie.isEmpty()) headers.put("Cookie", cookie);
        headers.put("Origin", current.origin); headers.put("Referer", current.origin + "/");
        headers.put("X-CSRF-TOKEN", csrf); String xsrf = jar.xsrf();
        if (!xsrf.isEmpty()) headers.put("X-XSRF-TOKEN", xsrf);
        LogicalHttps.Response response;
        // Cleared before sending so no catalog entry written before this post survives it.
        clearCache();
        try { response = wire.execute(URI.create(route.origin), route.ip, "POST", current.requestPath(path), headers, body,
                LogicalHttps.MAX_BODY, contentType, route.tlsHost); }
        catch (IOException exception) {
            throw new IOException("POST结果未确认；未自动重发。请查询订单/会话状态后再操作", exception);
        }
        // Cookies are captured for every status, including redirects and errors.
        jar.receive(uri, response.headers, generation);
        routeSucceeded(route);
        // Any 2xx or 3xx discards the token, so each successful form post or upload makes the next
        // one fetch a fresh token.
        if (response.status >= 200 && response.status < 400) { clearCache(); csrf = ""; }
        // Example: POST /panel/login answered with 302 returns the response so the caller can
        // follow the login result rather than receive an error.
        if (session && (response.status == 302 || response.status == 303) && "/panel/login".equals(path)) { csrf = ""; return response; }
        if (response.status >= 200 && response.status < 300) return response;
        if (response.status == 401 || response.status == 419) csrf = "";
        throw new ApiException(response.status, response.body);
    }

    /**
     * Loads the config and the persisted active route under LOCK. It fails with a forced refresh
     * when the config is missing or expired (compared in now() seconds), and fails with a message
     * when the caller bound a different origin.
     */
    private RouteConfig currentRoutes() throws Exception {
        initialize(); RouteConfig current; synchronized (LOCK) { loadConfig(); current = config; activeId = prefs.getString("activeRoute", activeId); }
        if (current == null || current.expiresAt <= now()) {
            autoRefresh(true);
            throw new IOException("Signed route config expired/unavailable; signed refresh running, retry or import", initFailure);
        } String expected = expectedOrigin.get();
        if (expected != null && !expected.equals(current.origin))
            throw new IOException("商城地址已更新，请重新打开页面。");
        return current;
    }

    /**
     * Keeps only routes of the config's origin, and only IP routes when force-direct is on. It
     * ranks them 0 active DNS, 1 other DNS, 2 active IP, 3 other IP, 4 recently failed IP, 5
     * recently failed DNS. Example: A is the active DNS route but failed 30 s ago, B is DNS and C
     * is IP; the order is B, C, A. List.sort is stable, so ties keep config order.
     */
    private List<RouteConfig.Route> usableRoutes(RouteConfig current) throws IOException {
        List<RouteConfig.Route> usable = new ArrayList<>(); boolean directOnly = prefs.getBoolean("forceDirect", false);
        for (RouteConfig.Route candidate : current.effectiveRoutes()) { if (!current.origin.equals(candidate.origin) ||
                (directOnly && candidate.ip == null)) continue; usable.add(candidate); } String active = activeId;
        synchronized (LOCK) { long now = SystemClock.elapsedRealtime();
            usable.sort(Comparator.comparingInt(route -> { Long failed = FAILED_ROUTES.get(route.id);
                boolean suppressed = failed != null && now - failed < 60_000;
                // IP routes never precede healthy DNS routes; a recently failed IP route
                // still ranks above a recently failed DNS route.
                if (route.ip != null) return suppressed ? 4 : route.id.equals(active) ? 2 : 3;
                // DNS routes come first, the active one leading; a route that failed
                // within the last 60s moves to the end.
                return suppressed ? 5 : route.id.equals(active) ? 0 : 1; }));
        } if (usable.isEmpty()) throw new IOException("No matching route; cookie migration to foreign origins is forbidden");
        return usable;
    }
    private static boolean isGatewayFailure(int status) { return status == 502 || status == 503 || status == 504; }
    // All IO snapshots FAILED_ROUTES under LOCK. Deletion and clear must mutate it there, too.
    private void routeFailed(RouteConfig.Route route) { synchronized (LOCK) {
        FAILED_ROUTES.put(route.id, android.os.SystemClock.elapsedRealtime()); } }
    /**
     * Persists the active route only when it changed, avoiding a prefs commit on every success.
     */
    private void routeSucceeded(RouteConfig.Route route) { synchronized (LOCK) {
        FAILED_ROUTES.remove(route.id); activeId = route.id;
        if (!route.id.equals(prefs.getString("activeRoute", ""))) prefs.edit().putString("activeRoute", route.id).commit(); } }
    /**
     * At most one refresh is scheduled per five minutes of elapsed time, and never while one is
     * running. Unforced calls also need the config to be missing, to expire within six hours, or
     * to be six hours past the last completed check. Example: a config expiring in five hours is
     * due.
     */
    private void autoRefresh(boolean force) {
        long elapsedNow = SystemClock.elapsedRealtime();
        synchronized (LOCK) {
            if (refreshRunning || (autoRefreshAt != 0 && elapsedNow - autoRefreshAt < 5 * 60_000)) return;
            long wall = now(); RouteConfig current = config;
            boolean refreshDue = current == null || current.expiresAt - wall <= 6 * 3600 ||
                    wall - prefs.getLong("routeLastCheck", 0) >= 6 * 3600;
            if (!force && !refreshDue) return;
            autoRefreshAt = elapsedNow == 0 ? 1 : elapsedNow; refreshRunning = true;
        }
        REFRESH.execute(() -> {
            try {
                // While the old config is still valid, the current device proof is saved first, so
                // a later domain migration can present it.
                RouteConfig before = config; if (before != null && before.expiresAt > now()) {
                    try { rememberProof(before); } catch (Exception ignored) {} }
                refreshRoutes();
            }
            catch (Exception ignored) {}
            finally { synchronized (LOCK) { refreshRunning = false; } }
        });
    }
    // Compact local-only status; exposes no origin or endpoint.
    public String routeSummary() {
        // Shows the version, the IP-direct mode or the active route id, and a marker when the last
        // shared response came from cache.
        RouteConfig current = config;
        String version = current == null ? "?" : String.valueOf(current.version);
        String selected = isForceDirect() ? "IP直连" : (activeId.isEmpty() ? "自动" : activeId);
        return "v" + version + " · " + selected + (lastFromCache ? " · 离线缓存" : "");
    }
    /**
     * Switching modes drops the active route and the failure history, so ranking starts fresh
     * under the new filter.
     */
    public void setForceDirect(boolean enabled) { synchronized (LOCK) {
        prefs.edit().putBoolean("forceDirect", enabled).remove("activeRoute").commit();
        activeId = ""; FAILED_ROUTES.clear(); } }
    /** Alias of {@link #setForceDirect(boolean)}. */
    public void setDirectOnly(boolean enabled) { setForceDirect(enabled); }
    public boolean isForceDirect() { return prefs.getBoolean("forceDirect", false); }
    /**
     * Probes one route of the current origin with the home endpoint. Only a 200 with a JSON body
     * passes, and that route then becomes active; failures do not mark the route failed. Ids of
     * routes for other origins count as unknown.
     */
    /** Backup line for the web storefront, skipping excludedIp; throws when no line answers. */
    StorefrontTunnel storefrontTunnel(String excludedIp) throws Exception { initialize(); RouteConfig current; synchronized (LOCK) { loadConfig(); current = config; } WebLines.refresh(prefs); return WebLines.backup(prefs, current, excludedIp); }
    public JSONObject testRoute(String id) throws Exception { initialize(); RouteConfig current; synchronized (LOCK) { loadConfig(); current = config; } if (current == null || current.expiresAt <= now()) throw new IOException("No valid routes"); for (RouteConfig.Route route : current.effectiveRoutes()) {
        if (!route.id.equals(id) || !current.origin.equals(route.origin)) continue;
        LogicalHttps.Response response = wire.execute(URI.create(route.origin), route.ip, "GET", current.requestPath("/api/storefront/mobile-home"), Collections.emptyMap(), null,
                LogicalHttps.MAX_BODY, "application/json", route.tlsHost); if (response.status != 200) throw new ApiException(response.status, response.body); JSONObject body = new JSONObject(response.body); routeSucceeded(route); return body; } throw new IOException("Unknown route"); }

    /**
     * Verifies the incoming config against the highest known version and the stored digest. An
     * identical version and digest is a no-op. An origin change must pass prepareDomain before
     * anything is persisted; then the prefs are committed and only after that is the in-memory
     * config swapped.
     */
    public String importConfig(String configJson) throws Exception {
        initialize(); synchronized (AUTH_LOCK) { // No session can straddle a domain switch.
        RouteConfig previous; RouteConfig incoming;
        synchronized (LOCK) { loadConfig(); previous = config;
            incoming = RouteConfig.verify(configJson, publicKey, highest(), prefs.getString("digest", ""), now());
            if (previous != null && incoming.version == previous.version && incoming.digest.equals(previous.digest)) return routeDescription();
        } boolean domainChanged = previous != null && !previous.origin.equals(incoming.origin);
        // If migration throws, nothing has been written, so the previous config and origin remain
        // in force.
        if (domainChanged) prepareDomain(previous, incoming);
        synchronized (LOCK) {
            // A failed commit throws before config or activeId change, keeping memory in line with
            // what was persisted.
            if (!prefs.edit().putLong("version", incoming.version).putString("digest", incoming.digest)
                    .putString("lastGood", configJson)
                    .putString("activeOrigin", incoming.origin).remove("activeRoute")
                    .putLong("lastTime", now()).commit()) throw new IOException("Cannot persist signed routes");
            // A domain switch drops the token and (below) the cache, since both belong to the old
            // origin.
            if (domainChanged) csrf = ""; config = incoming;
            initFailure = null; activeId = ""; FAILED_ROUTES.clear();
        } if (domainChanged) clearCache(); return routeDescription(); } }

    /**
     * Without a device cookie it only checks that the new origin answers with the expected tenant
     * and origin. With one, the new config's migrateFrom must equal the old origin, the new origin
     * must verify the old cookie and echo the proof, and only reserved device cookies are imported
     * and checked again before the proof is saved.
     */
    private void prepareDomain(RouteConfig oldConfig, RouteConfig newConfig) throws Exception {
        NativeCookies oldJar = jar(oldConfig.origin), newJar = jar(newConfig.origin);
        String deviceCookie = oldJar.deviceHeader();
        if (!deviceCookie.isEmpty() && !oldConfig.origin.equals(newConfig.migrateFrom)) {
            // A device may only move when the signed config explicitly names the current storefront.
            throw new IOException("Signed config must explicitly allow migration from the current storefront");
        }
        // A stored proof for this cookie is used when one exists; otherwise a fresh one is
        // requested from the old origin.
        String proof = deviceCookie.isEmpty() ? "" : oldJar.deviceProof(deviceCookie);
        if (!deviceCookie.isEmpty() && proof.isEmpty()) proof = rememberProof(oldConfig);
        if (!deviceCookie.isEmpty() && proof.isEmpty()) throw new IOException("Cannot verify existing device on new storefront");
        DomainCheck checked = checkDomain(newConfig, deviceCookie, proof);
        if (!deviceCookie.isEmpty() && (!checked.body.optBoolean("device_verified") ||
                !proof.equals(checked.body.optString("device_proof"))))
            throw new IOException("The new storefront could not verify the existing device; previous domain retained");
        if (!deviceCookie.isEmpty()) {
            URI newUri = URI.create(newConfig.origin + "/api/storefront/native-domain-check");
            List<String> deviceSetCookie = new ArrayList<>();
            // Never import an ordinary guest/session cookie while migrating a device.
            for (String value : checked.response.headers.getOrDefault("set-cookie", Collections.emptyList())) {
                // Only "name=value" entries whose name DeviceOrderCredentials.reserved accepts are
                // kept, so ordinary session cookies from the check response are never imported.
                int separator = value.indexOf('='); if (separator > 0 && DeviceOrderCredentials.reserved(value.substring(0, separator).trim()))
                    deviceSetCookie.add(value);
            }
            // The filtered cookies are re-wrapped under the lowercase "set-cookie" key that
            // receive is given everywhere else.
            newJar.receive(newUri, Collections.singletonMap("set-cookie", deviceSetCookie), newJar.generation());
            String newCookie = newJar.deviceHeader();
            if (newCookie.isEmpty() || !checkDomain(newConfig, newCookie, proof).body.optBoolean("device_verified"))
                throw new IOException("Replacement device credentials did not preserve identity");
            newJar.saveDeviceProof(newCookie, proof);
        }
    }

    /**
     * Asks the old origin for a proof of its device cookie, accepts only 64 lowercase hex
     * characters and stores it in the jar; with no device cookie it returns an empty string.
     */
    private String rememberProof(RouteConfig oldConfig) throws Exception {
        NativeCookies jar = jar(oldConfig.origin); String cookie = jar.deviceHeader(); if (cookie.isEmpty()) return "";
        String proof = checkDomain(oldConfig, cookie, "").body.optString("device_proof");
        if (!proof.matches("[a-f0-9]{64}")) throw new IOException("Invalid device proof");
        jar.saveDeviceProof(cookie, proof); return proof;
    }

    /**
     * Calls the check endpoint by DNS with a 8192-byte cap. It requires 200, the fixed tenant
     * literal and an origin field equal to the target's origin, so a reply for a different origin
     * is refused.
     */
    private DomainCheck checkDomain(RouteConfig target, String cookie, String proof) throws Exception {
        URI uri = URI.create(target.origin); Map<String, String> headers = new LinkedHashMap<>();
        if (!cookie.isEmpty()) headers.put("Cookie", cookie);
        if (!proof.isEmpty()) headers.put("X-Weilan-Device-Proof", proof);
        LogicalHttps.Response response = wire.execute(uri, null, "GET", "/api/storefront/native-domain-check",
                headers, null, 8192);
        if (response.status != 200) throw new IOException("Storefront domain check unavailable");
        JSONObject body = new JSONObject(response.body);
        if (!"weilan-889".equals(body.optString("tenant")) || !target.origin.equals(body.optString("origin")))
            throw new IOException("Storefront domain check mismatch");
        return new DomainCheck(response, body);
    }

    /** Fetches every bootstrap/current/embedded signed source and installs the highest valid version. */
    public String refreshRoutes() throws Exception {
        // Only one refresh runs at a time.
        synchronized (REFRESH_LOCK) { return refreshRoutesOnce(); }
    }

    /**
     * Gathers bootstrap, current and bundled sources, removes duplicates by url and IP, and
     * fetches and verifies them in parallel. It rejects versions below the stored floor and aborts
     * on conflicting digests for one version. The highest candidate goes through importConfig, and
     * the last-check time is recorded only after that succeeds.
     */
    private String refreshRoutesOnce() throws Exception {
        initialize(); List<RouteConfig.Source> sources = new ArrayList<>();
        synchronized (LOCK) { loadConfig(); if (config != null) sources.addAll(config.sources); if (seed != null) sources.addAll(seed.sources); }
        // Bootstrap sources go first, so when duplicates appear the bootstrap entry is the one
        // kept.
        sources.addAll(0, RouteConfig.bootstrapSources()); Set<String> seen = new HashSet<>();
        List<Future<RouteConfig>> tasks = new ArrayList<>();
        for (RouteConfig.Source source : sources) { if (!seen.add(source.url + "|" + source.ip)) continue;
            // Only the raw path of the source URL is requested, against the host's https root,
            // with the source's pinned IP when it has one.
            tasks.add(SOURCES.submit(() -> { URI uri = LogicalHttps.httpsUri(source.url, false);
                URI origin = URI.create("https://" + uri.getHost());
                LogicalHttps.Response response = wire.execute(origin, source.ip, "GET", uri.getRawPath(), Collections.emptyMap(),
                        null, RouteConfig.MAX_ENVELOPE);
                if (response.status != 200) throw new IOException("Config source HTTP " + response.status);
                return RouteConfig.verify(response.body, publicKey, 0, "", now()); })); }
        RouteConfig best = null; boolean divergent = false; Exception failure = null; Map<Long, String> candidateDigests = new HashMap<>();
        // Results are collected in submission order; one failed source is recorded and does not
        // stop the rest.
        for (Future<RouteConfig> task : tasks) { try { RouteConfig candidate = task.get();
                String prior = candidateDigests.put(candidate.version, candidate.digest);
                if (prior != null && !prior.equals(candidate.digest)) divergent = true;
                synchronized (LOCK) { long highest = highest();
                    // Example: with a floor of 7, a version 6 candidate fails here; a version 7
                    // candidate whose digest differs from the stored one marks the set divergent.
                    if (candidate.version < highest) throw new IOException("Config source rollback rejected");
                    if (candidate.version == highest && !candidate.digest.equals(prefs.getString("digest", ""))) divergent = true;
                }
                if (best == null || candidate.version > best.version) best = candidate;
            } catch (Exception exception) { failure = exception; }
        }
        if (divergent) throw new IOException("Conflicting same-version signed configs; last-good preserved");
        if (best == null) throw new IOException("No valid signed route update; manual signed import available", failure);
        // importConfig verifies the envelope again against the floor, so a concurrent import in
        // between cannot be rolled back.
        String summary = importConfig(best.envelope);
        synchronized (LOCK) { prefs.edit().putLong("routeLastCheck", now()).apply(); }
        return summary;
    }

    public String routeDescription() {
        RouteConfig current = config; if (current == null) return initialized ? "线路配置不可用；请导入签名配置" : "线路配置将在首次请求时加载";
        StringBuilder value = new StringBuilder("逻辑站点 " + current.origin + " · 配置 v" + current.version);
        // Expiry is judged with the larger of the wall clock and the process floor, without
        // persisting anything.
        if (current.expiresAt <= Math.max(System.currentTimeMillis() / 1000, processTimeFloor)) value.append("（已过期，仅可更新配置）"); value.append(isForceDirect() ? " · 强制IP直连" : " · 自动线路");
        for (RouteConfig.Route route : current.effectiveRoutes()) { value.append("\n").append(route.id.equals(activeId) ? "✓ " : "• ")
            .append(route.id).append(" ").append(route.origin).append(route.ip == null ? " [DNS]" : " [IP " + route.ip + "]").append(" TLS " + route.tlsHost);
            if (!current.origin.equals(route.origin)) value.append(" [未启用的其他站点]"); }
        return value.append("\n仅使用通过签名验证的线路。商城与账户保持同一站点；域名切换不代表服务器独立备份。").toString();
    }

    /**
     * Initialization failures are ignored so cookies can still be cleared. The logical origin is
     * always included alongside every recorded origin, and the cache and token go with them.
     */
    public void clearSession() throws IOException { synchronized (AUTH_LOCK) { try { initialize(); } catch (Exception ignored) {}
        csrf = ""; Set<String> scopes = new HashSet<>(prefs.getStringSet("cookieOrigins", Collections.emptySet()));
        scopes.add(LOGICAL_ORIGIN);
        try { for (String scope : scopes) jar(scope).clear(); } catch (Exception error) {
            throw new IOException("Cannot clear local session storage", error); }
        clearCache(); } }

    /**
     * The scope is rotated before the files are deleted, so a read already in flight writes under
     * a scope that is never looked up again.
     */
    private void clearCache() { synchronized (LOCK) { prefs.edit().putString("publicCacheScope", UUID.randomUUID().toString()).commit(); } File[] files = context.getCacheDir()
            .listFiles((directory, name) -> name.startsWith("api-public-")); if (files == null) return;
        for (File file : files) file.delete(); }
    /**
     * Returns wall-clock seconds, never below the persisted lastTime or the process floor. It
     * persists the value after a 60 s advance or when crossing the config's expiry. Example: saved
     * 1000 and clock 990 return 1000; clock 1070 returns and stores 1070.
     */
    private long now() { synchronized (LOCK) { long saved = prefs.getLong("lastTime", 0),
            value = Math.max(Math.max(System.currentTimeMillis()/1000, saved), processTimeFloor);
        processTimeFloor = value; if (value - saved >= 60 || (config != null && saved < config.expiresAt && value >= config.expiresAt))
            prefs.edit().putLong("lastTime", value).commit(); return value; } }
    /**
     * The version floor is the larger of the bundled and the persisted versions, so neither can be
     * rolled back.
     */
    private long highest() { return Math.max(seed == null ? 0 : seed.version, prefs.getLong("version", 0)); }

    /**
     * A bundled config newer than the persisted version replaces last-good. Otherwise the stored
     * last-good is re-verified only when it differs from the loaded envelope. With no last-good,
     * the bundled config is used unless the stored version is higher, which is refused as a
     * downgrade.
     */
    private void loadConfig() throws Exception {
        if (publicKey == null) { if (initFailure != null) throw initFailure; return; }
        long version = prefs.getLong("version", 0);
        if (seed != null && seed.version > version) {
            if (!prefs.edit().putLong("version", seed.version).putString("digest", seed.digest)
                    .putString("lastGood", seed.envelope).putLong("lastTime", now()).commit())
                throw new IOException("Cannot persist upgraded embedded config");
            config = seed;
        }
        String saved = prefs.getString("lastGood", null);
        if (saved != null) {
            if (config == null || !config.envelope.equals(saved))
                config = RouteConfig.verify(saved, publicKey, highest(),
                        prefs.getString("digest", ""), now(), true);
        } else if (seed != null) {
            if (prefs.getLong("version", 0) > seed.version)
                throw new IOException("Last-good lost; refusing embedded downgrade");
            config = seed;
            if (!prefs.edit().putLong("version", seed.version).putString("digest", seed.digest)
                    .putString("lastGood", seed.envelope).putLong("lastTime", now()).commit())
                throw new IOException("Cannot persist initial config");
        }
    }

    /**
     * Reads the asset in 4 KiB chunks and throws as soon as the total would exceed the limit,
     * before growing the buffer further.
     */
    private byte[] asset(String name, int limit) throws IOException { try (InputStream input = context.getAssets().open(name)) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
        while ((read = input.read(buffer)) != -1) { if (output.size() + read > limit) throw new IOException("Asset too large"); output.write(buffer,0,read); }
        return output.toByteArray(); } }

    /**
     * The query is ignored when deciding, e.g. "/api/storefront/products/12?x=1" is cacheable but
     * "/api/storefront/products/12/reviews" is not.
     */
    private boolean cacheable(String path) { String route = path.split("\\?", 2)[0];
        // Only public catalog reads are kept in the offline cache.
        return "/api/storefront/home".equals(route) || "/api/storefront/mobile-home".equals(route) ||
                "/api/storefront/mobile-bootstrap".equals(route) || "/api/storefront/products".equals(route) ||
                route.matches("/api/storefront/products/[0-9]+"); }
    private File cacheFile(String path) throws Exception { // Random unlinkable scope; the key never leaves this device.
        return cacheFile(path, cacheScope()); }
    /**
     * Creates the random scope on first use; clearCache replaces it, making older entries
     * unreachable.
     */
    private String cacheScope() throws Exception { initialize(); synchronized (LOCK) {
        String scope = prefs.getString("publicCacheScope", ""); if (scope.isEmpty()) {
            scope = UUID.randomUUID().toString();
            prefs.edit().putString("publicCacheScope", scope).commit(); }
        return scope; } }
    /**
     * SHA-256 of scope, newline and full path (query included) gives a 43-character unpadded
     * base64url name, so different queries get separate files.
     */
    private File cacheFile(String path, String scope) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] key = digest.digest(
                (scope + "\n" + path).getBytes(StandardCharsets.UTF_8)); return new File(context.getCacheDir(),
                "api-public-" + Base64.getUrlEncoder().withoutPadding().encodeToString(key) + ".json"); }
    private void cacheWrite(String path, String body) { try { cacheWrite(path, body, cacheScope()); } catch (Exception ignored) {} }
    /**
     * Strips login state from site and site_registration, stores the data with the write time, and
     * keeps at most 80 entries. Example: 83 files after a write delete the 3 with the oldest
     * modification times.
     */
    private void cacheWrite(String path, String body, String scope) { try {
        JSONObject data = new JSONObject(body);
        JSONObject site = data.optJSONObject("site");
        if (site != null) {
            site.remove("loggedIn");
            site.remove("logged_in");
        }
        JSONObject siteRegistration = data.optJSONObject("site_registration");
        if (siteRegistration != null) {
            siteRegistration.remove("account");
            siteRegistration.remove("loggedIn");
            siteRegistration.remove("logged_in");
            siteRegistration.remove("user");
        }
        JSONObject cached = new JSONObject().put("at", System.currentTimeMillis()).put("data", data); File target = cacheFile(path, scope);
        // The temporary name does not start with "api-public-", so a partial file is never read or
        // counted; if the rename fails, the temp is deleted and nothing is cached.
        File temp = File.createTempFile("api-write-", ".tmp", context.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(temp)) { output.write(cached.toString().getBytes(StandardCharsets.UTF_8)); }
        if (!temp.renameTo(target)) temp.delete(); File[] files = context.getCacheDir().listFiles((dir,name)->name.startsWith("api-public-"));
        if (files != null && files.length > 80) { Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int i=0;i<files.length-80;i++) files[i].delete(); }
    } catch (Exception ignored) {} }
    private static final class ResultState { boolean cached; long age; String origin = LOGICAL_ORIGIN; }

    /**
     * Rejects files over 8 MiB plus 4096 bytes of envelope, by length and again while reading.
     * Entries older than seven days are ignored, and the age is clamped at zero if the clock moved
     * back. A hit sets both the shared and the thread-local cache flags.
     */
    private String cacheRead(String path) { try { File file = cacheFile(path); if (file.length() > LogicalHttps.MAX_BODY + 4096) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream(); try (InputStream input = new FileInputStream(file)) {
        byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > LogicalHttps.MAX_BODY + 4096) return null; output.write(buffer, 0, read); } }
        JSONObject entry = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        long age = Math.max(0, System.currentTimeMillis() - entry.getLong("at"));
        if (age > 7 * 24 * 60 * 60 * 1000L) return null; lastFromCache = true; lastCacheAgeMillis = age;
        result.get().cached = true; result.get().age = age; return entry.getJSONObject("data").toString();
    } catch (Exception ignored) { return null; } }
}
