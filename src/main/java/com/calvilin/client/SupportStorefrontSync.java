/*
 * Keeps NativeSupportService's read of the storefront support inbox fresh. changed (a live refresh
 * from the realtime owner) reads at once; unavailable (realtime down) reads once on the way down and
 * then polls at pollDelay(failures) until realtime is back. One read at a time: a change during a
 * read asks for one more read after it. Everything runs on the main thread; after close nothing
 * reads or schedules, and a late done is ignored. pollDelay also paces the service's panel loop.
 */
package com.calvilin.client;

import java.util.function.Consumer;

final class SupportStorefrontSync {
  /** Delayed main-thread tasks; cancel matches the task by identity. */
  interface Timer { void schedule(Runnable task, long delayMs); void cancel(Runnable task); }

  private final Timer timer;
  /** Starts one read and later calls done with whether it succeeded; done may never come. */
  private final Consumer<Consumer<Boolean>> read;
  /** Held as a field so cancel removes exactly this task. */
  private final Runnable poll = this::pollNow;
  /** The done of the read in flight, null when none; any other done is stale. */
  private Consumer<Boolean> reading;
  private boolean live, started, pending, scheduled, closed;
  /** Consecutive failed reads, 0..5; one OK read resets it. */
  private int failures;

  SupportStorefrontSync(Timer timer, Consumer<Consumer<Boolean>> read) {
    this.timer = timer;
    this.read = read;
  }

  /** 30 s doubled per failure (failures clamped to 0..5), capped at 300 s: 30/60/120/240/300/300 s. */
  static long pollDelay(int failures) {
    return Math.min(300_000L, 30_000L << Math.max(0, Math.min(5, failures)));
  }

  void changed() {
    if (closed) return;
    live = true;
    started = true;
    refresh();
  }

  /** Repeats during realtime backoff: only the first call after live (or ever) reads at once. */
  void unavailable() {
    if (closed) return;
    boolean catchUp = live || !started;
    live = false;
    started = true;
    if (catchUp) refresh();
    else if (reading == null) schedule();
  }

  void close() {
    closed = true;
    reading = null;
    timer.cancel(poll);
  }

  private void pollNow() {
    scheduled = false;
    refresh();
  }

  private void refresh() {
    if (closed) return;
    timer.cancel(poll);
    scheduled = false;
    if (reading != null) {
      pending = true;
      return;
    }
    Consumer<Boolean> done = new Consumer<Boolean>() {
      @Override public void accept(Boolean ok) { finished(this, ok); }
    };
    reading = done;
    read.accept(done);
  }

  private void finished(Consumer<Boolean> done, boolean ok) {
    if (closed || done != reading) return;
    reading = null;
    failures = ok ? 0 : Math.min(5, failures + 1);
    if (pending) {
      pending = false;
      refresh();
    } else if (!live) schedule();
  }

  /** Keeps the one scheduled poll where it is instead of pushing it back. */
  private void schedule() {
    if (scheduled) return;
    scheduled = true;
    timer.schedule(poll, pollDelay(failures));
  }
}
