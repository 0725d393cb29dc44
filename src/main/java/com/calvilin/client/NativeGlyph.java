/*
 * Maps route and menu keys to icon names and loads the matching "web_" drawable resource, tinted
 * and sized, for buttons and image views. name gives several keys a shared icon and reduces
 * unknown keys to letters and underscores. drawable falls back to web_dot when no resource has the
 * computed name.
 */
package com.calvilin.client;

import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Locale;

final class NativeGlyph {
    static String name(String key) {
        if (key == null) return "dot";
        switch (key) {
            case "opening": case "site": return "home";
            case "shop": case "products": return "shop";
            case "orders": case "ledger": return "receipt";
            case "chat": case "tickets": return "chat";
            case "users": case "account": case "profile": return "user";
            case "rewards": case "checkin": return "star";
            case "lottery": case "gift-log": return "box";
            case "withdrawals": return "bank";
            case "messages": return "bell";
            case "recommend": return "external";
            case "subordinates": return "grid";
            case "shop-rank": return "chart";
            case "recharge": return "wallet"; case "site/settings": return "settings";
            case "complaints": return "info";
            // Unmapped keys keep only ASCII letters and underscores, lowercased: "My-Page2"
            // becomes "mypage".
            default: return key.replaceAll("[^a-zA-Z_]", "").toLowerCase(Locale.ROOT);
        }
    }

    static Drawable drawable(MainActivity activity, String key, int sizeDp, int color) {
        // The package is read from a known drawable, so getIdentifier searches the package that
        // holds these resources.
        String packageName = activity.getResources().getResourcePackageName(R.drawable.web_dot);
        int id = activity.getResources().getIdentifier("web_" + name(key), "drawable", packageName);
        // getIdentifier returns 0 when no drawable has that name.
        if (id == 0) id = R.drawable.web_dot;
        // mutate gives this instance its own state, so the tint does not change other uses of the
        // same resource.
        Drawable drawable = activity.getDrawable(id).mutate();
        drawable.setTint(color);
        // Bounds must be set here because setCompoundDrawables uses them as given rather than the
        // intrinsic size.
        drawable.setBounds(0, 0, activity.dp(sizeDp), activity.dp(sizeDp));
        return drawable;
    }

    static void button(MainActivity activity, Button button, String key) {
        // Places a 22 dp blue icon above the button text.
        button.setCompoundDrawables(null, drawable(activity, key, 22, 0xff1677ff), null, null);
        button.setCompoundDrawablePadding(activity.dp(7));
    }

    static ImageView image(MainActivity activity, String key, int sizeDp, int color) {
        ImageView view = new ImageView(activity);
        view.setImageDrawable(drawable(activity, key, sizeDp, color));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A null description marks the icon as decorative for accessibility services.
        view.setContentDescription(null);
        return view;
    }
}
