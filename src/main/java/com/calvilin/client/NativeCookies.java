/*
 * Keeps the app's HTTP session cookies in a java.net CookieManager, backed by a JSON array in
 * SharedPreferences. Reserved cookie names are handed to a DeviceOrderCredentials instance, which
 * is saved in a second preferences file. The constructor reloads unexpired cookies, seeds the
 * device values on first run, then imports WebView cookies once. header builds the outgoing Cookie
 * value, receive stores Set-Cookie responses, and clear wipes everything and bumps a generation
 * counter so late responses are dropped. State changes happen under the instance lock, while jar
 * writes are ordered by the separate persistence lock.
 */
package com.calvilin.client;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCookies {
    private final CookieManager manager;
    private final URI site;
    private final SharedPreferences prefs;
    private final DeviceOrderCredentials orders;
    private final SharedPreferences orderPrefs;
    /**
     * Absolute expiry in epoch millis per name|domain|path key; serialize writes only cookies that
     * have an entry here, so every store add is paired with a put.
     */
    private final Map<String, Long> expiry = new HashMap<>();
    /**
     * Held across snapshot and write in receive and clear, so an older snapshot can never be
     * written after a newer one.
     */
    private final Object persistence = new Object();
    /**
     * Incremented only by clear; receive discards responses whose caller-observed generation no
     * longer matches.
     */
    private long generation;

    NativeCookies(SharedPreferences prefs, SharedPreferences orderPrefs, URI site) throws Exception {
        // Domain filtering for stored cookies is done by allowed, because cookies are added to the
        // store directly rather than through manager.put.
        manager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        this.prefs = prefs; this.orderPrefs = orderPrefs; this.site = site;
        orders = new DeviceOrderCredentials(site);
        long now = System.currentTimeMillis();
        // Until this flag is set, device values may also be restored from reserved entries found
        // in the cookie jar below.
        boolean devicesInitialized = orderPrefs.getBoolean("initialized", false);
        orders.load("shop_device_id", orderPrefs.getString("shop_device_id", null), now);
        orders.load("shop_browser_fingerprint", orderPrefs.getString("shop_browser_fingerprint", null), now);
        try {
            JSONArray array = new JSONArray(prefs.getString("jar", "[]"));
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                // until is absolute epoch millis; expired entries are skipped so they never
                // re-enter the store.
                long until = item.getLong("until");
                if (until <= now) continue;
                HttpCookie cookie = new HttpCookie(item.getString("name"), item.getString("value"));
                String domain = item.optString("domain", "");
                if (!domain.isEmpty()) cookie.setDomain(domain);
                cookie.setPath(item.optString("path", "/"));
                cookie.setSecure(true);
                cookie.setHttpOnly(item.optBoolean("httpOnly", false));
                cookie.setVersion(0);
                // Max-age is recomputed from the remaining lifetime and floored at 1 second: until
                // - now = 500 ms gives 500/1000 = 0, raised to 1, so the cookie is not treated as
                // already expired.
                cookie.setMaxAge(Math.max(1, (until - now) / 1000));
                // Reserved names never enter the cookie store; after initialization the order
                // prefs alone supply device values.
                if (DeviceOrderCredentials.reserved(cookie.getName())) {
                    if (!devicesInitialized) orders.restore(cookie, until, now);
                } else if (allowed(cookie)) {
                    manager.getCookieStore().add(site, cookie);
                    expiry.put(key(cookie), until);
                }
            }
        } catch (Exception error) { }
        // First run writes the device values and rewrites the jar, which drops reserved and
        // expired entries from it.
        if (!devicesInitialized) { persistOrders(now); save(); }
        // Runs after the jar load so imported cookies are saved together with the restored ones.
        migrateWebViewOnce();
    }

    NativeCookies(SharedPreferences prefs, SharedPreferences orderPrefs) throws Exception {
        this(prefs, orderPrefs, URI.create("https://app.shop.example"));
    }

    private void migrateWebViewOnce() {
        // Runs only for the default site and only until the flag is set; clear also sets the flag,
        // so a cleared session is not refilled from WebView.
        if (!"https://app.shop.example".equals(site.toString()) || prefs.getBoolean("webviewMigrated", false)) return;
        try {
            String cookies = android.webkit.CookieManager.getInstance().getCookie("https://app.shop.example");
            // WebView gives "a=1; b=2"; items with nothing before '=' are skipped, and the value
            // keeps everything after the first '=' so values containing '=' survive.
            if (cookies != null) for (String item : cookies.split(";")) {
                int split = item.indexOf('=');
                if (split <= 0) continue;
                HttpCookie cookie = new HttpCookie(item.substring(0, split).trim(), item.substring(split + 1).trim());
                if (DeviceOrderCredentials.reserved(cookie.getName())) continue;
                cookie.setPath("/"); cookie.setSecure(true); cookie.setVersion(0);
                // WebView does not expose expiry, so each imported cookie gets a fixed 30-day
                // lifetime.
                manager.getCookieStore().add(site, cookie); expiry.put(key(cookie), System.currentTimeMillis() + 30L * 24L * 60L * 60L * 1000L);
            }
            prefs.edit().putBoolean("webviewMigrated", true).commit(); save();
        } catch (Exception error) { }
    }

    synchronized String header(URI uri) throws Exception {
        // URIs that orders rejects get no cookies at all, including session cookies.
        if (!orders.accepts(uri)) return "";
        // Matching store cookies come back as name=value strings; they are joined with "; " before
        // orders appends its own values.
        List<String> values = manager.get(uri, Collections.emptyMap()).get("Cookie");
        return orders.append(uri, values == null ? "" : String.join("; ", values), System.currentTimeMillis());
    }
    synchronized long generation() { return generation; }
    /**
     * Device-only header for the site root with no session cookies; a stored proof is bound to
     * this exact value.
     */
    synchronized String deviceHeader() { return orders.append(site, "", System.currentTimeMillis()); }
    /**
     * A proof is returned only while the device header still equals the one it was saved with; any
     * change to device values hides it.
     */
    synchronized String deviceProof(String header) { return header.equals(deviceHeader()) ? orderPrefs.getString("proof", "") : ""; }
    synchronized void saveDeviceProof(String header, String proof) {
        // Only a 64-character lowercase hex proof for the current, non-empty device header is
        // stored; anything else is silently ignored.
        if (header.isEmpty() || !header.equals(deviceHeader()) || !proof.matches("[a-f0-9]{64}")) return;
        orderPrefs.edit().putString("proof", proof).commit();
    }

    synchronized String xsrf() {
        // Returns the site's XSRF-TOKEN cookie URL-decoded, e.g. "a%3Db" becomes "a=b"; returns an
        // empty string when the cookie is absent or cannot be decoded.
        for (HttpCookie cookie : manager.getCookieStore().get(site))
            if ("XSRF-TOKEN".equals(cookie.getName())) {
                try { return URLDecoder.decode(cookie.getValue(), "UTF-8"); }
                catch (Exception error) { return ""; }
            }
        return "";
    }

    /**
     * observedGeneration must be the generation() value read before the request was sent.
     */
    void receive(URI uri, Map<String, List<String>> headers, long observedGeneration) throws Exception {
        synchronized (persistence) {
            String snapshot;
            synchronized (this) {
                // Only the lowercase "set-cookie" key is read, so callers must pass a map with
                // lowercase header names.
                List<String> values = headers.get("set-cookie");
                // A clear between request and response changes generation, so that response's
                // cookies are dropped.
                if (values == null || generation != observedGeneration || !orders.accepts(uri)) return;
                long now = System.currentTimeMillis(); boolean changedOrders = false;
                // One header value may yield several cookies; a malformed value throws
                // IllegalArgumentException and only that value is skipped.
                for (String value : values) try { for (HttpCookie cookie : HttpCookie.parse(value)) {
                    if (DeviceOrderCredentials.reserved(cookie.getName())) { changedOrders |= orders.receive(cookie, now); continue; }
                    if (!allowed(cookie)) continue;
                    String domain = cookie.getDomain();
                    if (cookie.getPath() == null) cookie.setPath("/");
                    cookie.setVersion(0); cookie.setSecure(true);
                    long maxAge = cookie.getMaxAge();
                    // Session cookies (max-age -1) live 30 days; others are capped at one year.
                    // Max-age 3600 gives now + 3 600 000 ms, and max-age 0 gives until = now,
                    // which serialize skips.
                    long until = now + (maxAge < 0 ? 30L * 24L * 60L * 60L * 1000L : Math.min(maxAge, 365L * 24L * 60L * 60L) * 1000L);
                    if (domain != null) cookie.setDomain(domain);
                    manager.getCookieStore().add(uri, cookie);
                    expiry.put(key(cookie), until);
                } } catch (IllegalArgumentException ignored) { }
                if (changedOrders) persistOrders(now);
                // Snapshot is taken under the instance lock for consistency; the disk write
                // happens after that lock is released, still under persistence.
                snapshot = serialize();
            }
            persist(snapshot);
        }
    }

    private boolean allowed(HttpCookie cookie) {
        // Cookies without a domain are kept as host-only; cookies with a domain must match the
        // site host according to domainMatches.
        String domain = cookie.getDomain();
        return domain == null || domain.isEmpty() || DeviceOrderCredentials.domainMatches(site.getHost(), domain);
    }
    private void save() throws Exception { persist(serialize()); }
    private static String key(HttpCookie cookie) { return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath(); }
    private String serialize() throws Exception {
        JSONArray array = new JSONArray();
        long now = System.currentTimeMillis();
        for (HttpCookie cookie : manager.getCookieStore().getCookies()) {
            Long until = expiry.get(key(cookie));
            // The store can still hold cookies whose recorded expiry has passed or was never
            // recorded; these are left out of the jar.
            if (cookie.hasExpired() || until == null || until <= now) continue;
            array.put(new JSONObject().put("name", cookie.getName()).put("value", cookie.getValue())
                .put("domain", cookie.getDomain() == null ? "" : cookie.getDomain()).put("path", cookie.getPath())
                .put("httpOnly", cookie.isHttpOnly()).put("until", until));
        }
        return array.toString();
    }

    private void persist(String snapshot) throws Exception {
        // commit is synchronous, and a false result becomes an IOException so callers know the jar
        // was not saved.
        if (!prefs.edit().putString("jar", snapshot).commit()) throw new IOException("Cannot persist session");
    }
    private void persistOrders(long now) throws IOException {
        // Also sets initialized, so later starts never restore device values from the jar.
        if (!orderPrefs.edit().putBoolean("initialized", true)
                .putString("shop_device_id", orders.encoded("shop_device_id", now))
                .putString("shop_browser_fingerprint", orders.encoded("shop_browser_fingerprint", now)).commit())
            throw new IOException("Cannot persist device authorization");
    }

    void clear() throws IOException { synchronized (persistence) {
        // Generation is bumped first to void in-flight receive calls; device values and the proof
        // are cleared and saved before the jar.
        synchronized (this) { generation++; manager.getCookieStore().removeAll(); expiry.clear(); orders.clear(); persistOrders(System.currentTimeMillis()); if (!orderPrefs.edit().remove("proof").commit()) throw new IOException("Cannot clear device proof"); }
        // webviewMigrated is set so the next start does not import WebView cookies again.
        if (!prefs.edit().remove("jar").putBoolean("webviewMigrated", true).commit()) throw new IOException("Cannot clear local session");
        // Each WebView cookie is expired twice, once as host-only and once for the parent domain,
        // because the name list alone does not show which scope set it.
        try { android.webkit.CookieManager web = android.webkit.CookieManager.getInstance(); String cookies = web.getCookie("https://app.shop.example"); if (cookies != null) for (String item : cookies.split(";")) { int split = item.indexOf('='); if (split <= 0) continue; String name = item.substring(0, split).trim(); web.setCookie("https://app.shop.example", name + "=; Max-Age=0; Path=/; Secure"); web.setCookie("https://app.shop.example", name + "=; Max-Age=0; Path=/; Domain=.shop.example; Secure"); } web.flush(); }
        catch (Exception ignored) { }
    } }
}
