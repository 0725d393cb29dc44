/*
 * Builds the small styled pieces that native panels are made of: one-line or wrapping labels,
 * white bordered cards, spacers and divider lines, icon titles, filled or pale buttons,
 * empty-state boxes and compact inputs. Backgrounds and text weight come from NativeStyle, and
 * icons come from NativeGlyph. Helpers that take a parent add the new view to it at once, so the
 * order of calls sets the order on screen. The color constants form one palette shared by all
 * these helpers.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

final class NativePanelUi {
    /**
     * ARGB palette: a primary control puts WHITE on BRAND, a secondary one puts BRAND on PALE, and
     * LINE is used for borders and dividers.
     */
    static final int INK   = 0xFF0F172A;
    static final int MUTED = 0xFF64748B;
    static final int BRAND = 0xFF4F46E5;
    static final int LINE  = 0xFFE2E8F0;
    static final int PALE  = 0xFFEEF2FF;
    static final int SOFT  = 0xFFF8FAFC;
    static final int WHITE = 0xFFFFFFFF;

    private NativePanelUi() {
    }

    /**
     * Alias over NativeStyle.label; the last argument is a numeric font weight such as 400 or 700.
     */
    static TextView text(MainActivity activity, String value, int size, int color, int weight) {
        return NativeStyle.label(activity, value, size, color, weight);
    }

    /**
     * Limits the label to one line and ends any overflow with an ellipsis, so a long value cannot
     * make its row taller.
     */
    static TextView single(MainActivity activity, String value, int size, int color, int weight) {
        TextView view = text(activity, value, size, color, weight);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * The card is full width, has a 12dp rounded white background with a LINE border, and sits
     * 10dp above the next sibling. It is already attached when returned, so callers fill it in
     * place.
     */
    static LinearLayout card(MainActivity activity, LinearLayout parent) {
        LinearLayout card = activity.column();
        card.setPadding(activity.dp(12), activity.dp(11), activity.dp(12), activity.dp(12));
        NativeStyle.round(activity, card, WHITE, 12, LINE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = activity.dp(10);
        parent.addView(card, params);
        return card;
    }

    static void gap(MainActivity activity, LinearLayout parent, int dp) {
        // A Space 1px wide is enough because only its height matters inside a column.
        parent.addView(new Space(activity), new LinearLayout.LayoutParams(1, activity.dp(dp)));
    }

    static void rule(MainActivity activity, LinearLayout parent) {
        View line = new View(activity);
        line.setBackgroundColor(LINE);
        // Math.max keeps the divider at least one pixel tall even if dp(1) comes out as 0.
        parent.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, activity.dp(1))));
    }

    /**
     * The size parameter sets the title's text size, not the icon's; the icon is always drawn at
     * 18 in a 20x22dp box.
     */
    static LinearLayout title(MainActivity activity, String icon, String value, int size) {
        LinearLayout row = activity.row();
        row.setBaselineAligned(false);
        row.addView(NativeGlyph.image(activity, icon, 18, BRAND), new LinearLayout.LayoutParams(activity.dp(20), activity.dp(22)));
        TextView title = text(activity, value, size, INK, 700);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.leftMargin = activity.dp(7);
        row.addView(title, params);
        return row;
    }

    static void ripple(MainActivity activity, View view, int color, int radius) {
        // The ripple tint is a fixed translucent brand color; the white shape of the same radius
        // is the mask, which keeps the ripple inside the rounded corners.
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x224F46E5),
                NativeStyle.shape(activity, color, radius, 0),
                NativeStyle.shape(activity, WHITE, radius, 0)));
    }

    /**
     * NativeStyle.button clears both minimum heights, so this raises them to 44dp again.
     * setMinHeight and setMinimumHeight are separate constraints, so both are set.
     */
    static Button button(MainActivity activity, String value, boolean primary, View.OnClickListener listener) {
        Button button = NativeStyle.button(activity, value, 13,
                primary ? WHITE : BRAND, primary ? BRAND : PALE, 8, listener);
        button.setMinHeight(activity.dp(44));
        button.setMinimumHeight(activity.dp(44));
        button.setAlpha(1f);
        return button;
    }

    /**
     * With no text, the content description is the control's only accessible name. setFocusable
     * lets keyboard or D-pad users reach it.
     */
    static View iconButton(MainActivity activity, String description, String icon, boolean primary, View.OnClickListener listener) {
        FrameLayout button = new FrameLayout(activity);
        ripple(activity, button, primary ? BRAND : PALE, 8);
        button.addView(
                NativeGlyph.image(activity, icon, 17, primary ? WHITE : BRAND),
                new FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER));
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Returns a detached box (icon, a 7dp gap, then a centred muted label); the caller adds it
     * where the empty state belongs.
     */
    static View empty(MainActivity activity, String icon, String value) {
        LinearLayout box = activity.column();
        box.setGravity(Gravity.CENTER);
        box.setPadding(activity.dp(8), activity.dp(19), activity.dp(8), activity.dp(19));
        box.addView(
                NativeGlyph.image(activity, icon, 21, MUTED),
                new LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)));
        gap(activity, box, 7);
        TextView label = text(activity, value, 13, MUTED, 400);
        label.setGravity(Gravity.CENTER);
        box.addView(label);
        return box;
    }

    /**
     * Zero vertical padding and a zero minimum width let the caller's layout params alone set the
     * field's size.
     */
    static void compactInput(MainActivity activity, EditText input) {
        input.setSingleLine(true);
        input.setTextSize(13);
        input.setPadding(activity.dp(9), 0, activity.dp(8), 0);
        input.setMinWidth(0);
        NativeStyle.round(activity, input, SOFT, 8, LINE);
    }
}
