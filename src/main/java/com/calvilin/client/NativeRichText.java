/*
 * Turns an HTML string into one selectable TextView. Images load asynchronously into placeholder
 * drawables, bare web addresses become links, every link is sent to the activity's external
 * handler, and each image opens a larger preview when tapped. resolve is applied to image sources
 * both when parsing and when wiring taps, so the loaded image and the previewed image use the same
 * URL. Picture is the inline drawable: it draws a grey placeholder until a bitmap reaches it
 * through an off-screen ImageView, then resizes itself and makes the text lay out again.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;

final class NativeRichText {
    static void attach(MainActivity activity, LinearLayout parent, String html) {
        parent.addView(view(activity, html));
    }

    static TextView view(MainActivity activity, String html) {
        TextView view = activity.text("", 14, 0xFF222222);
        view.setLineSpacing(activity.dp(3), 1);
        view.setTextIsSelectable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setLinkTextColor(0xFF1677FF);
        // Null HTML becomes empty text. The image getter runs once per image tag during parsing; a
        // source that resolves to empty still gets a Picture, so its placeholder shows, but
        // nothing is loaded.
        Spanned spanned = Html.fromHtml(html == null ? "" : html,
                Html.FROM_HTML_MODE_COMPACT, source -> {
                    String url = resolve(activity.api.origin(), source);
                    Picture picture = new Picture(activity, view, url);
                    if (!url.isEmpty()) activity.images.load(url, picture.target);
                    return picture;
                }, null);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        // Detect bare web addresses in the plain text and link them where the HTML had no link.
        SpannableStringBuilder plain = new SpannableStringBuilder(text.toString());
        Linkify.addLinks(plain, Linkify.WEB_URLS);
        for (URLSpan link : plain.getSpans(0, plain.length(), URLSpan.class)) {
            int from = plain.getSpanStart(link);
            int to = plain.getSpanEnd(link);
            // getSpans returns any link overlapping the range, so a link already written in the
            // HTML takes priority over an address detected in the same place.
            if (text.getSpans(from, to, URLSpan.class).length == 0)
                text.setSpan(new URLSpan(link.getURL()), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Route every link through the activity instead of the default URL handling.
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            int from = text.getSpanStart(link);
            int to = text.getSpanEnd(link);
            // The target is read before the span is removed, because the click handler needs it
            // afterwards.
            String target = link.getURL();
            // Removing the URLSpan first keeps its default open action from also firing when
            // LinkMovementMethod dispatches the click.
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    activity.external(target);
                }

                // Links are drawn in the blue link color without an underline.
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(0xFF1677FF);
                    paint.setUnderlineText(false);
                }
            }, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (ImageSpan original : text.getSpans(0, text.length(), ImageSpan.class)) {
            // Html created these ImageSpans from the image tags, and their sources are resolved
            // the same way as in the getter; an image whose source is empty gets no tap action.
            String source = resolve(activity.api.origin(), original.getSource());
            int from = text.getSpanStart(original);
            int to = text.getSpanEnd(original);
            if (!source.isEmpty()) text.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    preview(activity, source);
                }
            }, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        return view;
    }

    /**
     * A blank or null source returns "", which callers treat as "nothing to load". Encoded
     * ampersands are decoded, and data:image URIs pass through unchanged. A source beginning with
     * // gets https: so it becomes absolute and the origin is ignored. The trailing slash added to
     * the origin makes a relative path such as img/a.png resolve below the origin instead of
     * replacing its last path segment. Any parse failure also yields "".
     */
    static String resolve(String origin, String source) {
        if (source == null || source.trim().isEmpty()) return "";
        String value = source.trim().replace("&amp;", "&");
        if (value.startsWith("data:image/")) return value;
        try {
            if (value.startsWith("//")) value = "https:" + value;
            return URI.create(origin + "/").resolve(value).toASCIIString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The image is at least 140dp tall and fits its width, inside a scroll view.
     * NativeStyle.dialog runs after show() because the alert's buttons exist only after it is
     * shown.
     */
    static void preview(MainActivity activity, String url) {
        ImageView view = new ImageView(activity);
        view.setAdjustViewBounds(true);
        view.setMinimumHeight(activity.dp(140));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout panel = activity.column();
        panel.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(12));
        panel.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        activity.images.load(url, view);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        NativeStyle.dialog(activity, new AlertDialog.Builder(activity)
                .setView(activity.scroll(panel)).setNegativeButton("关闭", null).show());
    }

    private static final class Picture extends Drawable {
        final MainActivity activity;
        final TextView text;
        final ImageView target;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap bitmap;

        Picture(MainActivity activity, TextView text, String url) {
            this.activity = activity;
            this.text = text;
            // Until the image loads, the span reserves a line as wide as the text and 56dp tall.
            setBounds(0, 0, width(), activity.dp(56));
            // Off-screen image view used only as a load target; it hands the bitmap to this drawable.
            target = new ImageView(activity) {
                @Override public void setImageBitmap(Bitmap loaded) {
                    super.setImageBitmap(loaded);
                    // A null bitmap is ignored, so the placeholder stays.
                    if (loaded != null) {
                        bitmap = loaded;
                        // Posting defers reflow until the load callback has returned, and reflow
                        // runs on the handler's thread.
                        activity.handler.post(Picture.this::reflow);
                    }
                }
            };
        }

        /**
         * Uses the TextView's inner width. Before layout that width is 0, so it falls back to the
         * screen width minus 72dp, capped at 328dp; a 360dp-wide screen gives 288dp.
         */
        int width() {
            int inner = text.getWidth() - text.getPaddingLeft() - text.getPaddingRight();
            if (inner <= 0)
                inner = Math.min(activity.dp(328), activity.getResources()
                        .getDisplayMetrics().widthPixels - activity.dp(72));
            return inner;
        }

        /**
         * Scales the bitmap to the available width without enlarging it, then caps its height at
         * 54% of the screen. Example: 300px available, a 1200x1600 bitmap and a 700px screen:
         * 300x400 first; 400 exceeds the cap of 378, so the width becomes round(300*378/400)=284
         * and the height 378. Nothing happens if the activity is finishing or destroyed.
         */
        void reflow() {
            if (activity.isFinishing() || activity.isDestroyed() || bitmap == null) return;
            int available = width();
            int outputWidth = Math.min(available, bitmap.getWidth());
            int outputHeight = Math.max(1, Math.round(
                    bitmap.getHeight() * (float) outputWidth / bitmap.getWidth()));
            int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * .54f);
            if (outputHeight > maxHeight) {
                outputWidth = Math.max(1, Math.round(
                        (float) outputWidth * maxHeight / outputHeight));
                outputHeight = maxHeight;
            }
            setBounds(0, 0, outputWidth, outputHeight);
            invalidateSelf();
            // Setting the same text again makes the TextView measure the image span again with its
            // new bounds; requestLayout alone would keep the old line heights.
            text.setText(text.getText());
            text.requestLayout();
        }

        /**
         * With no usable bitmap, draws a rounded grey box with a loading label 12dp in from the
         * left and 28dp down.
         */
        @Override public void draw(Canvas canvas) {
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, getBounds(), paint);
            } else {
                paint.setColor(0xFFF1F3F6);
                canvas.drawRoundRect(new RectF(getBounds()), activity.dp(8),
                        activity.dp(8), paint);
                paint.setColor(0xFF98A2B3);
                paint.setTextSize(activity.dp(12));
                canvas.drawText("图片加载中…", activity.dp(12), activity.dp(28), paint);
            }
        }

        @Override public void setAlpha(int value) { paint.setAlpha(value); }
        @Override public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); }
        /**
         * TRANSLUCENT because both the bitmap and the rounded placeholder can leave pixels
         * uncovered.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
