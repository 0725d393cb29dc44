/*
 * Builds a rounded, centered AlertDialog for callers to fill through content. It has a header with
 * an optional mark, a title, an optional subtitle and a close button, then a divider and the
 * content column. Chat style makes a fixed, taller and wider panel whose content stretches to fill
 * the remaining height; plain style wraps its content up to a height cap. onFocus runs each time
 * the window regains focus while showing, and onDismiss attaches one dismiss callback.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeDialogHost {
    final MainActivity activity;
    final AlertDialog dialog;
    final LinearLayout content;
    final TextView subtitle;
    /**
     * Copied from chatStyle so the anonymous root's onMeasure can read it.
     */
    final boolean chat;
    /**
     * Assigned by callers and may stay null; it is read on each focus gain.
     */
    Runnable onFocus;

    NativeDialogHost(MainActivity activity, String title, boolean chatStyle) {
        this.activity = activity; chat = chatStyle;
        // Height cap is 90% of screen height for chat and 88% otherwise; a 2000 px screen gives
        // 1800 or 1760 px.
        final int maxDialogHeight = (int) (this.activity.getResources().getDisplayMetrics().heightPixels * (chatStyle ? 0.90f : 0.88f));
        LinearLayout root = new LinearLayout(this.activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Offered height is clamped to the cap. Chat uses EXACTLY so the weighted content
                // expands, and plain uses AT_MOST so the root wraps: an offer of 2200 with a cap
                // of 1800 becomes 1800.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Math.min(maxDialogHeight,
                    MeasureSpec.getSize(heightSpec)), chat ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
            }
            @Override public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                // Posted so the callback runs after focus dispatch completes; both conditions are
                // checked again because the dialog may close or onFocus be cleared in between.
                if (!hasFocus || onFocus == null) return; post(() -> { if (dialog.isShowing() && onFocus != null) onFocus.run(); });
            }
        };
        root.setOrientation(LinearLayout.VERTICAL); NativeStyle.round(this.activity, root, Color.WHITE, 18, 0);
        root.setFocusableInTouchMode(true);

        LinearLayout header = this.activity.row(); header.setPadding(this.activity.dp(16), this.activity.dp(10), this.activity.dp(8), this.activity.dp(10));
        if (chatStyle) {
            TextView mark = NativeStyle.label(this.activity, "☏", 24, Color.WHITE, 700); mark.setGravity(Gravity.CENTER);
            NativeStyle.round(this.activity, mark, 0xff1677ff, 13, 0);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(this.activity.dp(40), this.activity.dp(40));
            imageParams.rightMargin = this.activity.dp(10); header.addView(mark, imageParams);
        }
        LinearLayout titleColumn = this.activity.column(); titleColumn.addView(NativeStyle.label(this.activity, title, 16, 0xff222222, 900));
        // Created in both styles but added to the layout only in chat style; it is exposed so
        // callers can change its text.
        subtitle = NativeStyle.label(this.activity, "商品咨询 · 使用帮助", 12, 0xff667085, 400);
        if (chatStyle) { LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); subtitleParams.topMargin = this.activity.dp(4); titleColumn.addView(subtitle, subtitleParams); }
        // Zero width with weight 1 lets the title column take all the space between the mark and
        // the close button.
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button close = NativeStyle.button(this.activity, "×", 24, 0xff999999, 0, 10, v -> dismiss());
        close.setContentDescription("关闭" + title);
        header.addView(close, new LinearLayout.LayoutParams(this.activity.dp(40), this.activity.dp(40)));
        root.addView(header);

        View divider = new View(this.activity); divider.setBackgroundColor(0xfff0f0f0);
        root.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, this.activity.dp(1)));

        // Chat uses zero height with weight 1 to fill what the header and divider leave; plain
        // wraps content with no weight.
        content = this.activity.column(); root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, chatStyle ? 0 : WRAP_CONTENT, chatStyle ? 1 : 0));

        dialog = new AlertDialog.Builder(this.activity).create();
        // Zero view spacing makes the root's rounded background the visible frame.
        dialog.setView(root, 0, 0, 0, 0); dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(value -> {
            Window window = dialog.getWindow(); if (window == null) return;
            // A transparent window background leaves only the root's rounded white shape visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            // Width is screen width minus 24 dp, capped at 560 dp for chat or 360 dp for plain; a
            // 400 dp wide screen gives chat 376 dp. Chat height is fixed at the cap, and plain
            // wraps its content.
            window.setLayout(Math.min(this.activity.getResources().getDisplayMetrics().widthPixels - this.activity.dp(24), this.activity.dp(chatStyle ? 560 : 360)), chatStyle ? maxDialogHeight : WRAP_CONTENT);
            window.setDimAmount(chatStyle ? 0.25f : 0.45f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Clearing ALT_FOCUSABLE_IM lets text fields in the dialog bring up the soft keyboard,
            // which starts hidden; ADJUST_RESIZE shrinks the window above it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        });
    }

    void show() { dialog.show(); }
    void dismiss() { dialog.dismiss(); }
    boolean showing() { return dialog.isShowing(); }
    /**
     * Replaces any earlier dismiss listener, so only the last action registered runs.
     */
    void onDismiss(Runnable action) { dialog.setOnDismissListener(value -> action.run()); }
}
