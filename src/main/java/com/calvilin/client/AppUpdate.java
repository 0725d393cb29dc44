/*
 * Fetches an update manifest over HTTPS on a worker thread, then on the main thread compares it
 * with the installed version code and offers the APK download in a browser. checkOnStartup and
 * checkManually both go through start, which creates a Request. The Request's worker, or its
 * scheduled timeout, posts the outcome through the main Handler to finish, which accepts only the
 * request still held in inFlight. Static state is shared by every instance: NETWORK_BUSY allows
 * one fetch per process, STARTUP_STARTED and lastCheck throttle startup checks, and pending keeps
 * a downloadable manifest until a focused foreground activity can show it.
 */
package com.calvilin.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** Checks update metadata on demand and at most once per hour after startup. */
final class AppUpdate {
    /**
     * Each per-socket limit is shorter than TOTAL_MS, which caps the whole request, so a server
     * that answers every read just under 4000 ms still ends after 10000 ms.
     */
    private static final int CONNECT_MS = 4000;
    private static final int READ_MS = 4000;
    private static final int TOTAL_MS = 10000;
    /**
     * Set once per process, so the first checkOnStartup always checks, whatever lastCheck holds.
     */
    private static final AtomicBoolean STARTUP_STARTED = new AtomicBoolean();
    /**
     * True from start until the worker leaves fetch. It is not cleared on timeout, so a new check
     * cannot begin while an expired worker is still winding down.
     */
    private static final AtomicBoolean NETWORK_BUSY = new AtomicBoolean();
    /**
     * Worker and timeout results are posted here, so finish always runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Multiple active sessions can start timeouts without growing the thread pool.
    private static final ScheduledThreadPoolExecutor TIMEOUTS =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                // Daemon threads do not keep the VM alive for a queued timeout.
                Thread thread = new Thread(runnable, "weilan-update-timeout");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * elapsedRealtime of the last startup check; manual checks never update it.
     */
    private static long lastCheck;
    /**
     * A manifest newer than the installed build, waiting to be shown. Being static, it can be
     * shown by any AppUpdate instance, not only the one that fetched it.
     */
    private static AppUpdateManifest pending;

    static {
        // Cancelled timeouts leave the queue at once instead of staying until their 10000 ms delay
        // passes.
        TIMEOUTS.setRemoveOnCancelPolicy(true);
    }

    private final Activity activity;
    private final BooleanSupplier inForeground;
    private final String installedPackage;
    /**
     * The only Request whose result finish accepts; cleared by finish and onDestroy.
     */
    private Request inFlight;
    private AlertDialog prompt;
    /**
     * Whether the current check reports every outcome by toast; a manual call during an automatic
     * check switches it on.
     */
    private boolean manual;

    AppUpdate(Activity activity, BooleanSupplier inForeground) {
        this.activity = activity;
        this.inForeground = inForeground;
        this.installedPackage = activity.getPackageName();
    }

    void checkManually() {
        start(true);
    }

    void checkOnStartup() {
        // Non-release packages never check at startup. showPending runs first, so a manifest kept
        // from an earlier check appears again even when this call is throttled.
        if (!isForeground() || !AppUpdateManifest.isReleasePackage(installedPackage)) return;
        showPending();
        // Only the first call of the process skips the hour limit. For example, with lastCheck at
        // 2,000,000 and elapsedRealtime at 5,000,000, the gap of 3,000,000 is under 3,600,000, so
        // nothing starts. lastCheck is set even when start then returns early because a fetch is
        // busy.
        if (STARTUP_STARTED.compareAndSet(false, true)
                || SystemClock.elapsedRealtime() - lastCheck >= 3600000L) {
            lastCheck = SystemClock.elapsedRealtime();
            start(false);
        }
    }

    void onDestroy() {
        // Clearing inFlight makes finish ignore the late result. The worker is not stopped, and
        // its Request holds this object only weakly.
        inFlight = null;
        if (prompt != null) prompt.dismiss();
    }

    private boolean isForeground() {
        return !activity.isFinishing() && !activity.isDestroyed() && inForeground.getAsBoolean();
    }

