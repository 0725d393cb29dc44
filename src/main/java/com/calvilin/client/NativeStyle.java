/*
 * Shared styling helpers used by the native views: rounded GradientDrawable backgrounds, font
 * weight, bare labels, flat ripple buttons, dialog window styling and a gradient hero background.
 * Radii and stroke widths are given in dp and converted through activity.dp. The color constants
 * are a palette for callers.
 */
package com.calvilin.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeStyle {
    static final int BG = 0xFFF5F6F8;
    static final int INK = 0xFF222222;
    static final int MUTED = 0xFF777777;
    static final int RED = 0xFFF23F40;
    static final int BLUE = 0xFF1677FF;
    static final int PALE = 0xFFEEF4FF;
    private NativeStyle() {
    }

    /**
     * A stroke of 0 means no border, so a fully transparent border color cannot be asked for; any
     * border is always 1dp wide.
     */
    static GradientDrawable shape(MainActivity activity, int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(activity.dp(radius));
        if (stroke != 0) drawable.setStroke(activity.dp(1), stroke);
        return drawable;
    }

    static void round(MainActivity activity, View view, int fill, int radius, int stroke) {
        view.setBackground(shape(activity, fill, radius, stroke));
        // Clipping to the outline makes the view's content follow the rounded corners of the
        // background.
        view.setClipToOutline(true);
    }

    /**
     * First picks bold for weights of 700 or more and normal otherwise, so 650 shows as normal on
     * older systems. On API 28 and above it then rebuilds the typeface at the exact weight, so 750
     * is first bold and then 750.
     */
    static void weight(TextView view, int value) {
        Typeface platform = Typeface.create("sans-serif", value >= 700 ? Typeface.BOLD : Typeface.NORMAL);
        view.setTypeface(platform);
        // API 28+ supports exact numeric font weights.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            view.setTypeface(Typeface.create(view.getTypeface(), value, false));
    }

    /**
     * Removing padding and font padding makes the view fit tightly around the text, leaving spacing
     * to layout params.
     */
    static TextView label(MainActivity activity, String value, int size, int color, int fontWeight) {
        TextView text = activity.text(value, size, color);
        text.setPadding(0, 0, 0, 0);
        text.setIncludeFontPadding(false);
        weight(text, fontWeight);
        return text;
    }

    /**
     * Minimum sizes are cleared so the 10dp/7dp padding alone decides the size. Removing the
     * state-list animator drops the raised press shadow, and the white shape of the same radius is
     * the ripple mask.
     */
    static Button button(MainActivity activity, String value, int size, int color, int fill, int radius,
                         View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(size);
        button.setTextColor(color);
        button.setAllCaps(false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(activity.dp(10), activity.dp(7), activity.dp(10), activity.dp(7));
        button.setStateListAnimator(null);
        weight(button, 700);
        GradientDrawable content = shape(activity, fill, radius, 0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x221677FF),
                content, shape(activity, 0xFFFFFFFF, radius, 0)));
        button.setOnClickListener(listener);
        return button;
    }

    static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Does nothing when the dialog has no window. The width is the screen width minus 40dp, capped
     * at 480dp; a 360dp screen gives 320dp. Buttons are restyled only if they exist, so call this
     * after show().
     */
    static void dialog(MainActivity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(shape(activity, 0xFFFFFFFF, 18, 0));
        window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(40),
                activity.dp(480)), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.48f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL};
            for (int button : buttons) {
                Button current = alert.getButton(button);
                if (current != null) {
                    current.setTextColor(BLUE);
                    current.setAllCaps(false);
                    weight(current, 700);
                }
            }
        }
    }

    static Drawable hero() {
        return new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Diagonal gradient at 160 degrees, spanning the full bounds.
            @Override protected void onBoundsChange(Rect bounds) {
                // At 160 degrees the direction (dx 0.34, dy 0.94) points down and a little right.
                // span is the length of the bounds projected onto that direction, so the two end
                // points touch opposite corners and the three color stops cover the whole
                // rectangle.
                double angle = Math.toRadians(160);
                float dx = (float) Math.sin(angle);
                float dy = -(float) Math.cos(angle);
                float span = Math.abs(bounds.width() * dx) + Math.abs(bounds.height() * dy);
                float x = bounds.exactCenterX();
                float y = bounds.exactCenterY();
                paint.setShader(new LinearGradient(
                        x - dx * span / 2f, y - dy * span / 2f,
                        x + dx * span / 2f, y + dy * span / 2f,
                        new int[] {0xFF4F46E5, 0xFF6366F1, 0xFF7C3AED},
                        new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            }

            @Override public void draw(Canvas canvas) {
                canvas.drawRect(getBounds(), paint);
            }

            @Override public void setAlpha(int value) {
                paint.setAlpha(value);
                invalidateSelf();
            }

            @Override public void setColorFilter(ColorFilter value) {
                paint.setColorFilter(value);
                invalidateSelf();
            }

            // Reports OPAQUE because all three stops have full alpha; setAlpha does not change
            // what is reported.
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

}
