/*
 * Maintains a live support-chat connection. It fetches socket config from ENDPOINT on the io
 * executor, opens a SupportRealtimeSocket on the main handler, runs changed on socket refreshes
 * and runs fallback when live updates stop. Instances are either per-screen or a single background
 * owner. While an owner exists, screens hold no connection of their own and receive debounced
 * changes through it. Each attempt takes a new epoch, and resetConnection bumps it, so late
 * callbacks from older attempts are dropped.
 */
package com.calvilin.client;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Main-thread lifecycle owner for the live support chat channel. */
final class NativeSupportRealtime {
  /**
   * One 15-second value serves as the attempt deadline, the origin-check interval and the base
   * retry backoff.
   */
  private static final int BACKOFF_MS = 15_000;
  private static final String ENDPOINT = "/api/storefront/support/realtime";
  private static final Set<NativeSupportRealtime> SCREENS = new HashSet<>();
  /**
   * Set by startBackground and cleared only when that owner pauses.
   */
  private static NativeSupportRealtime serviceOwner;
  private final boolean background;
  private final Handler main;
  private final Executor io;
  private final NativeApi api;
  private final BooleanSupplier allowed;
  private final Runnable changed;
  private final Runnable fallback;
  /**
   * Held as fields so removeCallbacks can cancel exactly these instances.
   */
  private final Runnable retry = this::connect;
  private final Runnable deadline = () -> fail(0);
  private final Runnable screenChange = this::dispatchScreenChange;
  private String socketOrigin = "";
  /**
   * Every 15 s while owner, compares the socket's origin with the API's current origin. On a
   * change it tears down, falls back and reconnects.
   */
  private final Runnable checkOrigin = new Runnable() {
    @Override public void run() {
      if (!localOwner()) return;
      if (socketOrigin.equals(api.origin())) {
        main.postDelayed(this, BACKOFF_MS);
        return;
      }
      resetConnection();
      fallback.run();
      connect();
    }
  };
  private SupportRealtimeSocket connection;
  /**
   * Volatile because io tasks and socket auth callbacks read it outside the main handler.
   */
  private volatile int epoch;
  private int failures;
  private boolean open;
  private boolean probing;
  private boolean screenChangePending;
  private boolean ready;

  private NativeSupportRealtime(Handler main, Executor io, NativeApi api,
      BooleanSupplier allowed, Runnable changed, Runnable fallback, boolean background) {
    this.main = main;
    this.io = io;
    this.api = api;
    this.allowed = allowed;
    this.changed = changed;
    this.fallback = fallback;
    this.background = background;
  }

  NativeSupportRealtime(MainActivity activity, Runnable changed, Runnable fallback) {
    this(activity.handler, activity.io, activity.api,
        () -> activity.active, changed, fallback, false);
  }

  static NativeSupportRealtime startBackground(Handler main, Executor io, NativeApi api,
      BooleanSupplier allowed, Runnable changed, Runnable fallback) {
    // The background owner starts open and connects at once. Every screen first drops its own
    // connection and falls back.
    NativeSupportRealtime service = new NativeSupportRealtime(main, io, api, allowed,
        changed, fallback, true);
    serviceOwner = service;
    for (NativeSupportRealtime screen : new ArrayList<>(SCREENS)) {
      screen.resetConnection();
      screen.fallback.run();
    }
    service.open = true;
    service.connect();
    return service;
  }

  static void stopBackground() {
    if (serviceOwner != null) serviceOwner.pause();
  }

  boolean ready() {
    // A screen reports the owner's readiness whenever an owner exists.
    return !background && serviceOwner != null ? serviceOwner.ready : ready;
  }
  void resume() {
    if (open) return;
    open = true;
    SCREENS.add(this);
    // With no owner the screen connects itself. A ready owner only schedules a debounced change.
    if (serviceOwner == null) connect();
    else if (serviceOwner.ready) notifyScreen();
  }

  void pause() {
    open = false;
    resetConnection();
    failures = 0;
    if (!background) SCREENS.remove(this);
    else if (serviceOwner == this) {
      serviceOwner = null;
      for (NativeSupportRealtime screen : new ArrayList<>(SCREENS)) {
        screen.fallback.run();
        screen.connect();
      }
    }
  }

