/*
 * Shows a scrollable page telling the user to contact support to reset a password, with a header
 * button that returns to the home choice and links back to login or to registration. A centred
 * white panel holds the header, a highlighted notice, a divider and a row of links. A layout
 * listener on the outer shell keeps the panel's width in step with the screen. The AccountScreen
 * passed in supplies the activity and the redraw and register actions that the links run.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativePasswordHelpView extends ScrollView {
    NativePasswordHelpView(AccountScreen screen) {
        super(screen.activity);
        MainActivity activity = screen.activity;
        // Fill-viewport lets the shell take the full height even when the content is short, so its
        // CENTER gravity can centre the panel vertically.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(0xFFEEF2F6);
        LinearLayout shell = activity.column();
        shell.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        shell.setGravity(Gravity.CENTER);
        addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout panel = activity.column();
        panel.setPadding(activity.dp(19), activity.dp(25), activity.dp(19), activity.dp(21));
        NativeStyle.round(activity, panel, 0xFFFFFFFF, 8, 0xFFDBE2EA);
        panel.setElevation(activity.dp(7));
        shell.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout header = activity.row();
        header.addView(NativeStyle.label(activity, "找回密码", 19, 0xFF172033, 750),
                new LinearLayout.LayoutParams(0, activity.dp(29), 1));
        header.addView(NativeStyle.button(activity, "返回首页", 12, 0xFF64748B, 0xFFF1F5F9, 6,
                        v -> activity.choose(0)),
                new LinearLayout.LayoutParams(WRAP_CONTENT, activity.dp(30)));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headerParams.bottomMargin = activity.dp(22);
        panel.addView(header, headerParams);
        TextView notice = NativeStyle.label(activity,
                "请联系网站客服，由管理员核实后重置登录密码。", 13, 0xFF1D4ED8, 400);
        notice.setLineSpacing(0, 1.55f);
        notice.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        NativeStyle.round(activity, notice, 0xFFEFF6FF, 7, 0xFFBFDBFE);
        panel.addView(notice, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        View rule = new View(activity);
        rule.setBackgroundColor(0xFFEDF1F5);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(1));
        ruleParams.topMargin = activity.dp(32);
        panel.addView(rule, ruleParams);
        LinearLayout actions = activity.row();
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams links = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(20));
        links.topMargin = activity.dp(15);
        panel.addView(actions, links);
        // The method references bind to this screen now; the two links are separated by a 3dp dot
        // with 8dp margins on each side.
        link(activity, actions, "返回登录", screen::redraw);
        View dot = new View(activity);
        NativeStyle.round(activity, dot, 0xFF94A3B8, 2, 0);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(activity.dp(3), activity.dp(3));
        dotParams.leftMargin = activity.dp(8);
        dotParams.rightMargin = activity.dp(8);
        actions.addView(dot, dotParams);
        link(activity, actions, "注册用户", screen::register);
        // Keep the panel at most 420dp wide, inset from the shell's edges.
        shell.addOnLayoutChangeListener((v, left, top, right, bottom,
                                         oldLeft, oldTop, oldRight, oldBottom) -> {
            // The 24dp taken off matches the shell's 12dp padding on each side. Example: a 400dp
            // shell gives 376dp, below the cap; a 600dp shell gives 576dp, which is capped to
            // 420dp. Math.max stops the width going negative on a very narrow shell.
            int width = Math.min(activity.dp(420), Math.max(0, right - left - activity.dp(24)));
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) panel.getLayoutParams();
            // setLayoutParams asks for another layout pass, which fires this listener again, so
            // the width is assigned only when it changes, to avoid an endless loop.
            if (params.width != width) {
                params.width = width;
                panel.setLayoutParams(params);
            }
        });
    }

    /**
     * Makes a tappable centred label. MATCH_PARENT height fills the 20dp row so the whole strip
     * responds to taps, and focusable lets keyboard users reach it.
     */
    static void link(MainActivity activity,
                             LinearLayout parent,
                             String value,
                             Runnable action) {
        TextView view = NativeStyle.label(activity, value, 13, 0xFF64748B, 650);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> action.run());
        view.setFocusable(true);
        parent.addView(view, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
    }
}
