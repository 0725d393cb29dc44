/*
 * Fetches, checks, stores and announces merchant announcements. decode accepts a JSON feed only if
 * schema, tenant, integer ranges, dates, text lengths and characters all pass, and returns an
 * immutable Feed with the newest items first. accept keeps the feed only when its revision is
 * newer than the stored one. It cancels the notification for an item that is no longer visible and
 * posts at most one notification, for the newest fresh item not yet notified. Stored state is the
 * feed JSON, its revision and the last notified seq, all changed under STATE. Network syncs are
 * serialised under FETCH, run off the main thread, and foreground throttles them to one per five
 * minutes.
 */
package com.calvilin.client;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMerchantNotices {
    static final String FEED = "/api/storefront/mobile-announcements/v1";
    static final String CHANNEL = "merchant_announcements_v1";
    static final String EXTRA_SEQ = "announcement_seq";
    /**
     * Compared with the character length of the serialized feed before decoding.
     */
    static final int MAX_BYTES = 256 * 1024;
    /**
     * Only items published within the last 48 hours are notified, and no notification lasts longer
     * than this.
     */
    private static final long MAX_FRESH_MS = 48L * 60 * 60 * 1000;
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    static final int NOTIFICATION_ID = 46013;
    /**
     * Guards the read-compare-write of revision, feed and notified_seq in accept.
     */
    private static final Object STATE = new Object();
    /**
     * Serialises the fetch and the accept that follows it, so two syncs can't interleave.
     */
    private static final Object FETCH = new Object();
    /**
     * Set while a foreground sync is queued or running, so at most one is pending.
     */
    private static final AtomicBoolean ACTIVE_SYNC = new AtomicBoolean();
    /**
     * A daemon thread, so this executor never keeps the process's JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "merchant-notice-resume");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Starts five minutes in the past so the first foreground call passes: at elapsedRealtime
     * 1000, 1000 + 300000 is not under 300000.
     */
    private static long lastForeground = -5 * 60 * 1000L;

    private NativeMerchantNotices() {
    }

    /**
     * Accepts only Integer or Long values, so "5" or 5.0 are rejected, and requires 1 to
     * MAX_SAFE_INTEGER; since zero fails, a decoded feed never has revision 0, which leaves 0 free
     * to mean no feed.
     */
    private static long longInt(JSONObject object, String key) throws JSONException {
        Object value = object.opt(key);
        if (!(value instanceof Long) && !(value instanceof Integer)) {
            throw new JSONException("Invalid integer: " + key);
        }
        long out = ((Number) value).longValue();
        if (out <= 0 || out > MAX_SAFE_INTEGER) throw new JSONException("Invalid integer range: " + key);
        return out;
    }

    /**
     * Rejects non-strings, blank text, and text over maxChars counted before trimming. It also
     * rejects any control character except '\n' when line breaks are allowed, so '\r' and '\t'
     * always fail. Unicode bidirectional embedding, override and isolate characters are rejected
     * too. Returns the trimmed text.
     */
    private static String plain(JSONObject object, String key, int maxChars, boolean allowLineBreaks)
            throws JSONException {
        Object value = object.opt(key);
        if (!(value instanceof String)) throw new JSONException("Invalid text: " + key);
        String text = (String) value;
        if (text.length() > maxChars || text.trim().isEmpty()) {
            throw new JSONException("Invalid text length: " + key);
        }
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if ((Character.isISOControl(current) && (!allowLineBreaks || current != '\n'))
                    || (current >= 0x202a && current <= 0x202e)
                    || (current >= 0x2066 && current <= 0x2069)) {
                throw new JSONException("Invalid text control: " + key);
            }
        }
        return text.trim();
    }

    static Feed decode(JSONObject root) throws JSONException {
        // opt gives no String for a missing tenant, so equals fails and the feed is rejected.
        if (longInt(root, "schema") != 1 || !"weilan-889".equals(root.opt("tenant"))) {
            throw new JSONException("Invalid announcement feed scope");
        }
        long revision = longInt(root, "revision");
        JSONArray array = root.getJSONArray("items");
        // One item too many rejects the whole feed rather than truncating it.
        if (array.length() > 20) throw new JSONException("Too many announcements");
        List<Item> items = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject value = array.getJSONObject(index);
            long seq = longInt(value, "seq");
            long published = longInt(value, "published_at_ms");
            long expires = longInt(value, "expires_at_ms");
            // Any duplicate seq, a publish time not before expiry, or a seq above the feed
            // revision rejects the whole feed; with revision 7, an item seq 8 fails.
            if (!seen.add(seq) || published >= expires || seq > revision) {
                throw new JSONException("Invalid announcement identity or dates");
            }
            items.add(new Item(seq, published, expires,
                    plain(value, "title", 60, false),
                    plain(value, "summary", 140, false),
                    plain(value, "body", 2_000, true)));
        }
        // Highest seq first; candidate relies on this order to pick the newest unseen item.
        items.sort((left, right) -> Long.compare(right.seq, left.seq));
        return new Feed(revision, items);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(
                "merchant_notice_v1_weilan-889",
                Context.MODE_PRIVATE);
    }

    private static NotificationManager manager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "店铺公告", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("活动、维护等店铺公告，不包含客服回复");
        manager(context).createNotificationChannel(channel);
    }

    /**
     * False when the Android 13+ permission is missing, app notifications are off, or this channel
     * is blocked; a channel not yet created counts as allowed.
     */
    static boolean systemAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = manager(context);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    static void openNotificationSettings(Context context) {
        createChannel(context);
        // App-level settings are opened when the permission is missing or notifications are off
        // app-wide, since the channel page can't fix those; otherwise the channel's own page
        // opens.
        boolean app = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED;
        if (!app && !manager(context).areNotificationsEnabled()) app = true;
        Intent intent = new Intent(app
                ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
                : Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        if (!app) intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(context, "请在系统设置中开启示例商店的通知", Toast.LENGTH_SHORT).show();
        }
    }

    static Feed cached(Context context) {
        try {
            // A missing or unparsable stored feed yields an empty feed of revision 0.
            return decode(new JSONObject(prefs(context).getString("feed", "")));
        } catch (JSONException ignored) {
            return new Feed(0, Collections.<Item>emptyList());
        }
    }

    /**
     * Returns the first item in list order, so the highest seq, that is above the notified seq,
     * visible now and at most 48 hours old. With notified 5, seq 7 published three days ago and
     * seq 6 an hour ago, it returns 6.
     */
    static Item candidate(Feed feed, long now, long notified) {
        for (Item item : feed.items) {
            if (item.seq > notified && item.visible(now)
                    && now - item.published <= MAX_FRESH_MS) {
                return item;
            }
        }
        return null;
    }

    static Feed accept(Context context, JSONObject root) throws JSONException {
        // The string checked for size is the one stored, so the cache holds exactly what was
        // decoded.
        String serialized = root.toString();
        if (serialized.length() > MAX_BYTES) {
            throw new JSONException("Announcement feed too large");
        }
        Feed incoming = decode(root);
        synchronized (STATE) {
            SharedPreferences preferences = prefs(context);
            long current = preferences.getLong("revision", 0);
            // A newer revision replaces the cache; an equal or older one keeps it. With stored
            // revision 4, an incoming 5 is used, but an incoming 3 or 4 leaves the cached feed in
            // place.
            Feed active = incoming.revision > current ? incoming : cached(context);
            // An unreadable cache is replaced by a feed of the stored revision.
            if (active.revision == 0 && incoming.revision == current) active = incoming;
            // Identity check: only a feed chosen as incoming is written, with its revision in the
            // same edit.
            if (active == incoming) {
                preferences.edit().putLong("revision", incoming.revision)
                        .putString("feed", serialized).apply();
            }
            long now = System.currentTimeMillis();
            long notified = preferences.getLong("notified_seq", 0);
            // The cancel check is skipped when active is older than the stored revision, such as
            // the empty fallback for an unreadable cache, so an empty list can't cancel a live
            // notification.
            if (active.revision >= current && notified > 0) {
                boolean visible = false;
                for (Item item : active.items) {
                    if (item.seq == notified && item.visible(now)) {
                        visible = true;
                        break;
                    }
                }
                // The notified item is gone, expired or not yet published, so its notification is
                // withdrawn.
                if (!visible) manager(context).cancel(NOTIFICATION_ID);
            }
            Item item = candidate(active, now, notified);
            // With nothing new, or notifications blocked, notified_seq stays unchanged, so the
            // same item can still be posted by a later sync.
            if (item == null || !systemAllowed(context)) return active;
            createChannel(context);
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // replaces its seq extra with the latest item.
            PendingIntent pending = PendingIntent.getActivity(
                    context, NOTIFICATION_ID,
                    new Intent(context, NativeMerchantNoticeActivity.class)
                            .putExtra(EXTRA_SEQ, item.seq),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification =
                    new Notification.Builder(context, CHANNEL)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(item.title)
                            .setContentText(item.summary)
                            .setStyle(new Notification.BigTextStyle().bigText(item.summary))
                            .setContentIntent(pending)
                            .setAutoCancel(true)
                            .setCategory(Notification.CATEGORY_RECOMMENDATION)
                            .setWhen(item.published)
                            .setTimeoutAfter(Math.min(MAX_FRESH_MS,
                                    item.expires - now))
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .build();
            try {
                // The fixed ID replaces any earlier announcement notification, so at most one is
                // shown.
                manager(context).notify(NOTIFICATION_ID, notification);
                preferences.edit().putLong("notified_seq", item.seq).apply();
            } catch (SecurityException ignored) {
                // notified_seq stays unchanged, so a later sync tries again.
            }
            return active;
        }
    }

    static Feed refreshOnWorker(Context context) throws Exception {
        // Rejects the main thread because the fetch below is network work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Announcement sync requires a worker");
        }
        // Only the application context is used from here on, so a sync doesn't hold an Activity.
        Context application = context.getApplicationContext();
        synchronized (FETCH) {
            JSONObject payload = new NativeApi(application).getMerchantAnnouncements();
            return accept(application, payload);
        }
    }

    /**
     * Returns false without fetching when notifications are blocked, since its purpose is to
     * notify.
     */
    static boolean onTrustedWakeOnWorker(Context context) throws Exception {
        if (!systemAllowed(context)) return false;
        refreshOnWorker(context);
        return true;
    }

    static void foreground(Context context) {
        Context application = context.getApplicationContext();
        long now = SystemClock.elapsedRealtime();
        // Skips when notifications are blocked, when a sync started under five minutes ago, or
        // when one is in flight; compareAndSet comes last so the flag is set only when the sync
        // proceeds.
        if (!systemAllowed(application) || now - lastForeground < 5 * 60 * 1000L
                || !ACTIVE_SYNC.compareAndSet(false, true)) {
            return;
        }
        // Stamped when the sync starts, so a failed sync still counts toward the five-minute
        // throttle.
        lastForeground = now;
        IO.execute(() -> {
            try {
                onTrustedWakeOnWorker(application);
            } catch (Exception ignored) {
                // Sync failures are ignored here.
            } finally {
                // Cleared even on failure, so later foreground calls aren't blocked for good.
                ACTIVE_SYNC.set(false);
            }
        });
    }

    static final class Item {
        final long seq;
        final long published;
        final long expires;
        final String title;
        final String summary;
        final String body;

        Item(long seq, long published, long expires, String title, String summary, String body) {
            this.seq = seq;
            this.published = published;
            this.expires = expires;
            this.title = title;
            this.summary = summary;
            this.body = body;
        }

        /**
         * Half-open window: with published 1000 and expires 2000, now 1000 is visible and now 2000
         * isn't.
         */
        boolean visible(long now) {
            return published <= now && now < expires;
        }
    }

    static final class Feed {
        final long revision;
        final List<Item> items;

        Feed(long revision, List<Item> items) {
            this.revision = revision;
            // Callers can't change the list through the Feed.
            this.items = Collections.unmodifiableList(items);
        }
    }
}