  private void connect() {
    // Does nothing unless this instance owns the connection and no fetch or socket already exists.
    if (!localOwner() || probing || connection != null) return;
    main.removeCallbacks(retry);
    probing = true;
    int attempt = ++epoch;
    // The deadline fails the attempt unless a first refresh cancels it within 15 s.
    main.postDelayed(deadline, BACKOFF_MS);
    try {
      io.execute(() -> {
        if (attempt != epoch || (background && !allowed.getAsBoolean())) return;
        try {
          JSONObject data = api.get(ENDPOINT);
          String socketOrigin = api.responseOrigin();
          SupportRealtimeConfig config = SupportRealtimeConfig.parse(socketOrigin, data);
          main.post(() -> openSocket(attempt, config, socketOrigin));
        } catch (Exception exc) {
          int status = exc instanceof NativeApi.ApiException
              ? ((NativeApi.ApiException) exc).status : 0;
          main.post(() -> {
            if (current(attempt)) fail(status);
          });
        }
      });
    } catch (RejectedExecutionException exc) {
      // An executor that rejects the task fails the attempt at once, with backoff.
      fail(0);
    }
  }

  private void openSocket(int attempt, SupportRealtimeConfig config, String socketOrigin) {
    if (!current(attempt)) return;
    // If the API origin changed during the fetch, the config is discarded and fetched again.
    if (!socketOrigin.equals(api.origin())) {
      resetConnection();
      connect();
      return;
    }
    this.socketOrigin = socketOrigin;
    main.postDelayed(checkOrigin, BACKOFF_MS);
    probing = false;
    connection = new SupportRealtimeSocket(config, (id, channel) -> {
      // Auth requests for a stale attempt, or from an owner without consent, return an empty
      // string without contacting the server.
      if (attempt != epoch || (background && !allowed.getAsBoolean())) return "";
      JSONObject data = new JSONObject().put("socket_id", id).put("channel_name", channel);
      // The expected origin is pinned only for this post and cleared in finally even when the post
      // throws.
      api.expectOrigin(socketOrigin);
      try {
        return api.post(ENDPOINT + "/auth", data).optString("auth");
      } finally {
        api.clearExpectedOrigin();
      }
    }, new SupportRealtimeSocket.Listener() {
      @Override public void refresh() {
        main.post(() -> {
          if (!current(attempt)) return;
          ready = true;
          failures = 0;
          main.removeCallbacks(deadline);
          if (background) {
            // The owner runs its own changed immediately and debounces each screen separately.
            changed.run();
            for (NativeSupportRealtime screen : SCREENS) screen.notifyScreen();
          } else notifyScreen();
        });
      }

      @Override public void disconnected() {
        main.post(() -> {
          if (current(attempt)) fail(0);
        });
      }
    });
    connection.connect();
  }


  private void notifyScreen() {
    // Refreshes arriving within 130 ms collapse into one changed call.
    if (screenChangePending) return;
    screenChangePending = true;
    main.postDelayed(screenChange, 130);
  }

  private void dispatchScreenChange() {
    screenChangePending = false;
    // Conditions are checked again at dispatch, since pause or a lost connection may have happened
    // during the delay.
    if (open && allowed.getAsBoolean() && ready()) changed.run();
  }

  private boolean localOwner() {
    // A screen owns its connection only while no background owner exists.
    return open && allowed.getAsBoolean() && (background || serviceOwner == null);
  }

  private boolean current(int attempt) {
    return localOwner() && attempt == epoch;
  }

  private void resetConnection() {
    // Bumping the epoch invalidates in-flight fetches and socket callbacks before the socket
    // closes.
    ++epoch;
    main.removeCallbacks(checkOrigin);
    screenChangePending = false;
    probing = false;
    ready = false;
    main.removeCallbacks(deadline);
    main.removeCallbacks(retry);
    main.removeCallbacks(screenChange);
    if (connection != null) connection.close();
    connection = null;
  }

  private void fail(int status) {
    resetConnection();
    // Every failure resets, but fallback and retry happen only while still the owner.
    if (!localOwner()) return;
    fallback.run();
    if (background) for (NativeSupportRealtime screen : new ArrayList<>(SCREENS)) {
      screen.main.removeCallbacks(screen.screenChange);
      screen.screenChangePending = false;
      screen.fallback.run();
    }
    // Backoff doubles per failure: 15 s, 30 s, 60 s, 120 s, 240 s, then 480 s capped to 300 s.
    // Statuses 401, 403 and 404 wait 300 s at once.
    long delay = status == 404 || status == 401 || status == 403
        ? 300_000
        : Math.min(300_000, (long) BACKOFF_MS << Math.min(5, failures));
    ++failures;
    main.postDelayed(retry, delay);
  }
}
