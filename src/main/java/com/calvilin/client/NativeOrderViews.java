/*
 * Draws one order-detail JSON (the body of /api/storefront/orders/{id} and /panel/api/orders/{id},
 * shaped like OrderRenderFixture.detail) into a caller's column: a summary card with the status
 * badge and the action buttons, then delivery (card secrets and rich-text items), supplier
 * progress, payments, submitted inputs, refunds and the product description. The buttons only call
 * the caller's Actions; the one shared action, resumePayment, picks the payable payment and hands
 * it to StorefrontScreen.payment. value/first/or are the null-safe JSON readers the order and
 * payment screens share.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeOrderViews {
    /**
     * result_text markers: "【第N次换号】code password" names the current card after N replacements
     * (the highest N wins), "【历史卡密记录】：a、b" lists earlier cards up to the next marker,
     * one per line or separated by ，,、;；.
     */
    private static final Pattern CURRENT = Pattern.compile("【第(\\d+)次换号】[：:]?[ \\t]*([^\\s【]+)(?:[ \\t]+([^\\s【]+))?");
    private static final Pattern HISTORY = Pattern.compile("【历史卡密记录】[：:]?\\s*([^【]*)");

    private NativeOrderViews() {}

    interface Actions { void refresh(); void support(); void pay(Button pay); void replace(Button button); void refund(Button button); }

    /** "" for a null object, a missing key, JSON null or a nested object/array; never "null". */
    static String value(JSONObject object, String key) {
        if (object == null || object.isNull(key)) return "";
        Object nested = object.opt(key);
        return nested instanceof JSONObject || nested instanceof JSONArray ? "" : object.optString(key, "");
    }

    static String first(JSONObject object, String... keys) { for (String key : keys) { String v = value(object, key); if (!v.isEmpty()) return v; } return ""; }

    static String or(String value, String fallback) { return value == null || value.isEmpty() ? fallback : value; }

    static LinearLayout renderFixture(MainActivity activity, JSONObject detail) {
        LinearLayout column = activity.column();
        render(activity, column, detail, new Actions() {
            public void refresh() {} public void support() {} public void pay(Button pay) {} public void replace(Button button) {} public void refund(Button button) {}
        });
        return column;
    }

    /**
     * Clears body first: refresh and polling render again into the same column. 继续支付 shows only
     * for a pending order without paid_at that has a payable payment; the replace button only when
     * replacement.can_replace (otherwise its label is plain text); 申请退款 only when
     * can_apply_refund.
     */
    static void render(MainActivity a, LinearLayout body, JSONObject detail, Actions actions) {
        body.removeAllViews();
        JSONObject order = detail.optJSONObject("order"); if (order == null) order = new JSONObject();
        // Summary: name and badge, references, amount and times.
        LinearLayout summary = section(a, body, null);
        LinearLayout head = a.row(); summary.addView(head);
        TextView name = NativeStyle.label(a, or(value(order, "product_name"), "订单"), 15, NativeStyle.INK, 800);
        head.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); head.addView(a.orders.statusBadge(order));
        String trade = value(order, "trade_no"), reference = value(order, "reference");
        line(a, summary, "订单号", trade, true); if (!reference.equals(trade)) line(a, summary, "订单参考", reference, true);
        line(a, summary, "金额", money(value(order, "amount")), false); line(a, summary, "数量", value(order, "quantity"), false);
        line(a, summary, "下单时间", value(order, "submitted_at"), false); line(a, summary, "支付时间", value(order, "paid_at"), false);
        line(a, summary, "完成时间", value(order, "completed_at"), false);
        // Actions: refresh and support always, the rest by the order's state.
        LinearLayout always = a.row(); always.setPadding(0, a.dp(6), 0, 0); summary.addView(always);
        Button refresh = a.button("刷新", v -> actions.refresh()); always.addView(refresh, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button support = a.button("联系客服", v -> actions.support()); LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); right.leftMargin = a.dp(8); always.addView(support, right);
        boolean unpaid = unpaid(order);
        if (unpaid && payable(detail) != null) { Button[] pay = new Button[1]; pay[0] = NativeStyle.button(a, "继续支付", 14, Color.WHITE, 0xff4f46e5, 10, v -> actions.pay(pay[0])); wide(a, summary, pay[0]); }
        else if (unpaid) summary.addView(a.text("未找到可继续支付的支付单，请刷新或联系客服，勿重复下单。", 12, 0xffb45309));
        JSONObject replacement = order.optJSONObject("replacement");
        if (replacement != null) {
            String label = value(replacement, "label");
            if (replacement.optBoolean("can_replace")) { Button[] replace = new Button[1]; replace[0] = a.button(or(label, "申请换号"), v -> actions.replace(replace[0])); wide(a, summary, replace[0]); }
            else if (!label.isEmpty()) summary.addView(a.text(label, 12, NativeStyle.MUTED));
            if (replacement.optInt("count") > 0) { String last = value(replacement, "last_replace_at");
                summary.addView(a.text("已换号 " + replacement.optInt("count") + " 次 · 剩余 " + value(replacement, "remaining") + " 次" + (last.isEmpty() ? "" : " · 最近 " + last), 12, NativeStyle.MUTED)); }
        }
        if (order.optBoolean("can_apply_refund")) { Button[] refund = new Button[1]; refund[0] = NativeStyle.button(a, "申请退款", 14, 0xffb91c1c, 0xfffee2e2, 10, v -> actions.refund(refund[0])); wide(a, summary, refund[0]); }
        delivery(a, body, detail, order);
        // Supplier progress only when the server says it has some.
        JSONObject progress = detail.optJSONObject("supplier_progress");
        if (progress != null && progress.optBoolean("has_progress")) {
            LinearLayout card = section(a, body, "供货进度"); int percent = Math.max(0, Math.min(100, progress.optInt("progress")));
            card.addView(a.text(or(value(progress, "state_label"), "处理中") + " · " + percent + "%", 13, 0xffb45309));
            String said = value(progress, "customer_summary"); if (!said.isEmpty()) card.addView(a.text(said, 13, NativeStyle.INK));
            ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setProgress(percent); card.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(8)));
            String[][] counts = {{"quantity", "数量"}, {"start_num", "初始"}, {"now_num", "当前"}, {"done_num", "已完成"}}; StringBuilder numbers = new StringBuilder();
            for (String[] count : counts) if (!value(progress, count[0]).isEmpty()) numbers.append(numbers.length() == 0 ? "" : " · ").append(count[1]).append(' ').append(value(progress, count[0]));
            if (numbers.length() > 0) card.addView(a.text(numbers.toString(), 12, NativeStyle.MUTED));
        }
        JSONArray payments = a.array(detail, "payments");
        if (payments.length() > 0) { LinearLayout card = section(a, body, "支付记录");
            for (int i = 0; i < payments.length(); i++) { JSONObject p = payments.optJSONObject(i); if (p == null) continue;
                String method = or(value(p, "pay_type_label"), value(p, "pay_type")), channel = value(p, "channel_label");
                card.addView(a.text(or(method, "支付") + (channel.isEmpty() ? "" : " · " + channel) + "  " + or(value(p, "status_label"), value(p, "status")) + "  " + money(value(p, "amount")), 13, NativeStyle.INK));
                line(a, card, "支付单号", value(p, "trade_no"), true); line(a, card, "支付时间", value(p, "paid_at"), false); } }
        JSONArray inputs = a.array(detail, "inputs");
        if (inputs.length() > 0) { LinearLayout card = section(a, body, "下单信息");
            for (int i = 0; i < inputs.length(); i++) { JSONObject input = inputs.optJSONObject(i); if (input != null) line(a, card, or(value(input, "label"), "填写项"), value(input, "value"), true); } }
        JSONArray refunds = a.array(detail, "refunds");
        if (refunds.length() > 0) { LinearLayout card = section(a, body, "退款记录");
            for (int i = 0; i < refunds.length(); i++) { JSONObject r = refunds.optJSONObject(i); if (r == null) continue;
                card.addView(a.text(or(value(r, "status_label"), value(r, "status")) + "  " + money(value(r, "amount")), 13, NativeStyle.INK));
                line(a, card, "退款单号", value(r, "refund_no"), true); line(a, card, "原因", value(r, "reason"), false);
                line(a, card, "申请时间", value(r, "created_at"), false); line(a, card, "退款时间", value(r, "refunded_at"), false); } }
        String description = value(detail, "description_html");
        if (!description.isEmpty()) section(a, body, "商品说明").addView(NativeRichText.view(a, description));
    }

    /**
     * Delivery card: message, card secrets (current first, then history), result_text when it has
     * no markers, and rich-text items. The current card is the result_text replacement marker when
     * present, and then every entry of cards is history; else each replacement (replacement.count)
     * superseded one card, so that many oldest cards are history and the rest are current. The
     * marker's history is history too.
     */
    private static void delivery(MainActivity a, LinearLayout body, JSONObject detail, JSONObject order) {
        JSONObject delivery = detail.optJSONObject("delivery"); JSONArray cards = a.array(detail, "cards"), items = a.array(delivery, "items");
        String message = value(delivery, "message"), result = value(order, "result_text");
        // A pending, unpaid order is never called delivered (missing_payment keeps the completed delivery object).
        boolean delivered = delivery != null && delivery.optBoolean("has_delivery") && !unpaid(order);
        if (!delivered && message.isEmpty() && cards.length() == 0 && items.length() == 0 && result.isEmpty()) return;
        LinearLayout card = section(a, body, "发货信息");
        if (!message.isEmpty()) card.addView(a.text(message, 13, 0xff344054));
        String[] parsed = null; Matcher current = CURRENT.matcher(result);
        while (current.find()) if (parsed == null || Long.parseLong(current.group(1)) >= Long.parseLong(parsed[0])) parsed = new String[]{current.group(1), current.group(2), current.group(3) == null ? "" : current.group(3)};
        List<String> history = new ArrayList<>(); Matcher old = HISTORY.matcher(result);
        while (old.find()) for (String entry : old.group(1).split("[\\n,，、;；]+")) if (!entry.trim().isEmpty()) history.add(entry.trim());
        List<String> shown = new ArrayList<>(); int last = cards.length() - 1; JSONObject replacement = order.optJSONObject("replacement");
        int superseded = parsed != null ? last + 1 : Math.min(Math.max(last, 0), replacement == null ? 0 : replacement.optInt("count"));
        boolean older = superseded > 0 || !history.isEmpty();
        if (parsed != null) { secret(a, card, "当前卡密（第" + parsed[0] + "次换号）", parsed[1], parsed[2], ""); shown.add(parsed[1]); }
        else for (int i = superseded; i <= last; i++) { JSONObject c = cards.optJSONObject(i); if (c != null) { secret(a, card, older ? "当前卡密" : "卡密", value(c, "code"), value(c, "password"), value(c, "delivered_at")); shown.add(value(c, "code")); } }
        for (int i = superseded - 1; i >= 0; i--) { JSONObject c = cards.optJSONObject(i); if (c == null || shown.contains(value(c, "code"))) continue;
            secret(a, card, "历史卡密", value(c, "code"), value(c, "password"), value(c, "delivered_at")); shown.add(value(c, "code")); }
        for (String entry : history) { String code = entry.split("\\s+")[0]; if (shown.contains(code)) continue; secret(a, card, "历史卡密", entry, "", ""); shown.add(code); }
        if (parsed == null && history.isEmpty() && !result.isEmpty()) { TextView text = a.text(result, 13, NativeStyle.INK); text.setTextIsSelectable(true); card.addView(text); }
        for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null) continue;
            String title = value(item, "title"), time = value(item, "delivered_at");
            if (!title.isEmpty()) card.addView(NativeStyle.label(a, title, 13, NativeStyle.INK, 700));
            if (!time.isEmpty()) card.addView(a.text(time, 11, NativeStyle.MUTED));
            card.addView(NativeRichText.view(a, value(item, "content_html"))); }
        if (delivered && message.isEmpty() && shown.isEmpty() && items.length() == 0 && result.isEmpty()) card.addView(a.text("订单已发货，暂无可显示的发货内容，如有疑问请联系客服。", 13, NativeStyle.MUTED));
    }

    /**
     * Payment is neither re-offered for an order that is no longer pending and unpaid nor when no
     * payable payment exists: the user is told and after runs (a re-fetch). Otherwise the pay
     * button is disabled and the detail dialog closed, because the payment return reopens the
     * detail itself (orders tab or account order).
     */
    static void resumePayment(MainActivity activity, JSONObject detail, long orderId, boolean accountOrder, AlertDialog host, Button pay, Runnable after) {
        JSONObject order = detail.optJSONObject("order");
        if (!unpaid(order)) { activity.notice("订单当前无需支付，正在刷新状态。"); after.run(); return; }
        JSONObject payment = payable(detail);
        if (payment == null) { activity.notice("未找到可继续支付的支付单，请刷新订单或联系客服，勿重复下单。"); after.run(); return; }
        pay.setEnabled(false); host.dismiss();
        activity.storefront.payment(value(payment, "trade_no"), value(payment, "pay_type"), accountOrder ? PaymentReturn.Target.ACCOUNT_ORDER : PaymentReturn.Target.STOREFRONT, orderId, first(order, "trade_no", "reference"));
    }

    private static boolean unpaid(JSONObject order) { return "pending".equals(value(order, "status")) && value(order, "paid_at").isEmpty(); }

    /** The last entry of payments whose status is pending or empty, without paid_at, with a valid trade number. */
    private static JSONObject payable(JSONObject detail) {
        JSONArray payments = detail.optJSONArray("payments"); if (payments == null) return null;
        for (int i = payments.length() - 1; i >= 0; i--) { JSONObject p = payments.optJSONObject(i); String status = value(p, "status");
            if (p != null && (status.isEmpty() || "pending".equals(status)) && value(p, "paid_at").isEmpty() && PaymentReturn.trade(value(p, "trade_no"))) return p; }
        return null;
    }

    /** A card on a pale fill (the dialogs are white), headed by title when one is given. */
    private static LinearLayout section(MainActivity a, LinearLayout body, String title) {
        LinearLayout card = a.card(body); NativeStyle.round(a, card, 0xfff7f8fb, 12, 0);
        if (title != null) card.addView(NativeStyle.label(a, title, 14, NativeStyle.INK, 800));
        return card;
    }

    /** Adds "label：value"; an empty value adds nothing. */
    private static void line(MainActivity a, LinearLayout parent, String label, String value, boolean selectable) {
        if (value.isEmpty()) return;
        TextView view = a.text(label + "：" + value, 13, 0xff344054); view.setTextIsSelectable(selectable); parent.addView(view);
    }

    private static void secret(MainActivity a, LinearLayout parent, String title, String code, String password, String time) {
        LinearLayout box = a.column(); box.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6)); NativeStyle.round(a, box, Color.WHITE, 10, 0xffe4e7ec);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = a.dp(6); parent.addView(box, params);
        box.addView(a.text(title, 11, NativeStyle.MUTED));
        TextView value = a.text(code + (password.isEmpty() ? "" : "\n密码：" + password), 14, NativeStyle.INK); value.setTextIsSelectable(true); box.addView(value);
        if (!time.isEmpty()) box.addView(a.text("发放时间：" + time, 11, NativeStyle.MUTED));
    }

    private static void wide(MainActivity a, LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = a.dp(8); parent.addView(button, params);
    }

    /** "¥ 12.34" from "12.340000"; an unparsable amount is shown as sent, an empty one as "". */
    private static String money(String raw) { return raw.isEmpty() ? "" : "¥ " + or(PaymentReturn.displayAmount(raw), raw); }
}
