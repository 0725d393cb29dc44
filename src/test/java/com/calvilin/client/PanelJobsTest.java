/*
 * Job tests J14–J27 of the account tab against the stand-in's panel (PanelRoutes, PanelPagesRoutes): each
 * signs in through the login card as the seeded agent (agent / agent123), walks one job through the panel
 * the way a user does (drawer, dashboard buttons, bottom tabs, forms and confirmations), then checks the
 * screen and what the stand-in now holds. Trades are paid only through the gateway's notify entry point
 * with a signature computed here; picked images come from a small content provider. The stand-in's state
 * lives for the whole run, so each test measures against what it finds rather than seed values.
 */
package com.calvilin.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import shopstub.StoreRoutes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs against shop data that lasts the whole run, so every check reads fresh rows
 * through row, agent, site or last and compares with values taken earlier in the same test; names
 * that must be new come from System.nanoTime so reruns do not collide with rows made before.
 */
public class PanelJobsTest extends JobTest {
    /** Clicks the last visible text starting with prefix (for labels that carry a changing count or price). */
    void clickPrefix(String prefix) {
        // Scans every visible view and keeps overwriting found, so the last matching TextView
        // wins; when nothing matches, the failure message carries the whole screen text.
        View found = null; for (View v : visible()) if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) found = v;
        assertNotNull("no \"" + prefix + "…\" on screen:\n" + screen(), found);
        while (!found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
        // settle lets the work the click posts finish before the next step reads the screen.
        found.performClick(); settle();
    }
    /** Picks an entry of the latest list dialog. */
    void item(String label) {
        // Reads the items of the most recently shown AlertDialog through its Robolectric shadow.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()); CharSequence[] items = dialog.getItems();
        // Matching is exact text equality through contentEquals, and only the first equal entry is
        // clicked.
        for (int i = 0; i < items.length; i++) if (label.contentEquals(items[i])) { dialog.clickOnItem(i); settle(); return; }
        fail("no item " + label);
    }
    /** A storefront order of the agent, placed by the store logic and paid through the gateway. */
    JSONObject paidOrder(long product) throws Exception {
        // Places a one-unit order through the store logic rather than the UI, booked to the
        // agent's account id, with a gateway payment method so that the order gets a payment trade
        // number.
        JSONObject order = StoreRoutes.placeOrder(shop, row("products", "id", product), 1, new JSONObject(), "", "alipay", "jobs-device", agent().optLong("id"));
        // Marking that trade paid through the signed gateway notify gives the agent a real paid
        // order: j24 needs it for the sales ranks and j25 as the lottery source.
        gatewayPaid(order.getString("payment_trade_no")); return order;
    }
    /**
     * These helpers read the live row on every call, so after any UI action they reflect the new
     * shop state.
     */
    JSONObject agent() { return row("accounts", "username", "agent"); }
    JSONObject site() { return row("sites", "account_id", agent().optLong("id")); }
    /**
     * The balance is stored as a string and compared as BigDecimal; assertEquals on BigDecimal
     * also compares scale, so the stored value must carry the same two decimals as the expected
     * one.
     */
    BigDecimal balance() { return new BigDecimal(agent().optString("balance")); }
    JSONObject price(long product) {
        // Holds the db lock while walking agent_prices and returns the row for this site and
        // product whose target_site_id is 0, reading site() again on each pass. It returns null
        // when the table is missing or no row matches, which is how the tests see that a price was
        // reset.
        synchronized (shop.db) { JSONArray t = shop.db.optJSONArray("agent_prices"); for (int i = 0; t != null && i < t.length(); i++) { JSONObject r = t.optJSONObject(i);
            if (r.optLong("site_id") == site().optLong("id") && r.optLong("product_id") == product && r.optLong("target_site_id") == 0) return r; } }
        return null;
    }
    /**
     * Returns the newest row of a table under the lock; a missing table throws
     * NullPointerException, and an empty one yields null because optJSONObject(-1) finds nothing.
     */
    JSONObject last(String table) { synchronized (shop.db) { JSONArray t = shop.db.optJSONArray(table); return t.optJSONObject(t.length() - 1); } }

