/*
 * Rule tests: the checks the jobs rest on, where a fault would not show on any screen. Signed route
 * configs (RouteConfig.verify), checkout quantity and tier arithmetic (NativePurchaseDialog), the
 * payment return classifier (PaymentReturn), device cookie and cookie jar acceptance
 * (DeviceOrderCredentials, NativeCookies), the announcement feed shape (NativeMerchantNotices.decode),
 * HTTP reply parsing (LogicalHttps.parse), the panel catalog and pager rules (PanelMobileRules), and
 * the order detail fixtures drawn by NativeOrderViews inside a Robolectric-built MainActivity. None of
 * them needs the stand-in shop server. Route configs are signed here with the project's key from stubs/.
 */
package com.calvilin.client;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * Runs under Robolectric because the cookie jar needs SharedPreferences and the order fixtures
 * need a real MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Lets refused wrap calls that throw checked exceptions.
     */
    interface Call { Object run() throws Exception; }

    /** Fails unless call throws with a message containing fragment. */
    static void refused(String fragment, Call call) {
        // Any Exception whose message contains fragment counts as the expected refusal, with a
        // null message read as the text "null"; a refusal with another message fails, and so does
        // a call that returns normally. Errors such as AssertionError are not caught here.
        try { call.run(); } catch (Exception e) { if (String.valueOf(e.getMessage()).contains(fragment)) return; throw new AssertionError("refused for another reason than \"" + fragment + "\": " + e, e); }
        throw new AssertionError("accepted, expected refusal \"" + fragment + "\"");
    }

    /**
     * URL-safe Base64 without padding, the form used for both the payload and the signature of a
     * signed config.
     */
    static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
    /**
     * Builds a schema 3 config for one tenant with one API route and one config source, both on
     * port 443; version, issue time and expiry change per case.
     */
    static JSONObject routePayload(long version, String tenant, long issued, long expires) throws Exception {
        return new JSONObject().put("schema", 3).put("tenant", tenant).put("main_origin", "https://shop.example").put("version", version).put("issued_at", issued).put("expires_at", expires)
            .put("api_routes", new JSONArray().put(new JSONObject().put("id", "main").put("origin", "https://shop.example").put("port", 443)))
            .put("config_sources", new JSONArray().put(new JSONObject().put("url", "https://shop.example/.well-known/weilan-client/routes.json").put("port", 443)));
    }
    /**
     * Signs the exact UTF-8 bytes of the payload's JSON text with SHA256withRSA using a PKCS#8
     * private key read from a file, then puts those bytes and the signature into an envelope as
     * Base64 fields. Because the signature covers those bytes, any change to the payload string
     * breaks it.
     */
    static String signed(JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/route-private.der")))));
        signer.update(bytes);
        return new JSONObject().put("payload", b64(bytes)).put("signature", b64(signer.sign())).toString();
    }

    /**
     * A fixed now keeps the expiry cases independent of the clock.
     */
    @Test public void routeConfigAcceptsOnlySignedCurrentConfigsOfThisTenantAtOrAboveTheFloor() throws Exception {
        byte[] key = Files.readAllBytes(Paths.get("src/main/assets/route-public.der"));
        long now = 1_800_000_000L; String tenant = "weilan-889", good = signed(routePayload(5, tenant, now - 60, now + 3600));
        // The arguments after the key are the lowest accepted version, the digest that goes with
        // it, and the current time; a floor of 4 with an empty digest accepts version 5.
        RouteConfig config = RouteConfig.verify(good, key, 4, "", now);
        assertEquals(5, config.version); assertEquals("https://shop.example", config.origin); assertEquals(1, config.routes.size()); assertEquals("https://shop.example", config.routes.get(0).origin);
        // Verifying the same config again, with its own version and digest as the floor, passes.
        assertEquals(5, RouteConfig.verify(good, key, 5, config.digest, now).version);                // same version and digest as the floor: accepted again
        // Signature: the payload of one signed config under the signature of another.
        String forged = new JSONObject(good).put("payload", new JSONObject(signed(routePayload(9, tenant, now - 60, now + 3600))).getString("payload")).toString();
        // The forged envelope pairs version 9's payload with version 5's signature, so it fails on
        // the signature.
        refused("signature rejected", () -> RouteConfig.verify(forged, key, 1, "", now));
        // A correctly signed config for another tenant is refused.
        refused("tenant", () -> RouteConfig.verify(signed(routePayload(5, "weilan-890", now - 60, now + 3600)), key, 1, "", now));
        // An expiry equal to now already counts as expired.
        String expired = signed(routePayload(5, tenant, now - 60, now));
        refused("expired", () -> RouteConfig.verify(expired, key, 1, "", now));
        // The overload with a final true lets an expired config through.
        assertEquals(5, RouteConfig.verify(expired, key, 1, "", now, true).version);                  // allowExpired lets it through
        // A version below the floor is rollback; so is the same version with different content,
        // here a later expiry and therefore a different digest.
        refused("rollback", () -> RouteConfig.verify(signed(routePayload(4, tenant, now - 60, now + 3600)), key, 5, config.digest, now));
        refused("rollback", () -> RouteConfig.verify(signed(routePayload(5, tenant, now - 60, now + 7200)), key, 5, config.digest, now)); // same version, other content
        // With main_origin and the route origin set to RouteConfig.MAIN, effectiveRoutes resolves
        // the route to a built-in host, whose TLS host the assertion pins.
        JSONObject main = routePayload(8, tenant, now - 60, now + 3600).put("main_origin", RouteConfig.MAIN);   // schema 3 for the main origin goes through the built-in hosts
        main.getJSONArray("api_routes").getJSONObject(0).put("origin", RouteConfig.MAIN);
        assertEquals("primary.example", RouteConfig.verify(signed(main), key, 1, "", now).effectiveRoutes().get(0).tlsHost);
    }

    @Test public void checkoutQuantityAndTierArithmetic() throws Exception {
        // Of these four tiers only 5 → 1.5 and 10 → 2 are valid: "3x" is not a number and a
        // discount of -1 is negative.
        JSONArray tiers = new JSONArray().put(new JSONObject().put("threshold", "5").put("discount", "1.5")).put(new JSONObject().put("threshold", "10").put("discount", "2"))
            .put(new JSONObject().put("threshold", "3x").put("discount", "9")).put(new JSONObject().put("threshold", "2").put("discount", "-1"));
        JSONObject product = new JSONObject().put("priceValue", "10").put("prices", tiers);
        // The ladder text lists only the two valid tiers, in threshold order.
        assertEquals("5 份起每份减 ¥1.5；10 份起每份减 ¥2（以服务器结算为准）", NativePurchaseDialog.ladderText(product));   // only the tiers pricing honours
        // A threshold of 0 is skipped as well.
        tiers.put(new JSONObject().put("threshold", "0").put("discount", "9"));
        // Below the first threshold the base price of 10 applies; at 5 units it is 10 − 1.5 = 8.5.
        // compareTo is used so that scale does not matter.
        assertEquals(0, new java.math.BigDecimal("10").compareTo(NativePurchaseDialog.unitPrice(product, 4)));   // malformed tiers skipped
        assertEquals(0, new java.math.BigDecimal("8.5").compareTo(NativePurchaseDialog.unitPrice(product, 5)));
        // Six units cost 6 × 8.5 = 51.00; ten reach the second tier, 10 × (10 − 2) = 80.00, always
        // written with two decimals.
        assertEquals("51.00", NativePurchaseDialog.payable(product, 6)); assertEquals("80.00", NativePurchaseDialog.payable(product, 10));
        // 1.001 rounds up to 1.01, not down to 1.00.
        assertEquals("1.01", NativePurchaseDialog.payable(new JSONObject().put("priceValue", "1.001"), 1));    // cents rounded up
        // A quantity of 0 is refused.
        refused("请输入有效数量", () -> NativePurchaseDialog.payable(product, 0));
        // A tier whose discount equals the price of 2 is refused as invalid instead of being
        // skipped.
        refused("阶梯价格无效", () -> NativePurchaseDialog.unitPrice(new JSONObject().put("priceValue", "2").put("prices", new JSONArray().put(new JSONObject().put("threshold", "1").put("discount", "2"))), 1));
        // Without priceValue the unit price cannot be worked out, and the call is refused.
        refused("商品单价未加载", () -> NativePurchaseDialog.unitPrice(new JSONObject(), 1));
        // The starting quantity is the minimum or default raised to the next multiple of the step:
        // minimum 3 with step 5 gives 5, default 7 with quantity_step 5 gives 10.
        assertEquals(5, NativePurchaseDialog.initialQuantity(new JSONObject().put("minQuantity", 3).put("quantityStep", 5)));
        assertEquals(10, NativePurchaseDialog.initialQuantity(new JSONObject().put("defaultQuantity", 7).put("quantity_step", 5)));
        // When both step keys are present, quantityStep wins: minimum 3 with step 2 gives 4, not
        // 5.
        assertEquals(4, NativePurchaseDialog.initialQuantity(new JSONObject().put("minQuantity", 3).put("quantityStep", 2).put("quantity_step", 5)));
        // adjusted takes the quantity, a change, the bounds and the step, and lands on a multiple
        // of the step inside the bounds: 12 + 5 = 17 goes up to 20, and 7 − 5 = 2 goes to 5, the
        // lowest multiple of 5 at or above 1.
        assertEquals(20, NativePurchaseDialog.adjusted(12, 5, 1, 23, 5)); assertEquals(5, NativePurchaseDialog.adjusted(7, -5, 1, 23, 5));
        // 12 − 1 = 11 goes down to 10; 20 + 5 = 25 is above 23, so 20 stays.
        assertEquals(10, NativePurchaseDialog.adjusted(12, -1, 1, 23, 5)); assertEquals(20, NativePurchaseDialog.adjusted(20, 5, 1, 23, 5));
        assertEquals(3, NativePurchaseDialog.adjusted(3, 1, 6, 9, 5));                                                // no multiple of 5 in 6..9: unchanged
    }

    /**
     * The storefront return handler is built from the site origin, a relay URL and an extra
     * landing URL; the other targets get null for the last two.
     */
    @Test public void paymentReturnClassifiesOnlyTrustedRelayAndTargetLandings() {
        PaymentReturn store = new PaymentReturn(PaymentReturn.Target.STOREFRONT, "https://shop.example", "https://pay.example/payments/epay/return", "https://m.shop2.example/orders/query");
        // RELAY means the payments return path on the site or the configured relay; LANDING means
        // an order page on the site or the configured landing. Host case is ignored and the
        // default port may be written out; plain http, another port, user info, a fragment, a
        // lookalike host, the relay host with an order path, another path on the landing host,
        // text that is not a URL, and null all give NONE.
        Object[][] cases = {{"https://shop.example/payments/epay/return?trade_no=T1", "RELAY"}, {"https://pay.example/payments/epay/return?x=1", "RELAY"},
            {"https://SHOP.example/orders/ABC_1-2", "LANDING"}, {"https://shop.example:443/orders/query", "LANDING"}, {"https://m.shop2.example/orders/query", "LANDING"},
            {"https://shop.example/orders/a.b", "NONE"}, {"https://shop.example/panel/ledger", "NONE"}, {"http://shop.example/orders/query", "NONE"},
            {"https://shop.example:8443/orders/query", "NONE"}, {"https://u@shop.example/orders/query", "NONE"}, {"https://shop.example/orders/query#x", "NONE"},
            {"https://evil.example/orders/query", "NONE"}, {"https://shop.example.evil.example/payments/epay/return", "NONE"}, {"https://pay.example/orders/query", "NONE"},
            {"https://m.shop2.example/orders/other", "NONE"}, {"not a url", "NONE"}, {null, "NONE"}};
        // The URL text is the assertion message, so a failing case names itself; null prints as
        // "null".
        for (Object[] c : cases) assertEquals(String.valueOf(c[0]), c[1], store.classify((String) c[0]).name());
        // For each target the first two paths must land and the third must not, and the payments
        // return path is a relay for every target.
        String[][] targets = {{"ACCOUNT_ORDER", "/panel/orders", "/panel/orders/12", "/panel/orders/ab"}, {"RECHARGE", "/panel/ledger", "/panel/recharge", "/panel/orders"},
            {"REGISTRATION", "/site/register/result/T-1", "/site/register/result/T_2", "/site/register/result/"}, {"STOREFRONT", "/orders/query", "/orders/T1", "/panel/ledger"}};
        for (String[] t : targets) { PaymentReturn r = new PaymentReturn(PaymentReturn.Target.valueOf(t[0]), "https://shop.example", null, null);
            assertEquals(t[0], PaymentReturn.Route.LANDING, r.classify("https://shop.example" + t[1])); assertEquals(t[0], PaymentReturn.Route.LANDING, r.classify("https://shop.example" + t[2]));
            assertEquals(t[0], PaymentReturn.Route.NONE, r.classify("https://shop.example" + t[3])); assertEquals(t[0], PaymentReturn.Route.RELAY, r.classify("https://shop.example/payments/epay/return")); }
        // A site set up with plain http trusts no URL, not even the https one on the same host.
        PaymentReturn plain = new PaymentReturn(PaymentReturn.Target.STOREFRONT, "http://shop.example", null, null);   // a non-https site trusts nothing
        assertEquals(PaymentReturn.Route.NONE, plain.classify("https://shop.example/orders/query")); assertFalse(plain.trusted("https://shop.example/"));
        // trusted covers only the site origin, not the relay host.
        assertTrue(store.trusted("https://shop.example/x")); assertFalse(store.trusted("https://pay.example/payments/epay/return"));
        // A trade number is made of letters, digits, '-' and '_' and is 1 to 128 characters long;
        // null, empty, space, slash, non-ASCII text and 129 characters are refused.
        assertTrue(PaymentReturn.trade("A-b_9")); assertTrue(PaymentReturn.trade("x".repeat(128)));
        for (String bad : new String[]{null, "", "a b", "a/b", "订单", "x".repeat(129)}) assertFalse(String.valueOf(bad), PaymentReturn.trade(bad));
    }

    /**
     * Parses one Set-Cookie value and keeps its first cookie.
     */
    static HttpCookie cookie(String header) { return HttpCookie.parse(header).get(0); }
    /**
     * Builds a reply header map whose lower-case set-cookie key holds several values.
     */
    static Map<String, List<String>> setCookies(String... values) { return Map.of("set-cookie", Arrays.asList(values)); }
    /**
     * Splits a Cookie header on "; " into a sorted set so that order does not matter; an empty
     * header gives an empty set.
     */
    static Set<String> sent(String header) { return header.isEmpty() ? new TreeSet<>() : new TreeSet<>(Arrays.asList(header.split("; "))); }
    static Set<String> set(String... values) { return new TreeSet<>(Arrays.asList(values)); }

    /**
     * Device cookies must match the origin exactly and carry fixed attributes; the jar keeps
     * ordinary cookies for the origin host and its paths and saves them.
     */
    @Test public void deviceCookiesAndTheJarAcceptOnlyCanonicalCookiesForTheOriginHost() throws Exception {
        long now = 1_000_000L; URI api = URI.create("https://shop.example/api/storefront/home");
        // The attributes a device cookie needs: Path=/, Secure, HttpOnly, a Domain equal to the
        // site host, and a Max-Age.
        String attrs = "; Path=/; Secure; HttpOnly; Domain=shop.example; Max-Age=60";
        DeviceOrderCredentials device = new DeviceOrderCredentials();
        assertTrue(device.receive(cookie("shop_device_id=dev-1" + attrs), now));
        // A leading dot on Domain is accepted, and the huge Max-Age is capped.
        assertTrue(device.receive(cookie("shop_browser_fingerprint=fp.2; Path=/; Secure; HttpOnly; Domain=.shop.example; Max-Age=99999999999"), now));
        // append adds the stored device cookies after the given header, joined by "; ", in the
        // order they were received.
        assertEquals("sid=1; shop_device_id=dev-1; shop_browser_fingerprint=fp.2", device.append(api, "sid=1", now));
        // encoded stores a cookie as "until:value"; the cap puts until at 365 × 86,400,000 =
        // 31,536,000,000 ms after now.
        assertEquals((now + 31_536_000_000L) + ":fp.2", device.encoded("shop_browser_fingerprint", now));          // Max-Age capped at a year
        // At now + 60,000 ms the device id's Max-Age=60 has run out, so it is no longer sent.
        assertEquals("shop_browser_fingerprint=fp.2", device.append(api, "", now + 60_000));                         // the device id's 60 s are over
        // For plain http, another port, a subdomain, user info or a lookalike host, append returns
        // the header unchanged.
        for (String other : new String[]{"http://shop.example/", "https://shop.example:8443/", "https://api.shop.example/", "https://u@shop.example/", "https://shop.example.evil.example/"})
            assertEquals(other, "x", device.append(URI.create(other), "x", now));
        // Max-Age=0 is accepted and deletes the stored device id.
        assertTrue(device.receive(cookie("shop_device_id=dev-1; Path=/; Secure; HttpOnly; Domain=shop.example; Max-Age=0"), now));   // Max-Age=0 deletes
        assertEquals("shop_browser_fingerprint=fp.2", device.append(api, "", now));
        // Each header breaks one rule: no Path, Path not /, no Secure, no HttpOnly, no Domain, a
        // Domain that only shares trailing letters with the host, a bare top-level name, another
        // host, no Max-Age, and a name that is not a device cookie.
        String[] refusedHeaders = {"shop_device_id=v; Secure; HttpOnly; Domain=shop.example; Max-Age=60", "shop_device_id=v; Path=/api; Secure; HttpOnly; Domain=shop.example; Max-Age=60",
            "shop_device_id=v; Path=/; HttpOnly; Domain=shop.example; Max-Age=60", "shop_device_id=v; Path=/; Secure; Domain=shop.example; Max-Age=60",
            "shop_device_id=v; Path=/; Secure; HttpOnly; Max-Age=60", "shop_device_id=v; Path=/; Secure; HttpOnly; Domain=hop.example; Max-Age=60",
            "shop_device_id=v; Path=/; Secure; HttpOnly; Domain=example; Max-Age=60", "shop_device_id=v; Path=/; Secure; HttpOnly; Domain=other.example; Max-Age=60",
            "shop_device_id=v; Path=/; Secure; HttpOnly; Domain=shop.example", "sid=v" + attrs};
        for (String header : refusedHeaders) assertFalse(header, new DeviceOrderCredentials().receive(cookie(header), now));
        // Values with a space, quote, comma, semicolon, backslash or non-ASCII text, or longer
        // than 4096 characters, are refused; exactly 4096 characters is accepted.
        for (String value : new String[]{"a b", "a\"b", "a,b", "a;b", "a\\b", "设备", "x".repeat(4097)}) { HttpCookie bad = cookie("shop_device_id=v" + attrs); bad.setValue(value);
            assertFalse(value, new DeviceOrderCredentials().receive(bad, now)); }
        HttpCookie longest = cookie("shop_device_id=v" + attrs); longest.setValue("x".repeat(4096)); assertTrue(new DeviceOrderCredentials().receive(longest, now));
        // Another origin takes host-only device cookies and refuses shop.example's domain.
        assertTrue(new DeviceOrderCredentials(URI.create("https://store.example")).receive(cookie("shop_device_id=s1; Path=/; Secure; HttpOnly; Max-Age=60"), now));
        assertFalse(new DeviceOrderCredentials(URI.create("https://store.example")).receive(cookie("shop_device_id=s1" + attrs), now));

        // Both preference files are cleared first, so nothing left from earlier runs reaches the
        // jar.
        SharedPreferences jarPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules_jar", 0), devicePrefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules_device", 0);
        jarPrefs.edit().clear().commit(); devicePrefs.edit().clear().commit();
        URI site = URI.create("https://shop.example"), panel = URI.create("https://shop.example/panel/home");
        NativeCookies jar = new NativeCookies(jarPrefs, devicePrefs, site);
        // before and after bracket the receive calls, so the computed expiry times can be checked
        // against that window.
        long before = System.currentTimeMillis();
        // One reply holds a session sid, keep with an hour, year to be capped, panel limited to
        // /panel, two cookies for a foreign or bare domain, one deleted on arrival, and a device
        // cookie; the generation argument ties the reply to the jar's current generation.
        jar.receive(api, setCookies("sid=1; Path=/", "keep=2; Max-Age=3600; Domain=.shop.example", "year=3; Max-Age=99999999999", "panel=4; Path=/panel", "evil=5; Domain=other.example",
            "tld=6; Domain=example", "gone=7; Max-Age=0", "shop_device_id=dev-1" + attrs), jar.generation());
        // Replies from a subdomain or over plain http store nothing.
        jar.receive(URI.create("https://api.shop.example/"), setCookies("sub=8"), jar.generation());
        jar.receive(URI.create("http://shop.example/"), setCookies("plain=9"), jar.generation());
        long after = System.currentTimeMillis();
        Set<String> base = set("sid=1", "keep=2", "year=3", "shop_device_id=dev-1");
        // Requests to the API path get the four root-path cookies, with the device cookie last.
        assertEquals(base, sent(jar.header(api))); assertTrue(jar.header(api).endsWith("; shop_device_id=dev-1"));
        // Under /panel the path-limited cookie is added.
        Set<String> inPanel = new TreeSet<>(base); inPanel.add("panel=4"); assertEquals(inPanel, sent(jar.header(panel)));
        // The subdomain and plain http get an empty header.
        assertEquals("", jar.header(URI.create("https://api.shop.example/api"))); assertEquals("", jar.header(URI.create("http://shop.example/api")));
        // A session cookie lives 30 days, keep its 3600 s, year is capped at 365 days, and panel
        // is a session cookie as well.
        long[] lifetimes = {30L * 86_400_000L, 3_600_000L, 365L * 86_400_000L, 30L * 86_400_000L}; String[] names = {"sid", "keep", "year", "panel"};   // session 30 days, Max-Age, capped at a year
        JSONArray saved = new JSONArray(jarPrefs.getString("jar", "[]")); Map<String, Long> until = new java.util.HashMap<>();
        for (int j = 0; j < saved.length(); j++) until.put(saved.getJSONObject(j).getString("name"), saved.getJSONObject(j).getLong("until"));
        // The saved list holds exactly the four jar cookies: the device cookie is not in it, and
        // evil, tld and gone were never stored.
        assertEquals(set(names), until.keySet());
        // Each until must fall between before and after plus that cookie's lifetime.
        for (int i = 0; i < names.length; i++) assertTrue(names[i] + " until " + until.get(names[i]), until.get(names[i]) >= before + lifetimes[i] && until.get(names[i]) <= after + lifetimes[i]);
        // A new jar over the same preferences sends the same cookies, the device one included.
        NativeCookies reloaded = new NativeCookies(jarPrefs, devicePrefs, site);                                // persisted, device cookie included
        assertEquals(base, sent(reloaded.header(api)));
        // An empty value with Max-Age=0 removes sid.
        reloaded.receive(api, setCookies("sid=; Path=/; Max-Age=0"), reloaded.generation()); base.remove("sid=1"); assertEquals(base, sent(reloaded.header(api)));
        // A reply tagged with the generation read before clear is ignored, so the header stays
        // empty.
        long observed = reloaded.generation(); reloaded.clear(); reloaded.receive(api, setCookies("late=1"), observed);   // a reply from before clear is dropped
        assertEquals("", reloaded.header(api));
    }

    /**
     * Changes a fresh feed in place for one refusal case.
     */
    interface Edit { void on(JSONObject feed) throws Exception; }
    /**
     * A valid feed: schema 1, the expected tenant, revision 7 and two items with seq 3 and 7; the
     * extra top-level key is tolerated.
     */
    static JSONObject feed() throws Exception {
        JSONArray items = new JSONArray();
        // Titles start with a space so decode's trimming can be seen; each item expires
        // 604,800,000 ms, seven days, after it is published.
        for (long seq : new long[]{3, 7}) items.put(new JSONObject().put("seq", seq).put("published_at_ms", 1_767_225_600_000L).put("expires_at_ms", 1_767_830_400_000L)
            .put("title", " 维护通知 " + seq).put("summary", "今晚维护").put("body", "第一行\n第二行"));
        return new JSONObject().put("schema", 1).put("tenant", "weilan-889").put("revision", 7).put("items", items).put("extra", "ignored");
    }
    static JSONObject item(JSONObject feed, int index) throws Exception { return feed.getJSONArray("items").getJSONObject(index); }

    @Test public void announcementFeedDecodesOnlyTheExactShape() throws Exception {
        // decode returns items with the highest seq first and trims titles, while bodies keep
        // their newline.
        NativeMerchantNotices.Feed decoded = NativeMerchantNotices.decode(feed());
        assertEquals(7, decoded.revision); assertEquals(2, decoded.items.size()); assertEquals(7, decoded.items.get(0).seq); assertEquals(3, decoded.items.get(1).seq);
        assertEquals("维护通知 7", decoded.items.get(0).title); assertEquals("第一行\n第二行", decoded.items.get(0).body);
        // An empty item list decodes to no items.
        assertEquals(0, NativeMerchantNotices.decode(feed().put("items", new JSONArray())).items.size());
        // Twenty items with seq 1 to 20 and revision 20 are accepted.
        JSONObject twenty = feed(); JSONArray many = new JSONArray(); for (int i = 1; i <= 20; i++) many.put(new JSONObject(item(twenty, 0).toString()).put("seq", i)); twenty.put("revision", 20).put("items", many);
        assertEquals(20, NativeMerchantNotices.decode(twenty).items.size());
        // Each edit breaks one rule: schema must be the integer 1; tenant must be present and
        // match; revision must be positive and not too large; items must be an array of at most
        // 20; seqs must be distinct, numbers, and not above the revision of 7; publication must
        // come before expiry, and expiry is required; titles are at most 60 characters, not blank
        // and on one line; summaries have no bidi control characters; bodies have no CR or tab,
        // are at most 2000 characters, and are text.
        Edit[] bad = {f -> f.put("schema", 2), f -> f.put("schema", "1"), f -> f.put("schema", 1.0), f -> f.remove("tenant"), f -> f.put("tenant", "weilan-890"),
            f -> f.put("revision", 0), f -> f.put("revision", 9_007_199_254_740_992L), f -> f.remove("items"), f -> f.put("items", new JSONObject()),
            f -> { JSONArray more = new JSONArray(); for (int i = 1; i <= 21; i++) more.put(new JSONObject(item(f, 0).toString()).put("seq", i)); f.put("revision", 21).put("items", more); },
            f -> item(f, 1).put("seq", 3), f -> item(f, 1).put("seq", 8), f -> item(f, 0).put("seq", "3"), f -> item(f, 0).put("published_at_ms", 1_767_830_400_000L),
            f -> item(f, 0).remove("expires_at_ms"), f -> item(f, 0).put("title", "x".repeat(61)), f -> item(f, 0).put("title", "   "), f -> item(f, 0).put("title", "a\nb"),
            f -> item(f, 0).put("summary", "a\u202eb"), f -> item(f, 0).put("summary", "a\u2066b"), f -> item(f, 0).put("body", "a\rb"), f -> item(f, 0).put("body", "a\tb"),
            f -> item(f, 0).put("body", "x".repeat(2001)), f -> item(f, 0).put("body", 5)};
        // Every broken feed must throw JSONException; any other exception escapes and fails the
        // test.
        for (int i = 0; i < bad.length; i++) { JSONObject f = feed(); bad[i].on(f);
            try { NativeMerchantNotices.decode(f); fail("feed edit " + i + " accepted: " + f); } catch (org.json.JSONException expected) { } }
    }

    /**
     * Parses a raw reply from a byte stream for one request method and a body size limit.
     */
    static LogicalHttps.Response http(byte[] raw, String method, int limit) throws Exception { return LogicalHttps.parse(new ByteArrayInputStream(raw), method, limit); }
    /**
     * The string form uses ISO-8859-1 so each char becomes one byte, with GET and a limit of 1000.
     */
    static LogicalHttps.Response http(String raw) throws Exception { return http(raw.getBytes(StandardCharsets.ISO_8859_1), "GET", 1000); }
    /**
     * Joins a header block and a binary body, for gzip bodies that cannot pass through a String.
     */
    static byte[] join(String head, byte[] body) { byte[] h = head.getBytes(StandardCharsets.ISO_8859_1), all = Arrays.copyOf(h, h.length + body.length); System.arraycopy(body, 0, all, h.length, body.length); return all; }

    @Test public void httpRepliesAreFramedStrictly() throws Exception {
        // Content-Length 5 must read exactly "hello" and leave the rest in the stream, so a reused
        // connection starts at the next reply.
        ByteArrayInputStream stream = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nX-A: 1\r\nx-a: 2\r\n\r\nhelloNEXT".getBytes(StandardCharsets.ISO_8859_1));
        LogicalHttps.Response fixed = LogicalHttps.parse(stream, "GET", 1000);
        // Header names are lower-cased, and repeated ones are collected in order.
        assertEquals(200, fixed.status); assertEquals("hello", fixed.body); assertEquals(List.of("1", "2"), fixed.headers.get("x-a")); assertTrue(fixed.reusable); assertEquals('N', stream.read());
        // Transfer-Encoding is matched regardless of case, chunk extensions and trailers are
        // skipped, and the second chunk of 7 bytes is one space plus two 3-byte UTF-8 characters.
        stream = new ByteArrayInputStream("HTTP/1.1 201\r\nTransfer-Encoding: Chunked\r\n\r\n5;ext=1\r\nhello\r\n7\r\n 世界\r\n0\r\nTrailer: x\r\n\r\nNEXT".getBytes(StandardCharsets.UTF_8));
        LogicalHttps.Response chunked = LogicalHttps.parse(stream, "GET", 1000);
        assertEquals(201, chunked.status); assertEquals("hello 世界", chunked.body); assertTrue(chunked.reusable); assertEquals('N', stream.read());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream(); try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) { gzip.write("{\"ok\":true}".getBytes(StandardCharsets.UTF_8)); }
        // A gzip Content-Encoding is decoded before the body is returned.
        assertEquals("{\"ok\":true}", http(join("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + zipped.size() + "\r\n\r\n", zipped.toByteArray()), "GET", 1000).body);
        ByteArrayOutputStream bomb = new ByteArrayOutputStream(); try (GZIPOutputStream gzip = new GZIPOutputStream(bomb)) { gzip.write(new byte[5000]); }
        // 5000 zero bytes compress far below 1000 bytes but decode past the limit, so the limit
        // applies to decoded bytes.
        refused("Body too large", () -> http(join("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + bomb.size() + "\r\n\r\n", bomb.toByteArray()), "GET", 1000));   // limit counts decoded bytes
        // An HTTP/1.0 reply is not reusable.
        LogicalHttps.Response old = http("HTTP/1.0 404 Not Found\r\nContent-Length: 2\r\n\r\nno"); assertEquals(404, old.status); assertEquals("no", old.body); assertFalse(old.reusable);
        // Without a length or chunking the body runs to the end of the stream, and the connection
        // cannot be reused.
        LogicalHttps.Response untilClose = http("HTTP/1.1 200 OK\r\n\r\nall of it"); assertEquals("all of it", untilClose.body); assertFalse(untilClose.reusable);
        // A close token anywhere in Connection prevents reuse.
        assertFalse(http("HTTP/1.1 200 OK\r\nConnection: keep-alive, close\r\nContent-Length: 0\r\n\r\n").reusable);
        // A 204 reply and a reply to HEAD have no body, whatever Content-Length says.
        assertEquals("", http("HTTP/1.1 204 No Content\r\nContent-Length: 5\r\n\r\n").body);
        assertEquals("", http("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), "HEAD", 1000).body);
        // Only HTTP/1.x with a three-digit status is accepted.
        refused("Invalid HTTP response", () -> http("HTTP/2 200 OK\r\n\r\n")); refused("Invalid HTTP response", () -> http("HTTP/1.1 20 OK\r\n\r\n"));
        // Bare LF line endings are refused.
        refused("Invalid HTTP header byte", () -> http("HTTP/1.1 200 OK\nContent-Length: 0\n\n"));
        // Interim 1xx replies are refused rather than skipped.
        refused("Interim HTTP response unsupported", () -> http("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n"));
        // Folded header continuation lines are refused.
        refused("Invalid HTTP header", () -> http("HTTP/1.1 200 OK\r\nX-A: 1\r\n folded: 2\r\nContent-Length: 0\r\n\r\n"));
        // Transfer-Encoding together with Content-Length, or a coding besides chunked in
        // Transfer-Encoding, is ambiguous.
        refused("Ambiguous transfer framing", () -> http("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Length: 5\r\n\r\n5\r\nhello\r\n0\r\n\r\n"));
        refused("Ambiguous transfer framing", () -> http("HTTP/1.1 200 OK\r\nTransfer-Encoding: gzip, chunked\r\n\r\n0\r\n\r\n"));
        // A repeated Content-Length is refused even when both values agree.
        refused("Duplicate framing header", () -> http("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nContent-Length: 2\r\n\r\nok"));
        // Chunk sizes must be hex, and each chunk's data must be followed directly by CRLF.
        refused("Invalid chunk size", () -> http("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\nhello\r\n0\r\n\r\n"));
        refused("Invalid chunk terminator", () -> http("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhelloX\r\n0\r\n\r\n"));
        refused("Invalid content length", () -> http("HTTP/1.1 200 OK\r\nContent-Length: -1\r\n\r\n"));
        // A declared length over the limit is refused before any body is read, which is why the
        // empty body here is not reported as truncated.
        refused("Body too large", () -> http("HTTP/1.1 200 OK\r\nContent-Length: 1001\r\n\r\n"));
        refused("Truncated HTTP body", () -> http("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nshort"));
        refused("Unsupported content encoding", () -> http("HTTP/1.1 200 OK\r\nContent-Encoding: br\r\nContent-Length: 2\r\n\r\nok"));
    }

    @Test public void panelCatalogAndPagerRules() {
        // keyword trims and lower-cases its input, and null gives an empty string.
        assertEquals("", PanelMobileRules.keyword(null)); assertEquals("vip 月卡", PanelMobileRules.keyword("  VIP 月卡 "));
        // With a keyword, the product's text fields alone decide, whatever ids are chosen.
        assertTrue(PanelMobileRules.catalogMatch("vip", 0, 9, 0, 5, "VIP 月卡", null));                // a keyword overrides the category
        // Non-empty fields are joined by single spaces before matching, so "a b" finds fields A
        // and B with an empty and a null field between them.
        assertTrue(PanelMobileRules.catalogMatch("a b", 0, 0, 0, 5, "A", "", null, "B"));             // empty fields skipped, joined by one space
        assertFalse(PanelMobileRules.catalogMatch("x", 0, 5, 0, 5, "VIP"));
        // With no keyword, zeros in the second and third places select everything; a nonzero
        // second value matches when either of the product's two ids equals it, and a nonzero third
        // value must equal the product's last id.
        assertTrue(PanelMobileRules.catalogMatch("", 2, 5, 2, 5)); assertFalse(PanelMobileRules.catalogMatch("", 2, 5, 2, 6));   // a category beats the parent
        assertTrue(PanelMobileRules.catalogMatch("", 0, 0, 3, 4)); assertTrue(PanelMobileRules.catalogMatch("", 2, 0, 2, 4));
        assertTrue(PanelMobileRules.catalogMatch("", 2, 0, 0, 2)); assertFalse(PanelMobileRules.catalogMatch("", 2, 0, 3, 4));
        int[] parents = {0, 1, 2, 3};
        // A nonzero current parent found in the list is kept; otherwise the first entry the
        // predicate accepts is chosen, then the first nonzero entry, and 0 only when it is the
        // only entry.
        assertEquals(3, PanelMobileRules.defaultCatalogParent(3, parents, v -> v == 2)); assertEquals(2, PanelMobileRules.defaultCatalogParent(9, parents, v -> v == 2));
        assertEquals(1, PanelMobileRules.defaultCatalogParent(0, parents, v -> false)); assertEquals(0, PanelMobileRules.defaultCatalogParent(0, new int[]{0}, v -> true));
        int[] children = {0, 5, 7};
        // Pins the child chosen for each combination of current parent, current child, list and
        // flag; with the list {0} the only result is 0.
        assertEquals(0, PanelMobileRules.defaultCatalogChild(0, 7, children, false)); assertEquals(7, PanelMobileRules.defaultCatalogChild(4, 7, children, false));
        assertEquals(0, PanelMobileRules.defaultCatalogChild(4, 4, children, true)); assertEquals(5, PanelMobileRules.defaultCatalogChild(4, 4, children, false));
        assertEquals(5, PanelMobileRules.defaultCatalogChild(4, 9, children, true)); assertEquals(0, PanelMobileRules.defaultCatalogChild(4, 0, new int[]{0}, false));
        // pages rounds up, so 21 rows at 10 per page give 3, and never returns less than 1, even
        // for 0 rows.
        assertEquals(3, PanelMobileRules.pages(21, 10)); assertEquals(2, PanelMobileRules.pages(20, 10)); assertEquals(1, PanelMobileRules.pages(1, 10)); assertEquals(1, PanelMobileRules.pages(0, 10));
        // clampPage keeps a page within 1 to pages and treats 0 pages as one.
        assertEquals(3, PanelMobileRules.clampPage(5, 3)); assertEquals(1, PanelMobileRules.clampPage(0, 3)); assertEquals(1, PanelMobileRules.clampPage(2, 0)); assertEquals(2, PanelMobileRules.clampPage(2, 3));
    }

    /** The text of every visible view under root, one per line, buttons as [label]. */
    static String drawn(View root) {
        // Starts with a newline so that every line, the first included, can be matched as "\n…\n".
        StringBuilder out = new StringBuilder("\n"); collect(root, out); return out.toString();
    }
    private static void collect(View view, StringBuilder out) {
        // An invisible view hides its whole subtree, because its children are never visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, and Buttons are bracketed so assertions can tell an action from
        // plain text with the same words.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
        // Depth-first in child order, the order the assertions expect lines in.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Renders each fixture inside a real MainActivity and checks which actions and notices its
     * state allows.
     */
    @Test public void orderFixturesShowOnlyTheActionsTheirStateAllows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] names = {"pending", "completed", "delivered", "replacement", "parsed_history", "processing", "rich_delivery", "refunded", "missing_payment"};
        java.util.Map<String, String> shown = new java.util.HashMap<>();
        for (String name : names) { String text = drawn(OrderRenderFixture.render(activity, name)); shown.put(name, text);
            // Every fixture draws refresh followed by contact-service, and none offers a refund by
            // default.
            assertTrue(name, text.contains("\n[刷新]\n[联系客服]\n")); assertFalse(name, text.contains("[申请退款]"));
            // Continue-payment appears only for pending, the missing-payment notice only for
            // missing_payment, and the empty-delivery notice only for completed and refunded.
            assertEquals(name, "pending".equals(name), text.contains("[继续支付]"));
            assertEquals(name, "missing_payment".equals(name), text.contains("未找到可继续支付的支付单，请刷新或联系客服，勿重复下单。"));
            assertEquals(name, "completed".equals(name) || "refunded".equals(name), text.contains("订单已发货，暂无可显示的发货内容")); }   // the completed base has no card
        // The unavailable-replacement state is plain text, not a button.
        assertTrue(shown.get("pending").contains("\n该商品暂不可换号\n")); assertFalse(shown.get("pending").contains("[该商品暂不可换号]"));
        assertTrue(shown.get("delivered").contains("[换号（剩3次）]\n")); assertTrue(shown.get("delivered").contains("\n卡密\nDEMO-INITIAL-001\n密码：demo-pass\n")); assertFalse(shown.get("delivered").contains("已换号"));
        String replaced = shown.get("replacement");
        // The replacement fixture puts the counter line right under its button and lists the
        // current card before the history.
        assertTrue(replaced.contains("[换号（剩2次）]\n已换号 1 次 · 剩余 2 次 · 最近 2026-11-17 12:03:00\n"));
        assertTrue(replaced.contains("\n当前卡密\nDEMO-CURRENT-002\n密码：new-demo-pass\n发放时间：2026-11-17 12:03:00\n历史卡密\nDEMO-INITIAL-001\n"));
        String parsed = shown.get("parsed_history");
        assertTrue(parsed.contains("[换号（剩3次）]\n已换号 1 次 · 剩余 2 次\n")); assertTrue(parsed.contains("\n当前卡密（第1次换号）\nDEMO-PARSED-NEW\n密码：password\n历史卡密\nDEMO-INITIAL-001"));
        // The initial card appears exactly once in the parsed history, and no 【 marker is left in
        // the text.
        assertEquals(1, parsed.split("DEMO-INITIAL-001", -1).length - 1); assertFalse(parsed.contains("【"));
        assertTrue(shown.get("processing").contains("\n供货进度\n处理中 · 35%\n供货商已接单，正在处理\n")); assertTrue(shown.get("processing").contains("订单处理中，等待供货商发货。"));
        assertFalse(shown.get("completed").contains("供货进度"));
        assertTrue(shown.get("rich_delivery").contains("\n发货说明\n2026-11-17 12:02:00\n")); assertTrue(shown.get("rich_delivery").contains("发货完成"));
        assertTrue(shown.get("refunded").contains("\n退款记录\n已退款  ¥ 12.34\n退款单号：FIXTURE-REFUND-001\n"));
        assertFalse(shown.get("missing_payment").contains("支付记录"));
        // Setting can_apply_refund on the delivered detail is enough to add the refund button
        // right after the replacement button.
        JSONObject refundable = OrderRenderFixture.detail("delivered"); refundable.getJSONObject("order").put("can_apply_refund", true);
        assertTrue(drawn(NativeOrderViews.renderFixture(activity, refundable)).contains("[换号（剩3次）]\n[申请退款]\n"));
        // Putting a space into the only payment's trade number removes continue-payment and shows
        // the notice instead.
        JSONObject badTrade = OrderRenderFixture.detail("pending"); badTrade.getJSONArray("payments").getJSONObject(0).put("trade_no", "bad trade");   // no payable payment left
        String unpayable = drawn(NativeOrderViews.renderFixture(activity, badTrade));
        assertFalse(unpayable.contains("[继续支付]")); assertTrue(unpayable.contains("未找到可继续支付的支付单"));
    }
}
