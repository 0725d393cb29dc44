/*
 * Runs the opt-in flow for support-reply reminders from MainActivity: a one-time first-open offer,
 * a status dialog with controls, the runtime permission request, and fallbacks to system settings.
 * Its state lives in the NativeSupportService preferences. "enabled" records opt-in, FIRST_OPEN,
 * ASKED and LEGACY_SUGGESTED suppress repeat offers, and SETTINGS_OPT_IN marks a trip to settings
 * made in order to enable. The activity must forward permission results to permissionResult and
 * call resume on every resume. Every enabling path ends in start, which writes "enabled" and
 * starts the foreground service.
 */
package com.calvilin.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/** Owns the customer-service notification permission and settings flow. */
final class NativeSupportNotifications {
  /**
   * The activity must match this request code when it forwards results to permissionResult.
   */
  static final int PERMISSION_REQUEST = 71;
  static final String FIRST_OPEN = "notification_first_open_offered";
  static final String SETTINGS_OPT_IN = "reply_notification_pending_settings";
  private static final String LEGACY_SUGGESTED = "reply_notification_suggested";
  private static final String ASKED = "reply_notification_permission_asked";
  static final String LABEL = "消息通知";
  private final MainActivity activity;
  private final SharedPreferences prefs;
  /**
   * Only one dialog is tracked at a time, and showing() stops a second one from stacking on top.
   */
  private AlertDialog dialog;
  /**
   * Set when the permission is granted while the activity is not visible, and consumed by the next
   * resume.
   */
  private boolean enableOnResume;

  NativeSupportNotifications(MainActivity activity) {
    this.activity = activity;
    this.prefs = NativeSupportService.preferences(activity);
  }

  private boolean visible() {
    return activity.active && !activity.isFinishing()
        && !activity.isDestroyed();
  }

  private boolean showing() {
    return dialog != null && dialog.isShowing();
  }

  /**
   * Focus, lock-screen and already-showing checks return before FIRST_OPEN is written, so the
   * offer is not used up while it cannot be seen.
   */
  void maybeOfferFirstOpen() {
    if (!visible() || !activity.hasWindowFocus() || showing()
        || prefs.getBoolean(FIRST_OPEN, false)) return;
    KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
    if (keyguard != null && keyguard.isKeyguardLocked()) return;
    // FIRST_OPEN is written before the suppression checks, so the offer is considered only once
    // even when one of them skips the dialog.
    prefs.edit().putBoolean(FIRST_OPEN, true).apply();
    if (enabled() || prefs.getBoolean(LEGACY_SUGGESTED, false)
        || prefs.getBoolean(ASKED, false)) return;
    NativeSupportService.createChannels(activity);
    dialog = new AlertDialog.Builder(activity)
        .setTitle("开启消息通知？")
        .setMessage("允许系统通知后，默认可以收到店铺公告，也会开启客服回复提醒。您可以稍后在「更多 → 消息通知」里查看。")
        .setNegativeButton("稍后", null)
        .setPositiveButton("开启通知", (dlg, which) -> requestOrEnable())
        .show();
    NativeStyle.dialog(activity, dialog);
  }

  void show() {
    if (!visible() || showing()) return;
    NativeSupportService.createChannels(activity);
    boolean enabled = enabled();
    boolean allowed = canNotify();
    // "Running" needs the saved opt-in, system permission and a live service all at once.
    boolean running = enabled && allowed && NativeSupportService.running();
    // System permission is checked first. For example, enabled and running but canNotify false
    // still reads as system notifications off.
    String status = !allowed ? "系统通知未开启"
        : running ? "提醒已开启"
        : enabled ? "提醒已暂停" : "提醒未开启";
    String message = "当前：" + status
        + "\n开启后，App 会在后台定期检查客服回复，并显示一条可停止的监听通知。点击回复通知可查看会话。"
        + "\n是否显示横幅由系统设置和勿扰模式决定；强制停止 App 后不会继续提醒。";
    AlertDialog.Builder controls = new AlertDialog.Builder(activity)
        .setTitle(LABEL)
        .setMessage(message)
        .setNegativeButton("关闭", null);
    // The off button is offered only when the saved opt-in is set.
    if (enabled) {
      controls.setNeutralButton("关闭提醒", (dialog, which) -> {
        NativeSupportService.disable(activity);
        activity.notice("已关闭客服回复提醒");
      });
    }
    controls.setPositiveButton(running ? "横幅设置" : "开启提醒",
        (dialog, which) -> {
          // While running, this opens channel settings without marking an opt-in. Otherwise it
          // goes through requestOrEnable.
          if (running) openSettings(true, false);
          else requestOrEnable();
        });
    dialog = controls.show();
    NativeStyle.dialog(activity, dialog);
  }

