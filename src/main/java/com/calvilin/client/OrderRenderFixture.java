/*
 * Builds synthetic order-detail JSON for a named scenario and renders it through
 * NativeOrderViews.renderFixture. detail first assembles a pending, unpaid order, then mutates the
 * nested order, payment, delivery, replacement and cards objects in place. These objects are
 * already referenced from the detail object, so each change shows up in the result. Scenarios
 * layer on top of each other: every name except "pending" first becomes a completed, paid order.
 */
package com.calvilin.client;

import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 订单详情的本地合成样本。 */
final class OrderRenderFixture {
    /**
     * Reads alternating key/value arguments; an odd count fails with
     * ArrayIndexOutOfBoundsException on the last key. JSONException is rethrown unchecked so the
     * many call sites need no handling.
     */
    private static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) object.put(String.valueOf(pairs[i]), pairs[i + 1]);
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
        return object;
    }

    /**
     * Unknown names, and null, also get the completed base, because only an exact "pending" skips
     * it. For example, "replacement" yields a completed order with two cards and replacement count
     * 1, remaining 2.
     */
    static JSONObject detail(String name) {
        JSONObject replacement = obj("max", 3, "count", 0, "remaining", 3,
                "can_replace", false, "label", "该商品暂不可换号");
        JSONObject order = obj("order_id", 900001, "id", "FIXTURE-ORDER-900001",
                "reference", "FIXTURE-ORDER-900001", "trade_no", "FIXTURE-ORDER-900001",
                "product_name", "演示商品 · 本地合成订单", "quantity", 1, "amount", "12.340000",
                "status", "pending", "status_label", "待支付", "status_class", "wait",
                "fulfillment_status", "pending", "submitted_at", "2026-11-17 12:00:00",
                "paid_at", JSONObject.NULL, "completed_at", JSONObject.NULL,
                "replacement", replacement, "can_apply_refund", false);
        JSONObject payment = obj("trade_no", "FIXTURE-PAY-900001", "pay_type", "alipay",
                "pay_type_label", "支付宝", "channel_label", "演示渠道", "status", "pending",
                "status_label", "待支付", "amount", "12.340000", "paid_at", JSONObject.NULL);
        JSONArray cards = new JSONArray();
        JSONArray deliveryItems = new JSONArray();
        JSONObject delivery = obj("has_delivery", false, "message", "订单尚未支付，请核对支付状态。",
                "items", deliveryItems);
        JSONArray payments = new JSONArray().put(payment);
        JSONArray inputs = new JSONArray().put(obj("label", "下单账号", "value", "fixture@example.invalid"));
        JSONArray complaints = new JSONArray();
        JSONArray refunds = new JSONArray();
        JSONObject detail = obj("order", order, "payments", payments, "inputs", inputs,
                "cards", cards, "delivery", delivery, "complaints", complaints,
                "refunds", refunds,
                "description_html", "<p><b>合成测试商品</b>：不关联任何真实订单或支付。</p>");
        try {
            // The completed base sets has_delivery true with a null message but adds no cards, so
            // the base itself shows delivery without any card.
            if (!"pending".equals(name)) {
                order.put("status", "completed").put("status_label", "已完成")
                        .put("status_class", "done").put("fulfillment_status", "completed")
                        .put("paid_at", "2026-11-17 12:01:00")
                        .put("completed_at", "2026-11-17 12:02:00");
                payment.put("status", "paid").put("status_label", "已支付")
                        .put("paid_at", "2026-11-17 12:01:00");
                delivery.put("message", JSONObject.NULL).put("has_delivery", true);
            }
            // These three scenarios share the initial card and the replaceable state.
            if ("delivered".equals(name) || "replacement".equals(name) || "parsed_history".equals(name)) {
                cards.put(obj("code", "DEMO-INITIAL-001", "password", "demo-pass",
                        "delivered_at", "2026-11-17 12:02:00"));
                replacement.put("can_replace", true).put("label", "换号（剩3次）");
            }
            if ("replacement".equals(name)) {
                cards.put(obj("code", "DEMO-CURRENT-002", "password", "new-demo-pass",
                        "delivered_at", "2026-11-17 12:03:00"));
                replacement.put("count", 1).put("remaining", 2)
                        .put("label", "换号（剩2次）")
                        .put("last_replace_at", "2026-11-17 12:03:00");
            }
            // Updates count and remaining but leaves the label from the shared branch above and
            // sets no last_replace_at. The history exists only as text in result_text, with one
            // entry in cards.
            if ("parsed_history".equals(name)) {
                replacement.put("count", 1).put("remaining", 2);
                order.put("result_text", "【第1次换号】DEMO-PARSED-NEW password\n【历史卡密记录】：DEMO-INITIAL-001");
            }
            // Turns the completed base back into an in-progress order; paid_at and the paid
            // payment are kept from the base.
            if ("processing".equals(name)) {
                order.put("status", "paid").put("status_label", "已支付，发货处理中")
                        .put("status_class", "going").put("fulfillment_status", "processing")
                        .put("completed_at", JSONObject.NULL);
                delivery.put("has_delivery", false).put("message", "订单处理中，等待供货商发货。");
                detail.put("supplier_progress", obj("has_progress", true,
                        "customer_summary", "供货商已接单，正在处理", "state_label", "处理中",
                        "progress", 35, "quantity", 1, "start_num", 0, "now_num", 0, "done_num", 0));
            }
            // Adds only a message-type delivery item; has_delivery is true from the base and cards
            // stays empty.
            if ("rich_delivery".equals(name)) {
                deliveryItems.put(obj("delivery_type", "message", "title", "发货说明",
                        "content_html", "<p><b>发货完成</b></p><p>第一行<br>第二行</p><ul><li>保存卡密</li><li>勿重复下单</li></ul><p><a href=\"https://example.invalid/help\">本地测试链接（无自动访问）</a></p>",
                        "delivered_at", "2026-11-17 12:02:00"));
            }
            if ("refunded".equals(name)) {
                // The id becomes a number here, while every other scenario uses the string
                // reference.
                order.put("id", 900001).put("status", "refunded").put("status_label", "已退款")
                        .put("status_class", "back").put("refund_amount", "12.340000").put("refund_method", "balance");
                // Replaces the refunds array inside detail; the empty one created earlier is no
                // longer referenced.
                detail.put("refunds", new JSONArray().put(obj("refund_no", "FIXTURE-REFUND-001",
                        "amount", "12.340000", "status", "completed", "status_label", "已退款",
                        "reason", "合成退款记录", "created_at", "2026-11-17 12:03:00",
                        "refunded_at", "2026-11-17 12:04:00")));
            }
            if ("missing_payment".equals(name)) {
                // Restores the pending order fields but leaves delivery in its completed form. The
                // payment object was already marked paid, but it drops out with the array
                // replacement below.
                order.put("status", "pending").put("status_label", "待支付").put("status_class", "wait")
                        .put("fulfillment_status", "pending").put("paid_at", JSONObject.NULL)
                        .put("completed_at", JSONObject.NULL);
                detail.put("payments", new JSONArray());
            }
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
        return detail;
    }

    static LinearLayout render(MainActivity activity, String name) {
        // Builds a fresh detail on every call, so mutations never leak between scenarios.
        return NativeOrderViews.renderFixture(activity, detail(name));
    }
}
