/*
 * Job tests for the storefront tab (J1–J5), the order lookup and detail (J6, J7), the merchant
 * announcements (J12) and site registration (J13): each drives MainActivity the way a user does
 * against the stand-in shop server and checks the screen and what the stand-in then holds. Payments
 * are marked paid the way the gateway would, through the shop's notify entry point with a signature
 * this test computes itself.
 */
package com.calvilin.client;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import shopstub.StoreRoutes;
import shopstub.SupportRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The unchecked warning being suppressed comes from device(), which casts the reflected JARS value
 * to a Map of NativeCookies.
 */
@SuppressWarnings("unchecked")
public class StorefrontJobsTest extends JobTest {
    /**
     * Moves the main looper's clock forward by ms, so work posted with a delay up to that long
     * runs, and then settle() lets what follows finish.
     */
    void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); settle(); }
    /**
     * Stops at the first text the screen lacks and puts the whole screen text in the failure
     * message, so a failing job shows what was actually visible.
     */
    void sees(String... texts) { String s = screen(); for (String t : texts) assertTrue("\"" + t + "\" missing:\n" + s, s.contains(t)); }
    /** Home, with the site's modal notice closed (it shows once per process). */
    MainActivity home() { launch(); if (screen().contains("知道了")) click("知道了"); return activity; }
    /** The device id the app holds for shop.example (its cookie jar outlives a test's Application, so it is read from the jar). */
    String device() throws Exception {
        // JARS is a private static field, so reflection is the only way to reach the jar that the
        // running app filled.
        java.lang.reflect.Field jars = NativeApi.class.getDeclaredField("JARS"); jars.setAccessible(true);
        // The jar is keyed by NativeApi.LOGICAL_ORIGIN, and deviceHeader() gives a cookie header
        // string such as "a=1; shop_device_id=xyz; b=2".
        String header = ((java.util.Map<String, NativeCookies>) jars.get(null)).get(NativeApi.LOGICAL_ORIGIN).deviceHeader();
        // Keeps only the shop_device_id value, up to the next semicolon, so the header above gives
        // "xyz". If that cookie is absent, replaceAll returns the whole header unchanged.
        return header.replaceAll(".*shop_device_id=([^;]*).*", "$1");
    }
    JSONObject order(int productId, int quantity, JSONObject inputs, boolean paid) throws Exception {
        synchronized (shop.db) { JSONObject o = StoreRoutes.placeOrder(shop, row("products", "id", productId), quantity, inputs, "", "alipay", device(), 0); if (paid) StoreRoutes.fulfil(shop, o); return o; }
    }
    /** The WebPaymentActivity the app just started for a result. */
    Intent payment() {
        // Taking the next started activity consumes it, so calling payment() a second time checks
        // the start after this one.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WebPaymentActivity.class.getName(), started.getComponent().getClassName()); return started;
    }
    /** Opens the payment screen the app started: it posts the gateway's form, and its bottom button hands the result back to MainActivity. */
    void returnFrom(Intent started) {
        // The payment screen is built on its own from the captured intent, because Robolectric
        // does not launch started activities by itself.
        WebPaymentActivity page = Robolectric.buildActivity(WebPaymentActivity.class, started).setup().get(); settle();
        // The reduce keeps the last WebView in visible() order.
        WebView web = (WebView) visible().stream().filter(v -> v instanceof WebView).reduce((a, b) -> b).get();
        String form = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(form, form.contains("action=\"https://pay.example/submit\"") && form.contains(started.getStringExtra("trade_no")));
        // The purpose extra names a PaymentReturn.Target constant, and that constant's button
        // label is what gets clicked. The click must finish the page.
        click(PaymentReturn.Target.valueOf(started.getStringExtra("purpose")).button); assertTrue(page.isFinishing());
        // Robolectric does not carry the result back on its own, so the page's result code and
        // intent are handed to MainActivity by hand.
        shadowOf(activity).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent()); settle();
    }

    @Test public void j1HomePage() throws Exception {
        home();
        sees("微蓝小铺", "欢迎光临微蓝小铺", "游戏点卡", "影音会员", "腾讯游戏", "王者荣耀点券60", "¥6.00", "热销"); assertFalse(screen().contains("【公告】"));
        assertNotNull("home kept for the next cold start", activity.api.getCached("/api/storefront/mobile-home?search="));
        // Waits up to 100 × 50 ms, which is 5 s of looper time, for the product images to decode.
        for (int i = 0; i < 100 && !pictures(); i++) later(50);
        assertTrue("product pictures drawn", pictures());
        controller.pause().stop().destroy(); // the next cold start paints the kept home while the stand-in cannot answer yet
        // The new activity is built while shop.db is still held, so its request waits and only the
        // cached home can be painted.
        synchronized (shop.db) { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get();
            // Idles the looper and sleeps 10 ms of real time per round, up to 200 rounds, so the
            // app's background threads can deliver the cached page.
            for (int i = 0; i < 200 && !screen().contains("已显示缓存目录"); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
            sees("王者荣耀点券60", "已显示缓存目录"); }
        // Settles only after the lock is released, so the request that was blocked can complete
        // before the next test.
        settle();
    }
    /** A view NativeImages loaded into (it tags each one) shows a decoded picture. */
    boolean pictures() { return visible().stream().anyMatch(v -> v instanceof ImageView && v.getTag() != null && ((ImageView) v).getDrawable() instanceof BitmapDrawable); }

    @Test public void j2SearchCategoriesAndMore() throws Exception {
        home();
        // Each search or clear is followed by 400 ms of looper time, so a search the app posts
        // with a delay has run before the screen is read.
        type("搜索商品名称...", "vip"); later(400);
        sees("腾讯视频VIP月卡", "网易云音乐黑胶VIP月卡"); assertFalse(screen().contains("王者荣耀点券60"));
        type("搜索商品名称...", ""); later(400);
        click("影音会员"); sees("腾讯视频VIP月卡", "爱奇艺黄金会员周卡", "缺货");
        click("音乐会员"); sees("网易云音乐黑胶VIP月卡");
        JSONArray products = shop.db.optJSONArray("products"); int before = products.length();
        try {
            // Adds 25 products to category 7. Together with the one product already listed under
            // 软件工具 this makes 26, and 激活码25 lies beyond the first page.
            synchronized (shop.db) { for (int i = 1; i <= 25; i++) products.put(new JSONObject(java.util.Map.of("id", 900 + i, "name", "激活码" + i, "category_id", 7, "price", "1.00", "cards", new JSONArray().put("K" + i + " P")))); }
            click("软件工具"); sees("共 26 件", "加载更多"); assertFalse(screen().contains("激活码25"));
            // One 加载更多 click shows the rest, and with all 26 shown the button goes away.
            click("加载更多"); sees("激活码25"); assertFalse(screen().contains("加载更多"));
        } finally { synchronized (shop.db) { while (products.length() > before) products.remove(before); } }
    }

    @Test public void j3Recommendations() throws Exception {
        home(); assertFalse(screen().contains("网易云音乐黑胶VIP月卡"));
        click("推荐"); sees("网易云音乐黑胶VIP月卡", "办公软件激活码", "原神月卡代充");
    }

    @Test public void j4NoticeCheckoutPaymentAndReturn() throws Exception {
        home(); JSONObject kings = row("products", "id", 1);
        try { synchronized (shop.db) { kings.put("default", 99); } click("王者荣耀点券60"); sees("立即购买"); click("取消"); }   // a default above the stock still opens checkout
        finally { synchronized (shop.db) { kings.remove("default"); } }
        // Four taps take the quantity from 1 to 5.
        click("王者荣耀点券60"); for (int i = 0; i < 4; i++) click("+");
        sees("¥29.00"); click("取消");   // 5 at the tier price 5.80
        click("网易游戏"); click("梦幻西游点卡100元");
        sees("购买须知", "本卡仅限梦幻西游电脑版使用");
        // 2.2 s of looper time passes before the notice is accepted, so anything the notice screen
        // posts with a shorter delay has already run.
        later(2200); click("我已认真阅读"); click("确认");
        sees("立即购买", "支付宝", "¥98.00");
        type("请输入下单账号", "player001"); type("发货后把卡密发到这个邮箱，可不填", "p1@example.com"); click("立即购买");
        Intent pay = payment(); JSONObject placed = row("orders", "payment_trade_no", pay.getStringExtra("trade_no"));
        assertEquals("98.00", placed.getString("amount")); assertEquals("pending", placed.getString("status")); assertEquals(device(), placed.getString("device_id"));
        assertEquals("player001", placed.getJSONObject("inputs").optString("input")); assertEquals("p1@example.com", placed.getString("email"));
        // The order is already completed before the app comes back, so the return only has to read
        // the finished order.
        gatewayPaid(pay.getStringExtra("trade_no"));
        assertEquals("completed", placed.getString("status"));
        returnFrom(pay);
        // The return switches to tab 1, the orders tab, where the first delivered card code is
        // shown.
        assertEquals(1, activity.tab); sees("已完成", placed.getJSONArray("cards").getJSONObject(0).getString("code"));
    }

    @Test public void j5WeakCredentialAndUnknownResult() throws Exception {
        home(); click("网易游戏"); click("原神月卡代充");
        type("请输入米哈游通行证账号", "traveler@example.com"); type("请输入登录密码", "123456"); click("立即购买");
        // The count is taken before the warning is answered, which proves that only 仍然继续 creates
        // the order.
        sees("凭据安全提醒", "过于简单"); int orders = shop.db.optJSONArray("orders").length();
        click("仍然继续");
        assertEquals(orders + 1, shop.db.optJSONArray("orders").length());
        // The weak password is stored exactly as it was typed.
        assertEquals("123456", row("orders", "payment_trade_no", payment().getStringExtra("trade_no")).getJSONObject("inputs").optString("password"));
        // With failNextCheckout set to 500, the next checkout still stores an order (the count
        // rises to orders + 2), but the app is not told the outcome. It offers a lookup instead of
        // a second purchase.
        StoreRoutes.failNextCheckout = 500;
        click("原神月卡代充"); type("请输入米哈游通行证账号", "traveler@example.com"); type("请输入登录密码", "Str0ng-Passw0rd"); click("立即购买");
        sees("前往查单（不要重复下单）"); assertEquals(orders + 2, shop.db.optJSONArray("orders").length());
        // The lookup lists both orders from this device on one page.
        click("前往查单（不要重复下单）"); sees("查询订单", "第 1 / 1 页 · 2 单");
    }

    @Test public void j6OrderLookupPaging() throws Exception {
        home();
        // Eleven orders come from this device, and first keeps the earliest of them.
        JSONObject first = null; for (int i = 1; i <= 11; i++) { JSONObject o = order(1, 1, new JSONObject(java.util.Map.of("input", "u" + i)), false); if (first == null) first = o; }
        // An order from a different device must stay out of this device's list.
        synchronized (shop.db) { StoreRoutes.placeOrder(shop, row("products", "id", 2), 1, new JSONObject(), "", "alipay", "another-device", 0); }
        activity.choose(1); settle();
        sees("第 1 / 2 页 · 11 单", "王者荣耀点券60"); assertFalse(screen().contains("和平精英60UC"));
        // Eleven orders take two pages, and the earliest order appears on page 2.
        click("下一页"); sees("第 2 / 2 页 · 11 单", first.optString("trade_no"));
        type("订单号、支付单号、下单账号、手机号或 QQ", first.optString("payment_trade_no")); click("立即查询"); sees("第 1 / 1 页 · 1 单");
    }

    @Test public void j7OrderDetailActions() throws Exception {
        home();
        // done has three delivered cards, manual is paid but waits for the merchant to deliver,
        // and open is unpaid.
        JSONObject done = order(1, 3, new JSONObject(java.util.Map.of("input", "a")), true), manual = order(4, 1, new JSONObject(java.util.Map.of("account", "p@example.com", "password", "S3cure-pass")), true), open = order(2, 1, new JSONObject(java.util.Map.of("input", "c")), false);
        activity.choose(1); settle(); click("查看"); JSONArray cards = done.getJSONArray("cards");
        // The surrounding newlines make sure each code sits directly under a 卡密 label. Codes 0 and
        // 2 are the first and last of the three.
        sees("订单详情", "\n卡密\n" + cards.getJSONObject(0).getString("code"), "\n卡密\n" + cards.getJSONObject(2).getString("code"), "换号（剩1次）"); assertFalse(screen().contains("历史卡密"));
        click("换号（剩1次）"); click("确认");   // the new card takes the oldest one's place
        // After the swap the array holds 4 cards: entry 0 is listed as history, and entries 1 and
        // 3 are current.
        assertEquals(4, cards.length()); sees("历史卡密\n" + cards.getJSONObject(0).getString("code"), "当前卡密\n" + cards.getJSONObject(1).getString("code"), "当前卡密\n" + cards.getJSONObject(3).getString("code"));
        click("申请退款"); click("确认");
        assertEquals("pending", done.getJSONArray("refunds").getJSONObject(0).getString("status")); sees("待审核");
        click("联系客服"); sees("将订单 " + done.getString("trade_no") + " 发送给客服？"); click("确认"); sees("订单 · 王者荣耀点券60");
        // The last message in this device's support session must be the order reference that was
        // just sent.
        java.util.List<JSONObject> chat = SupportRoutes.messages(shop, SupportRoutes.sessionOf(shop, device())); assertEquals("订单 " + done.getString("trade_no"), chat.get(chat.size() - 1).getString("content"));

        // Opening the order by its id goes straight to the detail page without clicking through
        // the list.
        activity.choose(1); settle(); activity.orders.open(manual.getLong("id")); settle();
        sees("订单处理中，等待商家发货。"); StoreRoutes.deliver(shop, manual, "充值完成", "<p>月卡已到账</p>");
        // 3.1 s of looper time passes, so the open detail page refreshes and shows the delivered
        // title and content.
        later(3100); sees("充值完成", "月卡已到账");

        // 继续支付 from the home page's 查询订单 overlay: the return lands on the paid order over a settled list.
        activity.choose(0); settle(); click("查询订单"); type("订单号、支付单号、下单账号、手机号或 QQ", open.getString("trade_no")); click("立即查询"); click("查看"); click("继续支付");
        // Continuing an unpaid order reuses its existing payment trade number instead of placing a
        // new order.
        Intent pay = payment(); assertEquals(open.getString("payment_trade_no"), pay.getStringExtra("trade_no"));
        gatewayPaid(pay.getStringExtra("trade_no")); returnFrom(pay);
        // The absence of 查询中... shows that no lookup was left running under the detail page.
        assertEquals(1, activity.tab); sees("第 1 / 1 页 · 1 单", "订单详情", open.getJSONArray("cards").getJSONObject(0).getString("code")); assertFalse(screen().contains("查询中..."));
    }

    @Test public void j12AnnouncementsScreenAndNotification() throws Exception {
        // Notification permission is granted first, so the app is allowed to post the
        // announcement.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6)); // past the five-minute foreground throttle an earlier test's launch left
        StoreRoutes.announce(shop, "周末限时折扣", "腾讯视频VIP月卡本周末9折。", "周六、周日两天腾讯视频VIP月卡9折。\n数量有限。");
        home();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Waits up to 5 s of looper time for the notification to be posted.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(NativeMerchantNotices.NOTIFICATION_ID) == null; i++) later(50);
        Notification posted = shadowOf(nm).getNotification(NativeMerchantNotices.NOTIFICATION_ID);
        assertNotNull("announcement notification", posted); assertEquals("周末限时折扣", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The PendingIntent's saved intent starts the notice screen the same way a tap on the
        // notification would.
        Robolectric.buildActivity(NativeMerchantNoticeActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup(); // as a tap on it opens
        for (int i = 0; i < 100 && !screen().contains("数量有限"); i++) later(50);
        sees("周末限时折扣", "周六、周日两天腾讯视频VIP月卡9折。");
    }

    @Test public void j13SiteRegistrationFreeAndPaid() throws Exception {
        home(); click("开通代理");
        // The registration form opens on the free plan.
        sees("开通我的分站", "体验版 · ¥0.00", "所属站点");
        fill("freeshop", "freeboss"); click("核对并开通"); click("确认");
        sees("分站开通结果", "已开通站点", "freeshop.shop.example");
        JSONObject free = row("accounts", "username", "freeboss"); assertEquals("freeshop.shop.example", free.getString("domain"));
        click("关闭");

        click("开通代理");
        // Selecting the second entry in the first visible Spinner picks the paid plan, which costs
        // ¥39.90.
        for (android.view.View v : visible()) if (v instanceof Spinner) { ((Spinner) v).setSelection(1); break; }
        settle(); sees("开通费用：¥39.90");
        fill("proshop", "proboss"); click("核对并开通"); click("确认");
        Intent pay = payment(); assertEquals("REGISTRATION", pay.getStringExtra("purpose"));
        // A paid registration creates no account until the gateway notify arrives.
        assertEquals(null, row("accounts", "username", "proboss"));
        gatewayPaid(pay.getStringExtra("trade_no"));
        assertEquals("proshop.shop.example", row("accounts", "username", "proboss").getString("domain"));
        returnFrom(pay); sees("分站开通结果", "已开通", "proshop.shop.example");
    }
    /**
     * Fills the form so that prefix becomes the subdomain, for example freeshop giving
     * freeshop.shop.example. The password fits the 8–80 character range and is typed the same in
     * both fields.
     */
    void fill(String prefix, String user) {
        type("站点名称 *", "我的小店"); type("3–32位小写字母、数字或连字符", prefix); type("登录账号 *", user);
        type("登录邮箱 *", user + "@example.com"); type("密码（8–80位） *", "secret-123"); type("确认密码 *", "secret-123");
    }
}
