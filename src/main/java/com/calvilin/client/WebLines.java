/*
 * Fetches, validates and caches the fallback host list served at a fixed path on HOST, and builds
 * a StorefrontTunnel to the first fallback address that works. refresh fetches through
 * LogicalHttps at most every 5 minutes, or 30 s after a failure. save stores the raw JSON in
 * SharedPreferences only when WebLineList.accepts it over the cached copy. backup gathers
 * candidate hosts from the cache and route config, probes their resolved addresses in staggered
 * parallel tasks, updates the cache from any address that serves a list, and returns a one-hour
 * tunnel to the first address whose home page answers 200.
 */
package com.calvilin.client;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class WebLines {
    private static final String PATH = "/.well-known/storefront-client/web-lines.json";
    private static final String CACHE = "webLinesV1";
    /**
     * Keeps refresh from running two fetches at once; a second caller returns immediately instead
     * of waiting.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    /**
     * Strict parse allowing only the keys revision and hosts, each once, and no trailing content;
     * anything else throws. Revision is taken as its literal text and limited to 1 to 18 digits
     * without a leading zero, so it always fits in a long. A missing revision stays 0 and a
     * missing hosts stays null, both rejected by WebLineList.
     */
    private static WebLineList decode(String body) throws IOException {
        try (JsonReader reader = new JsonReader(new StringReader(body))) {
            reader.setLenient(false);
            long revision = 0;
            List<String> hosts = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("revision") && revision == 0
                        && reader.peek() == JsonToken.NUMBER) {
                    String raw = reader.nextString();
                    if (!raw.matches("[1-9][0-9]{0,17}")) throw new IOException();
                    revision = Long.parseLong(raw);
                } else if (key.equals("hosts") && hosts == null) {
                    hosts = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Capping at 10 while reading stops an oversized array before it is fully
                        // built.
                        if (reader.peek() != JsonToken.STRING || hosts.size() >= 10)
                            throw new IOException();
                        hosts.add(reader.nextString());
                    }
                    reader.endArray();
                } else throw new IOException();
            }
            reader.endObject();
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException();
            return new WebLineList(revision, hosts);
        }
    }

    private static WebLineList cached(SharedPreferences preferences) {
        // Any decode failure yields null, which callers treat as having no cached list.
        try { return decode(preferences.getString(CACHE, "")); }
        catch (Exception ignored) { return null; }
    }

    // Compare revision and store under the same lock so concurrent saves
    // cannot each verify "newer" independently and leave an older cache behind.
    private static synchronized void save(SharedPreferences preferences, String body)
            throws IOException {
        WebLineList incoming = decode(body);
        WebLineList current = cached(preferences);
        if (current != null && !current.accepts(incoming)) throw new IOException("Stale line list");
        // Writes only when the text changed; apply updates the in-memory preferences at once, so
        // the next cached read inside this lock sees the new body.
        if (!body.equals(preferences.getString(CACHE, "")))
            preferences.edit().putString(CACHE, body).apply();
    }

    private static void load(SharedPreferences preferences, String ip) throws IOException {
        LogicalHttps.Response response = new LogicalHttps().execute(
                URI.create("https://" + StorefrontTunnel.HOST), ip, "GET", PATH,
                Collections.singletonMap("Cache-Control", "no-cache"), null, 8 * 1024);
        // Any status but 200 counts as a failure, which refresh turns into the short retry delay.
        if (response.status != 200) throw new IOException("No line feed");
        save(preferences, response.body);
    }

    /**
     * Based on elapsedRealtime, so wall-clock changes do not move the backoff.
     */
    private static volatile long nextFetch;

    static void refresh(SharedPreferences preferences) {
        if (SystemClock.elapsedRealtime() < nextFetch
                || !busy.compareAndSet(false, true)) return;
        try {
            load(preferences, null);
            nextFetch = SystemClock.elapsedRealtime() + 300_000;
        } catch (Exception ignored) { nextFetch = SystemClock.elapsedRealtime() + 30_000; }
        finally { busy.set(false); }
    }

    /**
     * Shared by all backup calls; at most 6 probes run at once and later scheduled ones wait for a
     * free thread.
     */
    private static final ScheduledExecutorService probes = Executors.newScheduledThreadPool(6, work -> {
        Thread thread = new Thread(work, "storefront-line-probe");
        thread.setDaemon(true);
        return thread;
    });

    static StorefrontTunnel backup(SharedPreferences preferences, RouteConfig config,
                                   String excludedIp) throws Exception {
        WebLineList cached = cached(preferences);
        List<String> lines = new ArrayList<>();
        if (cached != null) lines.addAll(cached.hosts);
        if (config != null && ("https://" + StorefrontTunnel.HOST).equals(config.origin)) {
            for (RouteConfig.Route route : config.effectiveRoutes()) {
            if (!config.origin.equals(route.origin)) continue;
            // A route's host name is added only when no list is cached, while a route with an
            // explicit ip for HOST adds that ip, which getAllByName returns unchanged.
            if (route.ip == null && cached == null && !StorefrontTunnel.HOST.equals(route.tlsHost))
                lines.add(route.tlsHost);
            if (route.ip != null && StorefrontTunnel.HOST.equals(route.tlsHost))
                lines.add(route.ip);
            }
        }
        if (lines.isEmpty()) throw new IOException("No fallback");
        Set<String> seen = ConcurrentHashMap.newKeySet();
        // Pre-seeding the excluded address means it is never probed; the set is shared so an
        // address reached through two hosts is probed once.
        if (excludedIp != null) seen.add(excludedIp);
        // Probes start 300 ms apart; the first address that serves the home page wins.
        BlockingQueue<String> success = new LinkedBlockingQueue<>();
        List<Future<?>> tasks = new ArrayList<>();
        int delay = 0;
        try {
            for (String host : lines) {
                tasks.add(probes.schedule(() -> {
                    try {
                        for (InetAddress address : InetAddress.getAllByName(host)) {
                            // Set when the final cancel(true) interrupts a running probe.
                            if (Thread.currentThread().isInterrupted()) return;
                            String ip = address.getHostAddress();
                            try {
                            // The result is discarded; an exception here skips this address
                            // through the inner catch.
                            LogicalHttps.publicIp(ip);
                            if (!seen.add(ip)) continue;
                            LogicalHttps.Response lineResponse;
                            try {
                                lineResponse = new LogicalHttps().execute(
                                        URI.create("https://" + StorefrontTunnel.HOST), ip,
                                        "GET", PATH,
                                        Collections.singletonMap("Cache-Control", "no-cache"),
                                        null, 8 * 1024);
                            } catch (Exception ignored) { continue; }
                            if (lineResponse.status == 200) {
                                // A stale or invalid list makes save throw, which also skips this
                                // address.
                                save(preferences, lineResponse.body);
                                // Skip this address if the new list dropped the host it came from.
                                WebLineList promoted = cached(preferences);
                                if (cached != null && cached.hosts.contains(host)
                                        && promoted != null && !promoted.hosts.contains(host)) {
                                    // Removing the address lets a probe for another host still try
                                    // it.
                                    seen.remove(ip); continue;
                                }
                            } else if (lineResponse.status == 404 && cached == null) {
                                // A missing feed is tolerated only without a cached list.
                            } else continue;
                            // Only a 200 home page makes this address the winner; the body is
                            // capped at 2 MiB.
                            LogicalHttps.Response home = new LogicalHttps().execute(
                                    URI.create("https://" + StorefrontTunnel.HOST), ip,
                                    "GET", "/", Collections.emptyMap(), null, 2048 * 1024);
                            if (home.status == 200) { success.offer(ip); return; }
                            } catch (Exception ignored) {}
                        }
                    } catch (Exception ignored) {
                    } finally { success.offer(""); }
                }, delay, TimeUnit.MILLISECONDS));
                delay += 300;
            }
            // Wait at most 18 s for a positive result.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(18);
            // Each poll waits only for the time left until the shared deadline; the loop ends on
            // timeout or after one entry per task.
            for (int finished = 0; finished < tasks.size(); finished++) {
                String ip = success.poll(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (ip == null) break;
                if (!ip.isEmpty()) return new StorefrontTunnel(ip,
                        System.currentTimeMillis() / 1000 + 3600);
            }
        } finally {
            // Runs on success and failure alike, interrupting running probes and dropping ones not
            // yet started.
            for (Future<?> task : tasks) task.cancel(true);
        }
        // Reached when every task reported without a winner or the 18 s deadline passed.
        throw new IOException("All approved fallback transports failed");
    }

    private WebLines() {}
}
