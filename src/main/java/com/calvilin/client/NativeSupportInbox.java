/*
 * Polls two server sources for support-reply metadata and turns it into at most one notification
 * per source and session, showing only fixed generic text and none of the message content. read
 * performs the fetch on the calling thread, then posts deliver, or clear on 401/403, to the main
 * handler. Because consent can change between the fetch and the posted work, every posted step
 * checks the consent supplier again. The highest delivered message id for each source:session key
 * is kept in shared preferences, so repeated polls do not notify twice. Notifications are tagged
 * "native:<source>:<session>" under one fixed id, which lets clear cancel them by source.
 */
package com.calvilin.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.service.notification.StatusBarNotification;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Reads authenticated reply metadata and displays payload-free notifications. */
final class NativeSupportInbox {
  /**
   * Each source pairs the name used in preference keys, notification tags, intent extras and the
   * deep link with the endpoint it polls.
   */
  enum Source {
    STOREFRONT("storefront", "/api/storefront/support/notifications"),
    PANEL("panel", "/panel/api/mobile/notifications");

    final String name;
    final String endpoint;
    Source(String name, String endpoint) { this.name = name; this.endpoint = endpoint; }

    /**
     * PANEL builds its chat path inline, while STOREFRONT delegates to
     * SupportNotificationTarget.path.
     */
    String target(String sessionId) {
      return this == PANEL ? "/panel/chat/" + sessionId : SupportNotificationTarget.path(sessionId);
    }
  }

  enum Read { OK, UNAUTHORIZED, FAILED }
  /**
   * Every reply notification shares this id and only the tag tells them apart, so clear must match
   * on both.
   */
  private static final int REPLY_ID = 202;
  private final Context context;
  private final Handler main;
  private final BooleanSupplier consent;
  private final SharedPreferences prefs;

  NativeSupportInbox(Context context, Handler main, BooleanSupplier consent) {
    this.context = context.getApplicationContext();
    this.main = main;
    this.consent = consent;
    this.prefs = NativeSupportService.preferences(this.context);
  }

  /**
   * Both sources are always read, because the results are stored before the OR, so a storefront
   * success never skips the panel read.
   */
  boolean refresh(NativeApi api) {
    boolean storefront = refresh(api, Source.STOREFRONT);
    boolean panel = refresh(api, Source.PANEL);
    return storefront || panel;
  }

  /** Reads one source; true when the response carried an unread count. */
  boolean refresh(NativeApi api, Source source) {
    return read(api, source) == Read.OK;
  }

  Read read(NativeApi api, Source source) {
    if (!consent.getAsBoolean()) return Read.FAILED;
    try {
      JSONObject data = api.get(source.endpoint);
      // deliver is posted even when the read counts as FAILED, because it applies its own checks
      // and shows nothing for a response without a positive unread_count.
      main.post(() -> deliver(data, source));
      // Only a response carrying an unread count counts as a successful read.
      return data.has("unread_count") ? Read.OK : Read.FAILED;
    } catch (NativeApi.ApiException exc) {
      // Only auth rejections clear this source's notifications. Other API errors and all other
      // exceptions fall through to FAILED.
      if (exc.status == 401 || exc.status == 403) {
        main.post(() -> {
          if (consent.getAsBoolean()) clear(context, source);
        });
        return Read.UNAUTHORIZED;
      }
    } catch (Exception ignored) {
    }
    return Read.FAILED;
  }

  void deliver(JSONObject data, Source source) {
    if (!consent.getAsBoolean()) return;
    int unread = data.optInt("unread_count", 0);
    long latest = data.optLong("latest_message_id", 0);
    String session = data.optString("session_id", "");
    // For example, unread 2, latest 57 and a session accepted by validId passes, but a zero count,
    // a missing id or the literal strings "null" and "new" stop here.
    if (unread <= 0 || latest <= 0 || !NativePanelChat.validId(session)
        || "null".equals(session) || "new".equals(session)) return;

    String key = source.name + ":" + session;
    // With 57 stored, a latest of 57 returns here and a latest of 58 notifies. The same session
    // seen through both sources is tracked under separate keys.
    if (latest <= prefs.getLong(key, 0)) return;

    Notification notification = new Notification.Builder(context, "support_replies")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("微蓝社区 · 客服回复")
        .setContentText("您有新的客服回复，点击查看")
        .setContentIntent(open(context, source, source.target(session)))
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .build();

    try {
      context.getSystemService(NotificationManager.class)
          .notify("native:" + key, REPLY_ID, notification);
      // The id is recorded only after notify succeeds, so a SecurityException leaves it unrecorded
      // and the next poll tries again.
      prefs.edit().putLong(key, latest).apply();
    } catch (SecurityException ignored) {
      // Notification permission may have been revoked.
    }
  }

  /**
   * The data URI encodes source and target, so different sessions stay distinct PendingIntents
   * despite the shared request code 22. FLAG_UPDATE_CURRENT refreshes the extras when the same
   * target repeats.
   */
  static PendingIntent open(Context context, Source source, String target) {
    Intent intent = new Intent(context, MainActivity.class)
        .putExtra("open_support", true)
        .putExtra("support_channel", source.name)
        .putExtra("target_url", target)
        .setData(Uri.parse("weilan://support/" + source.name + "/" + Uri.encode(target)))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(context, 22, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void clear(Context context, Source source) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // A null source clears reply notifications from every source.
    String prefix = source == null ? "native:" : "native:" + source.name + ":";
    for (StatusBarNotification active : manager.getActiveNotifications()) {
      String tag = active.getTag();
      if (active.getId() == REPLY_ID && tag != null && tag.startsWith(prefix))
        manager.cancel(tag, REPLY_ID);
    }
  }

}
