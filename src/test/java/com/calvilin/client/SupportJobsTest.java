/*
 * Job tests for customer support (J8–J11): each drives MainActivity the way a user does against the
 * stand-in shop server, replies as the merchant through the stand-in's Java API, and checks the
 * screen and what the stand-in then holds. Native graphics, so the picked image is a real JPEG.
 */
package com.calvilin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import shopstub.StoreRoutes;
import shopstub.SupportRoutes;

public class SupportJobsTest extends JobTest {
    @Test public void j8ChatLoadAndSendText() throws Exception {
        launch(); click("客服");
        assertTrue(screen().contains(shop.db.getJSONObject("support").getString("welcome_message")));
        String sid = say("请问点券多久到账？");
        assertEquals("请问点券多久到账？", last(sid).getString("content"));
        assertTrue(screen().contains("请问点券多久到账？"));
        assertEquals("", field("说说你的问题…").getText().toString());
    }

    @Test public void j9ImageOrderCardHandoffPreviewAndFile() throws Exception {
        launch(); click("客服"); String sid = say("想问下我的订单");
        StoreRoutes.placeOrder(shop, row("products", "id", 1), 1, new JSONObject(), "", "alipay", SupportRoutes.visitorOf(shop, sid), 0);
        click("订单"); click("王者荣耀点券60"); click("确认");
        assertEquals("order", last(sid).getString("message_type"));
        assertTrue(screen().contains("订单 · 王者荣耀点券60"));
        click("转接老板"); click("确认");
        assertTrue(screen().contains("已转交店主，你可以继续留言。"));
        // 图片: the system picker returns a picture, which is confirmed, uploaded and shown; tapping it previews it.
        click("图片");
        pickImage();
        click("确认");
        assertEquals("image", last(sid).getString("message_type"));
        visible().stream().filter(v -> v instanceof ImageView && v.hasOnClickListeners()).reduce((a, b) -> b).get().performClick(); settle();
        assertTrue(screen().contains("客服图片")); click("关闭");
        // The merchant sends a card-secret file; it is saved where the create-document picker says.
        SupportRoutes.merchantFile(shop, sid, "卡密已发送，请下载保存", "cards.txt", "CODE-1 PASS-1\n");
        until(() -> screen().contains("下载卡密 TXT 文件 · cards.txt"), 500);
        click("下载卡密 TXT 文件 · cards.txt");
        Uri saved = Uri.parse("content://picked/cards.txt"); ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(saved, out);
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(saved)); settle();
        assertEquals("CODE-1 PASS-1\n", out.toString("UTF-8"));
        assertEquals("客服附件已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test public void j10LiveUpdatesByPushThenPolling() throws Exception {
        launch(); click("客服"); String sid = say("在吗？");
        until(() -> activity.support.realtime.ready(), 10);
        SupportRoutes.merchantReply(shop, sid, "在的，请讲。");
        until(() -> screen().contains("在的，请讲。"), 10);   // well inside the 4 s poll: the push did it
        SupportRoutes.dropRealtime();
        until(() -> !activity.support.realtime.ready(), 10);
        SupportRoutes.merchantReply(shop, sid, "还在线吗？");
        until(() -> screen().contains("还在线吗？"), 500);   // the 4 s fallback poll
        assertFalse(activity.support.realtime.ready());
    }

    @Test public void j11ReplyReminderOpensTheChat() throws Exception {
        launch(); controller.windowFocusChanged(true); settle();
        assertTrue(screen().contains("开启消息通知？"));
        click("开启通知");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue("system prompt for notifications", asked != null && asked.requestCode == 71 && Manifest.permission.POST_NOTIFICATIONS.equals(asked.requestedPermissions[0]));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(71, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED}); settle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NativeSupportService.class.getName(), started.getComponent().getClassName());
        click("客服"); String sid = say("我的订单还没发货"); click("×");
        SupportRoutes.merchantReply(shop, sid, "已为您补发，请查收。");
        ServiceController<NativeSupportService> service = Robolectric.buildService(NativeSupportService.class, started).create().startCommand(0, 1);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        until(() -> reply(manager) != null, 200);
        controller.newIntent(shadowOf(reply(manager).contentIntent).getSavedIntent()); settle();
        assertTrue(screen().contains("已为您补发，请查收。")); assertTrue(screen().contains("返回当前客服会话"));
        assertTrue(last(sid).getBoolean("read"));
        // The reminder tapped while the storefront's 在线客服 overlay is still open: the tab comes up loaded and live.
        activity.choose(0); settle(); click("客服"); say("补发的卡密打不开"); controller.pause(); manager.cancelAll();
        SupportRoutes.merchantReply(shop, sid, "请稍等，正在核实。");
        until(() -> reply(manager) != null, 200);
        controller.newIntent(shadowOf(reply(manager).contentIntent).getSavedIntent()).resume(); settle();
        assertTrue(screen().contains("请稍等，正在核实。"));
        SupportRoutes.merchantReply(shop, sid, "已为您换新卡密。");
        until(() -> screen().contains("已为您换新卡密。"), 500);
        service.destroy();
    }

    /** Pauses and destroys the activity, so its support screen leaves the realtime owner's static screen list. */
    String say(String text) throws Exception { type("说说你的问题…", text); click("发送"); return SupportRoutes.latestSession(shop); }

    JSONObject last(String sid) throws Exception { List<JSONObject> all = SupportRoutes.messages(shop, sid); return all.get(all.size() - 1); }

    static Notification reply(NotificationManager manager) {
        for (Notification n : shadowOf(manager).getAllNotifications()) if ("微蓝社区 · 客服回复".equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    /** Advances the main looper's clock by stepMs a round (real threads get real time) until done, 200 rounds at most. */
    void until(BooleanSupplier done, long stepMs) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); settle(); }
        assertTrue("condition not reached:\n" + screen(), done.getAsBoolean());
    }

}
