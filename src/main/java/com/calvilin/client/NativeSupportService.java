/*
 * Runs a foreground service that keeps checking for new support replies for as long as the user's
 * opt-in remains valid. Consent lives in shared preferences together with a process-wide
 * generation counter. disable bumps that counter, so any instance created under older consent sees
 * enabled() turn false. onStartCommand promotes the service to the foreground, starts realtime
 * updates and begins the panel poll loop. Blocking reads run on the worker pool and post their
 * results back to the main handler, which alone touches panelReading, panelFailures and
 * panelRetryAfterLogin.
 */
package com.calvilin.client;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativeSupportService extends Service {
    static final String PREFS = "native_support";
    static final String ENABLED = "enabled";
    static final String MESSAGES = "support_replies";
    static final String STOP = "com.calvilin.client.STOP_NATIVE_SUPPORT";
    private static final int STATUS_ID = 201;
    private static final String STATUS = "support_status";
    private static volatile boolean running;
    /**
     * Changed only by disable; each instance copies it into startedGeneration at creation, so
     * revoking and then re-granting consent still stops an older instance.
     */
    private static volatile long generation;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable panelTick = this::pollPanel;
    /**
     * Set only after startForeground succeeds and cleared only while it still points to this
     * instance, so panelSessionVerified reaches only a service that is really running.
     */
    private static volatile NativeSupportService runningService;
    private NativeSupportInbox inbox;
    private NativeApi api;
    private ExecutorService worker;
    private SupportStorefrontSync storefront;
    private NativeSupportRealtime realtime;
    /**
     * Counts consecutive failed panel reads, capped at 5, and is fed to
     * SupportStorefrontSync.pollDelay as the backoff step.
     */
    private int panelFailures;
    private boolean panelReading;
    private boolean panelRetryAfterLogin;
    private long startedGeneration;
    private volatile boolean stopped;

    /**
     * May be called from any thread; the work is posted to the main handler because panelReading
     * and panelRetryAfterLogin are only touched there.
     */
    static void panelSessionVerified() {
        final NativeSupportService target = runningService;
        if (target != null) target.main.post(() -> {
            if (!target.enabled()) return;
            // A read already in flight may predate the login; read again once it finishes.
            if (target.panelReading) target.panelRetryAfterLogin = true;
            else target.pollPanel();
        });
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    static boolean running() { return running; }
    static long consentGeneration() { return generation; }

    static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel status = new NotificationChannel(STATUS,
                "客服监听状态", NotificationManager.IMPORTANCE_LOW);
        status.setDescription("后台检查客服回复时显示，可从通知停止监听");
        NotificationChannel messages = new NotificationChannel(MESSAGES,
                "客服回复", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("客服有新的未读回复时提醒");
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(status);
        manager.createNotificationChannel(messages);
    }

    /**
     * On API 33 and later the runtime notification permission is required first; after that, a
     * missing messages channel counts as allowed and only an explicitly blocked one refuses.
     */
    static boolean canNotify(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(MESSAGES);
        return manager.areNotificationsEnabled() && (channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * A mismatched expectedGeneration means consent was withdrawn after the caller captured it,
     * even if the preference has since been set true again.
     */
    static boolean isAllowed(Context context, long expectedGeneration) {
        return expectedGeneration == generation && preferences(context).getBoolean(ENABLED, false)
                && canNotify(context);
    }

    static void disable(Context context) {
        // Bumped before the preference write, whose apply() is asynchronous, so concurrent
        // isAllowed checks fail at once.
        generation += 1;
        preferences(context).edit().putBoolean(ENABLED, false)
                .remove("reply_notification_pending_settings").apply();
        NativeSupportRealtime.stopBackground();
        context.stopService(new Intent(context, NativeSupportService.class));
        NativeSupportInbox.clear(context, null);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Captured before any task exists, so every later enabled() check compares against the
        // consent this instance started under.
        startedGeneration = generation;
        createChannels(this);
        inbox = new NativeSupportInbox(this, main, this::enabled);
        api = new NativeApi(this);
        // Three threads shared by panel reads, storefront refreshes and realtime work.
        worker = Executors.newFixedThreadPool(3);
        // Storefront sync schedules through the main handler; its refresh callback reads the inbox
        // on the worker and reports whether it changed back on the main thread through done, only
        // while still enabled.
        storefront = new SupportStorefrontSync(new SupportStorefrontSync.Timer() {
            @Override public void schedule(Runnable task, long delayMs) {
                main.postDelayed(task, delayMs);
            }
            @Override public void cancel(Runnable task) {
                main.removeCallbacks(task);
            }
        }, done -> {
            if (!enabled()) {
                stopSelf();
                return;
            }
            worker.execute(() -> {
                boolean changed = inbox.refresh(api, NativeSupportInbox.Source.STOREFRONT);
                main.post(() -> {
                    if (enabled()) done.accept(changed);
                    else if (!stopped) stopSelf();
                });
            });
        });
    }

    private boolean enabled() { return !stopped && isAllowed(this, startedGeneration); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop button withdraws consent entirely rather than only stopping this
        // instance.
        if (intent != null && STOP.equals(intent.getAction())) {
            disable(this);
            return START_NOT_STICKY;
        }
        if (!enabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start command must not rebuild the notification or launch a second realtime
        // connection and poll loop.
        if (running) return START_STICKY;
        Intent stopIntent = new Intent(this, NativeSupportService.class).setAction(STOP);
        PendingIntent stopAction = PendingIntent.getService(this, 23, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = NativeSupportInbox.open(this,
                NativeSupportInbox.Source.STOREFRONT, "/?app_support=1");
        Notification notification = new Notification.Builder(this, STATUS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("客服回复提醒已开启")
                .setContentText("正在后台检查新回复 · 可随时停止")
                .setContentIntent(open).setOngoing(true).setShowWhen(false)
                .addAction(new Notification.Action.Builder(null, "停止监听", stopAction).build())
                .build();
        try {
            // API 34 and later require the foreground service type to be passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(STATUS_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(STATUS_ID, notification);
        } catch (RuntimeException error) {
            // Android may reject starting a foreground service in some background states;
            // turn monitoring off rather than leave it enabled without running.
            disable(this);
            return START_NOT_STICKY;
        }
        running = true;
        runningService = this;
        realtime = NativeSupportRealtime.startBackground(main, worker, api, this::enabled,
                storefront::changed, storefront::unavailable);
        // Starts the loop; later reads come from panelTick or panelSessionVerified.
        pollPanel();
        return START_STICKY;
    }

    private void pollPanel() {
        if (!enabled()) {
            stopSelf();
            return;
        }
        // Only one read at a time; a caller arriving mid-read is dropped unless
        // panelSessionVerified has flagged a retry.
        if (panelReading) return;
        // Drops any scheduled tick so an early poll, for example after login, does not leave a
        // second one queued.
        main.removeCallbacks(panelTick);
        panelReading = true;
        worker.execute(() -> {
            NativeSupportInbox.Read result = inbox.read(api, NativeSupportInbox.Source.PANEL);
            main.post(() -> {
                panelReading = false;
                // After onDestroy nothing is rescheduled and stopSelf is not repeated.
                if (stopped) return;
                if (!enabled()) {
                    stopSelf();
                    return;
                }
                if (panelRetryAfterLogin) {
                    panelRetryAfterLogin = false;
                    pollPanel();
                    return;
                }
                // Authentication cannot be repaired in the background; polling resumes
                // only after panelSessionVerified.
                if (result == NativeSupportInbox.Read.UNAUTHORIZED) return;
                // Example: three failed reads in a row leave this at 3, a seventh stays at 5, and
                // one OK read resets it to 0.
                panelFailures = result == NativeSupportInbox.Read.OK ? 0
                        : Math.min(5, panelFailures + 1);
                main.postDelayed(panelTick,
                        SupportStorefrontSync.pollDelay(panelFailures));
            });
        });
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // A read can finish after the service is destroyed; stopped keeps it from acting.
        stopped = true;
        running = false;
        if (runningService == this) runningService = null;
        if (realtime != null) realtime.pause();
        storefront.close();
        // Removes panelTick, storefront timers and pending result posts in one call.
        main.removeCallbacksAndMessages(null);
        // Interrupts reads in flight; their posted results are already discarded above.
        worker.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
