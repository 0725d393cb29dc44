/*
 * Decides whether a URL reached after a payment belongs to this payment flow. The constructor
 * parses the site origin and the two return URLs once. classify then sorts any later URL into the
 * relay path, a landing page for the chosen Target, or neither. All URL parsing goes through
 * https(), which turns anything outside a strict https form into null. Static helpers check trade
 * numbers, format amounts and map URL schemes to app package names.
 */
package com.calvilin.client;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Locale;

final class PaymentReturn {
    static final int REQUEST = 2109;
    private static final String RELAY = "/payments/epay/return";

    enum Route {NONE, RELAY, LANDING}

    enum Target {
        STOREFRONT("查订单"),
        ACCOUNT_ORDER("查账户订单"),
        RECHARGE("查充值流水"),
        REGISTRATION("查开通结果");

        final String button;
        Target(String button) {this.button = button;}

        static Target parse(String value) {
            // Gives null instead of throwing for a null or unknown name, so callers must check for
            // null.
            try {return valueOf(value);} catch (IllegalArgumentException | NullPointerException error) {return null;}
        }
    }

    private final Target target;
    private final URI site, signed, declared;

    /**
     * Any of the three strings that fails https() is stored as null. A null site makes trusted
     * always false, and a null return URL never matches in sameEndpoint.
     */
    PaymentReturn(Target target, String siteOrigin, String registeredReturn, String declaredReturn) {
        this.target = target;
        site = https(siteOrigin);
        signed = https(registeredReturn);
        declared = https(declaredReturn);
    }

    /**
     * A URL passes if its host equals the site host, or if its host and raw path both equal the
     * signed or declared return URL. The relay path is checked before the target. For example,
     * /payments/epay/return on the site host gives RELAY for any target, while /panel/ledger gives
     * LANDING only for RECHARGE.
     */
    Route classify(String raw) {
        URI uri = https(raw);
        if (uri == null) return Route.NONE;
        String path = uri.getRawPath();
        boolean registered = sameEndpoint(uri, signed) || sameEndpoint(uri, declared);
        if (!trusted(uri) && !registered) return Route.NONE;
        if (RELAY.equals(path)) return Route.RELAY;
        return landsOn(target, path) ? Route.LANDING : Route.NONE;
    }

    boolean trusted(String raw) {return trusted(https(raw));}

    private boolean trusted(URI uri) {return uri != null && sameHost(uri, site);}

    private static boolean landsOn(Target target, String path) {
        if (path == null) return false;
        switch (target) {
            case STOREFRONT: return path.equals("/orders/query") || path.matches("/orders/[A-Za-z0-9_-]+");
            case ACCOUNT_ORDER: return path.matches("/panel/orders(?:/[0-9]+)?");
            case RECHARGE: return path.equals("/panel/ledger") || path.equals("/panel/recharge");
            case REGISTRATION: return path.matches("/site/register/result/[A-Za-z0-9_-]+");
            default: return false;
        }
    }

    private static URI https(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null) return null;
            if (uri.getPort() != -1 && uri.getPort() != 443) return null;
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean sameHost(URI one, URI two) {
        return two != null && one.getHost().equalsIgnoreCase(two.getHost());
    }

    private static boolean sameEndpoint(URI one, URI two) {
        // Raw paths are compared exactly, so a trailing slash or a different percent-encoding
        // counts as a different endpoint.
        return sameHost(one, two) && one.getRawPath().equals(two.getRawPath());
    }

    static boolean trade(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }

    static String displayAmount(String value) {
        // Accepts up to 16 integer digits and up to 6 decimals, and pads to at least two decimals.
        // For example, "12.5" becomes "12.50", "100" strips to 1E+2 and becomes "100.00", and
        // "3.14159" stays "3.14159". Anything else gives an empty string.
        if (value == null || !value.matches("[0-9]{1,16}(?:\\.[0-9]{1,6})?")) return "";
        BigDecimal amount = new BigDecimal(value).stripTrailingZeros();
        return amount.setScale(Math.max(2, amount.scale())).toPlainString();
    }

    static String appPackage(String value) {
        if (value == null) return null;
        // Matches the scheme case-insensitively using Locale.ROOT. An unknown scheme or null gives
        // null.
        switch (value.toLowerCase(Locale.ROOT)) {
            case "weixin": return "com.tencent.mm";
            case "mqq":
            case "mqqapi": return "com.tencent.mobileqq";
            case "alipay":
            case "alipays": return "com.eg.android.AlipayGphone";
            default: return null;
        }
    }
}
