/*
 * The start command (README): brings the stand-in shop server up, launches MainActivity under
 * Robolectric, lets the looper and the network settle, prints the visible text of the window and
 * writes target/screen-tab<N>.png (native graphics, from JobTest). -Dstart.tab=0..3 picks the tab to open first; with tab 3,
 * -Dstart.login=true signs in with the stand-in's seeded account. Surefire skips this class unless
 * it is named with -Dtest.
 */
package com.calvilin.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;

public class StartApp extends JobTest {
    @Test public void start() throws Exception {
        int tab = Integer.getInteger("start.tab", 0);
        launch();
        if (tab != 0) { activity.choose(tab); settle(); }
        if (tab == 3 && Boolean.getBoolean("start.login")) { type("用户名/邮箱", "agent"); type("密码", "agent123"); click("登录"); }
        Thread.sleep(1500); settle();
        System.out.println("----- 屏幕文字 -----\n" + screen() + "--------------------");
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = "target/screen-tab" + tab + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("截图: " + file);
    }
}
