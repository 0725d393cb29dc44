/*
 * Checks and parses a signed route config. verify requires a JSON envelope holding exactly a
 * base64url payload and signature. It checks an RSA SHA-256 signature over the payload bytes, then
 * checks schema, tenant, origins, dates, version and digest against the caller's minimum before
 * building routes, config sources and API prefixes. The constructor is private, so every instance
 * has passed verify. Callers then use effectiveRoutes to pick hosts and requestPath to map
 * application paths onto the configured prefixes.
 */
package com.calvilin.client;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteConfig {
    static final String DOMAIN_CHECK = "/api/storefront/native-domain-check";
    /**
     * Caps the length of the whole envelope text, checked before any JSON parsing.
     */
    static final int MAX_ENVELOPE = 192 * 1024;
    static final String MAIN = "https://store.example";
    static final String TENANT = "weilan-889";
    private static final String FEED = "/.well-known/weilan-client/routes.json";
    private static final String PANEL = "/panel/api";
    private static final String PRIMARY = "primary.example";
    private static final String SECONDARY = "secondary.example";
    private static final String STORE = "/api/storefront";

    /**
     * digest is the unpadded base64url SHA-256 of the payload bytes, the same form verify compares
     * with minimumDigest. envelope keeps the original signed text.
     */
    final long schema, version, issuedAt, expiresAt;
    final String origin, migrateFrom, digest, envelope;
    final List<Route> routes;
    final List<Source> sources;
    final String storefrontPrefix, panelPrefix;

    // Schema 3 configs for the main origin always go through the built-in hosts, plus any routes pinned to an IP.
    List<Route> effectiveRoutes() {
        // This branch returns a new list. Otherwise the unmodifiable routes list itself is
        // returned.
        if (schema == 3 && MAIN.equals(origin)) {
            List<Route> effective = new ArrayList<>();
            effective.add(new Route("primary-25ll", MAIN, null, PRIMARY));
            effective.add(new Route("secondary-mango", MAIN, null, SECONDARY));
            // Configured routes without a connect IP are left out here, so only the two built-in
            // routes serve plain hostname access.
            for (Route route : routes) if (route.ip != null) effective.add(route);
            return effective;
        }
        return routes;
    }

    static List<Source> bootstrapSources() {
        // Both bootstrap sources have no pinned IP. Arrays.asList gives a fixed-size list.
        return Arrays.asList(
                new Source("https://primary.example" + FEED, null),
                new Source("https://secondary.example" + FEED, null));
    }

    /**
     * Only paths under the full namespace with its trailing slash are rewritten. For example, with
     * storefrontPrefix "/v2/shop", "/api/storefront/orders" becomes "/v2/shop/orders", while
     * "/api/storefront" alone is returned unchanged.
     */
    String requestPath(String applicationPath) {
        if (applicationPath.startsWith("/api/storefront/"))
            return storefrontPrefix + applicationPath.substring("/api/storefront".length());
        if (applicationPath.startsWith("/panel/api/"))
            return panelPrefix + applicationPath.substring("/panel/api".length());
        return applicationPath;
    }

    /**
     * Within one config, id is unique, ip is null when connect_ip is absent, and tlsHost defaults
     * to the origin's host.
     */
    static final class Route {
        final String id, origin, ip, tlsHost;
        Route(String id, String origin, String ip, String tlsHost) {
            this.id = id;
            this.origin = origin;
            this.ip = ip;
            this.tlsHost = tlsHost;
        }
    }

    static final class Source {
        final String url, ip;
        Source(String url, String ip) {
            this.url = url;
            this.ip = ip;
        }
    }

    private RouteConfig(long schema, long version, long issuedAt, long expiresAt, String digest,
                        String envelope, List<Route> routes, List<Source> sources,
                        String storefrontPrefix, String panelPrefix, String origin, String migrateFrom) {
        this.schema = schema;
        this.version = version;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.digest = digest;
        this.envelope = envelope;
        this.origin = origin;
        this.migrateFrom = migrateFrom;
        this.routes = Collections.unmodifiableList(routes);
        this.sources = Collections.unmodifiableList(sources);
        this.storefrontPrefix = storefrontPrefix;
        this.panelPrefix = panelPrefix;
    }

    static RouteConfig verify(String text, byte[] publicKeyX509, long minimumVersion,
                              String minimumDigest, long nowSeconds) throws Exception {
        return verify(text, publicKeyX509, minimumVersion, minimumDigest, nowSeconds, false);
    }

    /**
     * Each check throws on failure, so no partly checked config is ever returned. The signature is
     * verified over the raw payload bytes before the payload is decoded as text or parsed, and the
     * digest covers those same bytes.
     */
    static RouteConfig verify(String text, byte[] publicKeyX509, long minimumVersion,
                              String minimumDigest, long nowSeconds, boolean allowExpired)
            throws Exception {
        if (text == null || text.length() > MAX_ENVELOPE)
            throw new IOException("Signed config too large");
        JSONObject envelope = new JSONObject(text);
        // Exactly two keys are allowed, so an envelope with any third key is rejected.
        if (envelope.length() != 2 || !envelope.has("payload") || !envelope.has("signature"))
            throw new IOException("Invalid signature envelope");
        byte[] payload = decode(envelope.getString("payload"), 128 * 1024);
        byte[] signature = decode(envelope.getString("signature"), 1024);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicKeyX509)));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("Route signature rejected");
        // REPORT makes invalid UTF-8 throw instead of being silently replaced.
        String payloadText = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload)).toString();
        JSONObject json = new JSONObject(payloadText);
        long schema = integer(json, "schema");
        String mainOrigin = json.getString("main_origin");
        // The schema must be 1 to 3 and the tenant must equal TENANT. Schemas 1 and 2 must also
        // name MAIN as main_origin; only schema 3 may name another canonical origin.
        if (schema < 1 || schema > 3 || !TENANT.equals(json.getString("tenant"))
                || schema < 3 && !MAIN.equals(mainOrigin))
            throw new IOException("Config schema, tenant or logical origin mismatch");
        validateOrigin(mainOrigin);
        // migrateFrom is an empty string when absent. When present, it needs schema 3, must differ
        // from main_origin and must itself be canonical.
        String migrateFrom = json.optString("device_migrate_from", "");
        if (json.has("device_migrate_from")) {
            if (schema != 3 || mainOrigin.equals(migrateFrom))
                throw new IOException("Invalid device migration source");
            validateOrigin(migrateFrom);
        }
        long version = integer(json, "version");
        long issuedAt = integer(json, "issued_at");
        long expiresAt = integer(json, "expires_at");
        // With nowSeconds 1000, an issued_at of 1250 passes because up to 300 seconds of future
        // skew is allowed, but 1301 is rejected. expires_at must exceed issued_at and, unless
        // allowExpired is set, also now.
        if (version <= 0 || issuedAt <= 0 || expiresAt <= issuedAt || issuedAt > nowSeconds + 300
                || !allowExpired && expiresAt <= nowSeconds)
            throw new IOException("Route config expired, not yet valid or invalid dates");
        String digest = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(payload));
        // With minimumVersion 7, version 6 is rejected, version 7 is accepted only if its digest
        // equals minimumDigest, and version 8 is accepted whatever its digest.
        if (version < minimumVersion || version == minimumVersion && !digest.equals(minimumDigest))
            throw new IOException("Route config rollback/equivocation rejected");
        JSONArray apiRoutes = json.getJSONArray("api_routes");
        JSONArray configSources = json.getJSONArray("config_sources");
        if (apiRoutes.length() < 1 || apiRoutes.length() > 12
                || configSources.length() < 1 || configSources.length() > 12)
            throw new IOException("Invalid route/source count");
        List<Route> routes = new ArrayList<>();
        List<Source> sources = new ArrayList<>();
        Set<String> routeIds = new HashSet<>();
        boolean selectedRoute = false;
        for (int i = 0; i < apiRoutes.length(); i++) {
            JSONObject route = apiRoutes.getJSONObject(i);
            String id = route.getString("id");
            String origin = route.getString("origin");
            // Each route ID must match the pattern and be unique, since routeIds.add returns false
            // on a duplicate. Its port must be the JSON integer 443.
            if (!id.matches("[a-zA-Z0-9_-]{1,48}") || !routeIds.add(id) || integer(route, "port") != 443)
                throw new IOException("Invalid route ID/port");
            URI uri = LogicalHttps.httpsUri(origin, true);
            String ip = optionalIp(route);
            String tlsHost = route.has("tls_host") ? route.getString("tls_host") : uri.getHost();
            if (!tlsHost.equals(LogicalHttps.httpsUri("https://" + tlsHost, true).getHost()))
                throw new IOException("Invalid tls_host");
            routes.add(new Route(id, origin, ip, tlsHost));
            // At least one route's origin string must equal main_origin exactly, or the whole
            // config is rejected.
            if (mainOrigin.equals(origin)) selectedRoute = true;
        }
        if (!selectedRoute)
            throw new IOException("No route for this logical tenant; never migrate cookies automatically");
        for (int i = 0; i < configSources.length(); i++) {
            JSONObject source = configSources.getJSONObject(i);
            String url = source.getString("url");
            // Each source URL needs a non-empty raw path and at most 2048 characters.
            if (LogicalHttps.httpsUri(url, false).getRawPath().isEmpty() || url.length() > 2048)
                throw new IOException("Invalid config source path");
            if (integer(source, "port") != 443) throw new IOException("Config source port must be 443");
            sources.add(new Source(url, optionalIp(source)));
        }
        // api_prefixes under schema 1 is rejected outright rather than ignored.
        if (schema == 1 && json.has("api_prefixes"))
            throw new IOException("API prefixes require schema 2");
        String storefrontPrefix = STORE;
        String panelPrefix = PANEL;
        if (schema >= 2 && json.has("api_prefixes")) {
            JSONObject prefixes = json.getJSONObject("api_prefixes");
            // Only the keys storefront and panel are allowed. For example,
            // {"storefront":…,"admin":…} has length 2 but counts as 1, so it throws.
            if (prefixes.length() != (prefixes.has("storefront") ? 1 : 0)
                    + (prefixes.has("panel") ? 1 : 0)) throw new IOException("Unknown API namespace");
            if (prefixes.has("storefront")) storefrontPrefix = prefix(prefixes.getString("storefront"));
            if (prefixes.has("panel")) panelPrefix = prefix(prefixes.getString("panel"));
            // "/api" with "/api/panel" is rejected, while "/api" with "/apix" is allowed, because
            // the check appends "/".
            if (storefrontPrefix.equals(panelPrefix)
                    || storefrontPrefix.startsWith(panelPrefix + "/")
                    || panelPrefix.startsWith(storefrontPrefix + "/"))
                throw new IOException("Overlapping API namespaces");
        } else {
            storefrontPrefix = STORE;
            panelPrefix = PANEL;
        }
        return new RouteConfig(schema, version, issuedAt, expiresAt, digest, text, routes, sources,
                storefrontPrefix, panelPrefix, mainOrigin, migrateFrom);
    }

    private static String prefix(String value) throws IOException {
        // A prefix has 1 to 5 segments, each starting with a lowercase letter or digit and at most
        // 32 characters long, with 112 characters in total. For example, "/v2/shop" passes, while
        // "/V2" and "/v2/" fail.
        if (value.length() > 112 || !value.matches("(?:/[a-z0-9][a-z0-9_-]{0,31}){1,5}"))
            throw new IOException("Invalid API path prefix");
        return value;
    }

    private static void validateOrigin(String origin) throws IOException {
        if (!origin.equals("https://" + LogicalHttps.httpsUri(origin, true).getHost().toLowerCase(Locale.ROOT)))
            throw new IOException("Noncanonical storefront origin");
    }

    private static long integer(JSONObject json, String name) throws Exception {
        Object value = json.get(name);
        // Only JSON integers pass, so 443.0 or "443" throws. A missing key makes json.get throw.
        if (!(value instanceof Integer) && !(value instanceof Long))
            throw new IOException("Integer required: " + name);
        return ((Number) value).longValue();
    }

    private static String optionalIp(JSONObject json) throws Exception {
        if (!json.has("connect_ip")) return null;
        String ip = json.getString("connect_ip");
        // The result is discarded; the call serves only as a check, and the original string is
        // stored.
        LogicalHttps.publicIp(ip);
        return ip;
    }

    private static byte[] decode(String value, int max) throws IOException {
        // The length bound applies before decoding. The alphabet rules out '=' padding and the
        // standard '+' and '/'.
        if (value.isEmpty() || value.length() > max * 2 || !value.matches("[A-Za-z0-9_-]+"))
            throw new IOException("Noncanonical base64url");
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(value);
            // Re-encoding must reproduce the input, which rejects other spellings of the same
            // bytes.
            if (decoded.length > max || !Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value))
                throw new IOException("Invalid base64url length");
            return decoded;
        } catch (IllegalArgumentException exception) {
            // Decoder errors become IOException, so bad input always surfaces as an IOException
            // here.
            throw new IOException("Invalid base64url", exception);
        }
    }
}