    /**
     * Covers a failed login, the forgot-password card, a good login, logout, registration of a new
     * user, and clearing all sessions on this device.
     */
    @Test public void j14LoginRegisterForgotLogoutClear() {
        launch(); click("登录后台");
        type("用户名/邮箱", "agent"); type("密码", "wrong-pass"); click("登录");
        // A wrong password must keep the user on the login card and show the error text.
        assertTrue(screen(), screen().contains("账号或密码错误"));
        click("忘记密码"); assertTrue(screen().contains("请联系网站客服")); click("返回登录");
        type("用户名/邮箱", "agent"); type("密码", "agent123"); click("登录");
        assertTrue(screen().contains("控制台"));
        click("我的"); click("退出登录"); click("确认");
        // After logout the screen returns to the login card, and a direct panel API call through
        // the app's client must fail with status 401, so the session is really gone and not just
        // hidden.
        assertTrue(screen().contains("用户登录")); assertEquals(401, assertThrows(NativeApi.ApiException.class, () -> activity.api.get("/panel/api/dashboard")).status);
        // The name is nanoTime modulo 10^9, so a rerun against the same lasting state gets a
        // username that is not taken.
        String user = "u" + System.nanoTime() % 1_000_000_000L;
        // Fields are found by their hint texts; the value typed into the last one must end up in
        // the new account's qq column.
        click("注册用户"); type("3–64位中文、字母、数字或下划线", user); type("密码（6–80位）", "secret66"); type("确认密码", "secret66"); type("5–32位数字", "123456");
        click("注册"); click("确认");
        // Registration signs the new user straight in, so the console shows the new username.
        assertTrue(screen(), screen().contains("控制台") && screen().contains(user));
        assertEquals("123456", row("accounts", "username", user).optString("qq"));
        // Clearing every session on this device must end in the same 401 as logout.
        click("我的"); click("清除本机全部会话"); click("确认");
        assertTrue(screen().contains("用户登录")); assertEquals(401, assertThrows(NativeApi.ApiException.class, () -> activity.api.get("/panel/api/dashboard")).status);
    }

    /**
     * Checks the home sections, then that back returns to the console from a drawer page and from
     * the 我的 tab, and that back on the console leaves tab index 0.
     */
    @Test public void j15PanelHomeDrawerTabsBack() {
        signIn(); String home = screen();
        assertTrue(home, home.contains("站点信息") && home.contains("核心数据") && home.contains("待办事项") && home.contains("最近资金流水"));
        // The balance is shown as the stored string plus " 元"; the latest ledger line can be
        // income or expense depending on earlier tests, so either form is accepted.
        assertTrue(home, home.contains(agent().optString("balance") + " 元") && home.contains("累计订单") && home.contains("›  待处理投诉") && (home.contains(" / 收入 · +") || home.contains(" / 支出 · -")));
        menu("查询中心", "收支明细"); assertTrue(screen().contains("总收入"));
        activity.onBackPressed(); settle(); assertTrue(screen().contains("控制台"));
        click("我的"); assertTrue(screen().contains("账户信息"));
        activity.onBackPressed(); settle(); assertTrue(screen().contains("控制台"));
        // A back press on the console itself must not switch tabs.
        activity.onBackPressed(); settle(); assertEquals(0, activity.tab);
    }

    /**
     * Saves contact and payout details, then uploads a payout QR image and checks that it is both
     * stored and displayed.
     */
    @Test public void j16ProfileFormsAndPayoutQr() {
        signIn(); click("我的");
        click("联系信息"); type("QQ号码", "7654321"); type("邮箱地址", "agent.new@example.com"); click("保存联系信息"); click("确认");
        assertTrue(screen().contains("联系信息已保存")); assertEquals("agent.new@example.com", agent().optString("email"));
        click("提现信息"); type("账号", "6222000011112222"); type("姓名", "张三"); click("保存提现信息"); click("确认");
        assertTrue(screen().contains("提现信息已保存")); assertEquals("6222000011112222", agent().optString("payout_account_no"));
        // The button text depends on whether an earlier run already stored a QR image, so both
        // labels are handled.
        click(shown("重新上传收款码") ? "重新上传收款码" : "上传收款码"); pickImage(); click("确认");
        assertTrue(screen(), screen().contains("收款码已上传") && screen().contains("已设置收款码"));
        assertFalse(agent().optString("payout_qrcode").isEmpty());
        // The QR view is found by its content description and must hold a drawable, not just exist
        // as an empty ImageView.
        assertTrue("QR shown", visible().stream().anyMatch(v -> v instanceof ImageView && "收款码".equals(String.valueOf(v.getContentDescription())) && ((ImageView) v).getDrawable() != null));
    }