    private void start(boolean manual) {
        if (!isForeground()) return;
        // A second call never starts another request; a manual one only marks the running check as
        // manual, so its result gets a toast.
        if (inFlight != null) {
            if (manual) {
                this.manual = true;
                notice("正在检查更新…");
            }
            return;
        }
        // The flag may belong to another instance or to an expired worker; an automatic check then
        // gives up silently.
        if (!NETWORK_BUSY.compareAndSet(false, true)) {
            if (manual) notice("正在结束上次检查，请稍后再试。");
            return;
        }
        this.manual = manual;
        inFlight = new Request(this);
        inFlight.start();
        if (this.manual) notice("正在检查更新…");
    }
    private void finish(Request request, AppUpdateManifest manifest) {
        // Both the worker and the timeout can deliver for the same request. The first clears
        // inFlight, so the second, and any result for a replaced or dropped request, is ignored.
        if (inFlight != request) return;
        inFlight = null;
        // inFlight is cleared before this return, so a later start still works.
        if (activity.isDestroyed() || activity.isFinishing()) return;
        if (manifest == null) {
            if (manual && isForeground()) notice("暂时无法检查更新，请稍后重试。");
            return;
        }
        // Only manual checks get here, since checkOnStartup stops non-release packages earlier.
        // The parsed manifest is used just to report its version.
        if (!AppUpdateManifest.isReleasePackage(installedPackage)) {
            if (manual) notice("最新正式版：" + manifest.versionName + "。测试版不提供正式版更新下载。");
            return;
        }
        long installed;
        try {
            installed = installedVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            if (manual) notice("暂时无法读取当前版本。");
            return;
        }
        // A code of zero or below is treated as a failed read, because canDownload could never
        // accept it.
        if (installed <= 0) {
            if (manual) notice("暂时无法读取当前版本。");
            return;
        }
        // Any open prompt closes first so the new result can be shown. pending is replaced even
        // when nothing is downloadable, which drops an outdated mandatory manifest.
        if (prompt != null) prompt.dismiss();
        // Example: a manifest code of 42 against an installed 41 becomes pending; 42 against 42
        // gives null and, for a manual check, the up-to-date toast.
        pending = manifest.canDownload(installedPackage, installed) ? manifest : null;
        if (pending != null) showPending();
        else if (manual && isForeground()) notice("当前已是最新版本。");
    }

