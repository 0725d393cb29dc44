/*
 * Routes WebView HTTPS traffic for the update host through a local port that a StorefrontTunnel
 * provides, and later removes that override. alternate obtains a tunnel from activity.api on
 * activity.io, passing the current tunnel's ip() when one exists. Back on the main thread it
 * installs the proxy override and makes that tunnel active. expire clears the override once the
 * route is invalid or its ten minutes have passed. The static changing flag lets only one install
 * or clear run at a time.
 */
package com.calvilin.client;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.util.function.BooleanSupplier;

/** Owns the temporary public-storefront alternate HTTP route. */
final class StorefrontRoutes {
    private static final long LIFETIME_MS = 10 * 60 * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static StorefrontTunnel active;
    private static boolean changing;
    private static long expiresAt;
    /**
     * Both proxy override and reverse bypass are required; a WebView library without these classes
     * or methods counts as unsupported.
     */
    private static boolean supported() {
        try {
            return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
                    && WebViewFeature.isFeatureSupported(
                    WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS);
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }

    static void alternate(MainActivity activity, BooleanSupplier stillActive,
                          Runnable ready, Runnable failed) {
        if (changing || !supported()) { failed.run(); return; }
        changing = true;
        // Captured before the request, so the old tunnel is retired only after the new override is
        // in place.
        StorefrontTunnel current = active;
        activity.io.execute(() -> {
            StorefrontTunnel next;
            try { next = activity.api.storefrontTunnel(current == null ? null : current.ip()); }
            catch (Exception e) {
                MAIN.post(() -> {
                    changing = false;
                    if (stillActive.getAsBoolean()) failed.run();
                });
                return;
            }
            MAIN.post(() -> {
                // A tunnel that comes back invalid, or after the caller stopped caring, is closed
                // and never installed.
                if (!stillActive.getAsBoolean() || !next.valid()) {
                    changing = false; next.close();
                    if (stillActive.getAsBoolean()) failed.run();
                    return;
                }
                try {
                    ProxyConfig config = new ProxyConfig.Builder()
                            .addProxyRule("http://127.0.0.1:" + next.port(), "https")
                            .addBypassRule("https://" + AppUpdateManifest.HOST + ":443")
                            .setReverseBypassEnabled(true)
                            .build();
                    ProxyController.getInstance().setProxyOverride(
                            config, MAIN::post, () -> {
                                // This runs once WebView has applied the override. Each success
                                // schedules its own expire, and the expiresAt check makes older
                                // scheduled calls do nothing while a newer route is still fresh.
                                changing = false; active = next;
                                if (current != null) current.retire();
                                expiresAt = SystemClock.elapsedRealtime() + LIFETIME_MS;
                                MAIN.postDelayed(StorefrontRoutes::expire, LIFETIME_MS);
                                if (stillActive.getAsBoolean()) ready.run();
                            });
                } catch (LinkageError | RuntimeException e) {
                    changing = false; next.close();
                    failed.run();
                }
            });
        });
    }

    static void expire() {
        // A valid route is kept until expiresAt; an invalid one is cleared on the next call, even
        // before its lifetime ends.
        if (active == null || changing || active.valid()
                && SystemClock.elapsedRealtime() < expiresAt) return;
        changing = true;
        try {
            ProxyController.getInstance().clearProxyOverride(MAIN::post, () -> {
                StorefrontTunnel old = active; active = null;
                changing = false;
                if (old != null) old.retire();
            });
        } catch (RuntimeException | LinkageError e) { changing = false; }
    }

    private StorefrontRoutes() {}
}
