/*
 * Base of the job tests: brings the stand-in shop server up once, starts from a signed-out app
 * (NativeApi's own clearSession drops the process-wide CSRF token, cookies and cache), launches
 * MainActivity as Robolectric's launcher would, and drives it the way a user does: clicks on
 * visible labels, text typed into fields found by their hints, and the visible text of every
 * window, dialogs included. settle runs the main looper until the app's io pool and the looper
 * are both quiet (native graphics, so pictures decode and screenshots draw, in one sandbox for
 * every job test); after the test the activity is taken down.
 */
package com.calvilin.client;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import shopstub.ShopServer;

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

    JSONObject row(String table, String key, Object value) { synchronized (shop.db) { return shop.find(table, key, value); } }
}
