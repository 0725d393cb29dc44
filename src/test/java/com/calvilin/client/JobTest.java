/*
 * Base of the job tests: brings the stand-in shop server up once, starts from a signed-out app
 * (NativeApi's own clearSession drops the process-wide CSRF token, cookies and cache), launches
 * MainActivity as Robolectric's launcher would, and drives it the way a user does: clicks on
 * visible labels, text typed into fields found by their hints, and the visible text of every
 * window, dialogs included; it signs in as the seeded agent, picks a photo in the system picker and
 * pays a trade the way the gateway reports it. settle runs the main looper until the app's io pool and the looper
 * are both quiet (native graphics, so pictures decode and screenshots draw, in one sandbox for
 * every job test); after the test the activity is taken down.
 */
package com.calvilin.client;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class JobTest {
    ShopServer shop;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void upJobTest() throws Exception {
        shop = ShopServer.start();
        new NativeApi(RuntimeEnvironment.getApplication()).clearSession();
    }

    /** Takes the activity down, so no screen of this test stays registered with the app's static listeners. */
    @After public void downJobTest() { if (controller != null) controller.pause().stop().destroy(); }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get(); settle(); return activity;
    }

    /** Runs due main-looper work until the io pool has been idle for a few rounds (10 s at most). */
    void settle() {
        long end = System.currentTimeMillis() + 10_000; int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ThreadPoolExecutor io = activity == null ? null : (ThreadPoolExecutor) activity.io;
            boolean busy = io != null && (io.getActiveCount() > 0 || !io.getQueue().isEmpty());
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 30 : 15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<View> visible() {
        List<View> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) collect(root, out);
        return out;
    }
    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return; out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The text of every visible view, one per line, windows in stacking order. */
    String screen() {
        StringBuilder text = new StringBuilder();
        for (View view : visible()) if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    /** Clicks the topmost visible view whose text is label (or its nearest clickable parent, or its list item). */
    void click(String label) {
        View found = null;
        for (View view : visible()) if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) found = view;
        if (found == null) throw new AssertionError("no \"" + label + "\" on screen:\n" + screen());
        View target = found; while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) target = (View) target.getParent();
        if (target.getParent() instanceof AdapterView) { AdapterView<?> list = (AdapterView<?>) target.getParent(); int at = list.getPositionForView(target); list.performItemClick(target, at, list.getItemIdAtPosition(at)); }
        else target.performClick();
        settle();
    }

    EditText field(String hint) {
        EditText found = null;
        for (View view : visible()) if (view instanceof EditText && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) found = (EditText) view;
        if (found == null) throw new AssertionError("no field \"" + hint + "\" on screen:\n" + screen());
        return found;
    }
    void type(String hint, String text) { field(hint).setText(text); }

    /** Signs in from the storefront's 登录后台 button as the stand-in's seeded agent; the panel home shows. */
    void signIn() {
        launch(); click("登录后台"); type("用户名/邮箱", "agent"); type("密码", "agent123"); click("登录");
        assertTrue(screen(), screen().contains("控制台"));
    }
    /** Opens the panel drawer and an item, expanding its group first when the item is not shown. */
    void menu(String group, String item) { click("☰"); if (!shown(item)) click(group); click(item); }
    boolean shown(String label) { for (View v : visible()) if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return true; return false; }

    /** What the payment gateway does once a trade is paid: the signed server-to-server notify, signed here. */
    void gatewayPaid(String trade) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(shop.db.getJSONObject("gateway").getString("key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sign = new StringBuilder(); for (byte b : mac.doFinal(("trade_no=" + trade + "&status=paid").getBytes(StandardCharsets.UTF_8))) sign.append(String.format("%02x", b));
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://shop.example/payments/epay/notify").openConnection(); c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(("trade_no=" + trade + "&status=paid&sign=" + sign).getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, c.getResponseCode());
    }

    /** Answers the document picker the app just opened with a small PNG, as a user picking a photo. */
    void pickImage() {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888); bitmap.eraseColor(0xff1677ff);
        ByteArrayOutputStream png = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://picked/photo.png"); ShadowContentResolver.registerProviderInternal("picked", new Picked());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri)); settle();
    }
    /** The picked document's provider: only its type is asked for; the bytes come from registerInputStream. */
    static final class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    JSONObject row(String table, String key, Object value) { synchronized (shop.db) { return shop.find(table, key, value); } }
}