    void showPending() {
        AppUpdateManifest manifest = pending;
        // Without window focus or foreground the manifest stays pending until a later call, such
        // as the next checkOnStartup.
        if (manifest == null || !isForeground() || !activity.hasWindowFocus()
                || prompt != null && prompt.isShowing()) return;
        String message = "微蓝社区 " + manifest.versionName
                + (manifest.mandatory ? "，请更新后继续使用。" : " 已发布。")
                + (manifest.releaseNotes.isEmpty() ? "" : "\n\n" + manifest.releaseNotes);
        // The positive listener is null here and replaced after show(), so a click does not close
        // the dialog on its own; a mandatory prompt stays open while the browser opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(manifest.mandatory ? "需要更新" : "发现新版本")
                .setMessage(message)
                .setCancelable(!manifest.mandatory)
                .setPositiveButton("在浏览器下载", null);
        // A mandatory prompt cannot be cancelled and offers only exit, download or a new check.
        if (manifest.mandatory) {
            builder.setNegativeButton("退出", (dialog, which) -> activity.finish())
                    .setNeutralButton("重新检查", null);
        } else builder.setNegativeButton("稍后", null);
        // show() has to come first, because getButton returns the buttons only once the dialog
        // exists.
        prompt = builder.show();
        // An optional manifest is offered once. A mandatory one stays pending, so showPending
        // presents it again after the dialog is gone.
        if (!manifest.mandatory) pending = null;
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!manifest.mandatory) prompt.dismiss();
            openBrowser(manifest.apkUrl);
        });
        if (manifest.mandatory) {
            // The neutral button also bypasses auto-dismiss, so the dialog stays up while
            // checkManually fetches again; finish then closes it and shows the new result.
            prompt.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> checkManually());
        }
        // The identity check stops a late dismiss of an older dialog from clearing a newer prompt.
        prompt.setOnDismissListener(dialog -> {
            if (prompt == dialog) prompt = null;
        });
    }

    private long installedVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(installedPackage, 0);
        // API 28 and later give the full long code; older releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private void openBrowser(String url) {
        // Only the release package opens the download link, and only in a browser app.
        if (!isForeground() || !AppUpdateManifest.isReleasePackage(installedPackage)) return;
        // The selector limits resolution to browser apps, and ACTION_VIEW with the URL opens the
        // link. When no browser is found or the launch is refused, a toast is shown instead of a
        // crash.
        Intent browserIntent = Intent.makeMainSelectorActivity(
                Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        try {
            activity.startActivity(browserIntent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            notice("没有可打开下载链接的浏览器。");
        }
    }

    private void notice(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * One fetch attempt with its own worker, a 10000 ms deadline fixed at construction and a
     * scheduled expire.
     */
    private static final class Request {
        final long deadline = SystemClock.elapsedRealtime() + TOTAL_MS;
        final Thread worker = new Thread(this::run, "weilan-update-check");
        final WeakReference<AppUpdate> owner;
        /**
         * Written by the worker and read by the timeout thread, so expire can cut off a connection
         * that is in progress.
         */
        volatile HttpsURLConnection connection;
        ScheduledFuture<?> timeout;

        Request(AppUpdate owner) { this.owner = new WeakReference<>(owner); }

        void start() {
            worker.setDaemon(true);
            // The timeout is scheduled before the worker starts, so timeout is already set when
            // run's finally cancels it.
            timeout = TIMEOUTS.schedule(this::expire, TOTAL_MS, TimeUnit.MILLISECONDS);
            worker.start();
        }

        boolean expired() { return SystemClock.elapsedRealtime() >= deadline; }

        void run() {
            AppUpdateManifest manifest = null;
            // Every failure becomes a null manifest. The finally always cancels the timer and
            // releases NETWORK_BUSY, even after expire has delivered.
            try { manifest = fetch(); } catch (IOException | RuntimeException ignored) {}
            finally {
                timeout.cancel(false);
                NETWORK_BUSY.set(false);
            }
            // A manifest that arrives after the deadline is dropped, so this result matches the
            // null that expire posts.
            final AppUpdateManifest result = expired() ? null : manifest;
            deliver(result);
        }

        void expire() {
            // Null is posted first. The interrupt and disconnect only unblock the worker, and
            // finish ignores the worker's later delivery.
            deliver(null);
            worker.interrupt();
            HttpsURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        void deliver(AppUpdateManifest result) {
            MAIN.post(() -> {
                AppUpdate update = owner.get();
                if (update != null) update.finish(this, result);
            });
        }

        AppUpdateManifest fetch() throws IOException {
            HttpsURLConnection current =
                    (HttpsURLConnection) new URL(AppUpdateManifest.ENDPOINT).openConnection();
            connection = current;
            try {
                // Redirects are not followed, so any 3xx fails the HTTP_OK check and the body must
                // come from ENDPOINT itself.
                current.setInstanceFollowRedirects(false);
                current.setConnectTimeout(CONNECT_MS);
                current.setReadTimeout(READ_MS);
                current.setUseCaches(false);
                current.setRequestProperty("Accept", "application/json");
                // Together with the Content-Encoding check below, this makes the readBody byte cap
                // apply to the manifest text itself.
                current.setRequestProperty("Accept-Encoding", "identity");
                // Checked once the setup is done, before the blocking request begins.
                if (expired()) throw new SocketTimeoutException();
                // An unknown length (-1) passes here; readBody enforces the cap on the bytes
                // actually read.
                if (current.getResponseCode() != HttpURLConnection.HTTP_OK
                        || current.getContentLengthLong() > AppUpdateManifest.MAX_BYTES) {
                    throw new IOException("Invalid update response");
                }
                String type = current.getContentType();
                String encoding = current.getContentEncoding();
                // Only the media type before any ';' is compared, so a type of application/json;
                // charset=utf-8 passes.
                if (type == null
                        || !"application/json".equalsIgnoreCase(type.split(";", 2)[0].trim())
                        || encoding != null && !"identity".equalsIgnoreCase(encoding.trim())) {
                    throw new IOException("Invalid update response format");
                }
                try (InputStream input = current.getInputStream()) {
                    return decode(AppUpdateManifest.readBody(input, this::expired));
                }
            } finally {
                // Clearing connection after disconnect keeps expire from acting on a finished
                // connection.
                current.disconnect();
                connection = null;
            }
        }
    }

    /** Parses only the exact schema-version-2 manifest and its fixed v2 URL. */
    static AppUpdateManifest decode(String body) throws IOException {
        // Reads one JSON object strictly. Each known field may appear once with the right token
        // type; an unknown or repeated field, a wrong type, or data after the object rejects the
        // whole manifest. Fields that are missing stay null and are rejected by validateV2.
        String packageName = null;
        String versionCode = null;
        String versionName = null;
        String apkUrl = null;
        String releaseNotes = null;
        String sha256 = null;
        Boolean mandatory = null;
        try (JsonReader reader = new JsonReader(new StringReader(body))) {
            // Strict mode rejects comments, unquoted names and other lenient syntax.
            reader.setLenient(false);
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "packageName":
                        packageName = field(reader, JsonToken.STRING, packageName); break;
                    case "versionCode":
                        // nextString returns the number's text unchanged, so the digits reach the
                        // CODE pattern without passing through a double.
                        versionCode = field(reader, JsonToken.NUMBER, versionCode); break;
                    case "versionName":
                        versionName = field(reader, JsonToken.STRING, versionName); break;
                    case "apkUrl":
                        apkUrl = field(reader, JsonToken.STRING, apkUrl); break;
                    case "releaseNotes":
                        releaseNotes = field(reader, JsonToken.STRING, releaseNotes); break;
                    case "sha256":
                        sha256 = field(reader, JsonToken.STRING, sha256); break;
                    case "mandatory":
                        // Booleans get their own check because field reads only strings.
                        if (mandatory != null || reader.peek() != JsonToken.BOOLEAN) {
                            throw new IOException("Invalid mandatory flag");
                        }
                        mandatory = reader.nextBoolean(); break;
                    default: throw new IOException("Unknown update manifest field");
                }
            }
            reader.endObject();
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Trailing update manifest data");
            }
        }
        return AppUpdateManifest.validateV2(packageName, versionCode, versionName, apkUrl,
                releaseNotes, mandatory, sha256);
    }

    /**
     * A non-null current means the name has already been seen.
     */
    private static String field(JsonReader reader, JsonToken expected, String current)
            throws IOException {
        if (current != null || reader.peek() != expected) {
            throw new IOException("Invalid update manifest field");
        }
        return reader.nextString();
    }
}
