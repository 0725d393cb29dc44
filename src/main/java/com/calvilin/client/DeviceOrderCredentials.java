/*
 * Holds two reserved cookies, a device id and a fingerprint, for one HTTPS origin, each as a value
 * plus an absolute expiry in milliseconds. Cookies come in through receive or restore and must
 * pass the canonical checks before they replace a slot. Entries can be saved with encoded and read
 * back with load. append adds the unexpired entries to an outgoing Cookie header, but only for
 * URIs that accepts allows. The two mutable fields are the only state and nothing synchronizes
 * them.
 */
package com.calvilin.client;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Locale;

final class DeviceOrderCredentials {
    static final String DEVICE = "shop_device_id";
    static final String FINGERPRINT = "shop_browser_fingerprint";
    /**
     * Expressed in seconds: 365 × 86,400, one year.
     */
    private static final long MAX_AGE = 31_536_000L;
    private final URI origin;
    private Entry device;
    private Entry fingerprint;

    DeviceOrderCredentials() { this(URI.create("https://shop.example")); }
    DeviceOrderCredentials(URI origin) { this.origin = origin; }

    static boolean reserved(String name) { return DEVICE.equals(name) || FINGERPRINT.equals(name); }

    private boolean canonical(HttpCookie cookie) {
        String domain = cookie.getDomain();
        // For the default origin a Domain attribute is required and must match. Other origins also
        // take host-only cookies with a null or empty domain.
        boolean defaultOrigin = "https://shop.example".equals(origin.toString());
        boolean scoped = defaultOrigin ? domain != null && domainMatches("shop.example", domain)
            : domain == null || domain.isEmpty() || domainMatches(origin.getHost(), domain);
        return reserved(cookie.getName()) && scoped && "/".equals(cookie.getPath()) && cookie.getSecure() && cookie.isHttpOnly();
    }

    static boolean domainMatches(String host, String domain) {
        String normalized = domain.toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
        // Requiring a dot rejects single-label domains. Matching on "." plus the domain keeps
        // "hop.example" from matching host "shop.example".
        return normalized.contains(".") && (host.equals(normalized) || host.endsWith("." + normalized));
    }

    boolean accepts(URI uri) {
        // Only https on the origin's exact host, on the default port, with no user info.
        return "https".equalsIgnoreCase(uri.getScheme()) && origin.getHost().equalsIgnoreCase(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getRawUserInfo() == null;
    }

    boolean receive(HttpCookie cookie, long now) {
        // A negative max-age is refused. A max-age of 0 gives until == now, which restore treats
        // as a deletion.
        if (!canonical(cookie) || cookie.getMaxAge() < 0) return false;
        // For example, max-age 10 gives until = now + 10,000 ms.
        return restore(cookie, now + Math.min(cookie.getMaxAge(), MAX_AGE) * 1000, now);
    }

    boolean restore(HttpCookie cookie, long until, long now) {
        if (!canonical(cookie)) return false;
        // The value is checked only when it will be stored, so an expiring cookie clears its slot
        // whatever its value.
        if (until > now && !validValue(cookie.getValue())) return false;
        Entry value = until > now ? new Entry(cookie.getValue(), until) : null;
        Entry existing = get(cookie.getName());
        // Returns false when nothing would change, for example deleting an empty slot or resending
        // the same value and expiry.
        if (value == null ? existing == null : existing != null && existing.until == value.until && existing.value.equals(value.value)) return false;
        set(cookie.getName(), value); return true;
    }

    // Stored form is "<until>:<value>".
    void load(String name, String value, long now) {
        if (!reserved(name) || value == null) return;
        int separator = value.indexOf(':');
        // Rejects input with no colon or with an empty expiry.
        if (separator <= 0) return;
        try {
            long until = Long.parseLong(value.substring(0, separator));
            String cookieValue = value.substring(separator + 1);
            // Expired or invalid stored values are dropped silently.
            if (until > now && validValue(cookieValue)) set(name, new Entry(cookieValue, until));
        } catch (NumberFormatException ignored) { }
    }

    private static boolean validValue(String value) {
        // The + requires a non-empty value.
        return value != null && value.length() <= 4096 && value.matches("[!#-+\\--:<-\\[\\]-~]+");
    }

    String encoded(String name, long now) {
        Entry entry = get(name); return entry == null || entry.until <= now ? null : entry.until + ":" + entry.value;
    }

    String append(URI uri, String header, long now) {
        // Other URIs get the header back unchanged.
        if (!accepts(uri)) return header;
        StringBuilder cookies = new StringBuilder(header);
        append(cookies, DEVICE, device, now);
        append(cookies, FINGERPRINT, fingerprint, now);
        return cookies.toString();
    }

    void clear() { device = null; fingerprint = null; }

    private static void append(StringBuilder cookies, String name, Entry entry, long now) {
        if (entry != null && entry.until > now) {
            if (cookies.length() > 0) cookies.append("; ");
            cookies.append(name).append('=').append(entry.value);
        }
    }

    /**
     * Any name other than DEVICE maps to the fingerprint slot.
     */
    private Entry get(String name) { return DEVICE.equals(name) ? device : fingerprint; }
    private void set(String name, Entry value) { if (DEVICE.equals(name)) device = value; else fingerprint = value; }

    private static final class Entry {
        final String value; final long until;
        Entry(String value, long until) { this.value = value; this.until = until; }
    }
}
