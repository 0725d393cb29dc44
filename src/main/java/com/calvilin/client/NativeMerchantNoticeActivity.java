/*
 * Shows merchant announcements either as a list of cards or, when a positive sequence number is
 * selected, as one detail card. render() rebuilds the whole view tree from three things: the
 * cached Feed, the loading flag and the failed flag. onCreate takes the selection from saved state
 * or from the launching intent, shows the cache and starts refresh(). refresh() runs the sync on a
 * background thread, then re-reads the cache and re-renders on the UI thread. Back first steps
 * from a detail to the list before it leaves the screen.
 */
package com.calvilin.client;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativeMerchantNoticeActivity extends Activity {
    private static final int INK = 0xff142137;
    private static final int MUTED = 0xff667085;
    /**
     * A single worker thread runs this screen's syncs one at a time; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout container;
    private TextView heading;
    private Button back;
    /**
     * Snapshot of the stored feed; it is replaced only by re-reading the cache.
     */
    private NativeMerchantNotices.Feed feed;
    /**
     * True from the start of refresh() until its UI callback runs; it drives button labels and
     * blocks a second refresh.
     */
    private boolean loading;
    /**
     * Set when the last refresh threw.
     */
    private boolean failed;
    /**
     * 0 means the list view; a positive value is the announcement seq shown in detail.
     */
    private long selected;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A saved value wins over the intent extra, so recreation keeps the view the user
        // navigated to; a missing extra gives 0, the list.
        selected = state == null ? getIntent().getLongExtra(NativeMerchantNotices.EXTRA_SEQ, 0) : state.getLong("selected");
        NativeMerchantNotices.createChannel(this);
        feed = NativeMerchantNotices.cached(this);
        LinearLayout root = column();
        root.setBackgroundColor(0xfff6f8fc);
        // Pads the root by the system window insets so the header and list stay clear of the
        // system bars, then consumes the insets so children don't apply them again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(4), dp(16), dp(4));
        top.setBackgroundColor(0xffffffff);
        // The header button goes through onBackPressed, so it also steps from detail to list
        // first.
        back = button("返回", this::onBackPressed);
        top.addView(back);
        heading = text("店铺公告", 21, INK);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(10), 0, 0, 0);
        // Zero width with weight 1 lets the heading take all width left after the button.
        top.addView(heading, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(top, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));
        ScrollView scroll = new ScrollView(this);
        container = column();
        container.setPadding(dp(16), dp(12), dp(16), dp(22));
        scroll.addView(container);
        // Zero height with weight 1 makes the scroll area fill everything below the 58dp header.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // refresh() renders the cache at once while the network sync runs.
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-reads the cache on return, so a sync finished elsewhere while this screen was hidden
        // shows up.
        if (container != null) {
            feed = NativeMerchantNotices.cached(this);
            render();
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong("selected", selected);
    }

    @Override protected void onDestroy() {
        // Interrupts any running sync; its UI callback still checks isDestroyed before touching
        // views.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // In detail view, back returns to the list instead of closing the activity.
        if (selected > 0) {
            selected = 0;
            render();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Converts dp to pixels, rounded; at density 2.75, dp(58) = round(159.5) = 160.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private Button button(String value, Runnable action) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Gives the layout a rounded white bordered background and appends it to container with a 10dp
     * gap below, so it only suits use inside render after the container is cleared.
     */
    private void card(LinearLayout layout) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xffffffff);
        drawable.setCornerRadius(dp(14));
        drawable.setStroke(dp(1), 0xffe6ebf4);
        layout.setBackground(drawable);
        layout.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        container.addView(layout, params);
    }

    /**
     * Formats epoch milliseconds in the device locale as a medium date with a short time.
     */
    private String stamp(long value) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(value));
    }

    private void render() {
        heading.setText(selected > 0 ? "公告详情" : "店铺公告");
        back.setText(selected > 0 ? "公告列表" : "返回");
        // Everything is rebuilt from the fields; without clearing, cards would pile up on each
        // render.
        container.removeAllViews();
        long now = System.currentTimeMillis();
        if (selected > 0) {
            LinearLayout layout = column();
            card(layout);
            // The detail card is shown only if the selected seq is in the feed and visible now; an
            // expired or not-yet-published item falls through to the message below.
            for (NativeMerchantNotices.Item item : feed.items) {
                if (item.seq == selected && item.visible(now)) {
                    TextView title = text(item.title, 22, INK);
                    title.setTypeface(null, Typeface.BOLD);
                    layout.addView(title);
                    TextView time = text(stamp(item.published), 13, MUTED);
                    time.setPadding(0, dp(6), 0, dp(14));
                    layout.addView(time);
                    TextView body = text(item.body, 16, INK);
                    body.setTextIsSelectable(true);
                    body.setLineSpacing(dp(5), 1f);
                    layout.addView(body);
                    return;
                }
            }
            // Picks the message: still loading, the last refresh failed, or the item is truly
            // absent or out of its time window.
            layout.addView(text(loading ? "正在查找公告…" : failed
                            ? "暂时无法读取这条公告，请刷新后重试。"
                            : "这条公告已过期、撤回或不在列表中。", 15, INK));
            // Retry is offered only after a finished, failed refresh.
            if (!loading && failed) layout.addView(button("重试", this::refresh));
            return;
        }
        LinearLayout toolbar = column();
        card(toolbar);
        Button refresh = button(loading ? "正在刷新…" : "刷新公告", this::refresh);
        // Disabled while loading; refresh() also returns early, so repeated taps can't start two
        // syncs.
        refresh.setEnabled(!loading);
        toolbar.addView(refresh);
        if (failed) {
            // Revision 0 means cached() found no readable feed, so nothing is shown; otherwise the
            // older items below stay visible.
            toolbar.addView(text(feed.revision == 0
                            ? "暂时无法获取公告，请稍后刷新。"
                            : "更新失败，显示上次获取的公告。", 13, MUTED));
        }
        // Counts the items drawn, so the empty message appears only when none passed the time
        // check.
        int visible = 0;
        for (NativeMerchantNotices.Item item : feed.items) {
            if (!item.visible(now)) continue;
            visible++;
            LinearLayout layout = column();
            card(layout);
            layout.setFocusable(true);
            // Tapping switches to detail in place, keeping the same activity and back handling.
            layout.setOnClickListener(ignored -> {
                selected = item.seq;
                render();
            });
            TextView title = text(item.title, 17, INK);
            title.setTypeface(null, Typeface.BOLD);
            layout.addView(title);
            TextView summary = text(item.summary, 14, INK);
            summary.setPadding(0, dp(5), 0, dp(5));
            layout.addView(summary);
            layout.addView(text(stamp(item.published), 12, MUTED));
        }
        // The empty note is skipped while loading or after a failure, which has its own text in
        // the toolbar.
        if (visible == 0 && !failed && !loading) {
            container.addView(text("暂无公告", 15, MUTED));
        }
    }

    private void refresh() {
        // Blocks overlapping refreshes from taps, retry and the screen start.
        if (loading) return;
        loading = true;
        failed = false;
        // Renders first so the button shows the loading state before the work is queued.
        render();
        io.execute(() -> {
            boolean ok = false;
            try {
                // Runs on the io thread, because refreshOnWorker rejects the main thread; any
                // exception marks the refresh failed.
                NativeMerchantNotices.refreshOnWorker(this);
                ok = true;
            } catch (Exception ignored) {
            }
            // Effectively final copy so the UI lambda can capture the result.
            boolean success = ok;
            runOnUiThread(() -> {
                // Drops the result if the activity is closing, so views of a dead screen are never
                // touched.
                if (isFinishing() || isDestroyed()) return;
                // Reads the stored feed rather than the returned one, so a failed sync still shows
                // whatever the cache holds.
                feed = NativeMerchantNotices.cached(this);
                loading = false;
                failed = !success;
                render();
            });
        });
    }
}
