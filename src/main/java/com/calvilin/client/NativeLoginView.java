/*
 * Shows the signed-out account page: a scrollable shell with a centred white panel (the same shell,
 * panel and colours as NativePasswordHelpView) holding a header with a button back to the home
 * tab, a hidden error line, username and password fields, the 登录 button and a row of links to
 * the password help page and to registration. The form only collects input: the button and the
 * password field's Done action hand it to AccountScreen.submitLogin, which validates, posts and
 * calls back showError and busy.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativeLoginView extends ScrollView {
    /** The white panel; AccountScreen keeps it as its page. */
    final LinearLayout card;
    /**
     * The form column; focusable so AccountScreen can put focus here instead of on a field and
     * keep the keyboard closed until the user taps one.
     */
    final LinearLayout content;
    final EditText username, password;
    /** Hidden until showError; AccountScreen hides it again before each attempt. */
    final TextView error;
    /** Disabled while a login runs; AccountScreen reads that as "already submitting". */
    final Button submit;

    NativeLoginView(AccountScreen screen) {
        super(screen.activity);
        MainActivity activity = screen.activity;
        setFillViewport(true); setVerticalScrollBarEnabled(false); setBackgroundColor(0xFFEEF2F6);
        LinearLayout shell = activity.column();
        shell.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        shell.setGravity(Gravity.CENTER);
        addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        card = activity.column();
        card.setPadding(activity.dp(19), activity.dp(25), activity.dp(19), activity.dp(21));
        NativeStyle.round(activity, card, 0xFFFFFFFF, 8, 0xFFDBE2EA);
        card.setElevation(activity.dp(7));
        shell.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout header = activity.row();
        header.addView(NativeStyle.label(activity, "用户登录", 19, 0xFF172033, 750), new LinearLayout.LayoutParams(0, activity.dp(29), 1));
        header.addView(NativeStyle.button(activity, "返回首页", 12, 0xFF64748B, 0xFFF1F5F9, 6, v -> activity.choose(0)), new LinearLayout.LayoutParams(WRAP_CONTENT, activity.dp(30)));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headerParams.bottomMargin = activity.dp(18);
        card.addView(header, headerParams);
        content = activity.column();
        content.setFocusable(true); content.setFocusableInTouchMode(true);
        card.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        error = NativeStyle.label(activity, "", 13, 0xFFB91C1C, 400);
        error.setPadding(activity.dp(12), activity.dp(9), activity.dp(12), activity.dp(9));
        NativeStyle.round(activity, error, 0xFFFEF2F2, 7, 0xFFFECACA);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        errorParams.bottomMargin = activity.dp(8);
        content.addView(error, errorParams);
        content.addView(activity.text("用户名", 14, 0xff222222));
        username = activity.input("用户名/邮箱", InputType.TYPE_CLASS_TEXT);
        username.setSingleLine(true); username.setImeOptions(EditorInfo.IME_ACTION_NEXT); username.setAutofillHints("username");
        content.addView(username);
        password = NativeAccountViews.password(activity, content, "密码");
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener((field, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            screen.submitLogin(this); return true;
        });
        submit = NativeStyle.button(activity, "登录", 15, 0xFFFFFFFF, NativeStyle.BLUE, 8, v -> screen.submitLogin(this));
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(44));
        submitParams.topMargin = activity.dp(14);
        content.addView(submit, submitParams);
        View rule = new View(activity);
        rule.setBackgroundColor(0xFFEDF1F5);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(1));
        ruleParams.topMargin = activity.dp(24);
        card.addView(rule, ruleParams);
        LinearLayout actions = activity.row();
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams links = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(20));
        links.topMargin = activity.dp(15);
        card.addView(actions, links);
        NativePasswordHelpView.link(activity, actions, "忘记密码", screen::forgotPassword);
        View dot = new View(activity);
        NativeStyle.round(activity, dot, 0xFF94A3B8, 2, 0);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(activity.dp(3), activity.dp(3));
        dotParams.leftMargin = activity.dp(8); dotParams.rightMargin = activity.dp(8);
        actions.addView(dot, dotParams);
        NativePasswordHelpView.link(activity, actions, "注册用户", screen::register);
        // Keep the panel at most 420dp wide, inset by the shell's 12dp padding on each side; the
        // width is assigned only when it changes, since setLayoutParams fires this listener again.
        shell.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.min(activity.dp(420), Math.max(0, right - left - activity.dp(24)));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
            if (params.width != width) { params.width = width; card.setLayoutParams(params); }
        });
    }

    void showError(String message) { error.setText(message); error.setVisibility(View.VISIBLE); }

    /** Disabling submit is what blocks a second submitLogin while one runs. */
    void busy(boolean on) {
        submit.setEnabled(!on); submit.setAlpha(on ? 0.6f : 1f); submit.setText(on ? "登录中…" : "登录");
    }
}
