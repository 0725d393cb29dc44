/*
 * Job tests J28–J30 of the account tab against the stand-in's panel shop, account orders and chat
 * (PanelShopRoutes): each signs in as the seeded agent (agent / agent123), buys through the 商城 tab
 * the way a user does when it needs an order, walks its job, then checks the screen and what the
 * stand-in now holds. Gateway trades are marked paid through the gateway's signed notify (JobTest.gatewayPaid); the merchant's
 * chat replies come from PanelShopRoutes.merchantReply. State lives for the whole run, so each test
 * measures against what it finds.
 */
package com.calvilin.client;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import shopstub.PanelShopRoutes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Orders come from real purchases through the 商城 tab via buy, and the objects buy returns are the
 * shop's own live rows, so they show later status changes without being read again.
 */
public class PanelShopJobsTest extends JobTest {
    /** Types into a search box and presses the keyboard's search key. */
    void search(String hint, String text) { EditText box = field(hint); box.setText(text); box.onEditorAction(EditorInfo.IME_ACTION_SEARCH); settle(); }
    /** Picks the entry with that label in the topmost spinner. */
    void pick(String label) {
        // Takes the last Spinner in visible order and selects its first item whose text starts
        // with label; with no spinner on screen this throws NullPointerException.
        Spinner spinner = null; for (View v : visible()) if (v instanceof Spinner) spinner = (Spinner) v;
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().startsWith(label)) { spinner.setSelection(i); return; }
        fail("no " + label);
    }
    /** Clicks the first text after the one starting with anchor that equals label. */
    void clickAfter(String anchor, String label) {
        boolean armed = false;
        // The first text starting with anchor arms the search, and the first later text exactly
        // equal to label is clicked, which tells apart identical buttons on different rows.
        for (View v : visible()) if (v instanceof TextView) { String t = ((TextView) v).getText().toString(); if (t.startsWith(anchor)) armed = true; else if (armed && t.equals(label)) { v.performClick(); settle(); return; } }
        fail("no " + label + " after " + anchor + ":\n" + screen());
    }
    /**
     * Returns the live array from the shop data; later reads of it happen outside the lock.
     */
    JSONArray table(String name) { synchronized (shop.db) { return shop.db.optJSONArray(name); } }
    JSONObject last(JSONArray rows) { return rows.optJSONObject(rows.length() - 1); }
    BigDecimal balance() { return new BigDecimal(row("accounts", "username", "agent").optString("balance")); }
    /** Buys one through the 商城 tab with the payment method at spinner label pay; a gateway buy must hand its trade to WebPaymentActivity. */
    JSONObject buy(String keyword, String account, String pay) {
        click("商城"); search("搜索商品名称…", keyword); click("购买");
        type("请输入下单账号", account); pick(pay); int before = table("orders").length();
        click("校验并确认采购"); click("确认");
        assertEquals(screen(), before + 1, table("orders").length()); JSONObject order = last(table("orders"));
        // Balance payment settles on the spot and starts no payment activity, so only the other
        // methods are checked here.
        if (!pay.equals("余额支付")) assertEquals(order.optString("payment_trade_no"), shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("trade_no"));
        return order;
    }

    /**
     * Covers quantity defaults, the category and keyword filters, a cancelled credential warning,
     * a balance purchase and a gateway purchase paid afterwards.
     */
    @Test public void j28PanelShop() throws Exception {
        // fits is what the form can offer: the product's maximum of 5, or fewer if fewer cards are
        // in stock.
        signIn(); JSONObject office = row("products", "id", 8); int fits = Math.min(5, office.getJSONArray("cards").length());
        // Setting default to 10 under the lock shows that the form clamps to fits; the finally
        // block restores the row because later tests share the shop state.
        synchronized (shop.db) { office.put("default", 10); }   // above its max of 5: the form still opens, at the most that fits
        try { click("商城"); search("搜索商品名称…", "办公软件"); click("购买"); assertEquals(screen(), String.valueOf(fits), field("采购数量").getText().toString()); click("取消"); }
        finally { synchronized (shop.db) { office.remove("default"); } }
        // An empty search clears the keyword filter, so every category lists again.
        search("搜索商品名称…", "");
        assertTrue(screen(), screen().contains("二级分类 · 游戏点卡") && screen().contains("王者荣耀点券60") && screen().contains("库存 "));
        click("影音会员"); assertTrue(screen(), screen().contains("腾讯视频VIP月卡") && !screen().contains("王者荣耀点券60"));
        search("搜索商品名称…", "原神"); assertTrue(screen(), screen().contains("搜索结果 · 1 件"));
        // The product description arrives as HTML, and the form must show its text without the
        // tags.
        int orders = table("orders").length(); click("购买"); assertTrue(screen(), screen().contains("人工代充，付款后30分钟内完成") && !screen().contains("<p>"));
        type("米哈游通行证账号", "traveler01"); type("登录密码", "123456"); click("校验并确认采购");
        // An order that asks for a password first shows a warning and then a second confirmation
        // for the immediate balance charge; cancelling both must leave the order count unchanged.
        assertTrue(screen(), screen().contains("采购凭据安全提醒")); click("确认");
        assertTrue(screen(), screen().contains("二次确认：余额立即扣款")); click("取消"); click("取消");
        assertEquals(orders, table("orders").length());
        BigDecimal before = balance(); JSONObject paid = buy("王者", "player-j28", "余额支付");
        // A balance purchase completes at once and lowers the balance by exactly the order amount,
        // recorded as an order-type ledger entry.
        assertEquals("completed", paid.optString("status")); assertEquals(before.subtract(new BigDecimal(paid.optString("amount"))), balance());
        assertEquals("order", last(table("ledger")).optString("type"));
        // The delivered card code must be displayed right after the purchase.
        assertTrue(screen(), screen().contains(paid.getJSONArray("cards").getJSONObject(0).optString("code")));
        click("×"); JSONObject gateway = buy("网易云", "player-j28", "支付宝");
        // A gateway order stays pending and leaves the balance alone until it is paid.
        assertEquals("pending", gateway.optString("status")); assertEquals(before.subtract(new BigDecimal(paid.optString("amount"))), balance());
        // gatewayPaid updates the same live row, so gateway reads completed without being fetched
        // again.
        gatewayPaid(gateway.optString("payment_trade_no")); assertEquals("completed", gateway.optString("status"));
    }

    /**
     * Makes one completed and one unpaid order for the same account, then exercises search, the
     * status filter, card replacement, a refund request, resuming payment and opening an order
     * chat.
     */
    @Test public void j29PanelOrders() throws Exception {
        signIn(); JSONObject done = buy("王者", "player-j29", "余额支付"); click("×"); JSONObject open = buy("办公软件", "player-j29", "微信支付");
        // Searching by the completed order's trade number must hide the other order.
        click("订单"); search("订单号/下单账号", done.optString("trade_no")); assertFalse(screen(), screen().contains("办公软件激活码"));
        search("订单号/下单账号", "player-j29");
        assertTrue(screen(), screen().contains("王者荣耀点券60") && screen().contains("办公软件激活码") && screen().contains("待支付"));
        // The status spinner narrows the list to completed orders only.
        pick("已完成"); search("订单号/下单账号", "player-j29"); assertFalse(screen(), screen().contains("办公软件激活码"));
        click("详情"); assertTrue(screen(), screen().contains(done.optString("trade_no")));
        click("换号（剩1次）"); click("确认");
        // One replacement raises replace_count to 1 and appends a second card, which is then
        // displayed.
        assertEquals(1, done.optInt("replace_count")); assertEquals(2, done.getJSONArray("cards").length());
        assertTrue(screen(), screen().contains(done.getJSONArray("cards").getJSONObject(1).optString("code")));
        click("申请退款"); click("确认");
        // A refund request adds a pending refund entry to the order and shows its awaiting-review
        // state.
        assertEquals("pending", done.getJSONArray("refunds").getJSONObject(0).optString("status")); assertTrue(screen(), screen().contains("待审核"));
        click("×"); pick("待支付"); search("订单号/下单账号", "player-j29"); click("详情");
        // Resuming payment must start the payment activity with the unpaid order's existing trade
        // number.
        click("继续支付"); assertEquals(open.optString("payment_trade_no"), shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("trade_no"));
        click("详情"); click("联系客服"); click("确认");
        assertTrue(screen(), screen().contains("订单咨询 · 办公软件激活码"));
        // Contacting support from the order must create a chat tied to that order id.
        assertNotNull(row("chats", "order_id", open.optLong("id")));
    }

    /**
     * Walks the chat list, loads older history, sends text, shows a merchant reply, starts an
     * order chat, and sends an order card and an image.
     */
    @Test public void j30PanelChat() throws Exception {
        signIn(); JSONObject order = buy("和平", "player-j30", "余额支付"); click("×");
        menu("查询中心", "聊天");
        assertTrue(screen(), screen().contains("平台客服") && screen().contains("售后咨询") && screen().contains("已关闭"));
        clickAfter("平台客服", "打开会话");
        // At first only the newest page of the platform session is shown; the older question
        // appears only after loading earlier messages.
        assertTrue(screen(), screen().contains("系统维护") && !screen().contains("采购价是怎么算的"));
        click("加载更早消息"); assertTrue(screen(), screen().contains("采购价是怎么算的"));
        type("输入消息…", "维护期间的订单会顺延吗？"); click("发送");
        // pc1 is the session id of the platform support chat, and its last stored message must be
        // the one just sent.
        JSONArray messages = row("chats", "session_id", "pc1").getJSONArray("messages");
        assertEquals("维护期间的订单会顺延吗？", last(messages).optString("content")); assertTrue(screen(), screen().contains("维护期间的订单会顺延吗？"));
        // merchantReply adds a reply on the shop side, and the app shows it only after a refresh.
        PanelShopRoutes.merchantReply(shop, "pc1", "会顺延，维护结束后自动发货。"); click("刷新");
        assertTrue(screen(), screen().contains("会顺延，维护结束后自动发货。"));
        click("返回"); click("订单咨询"); type("搜索订单号或下单账号", "player-j30"); click("搜索"); click("咨询此订单"); click("确认");
        assertTrue(screen(), screen().contains("订单咨询 · 和平精英60UC") && screen().contains("关联订单 #" + order.optLong("id")));
        click("发送订单卡片"); click("确认");
        JSONObject chat = row("chats", "order_id", order.optLong("id"));
        // The order card is stored as a message carrying the order id and is drawn as its own line
        // with the order number and product name.
        assertEquals(order.optLong("id"), last(chat.getJSONArray("messages")).optLong("order_id")); assertTrue(screen(), screen().contains("\n订单 #" + order.optLong("id") + " · 和平精英60UC"));
        click("发送图片"); pickImage(); click("确认");
        assertEquals("image", last(chat.getJSONArray("messages")).optString("type"));
        assertTrue("image shown", visible().stream().anyMatch(v -> v instanceof ImageView && "查看聊天图片".equals(String.valueOf(v.getContentDescription())) && ((ImageView) v).getDrawable() != null));
        // The picked image is stored base64-encoded in chat_images; the test decodes it and checks
        // one header byte of the stored data.
        byte[] jpeg = Base64.getDecoder().decode(last(table("chat_images")).optString("data"));
        assertEquals(0xd8, jpeg[1] & 0xff);
    }
}