  private boolean enabled() {
    return prefs.getBoolean("enabled", false);
  }

  /**
   * Below API 33 there is no runtime notification permission, so it always counts as granted.
   */
  private boolean runtimeAllowed() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean canNotify() {
    return NativeSupportService.canNotify(activity);
  }


  /**
   * Checks runtime permission, then the app-level switch, then channel importance. Each failure
   * routes to the prompt or to settings, and start runs only when all three pass.
   */
  private void requestOrEnable() {
    if (!runtimeAllowed()) {
      // Asked before and no rationale means the system will not show the prompt again, so the user
      // is sent to app settings instead.
      if (prefs.getBoolean(ASKED, false)
          && !activity.shouldShowRequestPermissionRationale(
              Manifest.permission.POST_NOTIFICATIONS)) {
        openSettings(false, true);
        return;
      }
      // ASKED is saved before the request, so a later call can tell a denied request apart from
      // the first one.
      prefs.edit().putBoolean(ASKED, true).apply();
      activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
          PERMISSION_REQUEST);
      return;
    }
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    if (!manager.areNotificationsEnabled()) {
      openSettings(false, true);
      return;
    }
    NotificationChannel channel = manager.getNotificationChannel("support_replies");
    // Only a blocked channel leads to channel settings. A missing channel passes through to start.
    if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
      openSettings(true, true);
      return;
    }
    start(true);
  }

  private void openSettings(boolean channel, boolean optIn) {
    Intent intent = new Intent(channel
        ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
    if (channel) intent.putExtra(Settings.EXTRA_CHANNEL_ID, "support_replies");
    // Only trips made in order to enable set SETTINGS_OPT_IN, and resume then turns it into a
    // start.
    if (optIn) prefs.edit().putBoolean(SETTINGS_OPT_IN, true).apply();
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException exc) {
      // The flag is removed when no settings screen exists, so a later resume does not start the
      // service on its own.
      prefs.edit().remove(SETTINGS_OPT_IN).apply();
      activity.notice("请在系统设置中打开此应用的通知权限");
    }
  }

  void permissionResult(int[] grantResults) {
    // A grant alone is not enough: canNotify must also hold.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
        && canNotify()) {
      if (visible()) start(true);
      else enableOnResume = true;
    }
    else activity.notice("未开启系统通知，仍可在客服页查看回复");
  }

  void resume() {
    // The pending opt-in is consumed once. Both the field and the preference are cleared before
    // start runs.
    boolean pendingOpen = enableOnResume
        || prefs.getBoolean(SETTINGS_OPT_IN, false);
    enableOnResume = false;
    if (pendingOpen) prefs.edit().remove(SETTINGS_OPT_IN).apply();
    // Users already enabled whose service stopped are restarted here quietly, because pendingOpen
    // is false for them.
    if ((pendingOpen || enabled()) && !NativeSupportService.running() && canNotify())
      start(pendingOpen);
    maybeOfferFirstOpen();
  }

  private void start(boolean expectedOptIn) {
    if (!canNotify()) return;
    try {
      prefs.edit().putBoolean("enabled", true).apply();
      // "enabled" is written before the start, and on a RuntimeException disable undoes it. The
      // user sees a message only for an explicit opt-in.
      activity.startForegroundService(new Intent(activity, NativeSupportService.class));
    } catch (RuntimeException exc) {
      NativeSupportService.disable(activity);
      if (expectedOptIn) activity.notice("提醒暂未开启，请保持 App 在前台后重试");
    }
  }


}
