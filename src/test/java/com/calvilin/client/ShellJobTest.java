/*
 * J31: the shell's "更多" menu (about with the manifest's version, 消息通知 leading to the 店铺公告
 * screen and to the 客服回复提醒 settings) and back: another tab returns home, and home asks before
 * it exits.
 */
package com.calvilin.client;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellJobTest extends JobTest {
    @Test public void moreMenuAndBackExit() {
        launch();
        click("···"); click("关于微蓝社区");
        assertTrue(screen(), screen().contains("微蓝社区 · 版本 1.0"));
        click("关闭");
        click("···"); click("消息通知"); click("店铺公告");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeMerchantNoticeActivity.class.getName(), started.getComponent().getClassName());
        click("···"); click("消息通知"); click("客服回复提醒");
        assertTrue(screen(), screen().contains("App 会在后台定期检查客服回复")); click("关闭");

        click("登录后台"); assertEquals(3, activity.tab);
        activity.onBackPressed(); settle(); assertEquals(0, activity.tab);
        activity.onBackPressed(); settle(); assertTrue(screen().contains("退出商城？"));
        click("继续浏览"); assertFalse(activity.isFinishing());
        activity.onBackPressed(); settle(); click("退出"); assertTrue(activity.isFinishing());
    }
}