    /**
     * Creates a recharge of 120, pays it through the gateway, returns from the payment activity
     * and checks the ledger view filtered by that trade.
     */
    @Test public void j17RechargePaymentLedgerDialog() throws Exception {
        signIn(); BigDecimal before = balance();
        click("充值余额"); type("充值金额", "120"); click("创建充值支付单"); click("确认");
        // Confirming the recharge must start the payment activity for a result, and its intent
        // carries the trade number the rest of the test follows.
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        String trade = pay.getStringExtra("trade_no");
        // Before the gateway notify the trade is still awaiting, so any balance change can only
        // come from gatewayPaid.
        assertEquals("awaiting", row("trades", "trade_no", trade).optString("status"));
        gatewayPaid(trade);
        // Returning RESULT_OK with purpose RECHARGE makes the app open the ledger filtered by that
        // trade number.
        shadowOf(activity).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("purpose", "RECHARGE").putExtra("trade_no", trade)); settle();
        // The filtered ledger must list two entries for the trade, and the balance must rise by
        // 126.00, not just by the 120 typed.
        assertTrue(screen(), screen().contains(trade) && screen().contains("在线充值") && screen().contains("已按充值单号查询") && screen().contains("共 2 条"));
        assertEquals(before.add(new BigDecimal("126.00")), balance());
    }

    /**
     * The withdrawal is recorded as a withdrawals row and as a ledger entry noting its display
     * number, and the amount leaves the balance at request time.
     */
    @Test public void j18WithdrawAndHistory() {
        signIn(); BigDecimal before = balance();
        click("申请提现"); click("申请提现");
        type("提现金额 *", "12.50"); click("确认提交"); click("确认");
        JSONObject made = last("withdrawals");
        // The amount is stored as the string 12.50, and the balance must already be lower by
        // exactly that much.
        assertEquals("12.50", made.optString("amount")); assertEquals(before.subtract(new BigDecimal("12.50")), balance());
        assertEquals("提现申请 " + made.optString("display_no"), last("ledger").optString("note"));
        // Both the refreshed history and the full list page must show the new display number.
        click("刷新记录"); assertTrue(screen().contains(made.optString("display_no")));
        click("全部提现记录"); assertTrue(screen(), screen().contains("提现记录") && screen().contains("返回申请提现") && screen().contains(made.optString("display_no")));
    }

    /**
     * Relies on reward #3 of the agent being open: it is first exchanged for the 8.00 balance
     * prize, then claimed, which credits 8.00.
     */
    @Test public void j19RewardsClaimAndExchange() {
        signIn(); BigDecimal before = balance();
        // clickPrefix is needed because the dashboard label carries a changing count.
        clickPrefix("›  待领取奖励"); assertTrue(screen().contains("中奖记录 · 原生"));
        // The exchange choice comes from a list dialog, picked through item.
        click("兑换奖品 #3"); item("余额奖励 ¥8.00 #1"); click("确认");
        assertEquals("余额奖励 ¥8.00", row("rewards", "id", 3).optString("reward_name"));
        clickPrefix("›  待领取奖励"); click("领取 #3 · 余额奖励 ¥8.00"); click("确认");
        // Claiming sets the reward to claimed and adds its 8.00 to the agent balance.
        assertEquals("claimed", row("rewards", "id", 3).optString("status"));
        assertEquals(before.add(new BigDecimal("8.00")), balance());
    }

    /**
     * Edits the site title through the form and uploads a logo; both must land in the agent's
     * sites row.
     */
    @Test public void j20SiteSettingsAndLogo() {
        signIn(); click("网站设置");
        click("编辑站点设置"); type("网站标题", "微蓝代理站 · 全天自动发货"); click("确认提交"); click("确认");
        assertEquals("微蓝代理站 · 全天自动发货", site().optString("title"));
        click("上传 LOGO"); pickImage(); click("确认");
        assertFalse(site().optString("logo").isEmpty());
    }

    /**
     * Sets a product price, restores it, then applies and resets a bulk markup, reading
     * agent_prices through price after each step.
     */
    @Test public void j21ProductPricing() {
        signIn(); click("提高商品售价");
        click("调整售价 #1"); type("普通用户价格 *", "8.80"); click("确认提交"); click("确认");
        // A custom price creates a row for product 1 with target 0 that holds the typed
        // ordinary-user price.
        assertEquals("8.80", price(1).optString("ordinary_user_price"));
        // Restoring deletes that row, and the screen then shows the product's own retail price
        // from the products table.
        click("恢复系统价格 #1"); click("确认"); assertNull(price(1)); assertTrue(screen(), screen().contains("当前零售价 ¥" + row("products", "id", 1).optString("price")));
        click("批量加价（明确确认才执行）"); type("加价百分比 *", "10"); click("确认提交"); click("确认");
        // A bulk markup of 10 percent gives product 2 an ordinary-user price of 6.60.
        assertEquals("6.60", price(2).optString("ordinary_user_price"));
        click("批量重置价格（明确确认才执行）"); click("确认提交"); click("确认");
        // A bulk reset removes the custom row again.
        assertNull(price(2));
    }

    /**
     * Binds and deletes a random domain, renews, upgrades if still needed, and opens a child site
     * whose parent must be the agent's site.
     */
    @Test public void j22DomainsRenewUpgradeChildSite() {
        signIn(); menu("代理销售设置", "域名与续费");
        // The domain is random per run, so it never clashes with one bound by an earlier run.
        String domain = "d" + System.nanoTime() % 1_000_000L + ".example.net";
        type("example.com", domain); click("绑定域名"); click("确认");
        assertTrue(screen().contains("域名已绑定") && screen().contains(domain)); assertNotNull(row("domains", "domain", domain));
        click("删除域名"); click("确认");
        assertTrue(screen().contains("域名已删除")); assertNull(row("domains", "domain", domain));
        String expires = site().optString("expires_at");
        clickPrefix("续费 ¥"); click("确认");
        // expires_at is compared as text: the new value must sort after the old one and must be
        // shown on screen.
        assertTrue(screen(), screen().contains("续费完成") && screen().contains("到期时间：" + site().optString("expires_at"))); assertTrue(site().optString("expires_at").compareTo(expires) > 0);
        // The upgrade button is there only while the site is not yet upgraded, so a rerun skips
        // it; either way power must end at 2.
        if (shown("升级专业版")) { clickPrefix("升级 ¥"); click("确认"); assertTrue(screen().contains("升级完成")); }
        assertEquals(2, site().optInt("power")); assertTrue(screen(), shown("专业版"));
        // The child login is random per run, for the same reason as the domain.
        String kid = "kid" + System.nanoTime() % 1_000_000L;
        type("登录账号", kid); type("分站名称", "下级测试站"); type("邮箱", kid + "@example.com"); type("登录密码", "kidpass1"); type("确认密码", "kidpass1");
        click("确认开通"); click("确认");
        assertTrue(screen().contains("下级分站已开通"));
        // The new account's site row must name this agent's site as parent_site_id.
        assertEquals(site().optLong("id"), row("sites", "account_id", row("accounts", "username", kid).optLong("id")).optLong("parent_site_id"));
    }

    @Test public void j23Subordinates() {
        signIn(); menu("代理销售设置", "下级管理");
        // Expects the seeded child site and its domain in the list.
        assertTrue(screen(), screen().contains("小蓝分站") && screen().contains("xiaolan.shop.example"));
    }

    /**
     * The paid order for product 5 is placed before sign-in, so the rank pages have at least one
     * sale to show.
     */
    @Test public void j24ShopRankAndRecommend() throws Exception {
        paidOrder(5); signIn();
        menu("代理销售设置", "销量排行"); assertTrue(screen(), screen().contains("腾讯视频VIP月卡"));
        click("收入榜"); assertTrue(screen(), screen().contains("腾讯视频VIP月卡") && screen().contains("¥"));
        menu("代理销售设置", "商品推荐");
        // The recommend link is built from the site's domain, and the recommend price must be a
        // real value, not the dash shown when none is set.
        assertTrue(screen(), screen().contains("推荐链接") && screen().contains("https://" + site().optString("domain") + "/") && screen().contains("推荐价：") && !screen().contains("推荐价：—"));
    }

    /**
     * Draws once with the paid order just placed as its source, then exchanges and claims the
     * lottery record with id 2.
     */
    @Test public void j25LotteryDrawClaimExchange() throws Exception {
        paidOrder(1); signIn();
        click("抽奖"); click("立即抽奖"); click("确认"); JSONObject drawn = last("lottery_records");
        // The result dialog shows the completion title, a newline, then the prize name of the
        // newest lottery record.
        assertTrue(screen(), screen().contains("抽奖完成\n" + drawn.optString("prize_name")));
        JSONObject source = row("orders", "trade_no", drawn.optString("source_trade_no"));
        // The draw must be tied to a paid order of this agent.
        assertEquals(agent().optLong("id"), source.optLong("account_id")); assertTrue(source.optBoolean("paid"));
        click("知道了"); assertTrue(screen(), screen().contains(drawn.optString("source_trade_no")));
        click("兑换"); click("确认");
        // Record 2 is looked up by fixed id; exchanging it must add exchanged_from to its row.
        assertTrue(row("lottery_records", "id", 2).has("exchanged_from"));
        click("领取"); click("确认");
        assertEquals("claimed", row("lottery_records", "id", 2).optString("status"));
    }

    /**
     * Filters the ledger, adds a ledger row whose note needs CSV quoting, and shares the page as
     * CSV text.
     */
    @Test public void j26FinanceAndLedgerDialogCsv() throws Exception {
        signIn(); menu("查询中心", "收支明细");
        // The regex needs a line made only of digits and dots directly above the 总收入 label, so the
        // total must be printed as a plain number.
        assertTrue(screen(), screen().contains("总收入") && screen().contains("净收入") && screen().matches("(?s).*\\n[0-9.]+\\n总收入\\n.*"));
        type("搜索", "提现申请"); click("筛选");
        // After filtering by note text, every line that ends in income or expense must be a
        // withdrawal expense line.
        assertTrue(screen(), screen().contains("申请提现 / 支出") && screen().lines().filter(l -> l.endsWith(" / 收入") || l.endsWith(" / 支出")).allMatch("申请提现 / 支出"::equals));
        String trade;
        // The trade and the balance move are made directly in the shop data under the db lock; the
        // note starts with '-' and holds a newline, the two cases the CSV output has to guard.
        synchronized (shop.db) { trade = shop.newTrade("recharge", agent().optString("id"), new BigDecimal("15.00"), "alipay").optString("trade_no");
            // put writes the trade number onto the returned ledger row, so the page filtered by
            // that trade lists it.
            shop.moveBalance(agent(), new BigDecimal("0.50"), "adjust", "-0.50 手续费退回\n次日到账").put("trade_no", trade); }
        gatewayPaid(trade);
        // Calls onActivityResult directly with PaymentReturn.REQUEST instead of going through a
        // started activity, which must open the ledger filtered by this trade.
        activity.onActivityResult(PaymentReturn.REQUEST, Activity.RESULT_OK, new Intent().putExtra("purpose", "RECHARGE").putExtra("trade_no", trade)); settle();
        assertTrue(screen(), screen().contains(trade));
        click("分享当前页 CSV 文本"); click("确认");
        // The share goes through a chooser, so the real share intent is its EXTRA_INTENT and the
        // CSV is that intent's EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String csv = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The note must come out as one quoted field with an apostrophe in front, so it no longer
        // starts with '-', and with its newline kept inside the quotes.
        assertTrue(csv, csv.startsWith("id,order_id,trade_no") && csv.contains(trade) && csv.contains("\"'-0.50 手续费退回\n次日到账\""));
    }

    /**
     * Marks all messages read, opens the complaints list from the console, then creates, answers
     * and closes a ticket.
     */
    @Test public void j27MessagesComplaintsTickets() {
        signIn(); menu("查询中心", "消息通知");
        assertTrue(screen().contains("系统消息"));
        click("全部已读"); click("确认");
        // Walks every message of the agent and asserts each one is read; newest ends as the title
        // of the last such row in array order.
        String newest = ""; synchronized (shop.db) { JSONArray m = shop.db.optJSONArray("messages"); for (int i = 0; i < m.length(); i++)
            if (m.optJSONObject(i).optLong("account_id") == agent().optLong("id")) { assertTrue(m.optJSONObject(i).optBoolean("is_read")); newest = m.optJSONObject(i).optString("title"); } }
        // That title must be non-empty and on screen, so the list shows at least the latest
        // message.
        assertTrue(screen(), !newest.isEmpty() && screen().contains(newest));
        activity.onBackPressed(); settle();
        clickPrefix("›  待处理投诉"); assertTrue(screen(), screen().contains("卡密提示已被使用"));
        activity.onBackPressed(); settle();
        menu("网站概况", "我的工单"); click("新建工单");
        // Selects position 1 of the spinner whose content description is 分类.
        for (View v : visible()) if (v instanceof Spinner && "分类".contentEquals(v.getContentDescription())) ((Spinner) v).setSelection(1);
        // A random title, so the later search finds only this ticket.
        String title = "核对订单" + System.nanoTime() % 1_000_000L;
        type("标题", title); type("问题描述", "请帮忙核对这笔订单"); click("提交工单"); click("确认");
        assertTrue(screen().contains("工单已创建"));
        // Searching by the unique title narrows the list, so 查看 opens this ticket.
        type("搜索", title); click("筛选"); click("查看");
        type("回复内容", "补充说明：已重启"); click("回复"); click("确认");
        assertTrue(screen(), screen().contains("补充说明：已重启"));
        click("完结工单"); click("确认");
        // Closing must set the ticket row's status to closed.
        assertEquals("closed", row("tickets", "title", title).optString("status"));
    }
}
