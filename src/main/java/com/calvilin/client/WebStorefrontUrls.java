/*
 * Classifies URLs for the embedded shop. https() accepts only a hierarchical https URL with a
 * host, no user info, no backslash, and port 443 or none. The host checks build on it to tell
 * storefront, payment and downloadable APK links apart. retryable matches only a GET of the home
 * or resume URL.
 */
package com.calvilin.client;

import java.net.URI;

/** URL checks for the embedded storefront and payment pages. */
final class WebStorefrontUrls {
    static final String ORIGIN = "https://shop.example";
    static final String HOME = ORIGIN + '/';
    static final String RESUME = HOME + "#weilan-payment-resume";

    private WebStorefrontUrls() { }

    static boolean retryable(String method, String url) {
        return "GET".equals(method) && (HOME.equals(url) || RESUME.equals(url));
    }

    /**
     * Returns null instead of throwing on null or unparsable input, so callers test the result
     * directly.
     */
    static URI https(String value) {
        if (value == null || value.indexOf('\\') >= 0) return null;
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.isOpaque() || uri.getHost() == null ||
                    uri.getRawUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443) return null;
            return uri;
        } catch (Exception ignored) { return null; }
    }

    static boolean storefront(String value) {
        URI uri = https(value);
        return uri != null && "shop.example".equalsIgnoreCase(uri.getHost());
    }

    static boolean payment(String value) {
        URI uri = https(value);
        return uri != null && "pay.example".equalsIgnoreCase(uri.getHost());
    }

    static boolean embedded(String value) { return storefront(value) || payment(value); }

    static boolean publicApk(String value) {
        URI uri = https(value);
        // For example, /downloads/weilan-community-2.1.0.apk with no query or fragment matches,
        // while a path with extra segments, a suffix or a query does not.
        return uri != null && storefront(value) && uri.getRawQuery() == null && uri.getRawFragment() == null &&
                uri.getRawPath().matches("/downloads/weilan-community-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk");
    }
}
