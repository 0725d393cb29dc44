/*
 * Stand-in for the shop server, which can't be had here: the agent panel's shop, account orders and chat
 * (part 4). The catalogue at purchase prices with the account's balance and the gateway methods; a check that
 * validates an order without creating it (quantity, fields, stock, balance, weak credentials); orders placed
 * through StoreRoutes.placeOrder under the account, paid at once from the balance (ledger row, cards delivered)
 * or handed to the gateway by trade number; the account's order search, status options, detail, card
 * replacement and refund requests; chat sessions per account (one per consulted order) with text, order-card
 * and JPEG image messages, paging by message id and read marks. The merchant's side has no screen here: its
 * replies come only from merchantReply. State lives in db.chats (sessions with their messages, the shape the
 * panel reply counter in SupportRoutes reads) and db.chat_images; orders, trades and ledger are shared.
 */
package shopstub;

import static shopstub.StoreRoutes.o;
import static shopstub.StoreRoutes.set;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelShopRoutes {
    static final int ORDER_PAGE = 10, CHAT_PAGE = 20;
    /** Order statuses the search filters by, with the labels the status spinner shows. */
    static final String[][] STATUSES = {{"pending", "待支付"}, {"paid", "处理中"}, {"completed", "已完成"}, {"exception", "发货异常"}, {"refunded", "已退款"}, {"cancelled", "已取消"}};

    static void register(ShopServer s) {
        s.route("GET", "/panel/api/shop", r -> Response.ok(shop(s, r.account())));
        s.route("POST", "/panel/api/shop/orders/check", r -> { Response bad = check(s, r); return bad != null ? bad : Response.ok(o("ok", true)); });
        s.route("POST", "/panel/api/shop/orders", r -> place(s, r));
        s.route("GET", "/panel/api/orders/status-options", r -> { JSONArray out = new JSONArray(); for (String[] st : STATUSES) out.put(o("value", st[0], "label", st[1])); return Response.ok(out); });
        s.route("POST", "/panel/api/orders/search", r -> search(s, r));
        s.route("GET", "/panel/api/orders/{id}", r -> { JSONObject order = order(s, r, r.param("id")); return order == null ? gone() : Response.ok(StoreRoutes.orderDetail(s, order)); });
        s.route("POST", "/panel/api/orders/{id}/replace", r -> replace(s, r));
        s.route("POST", "/panel/api/orders/{id}/refund-requests", r -> refund(s, r));
        s.route("GET", "/panel/api/chat", r -> sessions(s, r.account()));
        s.route("GET", "/panel/api/chat/new", r -> {
            JSONObject order = order(s, r, r.query("order_id")); if (order == null) return gone();
            JSONObject chat = null; for (JSONObject c : chats(s, r.account())) if (c.optLong("order_id") == order.optLong("id") && !"closed".equals(c.optString("status"))) chat = c;
            if (chat == null) { long id = s.nextId("chats"); chat = o("id", id, "session_id", "pc" + id, "account_id", r.account().optLong("id"), "order_id", order.optLong("id"), "title", "订单咨询 · " + order.optString("product_name"),
                    "status", "open", "created_at", ShopServer.now(), "updated_at", ShopServer.now(), "messages", new JSONArray()); ShopServer.arr(s.db, "chats").put(chat); }
            return Response.ok(conversation(s, chat));
        });
        s.route("GET", "/panel/api/chat/{sid}", r -> { JSONObject chat = chat(s, r); return chat == null ? gone() : Response.ok(conversation(s, chat)); });
        s.route("GET", "/panel/api/chat/{sid}/messages", r -> messages(s, r));
        s.route("POST", "/panel/api/chat/{sid}/send", r -> send(s, r));
        s.route("POST", "/panel/api/chat/{sid}/images", r -> {
            JSONObject chat = chat(s, r); if (chat == null) return gone(); if ("closed".equals(chat.optString("status"))) return Response.message(422, "会话已关闭，不能继续发送");
            byte[] image = r.file("image");
            if (image == null || image.length == 0) return Response.invalid("image", "请选择图片");
            if (image.length > 5 * 1024 * 1024) return Response.invalid("image", "图片不能超过5MB");
            if (image.length < 3 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8 || (image[2] & 0xff) != 0xff) return Response.invalid("image", "只支持JPG图片");
            long id = s.nextId("chat_images"); ShopServer.arr(s.db, "chat_images").put(o("id", id, "session_id", chat.optString("session_id"), "data", Base64.getEncoder().encodeToString(image)));
            JSONObject m = add(s, chat, "agent", name(r.account()), "image", "", 0); set(m, "image_url", "/panel/api/chat/" + chat.optString("session_id") + "/images/" + id);
            return Response.ok(o("message", "图片已发送", "data", message(s, m)));
        });
        s.route("GET", "/panel/api/chat/{sid}/images/{image}", r -> {
            JSONObject chat = chat(s, r), image = s.find("chat_images", "id", r.param("image"));
            if (chat == null || image == null || !image.optString("session_id").equals(chat.optString("session_id"))) return gone();
            return Response.bytes("image/jpeg", Base64.getDecoder().decode(image.optString("data")));
        });
    }

    // ---- Java API for tests and verification runs (the merchant's side, which has no screen here) ----

    /** Adds the merchant's reply to a panel chat session (unread until the account loads it); returns the stored message. */
    public static JSONObject merchantReply(ShopServer s, String sid, String text) {
        synchronized (s.db) {
            JSONObject chat = s.find("chats", "session_id", sid); if (chat == null) throw new IllegalStateException("会话不存在");
            return add(s, chat, "admin", chat.optString("merchant_name", "微蓝客服"), "text", text, 0);
        }
    }

    // ---- shop ----
    static JSONObject shop(ShopServer s, JSONObject a) {
        JSONArray products = new JSONArray(), tree = new JSONArray(), cats = ShopServer.arr(s.db, "categories"), all = ShopServer.arr(s.db, "products");
        for (int i = 0; i < all.length(); i++) { JSONObject p = all.optJSONObject(i); if (p.optBoolean("hidden")) continue;
            JSONObject c = s.find("categories", "id", p.optInt("category_id")); int parent = c == null ? 0 : c.optInt("parent_id") == 0 ? c.optInt("id") : c.optInt("parent_id");
            JSONObject pc = parent == 0 ? null : s.find("categories", "id", parent); int min = Math.max(1, p.optInt("min", 1)); BigDecimal unit = StoreRoutes.unitPrice(p, min);
            JSONObject item = o("id", p.optLong("id"), "name", p.optString("name"), "description", p.optString("description"), "summary", p.optString("description").replaceAll("<[^>]*>", "").trim(),
                    "categoryId", p.optInt("category_id"), "parentCategoryId", parent, "categoryName", c == null ? "" : c.optString("name"), "parentCategoryName", pc == null ? "" : pc.optString("name"),
                    "keywords", p.optString("keywords"), "thumbUrl", p.optString("thumb"), "imageUrl", p.optString("image"), "priceText", unit.toPlainString(), "priceValue", unit.setScale(6, RoundingMode.HALF_UP).toPlainString(),
                    "minQuantity", min, "maxQuantity", p.optInt("max", 0), "quantityStep", Math.max(1, p.optInt("step", 1)), "defaultQuantity", p.optInt("default", min), "alertText", p.optString("notice"),
                    "orderFields", new JSONArray(StoreRoutes.fields(p)));
            if (!p.optBoolean("manual")) set(item, "stock", StoreRoutes.stock(p));   // a manual product's stock is not counted
            products.put(item); }
        for (int i = 0; i < cats.length(); i++) { JSONObject c = cats.optJSONObject(i); if (c.optInt("parent_id") != 0) continue; JSONArray kids = new JSONArray();
            for (int j = 0; j < cats.length(); j++) { JSONObject k = cats.optJSONObject(j); if (k.optInt("parent_id") == c.optInt("id")) kids.put(o("id", k.optInt("id"), "name", k.optString("name"))); }
            tree.put(o("id", c.optInt("id"), "name", c.optString("name"), "children", kids)); }
        JSONArray payments = new JSONArray().put(o("id", "balance", "label", "余额支付", "description", "可用 ¥" + a.optString("balance", "0.00"), "enabled", true)), site = ShopServer.arr(s.db.optJSONObject("site"), "payments");
        for (int i = 0; i < site.length(); i++) { JSONObject m = site.optJSONObject(i); payments.put(o("id", m.optString("id"), "label", m.optString("label"), "description", "在线支付", "enabled", m.optBoolean("enabled", true))); }
        return o("products", products, "payments", payments, "categories", tree, "site", o("userName", name(a), "balanceText", a.optString("balance", "0.00")),
                "current", o("activeParentId", 0, "activeCategoryId", 0));
    }
    /** Validates an order body as the shop would place it; null when it can be placed, else the 422 to answer. */
    static Response check(ShopServer s, Request r) {
        JSONObject body = r.json(), a = r.account(), inputs = body.optJSONObject("inputs") == null ? new JSONObject() : body.optJSONObject("inputs");
        JSONObject p = s.find("products", "id", body.optString("product_id")); if (p == null || p.optBoolean("hidden")) return Response.invalid("product_id", "商品不存在或已下架");
        String qtyText = body.optString("quantity").trim(); if (!qtyText.matches("[0-9]{1,9}")) return Response.invalid("quantity", "请输入有效的采购数量");
        int qty = Integer.parseInt(qtyText), min = Math.max(1, p.optInt("min", 1)), max = p.optInt("max", 0), step = Math.max(1, p.optInt("step", 1));
        if (qty < min || (max > 0 && qty > max) || qty % step != 0) return Response.invalid("quantity", "采购数量须不少于 " + min + " 份" + (max > 0 ? "、不超过 " + max + " 份" : "") + (step > 1 ? "，且为 " + step + " 的整数倍" : ""));
        String pay = body.optString("pay_type"); if (!"balance".equals(pay) && StoreRoutes.payment(s, pay) == null) return Response.invalid("pay_type", "请选择可用的支付方式");
        for (JSONObject f : StoreRoutes.fields(p)) if (f.optBoolean("required") && inputs.optString(f.optString("name")).trim().isEmpty()) return Response.invalid("inputs." + f.optString("name"), f.optString("label") + "不能为空");
        if (!p.optBoolean("manual") && qty > StoreRoutes.stock(p)) return Response.invalid("quantity", StoreRoutes.stock(p) == 0 ? "该商品已售罄" : "库存不足，当前仅剩 " + StoreRoutes.stock(p) + " 份");
        BigDecimal amount = StoreRoutes.unitPrice(p, qty).multiply(BigDecimal.valueOf(qty)).setScale(2, RoundingMode.HALF_UP);
        if ("balance".equals(pay) && new BigDecimal(a.optString("balance", "0.00")).compareTo(amount) < 0) return Response.invalid("pay_type", "余额不足：本单需 ¥" + amount.toPlainString() + "，当前余额 ¥" + a.optString("balance", "0.00"));
        if (body.optInt("confirm_weak_credential") != 1) for (JSONObject f : StoreRoutes.fields(p)) if (StoreRoutes.secret(f) && StoreRoutes.weak(inputs.optString(f.optString("name")).trim()))
            return Response.invalid("weak_credential", "您填写的" + f.optString("label") + "过于简单（纯数字、少于8位或常见密码），容易被他人猜中。建议返回修改；如确认无误可继续采购。");
        return null;
    }
    static Response place(ShopServer s, Request r) {
        Response bad = check(s, r); if (bad != null) return bad;
        JSONObject body = r.json(), a = r.account(), p = s.find("products", "id", body.optString("product_id")), inputs = body.optJSONObject("inputs") == null ? new JSONObject() : body.optJSONObject("inputs");
        String pay = body.optString("pay_type");
        JSONObject order = StoreRoutes.placeOrder(s, p, Integer.parseInt(body.optString("quantity").trim()), inputs, "", pay, null, a.optLong("id"));
        if ("balance".equals(pay)) {
            s.moveBalance(a, new BigDecimal(order.optString("amount")).negate(), "order", "采购 " + order.optString("product_name") + " ×" + order.optInt("quantity") + "（订单 " + order.optString("trade_no") + "）");
            StoreRoutes.fulfil(s, order);
        }
        return Response.ok(o("message", "balance".equals(pay) ? "余额采购成功" : "采购单已创建，请完成支付", "order_id", order.optLong("id"), "trade_no", order.optString("payment_trade_no"), "order_trade_no", order.optString("trade_no")));
    }

    // ---- account orders ----
    static Response gone() { return Response.message(404, "记录不存在或不属于当前账号"); }
    /** The signed-in account's order with that id, or null. */
    static JSONObject order(ShopServer s, Request r, String id) { JSONObject o = id.isEmpty() ? null : s.find("orders", "id", id); return o != null && o.optLong("account_id") == r.account().optLong("id") ? o : null; }
    static Response search(ShopServer s, Request r) {
        JSONObject body = r.json(); String kw = body.optString("kw").trim().toLowerCase(Locale.ROOT), status = body.optString("status").trim(); long me = r.account().optLong("id");
        List<JSONObject> rows = new ArrayList<>(); JSONArray orders = ShopServer.arr(s.db, "orders");
        for (int i = orders.length() - 1; i >= 0; i--) { JSONObject o = orders.optJSONObject(i);
            if (o.optLong("account_id") != me || (!status.isEmpty() && !status.equals(o.optString("status"))) || (!kw.isEmpty() && !StoreRoutes.haystack(o).contains(kw))) continue;
            JSONObject row = StoreRoutes.row(s, o); set(row, "id", o.optLong("id"), "created_at", o.optString("created_at")); rows.add(row); }
        int last = Math.max(1, (rows.size() + ORDER_PAGE - 1) / ORDER_PAGE), page = Math.min(last, StoreRoutes.clamp(body.optString("page"), 1, 1, 100000)); JSONArray data = new JSONArray();
        for (int i = (page - 1) * ORDER_PAGE; i < Math.min(rows.size(), page * ORDER_PAGE); i++) data.put(rows.get(i));
        return Response.ok(o("data", data, "current_page", page, "last_page", last, "total", rows.size(), "per_page", ORDER_PAGE));
    }
    static Response replace(ShopServer s, Request r) {
        JSONObject o = order(s, r, r.param("id")); if (o == null) return gone();
        JSONObject p = s.find("products", "id", o.optLong("product_id"));
        if (!StoreRoutes.canReplace(o, p)) return Response.message(422, "该订单当前不可换号");
        if (StoreRoutes.stock(p) == 0) return Response.message(422, "库存不足，暂时无法换号，请联系客服");
        ShopServer.arr(o, "cards").put(StoreRoutes.card(StoreRoutes.take(p, 1).get(0))); set(o, "replace_count", o.optInt("replace_count") + 1, "last_replace_at", ShopServer.now());
        return Response.ok(o("message", "换号成功，新卡密已发放，请查看订单详情"));
    }
    static Response refund(ShopServer s, Request r) {
        JSONObject o = order(s, r, r.param("id")); if (o == null) return gone();
        if (!StoreRoutes.refundable(o)) return Response.message(422, "该订单当前不可申请退款");
        JSONObject refund = o("refund_no", "R" + o.optString("trade_no").substring(1) + ShopServer.arr(o, "refunds").length(), "amount", o.optString("amount"), "status", "pending", "status_label", "待审核",
                "reason", "账户申请退款（退回余额）", "created_at", ShopServer.now(), "refunded_at", JSONObject.NULL);
        ShopServer.arr(o, "refunds").put(refund);
        return Response.ok(o("message", "退款申请已提交，审核通过后退回账户余额"));
    }

    // ---- chat ----
    static String name(JSONObject a) { return a.optString("display_name").isEmpty() ? a.optString("username") : a.optString("display_name"); }
    static List<JSONObject> chats(ShopServer s, JSONObject a) { return PanelRoutes.mine(s, "chats", a); }
    static JSONObject chat(ShopServer s, Request r) { JSONObject c = s.find("chats", "session_id", r.param("sid")); return c != null && c.optLong("account_id") == r.account().optLong("id") ? c : null; }
    /** Appends a message to a session and bumps its updated_at; ids run across all sessions. */
    static JSONObject add(ShopServer s, JSONObject chat, String senderType, String senderName, String type, String content, long orderId) {
        long id = 0; for (JSONObject c : PanelRoutes.rows(s, "chats")) { JSONArray ms = ShopServer.arr(c, "messages"); for (int i = 0; i < ms.length(); i++) id = Math.max(id, ms.optJSONObject(i).optLong("id")); }
        JSONObject m = o("id", id + 1, "sender_type", senderType, "sender_name", senderName, "type", type, "content", content, "order_id", orderId, "read", !"admin".equals(senderType), "created_at", ShopServer.now());
        ShopServer.arr(chat, "messages").put(m); set(chat, "updated_at", m.optString("created_at")); return m;
    }
    static JSONObject orderCard(ShopServer s, long id) {
        JSONObject o = id <= 0 ? null : s.find("orders", "id", id); if (o == null) return null; JSONObject row = StoreRoutes.row(s, o);
        return o("id", id, "order_id", id, "product_name", o.optString("product_name"), "trade_no", o.optString("trade_no"), "status", o.optString("status"), "status_label", row.optString("status_label"));
    }
    static JSONObject message(ShopServer s, JSONObject m) {
        JSONObject out = o("id", m.optLong("id"), "is_mine", !"admin".equals(m.optString("sender_type")), "sender_name", m.optString("sender_name"), "created_at", m.optString("created_at"),
                "message_type", m.optString("type"), "content", m.optString("content"));
        if ("image".equals(m.optString("type"))) set(out, "image_url", m.optString("image_url"), "image_preview_url", m.optString("image_url"));
        JSONObject card = orderCard(s, m.optLong("order_id")); if (card != null) set(out, "order", card);
        return out;
    }
    /** Status fields every conversation answer carries; reading marks the merchant's messages read. */
    static JSONObject state(JSONObject chat, JSONObject out) {
        boolean closed = "closed".equals(chat.optString("status")); JSONArray ms = ShopServer.arr(chat, "messages");
        for (int i = 0; i < ms.length(); i++) set(ms.optJSONObject(i), "read", true);
        set(out, "session_id", chat.optString("session_id"), "status", closed ? "closed" : "open", "status_code", closed ? 1 : 0, "status_label", closed ? "已关闭" : "进行中", "title", chat.optString("title", "在线客服"));
        return out;
    }
    static JSONObject conversation(ShopServer s, JSONObject chat) {
        JSONArray ms = ShopServer.arr(chat, "messages"), out = new JSONArray();
        for (int i = Math.max(0, ms.length() - CHAT_PAGE); i < ms.length(); i++) out.put(message(s, ms.optJSONObject(i)));
        JSONObject card = orderCard(s, chat.optLong("order_id"));
        return state(chat, o("messages", out, "has_more_messages", ms.length() > CHAT_PAGE, "order", card == null ? JSONObject.NULL : card));
    }
    static Response messages(ShopServer s, Request r) {
        JSONObject chat = chat(s, r); if (chat == null) return gone(); JSONArray ms = ShopServer.arr(chat, "messages"), out = new JSONArray();
        if (!r.query("before_id").isEmpty()) {
            long before = StoreRoutes.clamp(r.query("before_id"), 0, 0, Integer.MAX_VALUE); int end = 0; while (end < ms.length() && ms.optJSONObject(end).optLong("id") < before) end++;
            for (int i = Math.max(0, end - CHAT_PAGE); i < end; i++) out.put(message(s, ms.optJSONObject(i)));
            return Response.ok(o("messages", out, "has_more", end > CHAT_PAGE));
        }
        long after = StoreRoutes.clamp(r.query("after_id"), 0, 0, Integer.MAX_VALUE);
        for (int i = 0; i < ms.length(); i++) if (ms.optJSONObject(i).optLong("id") > after) out.put(message(s, ms.optJSONObject(i)));
        return Response.ok(state(chat, o("messages", out)));
    }
    static Response send(ShopServer s, Request r) {
        JSONObject chat = chat(s, r), body = r.json(); if (chat == null) return gone();
        if ("closed".equals(chat.optString("status"))) return Response.message(422, "会话已关闭，不能继续发送");
        JSONObject m;
        if ("order".equals(body.optString("type"))) {
            JSONObject order = order(s, r, body.optString("order_id")); if (order == null) return Response.invalid("order_id", "订单不存在或不属于当前账号");
            m = add(s, chat, "agent", name(r.account()), "order", "[订单] " + order.optString("product_name"), order.optLong("id"));
        } else {
            String text = body.optString("message").trim();
            if (text.isEmpty()) return Response.invalid("message", "消息不能为空");
            if (text.length() > 1000) return Response.invalid("message", "消息不能超过1000字");
            m = add(s, chat, "agent", name(r.account()), "text", text, 0);
        }
        return Response.ok(o("message", "已发送", "data", message(s, m)));
    }
    static Response sessions(ShopServer s, JSONObject a) {
        List<JSONObject> mine = chats(s, a); mine.sort((x, y) -> y.optString("updated_at").compareTo(x.optString("updated_at"))); JSONArray data = new JSONArray();
        for (JSONObject c : mine) { JSONArray ms = ShopServer.arr(c, "messages"); int unread = 0; String last = "";
            for (int i = 0; i < ms.length(); i++) { JSONObject m = ms.optJSONObject(i); if ("admin".equals(m.optString("sender_type")) && !m.optBoolean("read")) unread++;
                last = "image".equals(m.optString("type")) ? "[图片]" : m.optString("content"); }
            boolean closed = "closed".equals(c.optString("status"));
            data.put(o("session_id", c.optString("session_id"), "title", c.optString("title", "在线客服"), "unread", unread, "updated_at", c.optString("updated_at"), "last_message", last,
                    "status", closed ? "closed" : "open", "status_label", closed ? "已关闭" : "进行中")); }
        return Response.ok(o("data", data));
    }
}
