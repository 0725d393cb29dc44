/*
 * Runs a single support-reply refresh from a background worker. It refuses the main thread, allows
 * only one refresh at a time in the process, and fixes the consent generation at entry so every
 * later consent check is made against it. Notification delivery still happens on the main looper
 * through NativeSupportInbox.
 */
package com.calvilin.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Runs a single support-reply refresh from a background worker thread. */
final class NativeSupportPush {
  private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();

  private NativeSupportPush() {
  }

  /** Returns false when another refresh is in flight or consent is missing. */
  static boolean refreshOnWorker(Context raw) {
    // The inbox read performs its network fetch on the calling thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Push sync requires a worker");
    }
    // A concurrent caller gets false at once instead of waiting.
    if (!IN_FLIGHT.compareAndSet(false, true)) return false;
    try {
      Context context = raw.getApplicationContext();
      long generation = NativeSupportService.consentGeneration();
      BooleanSupplier allowed = () -> NativeSupportService.isAllowed(context, generation);
      if (!allowed.getAsBoolean()) return false;
      NativeSupportService.createChannels(context);
      return new NativeSupportInbox(context, new Handler(Looper.getMainLooper()),
          allowed).refresh(new NativeApi(context));
    } finally {
      // The guard is released on every exit path, including early returns and exceptions.
      IN_FLIGHT.set(false);
    }
  }
}
