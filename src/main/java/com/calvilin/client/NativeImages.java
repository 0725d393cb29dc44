/*
 * Loads remote images into ImageViews for every screen. A load takes one or two candidate URLs
 * (thumbnail first, then the original): each is fetched on this class's own two-thread pool
 * through api.bytes (a path or an https URL, which api.bytes accepts only on the shop's own
 * origin) or decoded from a data:image/ URL, then downsampled to the screen's larger side and
 * handed to the view with setImageBitmap on the main thread. Each view is tagged with its latest
 * load, so a view that was given another URL meanwhile never receives the older image. A small
 * LRU cache keeps recent bitmaps; cancelPending drops every load not yet delivered, close stops
 * the pool and frees the cache. Failures and unusable URLs are ignored silently.
 */
package com.calvilin.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeImages {
    final MainActivity activity;
    final NativeApi api;
    final ExecutorService pool = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "native-images"); t.setDaemon(true); return t; });
    /** Keyed by URL and sized in bytes: 8 MiB in all. */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); } };
    /**
     * Bumped by cancelPending; a load started under an older value is neither fetched nor
     * delivered. Written on the main thread, read by the pool.
     */
    volatile int epoch;
    volatile boolean closed;

    NativeImages(MainActivity activity, NativeApi api) { this.activity = activity; this.api = api; }

    void load(String url, ImageView target) { start(target, url, null); }

    /** Tries url first and fallbackUrl only when url is missing or fails. */
    void load(String url, ImageView target, String fallbackUrl) { start(target, url, fallbackUrl); }

    /** Empty strings mean missing; the placeholder stays until one of the two loads. */
    void loadProductArtwork(String thumbUrl, String imageUrl, ImageView target, Drawable placeholder) {
        target.setImageDrawable(placeholder); start(target, thumbUrl, imageUrl);
    }

    void cancelPending() { epoch++; }

    void close() { closed = true; epoch++; pool.shutdownNow(); cache.evictAll(); }

    private void start(ImageView target, String first, String second) {
        String[] urls = {usable(first) ? first : null, usable(second) ? second : null};
        Object token = new Object(); target.setTag(token);
        if (closed || (urls[0] == null && urls[1] == null)) return;
        // A cached first choice is shown at once, on the caller's (main) thread.
        Bitmap hit = urls[0] == null ? null : cache.get(urls[0]);
        if (hit != null) { target.setImageBitmap(hit); return; }
        int started = epoch;
        try {
            pool.execute(() -> {
                for (String url : urls) {
                    if (url == null) continue;
                    if (closed || started != epoch) return;
                    Bitmap bitmap = cache.get(url);
                    if (bitmap == null) {
                        try { bitmap = decode(url.startsWith("data:") ? inline(url) : api.bytes(url)); } catch (Exception ignored) { }
                        if (bitmap != null) cache.put(url, bitmap);
                    }
                    if (bitmap == null) continue;
                    Bitmap done = bitmap;
                    activity.handler.post(() -> { if (!closed && started == epoch && target.getTag() == token) target.setImageBitmap(done); });
                    return;
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) { }
    }

    /** Paths (not "//host"), https URLs and data:image/ URLs; api.bytes rejects foreign hosts. */
    private static boolean usable(String url) {
        return url != null && ((url.startsWith("/") && !url.startsWith("//")) || url.startsWith("https://") || url.startsWith("data:image/"));
    }

    /** Only base64 data URLs carry bytes here; any other form yields nothing. */
    private static byte[] inline(String url) {
        int comma = url.indexOf(',');
        if (comma < 0 || !url.substring(0, comma).endsWith(";base64")) return null;
        return Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
    }

    /** Halves the size until both sides fit the screen's larger side (at most 2048 px). */
    private Bitmap decode(byte[] data) {
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int max = Math.min(2048, Math.max(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels));
        int scale = 1; while (options.outWidth / scale > max || options.outHeight / scale > max) scale *= 2;
        options.inJustDecodeBounds = false; options.inSampleSize = scale;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
