/*
 * Stand-in for the shop server, which can't be had here: the storefront (part 1). It serves the home
 * payload, the catalog with search, category and paging, product details with tiers, stock, order fields
 * and notices, generated shop artwork, checkout (422 validation, weak-credential warning, tier price ×
 * quantity, stock, trade numbers), the device's order lookup and order detail, refund requests, card
 * replacement, the payment hand-off with a pay.example form, site registration (free and paid plans) and
 * the public announcement feed. Paid orders are fulfilled from the product's cards (manual products wait
 * for deliver()); all state lives in ShopServer.db, seeded from stubs/seed.json.
 */
package shopstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreRoutes {
    static final int ORDER_PAGE = 10;
    /** Test hook: when non-zero, the next checkout creates its order but answers with this status instead (a lost result). */
    public static volatile int failNextCheckout;

    static void register(ShopServer s) {
        long now = System.currentTimeMillis(); JSONArray notes = ShopServer.arr(s.db, "announcements");
        for (int i = 0; i < notes.length(); i++) { JSONObject n = notes.optJSONObject(i); if (n.has("age_minutes")) {   // seed times are relative to start-up
            long at = now - n.optLong("age_minutes") * 60_000L; set(n, "published_at_ms", at, "expires_at_ms", at + n.optLong("days", 30) * 86_400_000L); n.remove("age_minutes"); n.remove("days"); } }
        s.onPaid("order", t -> fulfil(s, s.find("orders", "id", t.optString("ref"))));
        s.onPaid("site_register", t -> openSite(s, request(s, t.optString("trade_no"))));

        s.route("GET", "/api/storefront/mobile-home", r -> Response.ok(home(s, r, true)));
        s.route("GET", "/api/storefront/mobile-bootstrap", r -> Response.ok(home(s, r, false)));
        s.route("GET", "/api/storefront/products", r -> {
            int per = clamp(r.query("per_page"), 24, 1, 50), page = clamp(r.query("page"), 1, 1, 100000);
            List<JSONObject> all = "1".equals(r.query("recommended")) ? select(s, 0, "", true) : select(s, clamp(r.query("category"), 0, 0, Integer.MAX_VALUE), r.query("search"), false);
            return Response.ok(pageOf(all, page, per, "data"));
        });
        s.route("GET", "/api/storefront/products/{id}", r -> {
            JSONObject p = s.find("products", "id", r.param("id")); if (p == null || p.optBoolean("hidden")) return Response.message(404, "商品不存在或已下架");
            return Response.ok(o("product", detail(p)));
        });
        s.route("GET", "/assets/img/shop/{file}", r -> art(r.param("file"), 160));
        s.route("GET", "/assets/img/shop/t/{file}", r -> art(r.param("file"), 64));

        s.route("POST", "/products/{id}/orders", r -> {
            JSONObject p = s.find("products", "id", r.param("id")); if (p == null || p.optBoolean("hidden")) return Response.message(404, "商品不存在或已下架");
            JSONObject body = r.json(); JSONObject inputs = body.optJSONObject("inputs") == null ? new JSONObject() : body.optJSONObject("inputs");
            String qtyText = body.optString("quantity").trim(); if (!qtyText.matches("[0-9]{1,9}")) return Response.invalid("quantity", "请输入有效的购买数量");
            int qty = Integer.parseInt(qtyText), min = Math.max(1, p.optInt("min", 1)), max = p.optInt("max", 0), step = Math.max(1, p.optInt("step", 1));
            if (qty < min || (max > 0 && qty > max) || qty % step != 0) return Response.invalid("quantity", "购买数量须不少于 " + min + " 份" + (max > 0 ? "、不超过 " + max + " 份" : "") + (step > 1 ? "，且为 " + step + " 的整数倍" : ""));
            if (payment(s, body.optString("pay_type")) == null) return Response.invalid("pay_type", "请选择可用的支付方式");
            for (JSONObject f : fields(p)) { String v = inputs.optString(f.optString("name")).trim();
                if (f.optBoolean("required") && v.isEmpty()) return Response.invalid("inputs." + f.optString("name"), f.optString("label") + "不能为空"); }
            String email = body.optString("notify_email").trim(); if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Response.invalid("notify_email", "接收邮箱格式不正确");
            if (!p.optBoolean("manual") && qty > stock(p)) return Response.invalid("quantity", stock(p) == 0 ? "该商品已售罄" : "库存不足，当前仅剩 " + stock(p) + " 份");
            if (body.optInt("confirm_weak_credential") != 1) for (JSONObject f : fields(p)) if (secret(f) && weak(inputs.optString(f.optString("name"))))
                return Response.invalid("weak_credential", "您填写的" + f.optString("label") + "过于简单（纯数字、少于8位或常见密码），容易被他人猜中。建议返回修改；如确认无误可继续下单。");
            JSONObject order = placeOrder(s, p, qty, inputs, email, body.optString("pay_type"), r.deviceId(), 0);
            JSONObject out = o("message", "订单已创建，请完成支付", "order_id", order.optLong("id"), "order_trade_no", order.optString("trade_no"), "payment_trade_no", order.optString("payment_trade_no"),
                    "redirect_url", "/payments/" + order.optString("payment_trade_no") + "/pay");
            int fail = failNextCheckout; failNextCheckout = 0;
            return fail != 0 ? Response.message(fail, "服务器繁忙") : Response.ok(out);
        });
        s.route("POST", "/api/storefront/orders/query", r -> {
            String q = r.field("q").trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT); String device = r.deviceId(); List<JSONObject> mine = new ArrayList<>();
            JSONArray orders = ShopServer.arr(s.db, "orders");
            for (int i = orders.length() - 1; i >= 0; i--) { JSONObject o = orders.optJSONObject(i);
                if (device != null && device.equals(o.optString("device_id")) && (q.isEmpty() || haystack(o).contains(q))) mine.add(row(s, o)); }
            return Response.ok(pageOf(mine, clamp(r.field("page"), 1, 1, 100000), ORDER_PAGE, "data"));
        });
        s.route("GET", "/api/storefront/orders/{id}", r -> { JSONObject o = mine(s, r); return o == null ? Response.message(404, "订单不存在或不属于本设备") : Response.ok(orderDetail(s, o)); });
        s.route("POST", "/api/storefront/orders/{id}/refund", r -> {
            JSONObject o = mine(s, r); if (o == null) return Response.message(404, "订单不存在或不属于本设备");
            if (!refundable(o)) return Response.message(422, "该订单当前不可申请退款");
            JSONObject refund = o("refund_no", "R" + o.optString("trade_no").substring(1) + ShopServer.arr(o, "refunds").length(), "amount", o.optString("amount"), "status", "pending", "status_label", "待审核",
                    "reason", "用户申请退款", "created_at", ShopServer.now(), "refunded_at", JSONObject.NULL);
            ShopServer.arr(o, "refunds").put(refund);
            return Response.ok(o("message", "退款申请已提交，等待商家审核", "status_label", "待审核", "refund", refund));
        });
        s.route("POST", "/api/storefront/orders/{id}/replace", r -> {
            JSONObject o = mine(s, r); if (o == null) return Response.message(404, "订单不存在或不属于本设备");
            JSONObject p = s.find("products", "id", o.optLong("product_id"));
            if (!canReplace(o, p)) return Response.message(422, "该订单当前不可换号");
            if (stock(p) == 0) return Response.message(422, "库存不足，暂时无法换号，请联系客服");
            ShopServer.arr(o, "cards").put(card(take(p, 1).get(0))); set(o, "replace_count", o.optInt("replace_count") + 1, "last_replace_at", ShopServer.now());
            return Response.ok(o("message", "换号成功，新卡密已发放，请查看订单详情"));
        });
        s.route("GET", "/api/storefront/payment/{trade}", r -> {
            JSONObject t = s.find("trades", "trade_no", r.param("trade")); if (t == null) return Response.message(404, "支付单不存在");
            String origin = "https://" + r.host(), ret = origin + "/payments/epay/return?trade_no=" + t.optString("trade_no"); boolean paid = "paid".equals(t.optString("status"));
            JSONArray methods = new JSONArray(); JSONArray pays = ShopServer.arr(s.db.optJSONObject("site"), "payments");
            for (int i = 0; i < pays.length(); i++) { JSONObject m = pays.optJSONObject(i); if (!m.optBoolean("enabled", true)) continue;
                methods.put(o("id", m.optString("id"), "label", m.optString("label"), "name", m.optString("name", m.optString("label")), "enabled", true, "selected", m.optString("id").equals(t.optString("method")),
                        "form", o("action", "https://pay.example/submit", "method", "POST", "fields", o("pid", "1001", "type", m.optString("id"), "out_trade_no", t.optString("trade_no"), "name", tradeName(s, t),
                                "money", t.optString("amount"), "notify_url", origin + "/payments/epay/notify", "return_url", ret)))); }
            JSONObject order = "order".equals(t.optString("kind")) ? s.find("orders", "id", t.optString("ref")) : null;
            return Response.ok(o("payment", o("trade_no", t.optString("trade_no"), "status", paid ? "paid" : "pending", "paid_at", t.has("paid_at") ? t.optString("paid_at") : JSONObject.NULL,
                    "pay_type", t.optString("method"), "pay_type_locked", false, "amount", t.optString("amount")), "order", order == null ? new JSONObject() : o("trade_no", order.optString("trade_no"), "reference", order.optString("trade_no")),
                    "payment_enabled", true, "payment_methods", methods, "return_url", ret));
        });

        s.route("GET", "/api/storefront/site-register", r -> {
            JSONObject reg = s.db.optJSONObject("site_register"), account = r.account();
            return Response.ok(o("options", reg.optJSONArray("options"), "domain_suffixes", reg.optJSONArray("domain_suffixes"), "upgrade_existing_account", account != null, "expiry_months", reg.optInt("expiry_months", 12),
                    "parent_site", o("site_name", s.db.optJSONObject("site").optString("name")), "account", account == null ? JSONObject.NULL : o("username", account.optString("username"), "email", account.optString("email"),
                    "phone", account.optString("phone"), "qq", account.optString("qq")), "default_pay_type", reg.optString("default_pay_type", "alipay"), "default_payment_channel", reg.optString("default_payment_channel")));
        });
        s.route("POST", "/api/storefront/site-register", r -> {
            JSONObject reg = s.db.optJSONObject("site_register"), b = r.json(), account = r.account(), plan = null; JSONArray opts = reg.optJSONArray("options");
            for (int i = 0; i < opts.length(); i++) if (opts.optJSONObject(i).optString("plan").equals(b.optString("plan"))) plan = opts.optJSONObject(i);
            if (plan == null) return Response.invalid("plan", "请选择有效的开通版本");
            if (!contains(reg.optJSONArray("domain_suffixes"), b.optString("domain_suffix"))) return Response.invalid("domain_suffix", "请选择有效的域名后缀");
            if (!b.optBoolean("confirm")) return Response.invalid("confirm", "请确认开通信息");
            String name = b.optString("site_name").trim(), prefix = b.optString("domain_prefix").trim(), domain = prefix + "." + b.optString("domain_suffix");
            if (name.isEmpty() || name.length() > 80) return Response.invalid("site_name", "站点名称须为1–80字");
            if (!prefix.matches("[a-z0-9][a-z0-9-]{2,31}") || prefix.equals("www")) return Response.invalid("domain_prefix", "域名前缀须3–32位小写字母/数字/连字符，不能为www");
            if (taken(s, "domain", domain)) return Response.invalid("domain_prefix", "该域名已被占用，请换一个前缀");
            if (account == null) {
                if (!b.optString("username").matches("[A-Za-z0-9][A-Za-z0-9_-]{2,31}")) return Response.invalid("username", "账号须3–32位字母、数字、下划线或连字符");
                if (taken(s, "username", b.optString("username"))) return Response.invalid("username", "该账号已被注册");
                if (!b.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Response.invalid("email", "请输入有效邮箱");
                if (b.optString("password").length() < 8 || b.optString("password").length() > 80) return Response.invalid("password", "密码须8–80位");
                if (!b.optString("password").equals(b.optString("password_confirmation"))) return Response.invalid("password_confirmation", "两次密码不一致");
            }
            boolean free = plan.optLong("price_micro", -1) == 0;
            if (!free && payment(s, b.optString("pay_type")) == null) return Response.invalid("pay_type", "请选择可用的支付方式");
            JSONObject trade = s.newTrade("site_register", "", new BigDecimal(plan.optString("price", "0")), b.optString("pay_type"));
            ShopServer.arr(reg, "requests").put(o("id", s.nextId("site_requests"), "trade_no", trade.optString("trade_no"), "plan", plan.optString("plan"), "plan_label", plan.optString("label"), "site_name", name, "domain", domain,
                    "username", account == null ? b.optString("username") : account.optString("username"), "email", account == null ? b.optString("email") : account.optString("email"), "password", account == null ? b.optString("password") : "",
                    "phone", b.optString("phone"), "qq", b.optString("qq"), "account_id", account == null ? 0 : account.optLong("id"), "months", reg.optInt("expiry_months", 12), "status", "awaiting", "created_at", ShopServer.now()));
            set(trade, "ref", trade.optString("trade_no"));
            if (free) s.markPaid(trade.optString("trade_no"));
            return Response.ok(o("trade_no", trade.optString("trade_no"), "free_opening", free, "message", free ? "分站已开通" : "开通单已创建，请完成支付"));
        });
        s.route("GET", "/api/storefront/site-register/result/{trade}", r -> {
            JSONObject q = request(s, r.param("trade")), t = s.find("trades", "trade_no", r.param("trade")); if (q == null || t == null) return Response.message(404, "开通单不存在");
            boolean paid = "paid".equals(t.optString("status"));
            JSONObject out = o("payment", o("trade_no", t.optString("trade_no"), "amount", t.optString("amount"), "status_label", paid ? "已支付" : "待支付", "paid_at", paid ? t.optString("paid_at") : JSONObject.NULL, "plan_label", q.optString("plan_label")),
                    "request", o("trade_no", q.optString("trade_no"), "plan_label", q.optString("plan_label"), "username", q.optString("username"), "site_name", q.optString("site_name"), "domain", q.optString("domain")));
            if ("opened".equals(q.optString("status"))) set(out, "site", o("site_name", q.optString("site_name"), "domain", q.optString("domain"), "username", q.optString("username"), "expires_at", q.optString("expires_at"), "status_label", "已开通"),
                    "login_url", "https://" + q.optString("domain") + "/panel/login");
            return Response.ok(out);
        });

        s.routeNoCsrf("GET", "/api/storefront/mobile-announcements/v1", r -> {
            JSONArray items = new JSONArray(), all = ShopServer.arr(s.db, "announcements"); long revision = s.db.optJSONObject("counters").optLong("announcements", 1);
            for (int i = 0; i < all.length() && items.length() < 20; i++) { JSONObject n = all.optJSONObject(i); revision = Math.max(revision, n.optLong("seq"));
                items.put(o("seq", n.optLong("seq"), "published_at_ms", n.optLong("published_at_ms"), "expires_at_ms", n.optLong("expires_at_ms"), "title", n.optString("title"), "summary", n.optString("summary"), "body", n.optString("body"))); }
            return Response.ok(o("schema", 1, "tenant", "weilan-889", "revision", revision, "items", items));
        });
    }

    // ---- public helpers other parts and tests call ----

    /** Creates a pending order and its payment trade; throws IllegalStateException when the stock can't cover it. */
    public static JSONObject placeOrder(ShopServer s, JSONObject product, int quantity, JSONObject inputs, String email, String method, String deviceId, long accountId) {
        synchronized (s.db) {
            if (quantity < 1) throw new IllegalStateException("购买数量无效");
            if (!product.optBoolean("manual") && quantity > stock(product)) throw new IllegalStateException("库存不足");
            BigDecimal unit = unitPrice(product, quantity), amount = unit.multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.HALF_UP); long id = s.nextId("orders");
            String no = "D" + LocalDateTime.now(java.time.ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%05d", id);
            JSONObject trade = s.newTrade("order", String.valueOf(id), amount, method);
            JSONObject order = o("id", id, "trade_no", no, "payment_trade_no", trade.optString("trade_no"), "product_id", product.optLong("id"), "product_name", product.optString("name"), "quantity", quantity,
                    "unit_price", unit.toPlainString(), "amount", amount.toPlainString(), "status", "pending", "fulfillment_status", "pending", "paid", false, "device_id", deviceId == null ? "" : deviceId, "account_id", accountId,
                    "inputs", inputs == null ? new JSONObject() : inputs, "email", email == null ? "" : email, "method", method, "cards", new JSONArray(), "refunds", new JSONArray(), "replace_count", 0,
                    "created_at", ShopServer.now(), "paid_at", JSONObject.NULL, "completed_at", JSONObject.NULL);
            ShopServer.arr(s.db, "orders").put(order); return order;
        }
    }
    /** Marks an order paid (and its awaiting trade) and delivers its cards; a manual product stays "processing" until deliver(). */
    public static void fulfil(ShopServer s, JSONObject order) {
        synchronized (s.db) {
            if (order == null || order.optBoolean("paid")) return;
            set(order, "paid", true, "paid_at", ShopServer.now(), "status", "paid", "fulfillment_status", "processing");
            JSONObject t = s.find("trades", "trade_no", order.optString("payment_trade_no")); if (t != null && "awaiting".equals(t.optString("status"))) set(t, "status", "paid", "paid_at", order.optString("paid_at"));
            JSONObject p = s.find("products", "id", order.optLong("product_id")); int qty = order.optInt("quantity");
            if (p != null) set(p, "sales", p.optInt("sales") + qty);
            if (p == null || p.optBoolean("manual")) return;
            if (stock(p) < qty) { set(order, "status", "exception", "fulfillment_status", "failed", "note", "库存不足，待人工处理"); return; }
            for (String c : take(p, qty)) ShopServer.arr(order, "cards").put(card(c));
            set(order, "status", "completed", "fulfillment_status", "completed", "completed_at", ShopServer.now());
        }
    }
    /** The merchant's manual delivery (no screen in the app; tests call it): completes a paid order with a message. */
    public static void deliver(ShopServer s, JSONObject order, String title, String html) {
        synchronized (s.db) {
            ShopServer.arr(order, "deliveries").put(o("delivery_type", "message", "title", title, "content_html", html, "delivered_at", ShopServer.now()));
            set(order, "status", "completed", "fulfillment_status", "completed", "completed_at", ShopServer.now());
        }
    }
    /** Publishes a merchant announcement (next seq and revision), visible for 30 days. */
    public static JSONObject announce(ShopServer s, String title, String summary, String body) {
        synchronized (s.db) {
            long seq = Math.max(s.nextId("announcements"), 1), at = System.currentTimeMillis();
            for (int i = 0; i < ShopServer.arr(s.db, "announcements").length(); i++) seq = Math.max(seq, ShopServer.arr(s.db, "announcements").optJSONObject(i).optLong("seq") + 1);
            set(s.db.optJSONObject("counters"), "announcements", seq);
            JSONObject n = o("seq", seq, "title", title, "summary", summary, "body", body, "published_at_ms", at, "expires_at_ms", at + 30 * 86_400_000L);
            ShopServer.arr(s.db, "announcements").put(n); return n;
        }
    }
    /** The order-detail shape NativeOrderViews draws (same as /panel/api/orders/{id}). */
    public static JSONObject orderDetail(ShopServer s, JSONObject order) {
        synchronized (s.db) {
            JSONObject p = s.find("products", "id", order.optLong("product_id")); String status = order.optString("status");
            int max = p == null ? 0 : p.optInt("replace_max"), count = order.optInt("replace_count"); boolean canReplace = canReplace(order, p);
            JSONObject replacement = o("max", max, "count", count, "remaining", Math.max(0, max - count), "can_replace", canReplace,
                    "label", canReplace ? "换号（剩" + (max - count) + "次）" : max == 0 ? "该商品暂不可换号" : count >= max ? "换号次数已用完" : "暂不可换号", "last_replace_at", order.has("last_replace_at") ? order.optString("last_replace_at") : JSONObject.NULL);
            JSONObject o = row(s, order); set(o, "id", order.optString("trade_no"), "reference", order.optString("trade_no"), "paid_at", order.opt("paid_at"), "completed_at", order.opt("completed_at"), "replacement", replacement,
                    "can_apply_refund", refundable(order), "refund_amount", order.optString("amount"), "refund_method", order.optLong("account_id") > 0 ? "balance" : "original");
            if (!order.optString("note").isEmpty()) set(o, "result_text", order.optString("note"));
            JSONArray payments = new JSONArray(), trades = ShopServer.arr(s.db, "trades");
            for (int i = 0; i < trades.length(); i++) { JSONObject t = trades.optJSONObject(i); if (!"order".equals(t.optString("kind")) || !t.optString("ref").equals(order.optString("id"))) continue; boolean paid = "paid".equals(t.optString("status"));
                payments.put(o("trade_no", t.optString("trade_no"), "pay_type", t.optString("method"), "pay_type_label", methodLabel(s, t.optString("method")), "channel_label", "balance".equals(t.optString("method")) ? "账户余额" : "在线支付",
                        "status", paid ? "paid" : "pending", "status_label", paid ? "已支付" : "待支付", "amount", t.optString("amount"), "paid_at", paid ? t.optString("paid_at") : JSONObject.NULL)); }
            JSONArray inputs = new JSONArray(); JSONObject given = order.optJSONObject("inputs") == null ? new JSONObject() : order.optJSONObject("inputs");
            if (p != null) for (JSONObject f : fields(p)) { String v = given.optString(f.optString("name")); if (!v.isEmpty()) inputs.put(o("label", f.optString("label"), "value", secret(f) ? "******" : v)); }
            if (!order.optString("email").isEmpty()) inputs.put(o("label", "接收邮箱", "value", order.optString("email")));
            JSONArray items = ShopServer.arr(order, "deliveries"); boolean delivered = ShopServer.arr(order, "cards").length() > 0 || items.length() > 0;
            String message = delivered ? null : "pending".equals(status) ? "订单尚未支付，请核对支付状态。" : "exception".equals(status) ? "发货异常：库存不足，请联系客服处理。" : "订单处理中，等待商家发货。";
            JSONObject out = o("order", o, "payments", payments, "inputs", inputs, "cards", ShopServer.arr(order, "cards"), "delivery", o("has_delivery", delivered, "message", message == null ? JSONObject.NULL : message, "items", items),
                    "refunds", ShopServer.arr(order, "refunds"), "complaints", new JSONArray(), "description_html", p == null ? "" : p.optString("description"));
            if (p != null && p.optBoolean("manual") && !delivered && order.optBoolean("paid"))
                set(out, "supplier_progress", o("has_progress", true, "customer_summary", "已收到订单，正在人工处理", "state_label", "处理中", "progress", 10, "quantity", order.optInt("quantity"), "start_num", 0, "now_num", 0, "done_num", 0));
            return out;
        }
    }
    /** The unit price for a quantity: the product's price, or the last tier whose min the quantity reaches. */
    public static BigDecimal unitPrice(JSONObject product, int qty) {
        BigDecimal unit = new BigDecimal(product.optString("price", "0")); JSONArray tiers = product.optJSONArray("tiers");
        if (tiers != null) for (int i = 0; i < tiers.length(); i++) { JSONObject t = tiers.optJSONObject(i); if (t != null && qty >= t.optInt("min")) unit = new BigDecimal(t.optString("price")); }
        return unit.setScale(2, RoundingMode.HALF_UP);
    }

    // ---- building blocks ----

    static JSONObject o(Object... kv) { JSONObject out = new JSONObject(); for (int i = 0; i < kv.length; i += 2) ShopServer.put(out, (String) kv[i], kv[i + 1]); return out; }
    static void set(JSONObject target, Object... kv) { for (int i = 0; i < kv.length; i += 2) ShopServer.put(target, (String) kv[i], kv[i + 1]); }
    static int clamp(String text, int fallback, int lo, int hi) { try { return Math.max(lo, Math.min(hi, Integer.parseInt(text.trim()))); } catch (Exception e) { return fallback; } }
    static boolean contains(JSONArray a, String v) { if (a != null) for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(v)) return true; return false; }
    static int stock(JSONObject p) { return p.optJSONArray("cards") == null ? 0 : p.optJSONArray("cards").length(); }
    static List<JSONObject> fields(JSONObject p) {
        List<JSONObject> out = new ArrayList<>(); JSONArray f = p.optJSONArray("fields");
        if (f != null && f.length() > 0) { for (int i = 0; i < f.length(); i++) out.add(f.optJSONObject(i)); }
        else out.add(o("name", "input", "label", p.optString("input_label", "下单账号"), "required", true, "type", "text", "placeholder", "请输入下单账号"));
        return out;
    }
    static boolean secret(JSONObject field) { String n = field.optString("name").toLowerCase(Locale.ROOT); return "password".equals(field.optString("type")) || n.contains("password") || n.contains("pwd"); }
    static boolean weak(String v) { return v.length() < 8 || v.matches("[0-9]+") || v.matches("(?i)(password|qwerty|abc)[0-9]*"); }
    static JSONObject payment(ShopServer s, String id) {
        JSONArray pays = ShopServer.arr(s.db.optJSONObject("site"), "payments");
        for (int i = 0; i < pays.length(); i++) { JSONObject m = pays.optJSONObject(i); if (m.optString("id").equals(id) && m.optBoolean("enabled", true)) return m; }
        return null;
    }
    static String methodLabel(ShopServer s, String id) { JSONObject m = payment(s, id); return m != null ? m.optString("label") : "balance".equals(id) ? "余额支付" : id; }
    static List<String> take(JSONObject p, int n) { JSONArray cards = p.optJSONArray("cards"); List<String> out = new ArrayList<>(); for (int i = 0; i < n; i++) out.add((String) cards.remove(0)); return out; }
    static JSONObject card(String line) { int sp = line.indexOf(' '); return o("code", sp < 0 ? line : line.substring(0, sp), "password", sp < 0 ? "" : line.substring(sp + 1), "delivered_at", ShopServer.now()); }
    static boolean refundable(JSONObject o) {
        JSONArray r = o.optJSONArray("refunds"); return o.optBoolean("paid") && !"refunded".equals(o.optString("status")) && (r == null || r.length() == 0);
    }
    static boolean canReplace(JSONObject o, JSONObject p) { return p != null && "completed".equals(o.optString("status")) && ShopServer.arr(o, "cards").length() > 0 && o.optInt("replace_count") < p.optInt("replace_max") && ShopServer.arr(o, "refunds").length() == 0; }
    static JSONObject mine(ShopServer s, Request r) { JSONObject o = s.find("orders", "id", r.param("id")); return o != null && r.deviceId() != null && r.deviceId().equals(o.optString("device_id")) ? o : null; }
    static String haystack(JSONObject o) { return (o.optString("trade_no") + " " + o.optString("payment_trade_no") + " " + o.optString("product_name") + " " + o.optString("email") + " " + o.optJSONObject("inputs")).toLowerCase(Locale.ROOT); }
    static String tradeName(ShopServer s, JSONObject t) {
        if ("order".equals(t.optString("kind"))) { JSONObject o = s.find("orders", "id", t.optString("ref")); if (o != null) return o.optString("product_name") + " ×" + o.optInt("quantity"); }
        return "site_register".equals(t.optString("kind")) ? "开通分站" : t.optString("kind");
    }
    static JSONObject row(ShopServer s, JSONObject o) {
        String st = o.optString("status"); boolean refunded = "refunded".equals(st);
        String label = "pending".equals(st) ? "待支付" : "completed".equals(st) ? "已完成" : refunded ? "已退款" : "exception".equals(st) ? "发货异常" : "cancelled".equals(st) ? "已取消" : "已支付，发货处理中";
        String tone = "pending".equals(st) ? "wait" : "completed".equals(st) ? "done" : refunded ? "back" : "exception".equals(st) || "cancelled".equals(st) ? "bad" : "going";
        return o("order_id", o.optLong("id"), "trade_no", o.optString("trade_no"), "reference", o.optString("trade_no"), "order_trade_no", o.optString("trade_no"), "payment_trade_no", o.optString("payment_trade_no"),
                "product_name", o.optString("product_name"), "amount", o.optString("amount"), "quantity", o.optInt("quantity"), "submitted_at", o.optString("created_at"), "status", st,
                "fulfillment_status", o.optString("fulfillment_status"), "status_class", tone, "status_label", label);
    }
    static JSONObject pageOf(List<JSONObject> all, int page, int per, String key) {
        int last = Math.max(1, (all.size() + per - 1) / per); JSONArray data = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) data.put(all.get(i));
        return o(key, data, "meta", o("current_page", page, "last_page", last, "per_page", per, "total", all.size()));
    }
    /** Visible products: a search looks through every category; a parent category includes its children's products. */
    static List<JSONObject> select(ShopServer s, int category, String search, boolean recommended) {
        List<JSONObject> out = new ArrayList<>(); JSONArray all = ShopServer.arr(s.db, "products"); String term = search.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < all.length(); i++) { JSONObject p = all.optJSONObject(i); if (p.optBoolean("hidden")) continue;
            if (recommended ? !p.optBoolean("recommended") : !term.isEmpty() ? !p.optString("name").toLowerCase(Locale.ROOT).contains(term) : category > 0 && !inCategory(s, p.optInt("category_id"), category)) continue;
            out.add(listItem(p)); }
        return out;
    }
    static boolean inCategory(ShopServer s, int productCategory, int wanted) {
        if (productCategory == wanted) return true; JSONObject c = s.find("categories", "id", productCategory); return c != null && c.optInt("parent_id") == wanted;
    }
    static JSONObject listItem(JSONObject p) {
        boolean manual = p.optBoolean("manual"); int stock = stock(p); String name = p.optString("name");
        JSONObject item = o("id", p.optLong("id"), "name", name, "imageUrl", p.optString("image"), "thumbUrl", p.optString("thumb"), "letter", name.isEmpty() ? "A" : name.substring(0, 1), "sales", p.optInt("sales"),
                "priceText", p.optString("price"), "priceValue", p.optString("price"), "stock", manual ? JSONObject.NULL : stock, "stockLabel", manual ? "充足" : stock == 0 ? "缺货" : "库存" + stock, "category_id", p.optInt("category_id"));
        if (!p.optString("badge").isEmpty()) set(item, "badgeText", p.optString("badge"));
        return item;
    }
    static JSONObject detail(JSONObject p) {
        JSONObject d = listItem(p); BigDecimal base = new BigDecimal(p.optString("price", "0")); JSONArray prices = new JSONArray(), tiers = p.optJSONArray("tiers");
        if (tiers != null) for (int i = 0; i < tiers.length(); i++) { JSONObject t = tiers.optJSONObject(i);
            prices.put(o("threshold", String.valueOf(t.optInt("min")), "discount", base.subtract(new BigDecimal(t.optString("price"))).setScale(2, RoundingMode.HALF_UP).toPlainString())); }
        JSONArray spec = new JSONArray(); for (JSONObject f : fields(p)) if (p.optJSONArray("fields") != null && p.optJSONArray("fields").length() > 0) spec.put(f);
        set(d, "prices", prices, "minQuantity", Math.max(1, p.optInt("min", 1)), "maxQuantity", p.optInt("max", 0), "quantityStep", Math.max(1, p.optInt("step", 1)), "defaultQuantity", p.optInt("default", Math.max(1, p.optInt("min", 1))),
                "descriptionHtml", p.optString("description"), "orderFields", spec, "inputLabel", p.optString("input_label", "下单账号"), "noticeEnabled", !p.optString("notice").isEmpty(),
                "noticeTitle", p.optString("notice_title", "购买须知"), "noticeContent", p.optString("notice"), "noticeImages", p.optJSONArray("notice_images") == null ? new JSONArray() : p.optJSONArray("notice_images"));
        return d;
    }
    static JSONObject home(ShopServer s, Request r, boolean withCatalog) throws Exception {
        JSONObject site = s.db.optJSONObject("site"); JSONArray tree = new JSONArray(), cats = ShopServer.arr(s.db, "categories");
        for (int i = 0; i < cats.length(); i++) { JSONObject c = cats.optJSONObject(i); if (c.optInt("parent_id") != 0) continue; JSONArray kids = new JSONArray();
            for (int j = 0; j < cats.length(); j++) { JSONObject k = cats.optJSONObject(j); if (k.optInt("parent_id") == c.optInt("id")) kids.put(o("id", k.optInt("id"), "name", k.optString("name"))); }
            tree.put(o("id", c.optInt("id"), "name", c.optString("name"), "children", kids)); }
        // The category the app will settle on: the asked one, else the first parent's first child (or that parent).
        int category = clamp(r.query("category"), 0, 0, Integer.MAX_VALUE), parent = 0; JSONObject asked = category > 0 ? s.find("categories", "id", category) : null;
        if (asked != null) parent = asked.optInt("parent_id") == 0 ? category : asked.optInt("parent_id");
        else if (tree.length() > 0) { JSONObject first = tree.getJSONObject(0); parent = first.getInt("id"); JSONArray kids = first.getJSONArray("children"); category = kids.length() > 0 ? kids.getJSONObject(0).getInt("id") : parent; }
        if (asked != null && asked.optInt("parent_id") == 0) { JSONObject kids = null; for (int i = 0; i < tree.length(); i++) if (tree.getJSONObject(i).getInt("id") == parent) kids = tree.getJSONObject(i);
            if (kids != null && kids.getJSONArray("children").length() > 0) category = kids.getJSONArray("children").getJSONObject(0).getInt("id"); }
        JSONObject out = o("tenant", "weilan-889", "site", o("id", site.optInt("id"), "name", site.optString("name"), "logoUrl", site.optString("logo"), "loggedIn", r.account() != null, "notice", site.optString("notice"), "modalHtml", site.optString("modal")),
                "site_registration", o("enabled", true), "categories", tree, "payments", site.optJSONArray("payments"), "deliveryMail", site.optBoolean("delivery_mail"), "current", o("activeParentId", parent, "activeCategoryId", category));
        if (withCatalog) { JSONObject page = pageOf(select(s, category, r.query("search"), false), 1, 24, "products"); List<JSONObject> rec = select(s, 0, "", true);
            set(page, "recommended", new JSONArray(rec.subList(0, Math.min(8, rec.size())))); set(out, "initialCatalog", page); }
        return out;
    }
    static boolean taken(ShopServer s, String key, String value) {
        JSONArray q = ShopServer.arr(s.db.optJSONObject("site_register"), "requests");
        for (int i = 0; i < q.length(); i++) if (q.optJSONObject(i).optString(key).equalsIgnoreCase(value) && !"cancelled".equals(q.optJSONObject(i).optString("status"))) return true;
        JSONArray a = s.db.optJSONArray("accounts"); if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString(key).equalsIgnoreCase(value)) return true;
        return false;
    }
    static JSONObject request(ShopServer s, String trade) {
        JSONArray q = ShopServer.arr(s.db.optJSONObject("site_register"), "requests");
        for (int i = 0; i < q.length(); i++) if (q.optJSONObject(i).optString("trade_no").equals(trade)) return q.optJSONObject(i);
        return null;
    }
    /** A paid (or free) registration opens the site: a new panel account, or the signed-in account upgraded. */
    static void openSite(ShopServer s, JSONObject q) {
        if (q == null || "opened".equals(q.optString("status"))) return;
        String expires = LocalDateTime.now(java.time.ZoneId.of("Asia/Shanghai")).plusMonths(q.optInt("months", 12)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        JSONObject account = q.optLong("account_id") > 0 ? s.find("accounts", "id", q.optLong("account_id")) : null;
        if (account == null) { account = o("id", s.nextId("accounts"), "username", q.optString("username"), "password", q.optString("password"), "email", q.optString("email"), "phone", q.optString("phone"), "qq", q.optString("qq"),
                "balance", "0.00", "created_at", ShopServer.now()); ShopServer.arr(s.db, "accounts").put(account); }
        set(account, "site_name", q.optString("site_name"), "domain", q.optString("domain"), "plan", q.optString("plan"), "power_label", q.optString("plan_label"), "expires_at", expires);
        set(q, "status", "opened", "account_id", account.optLong("id"), "expires_at", expires, "opened_at", ShopServer.now(), "password", "");
    }
    /** Shop artwork made on the fly: one plain solid shape per file name (PNG, or JPEG for .jpg; .webp paths get PNG bytes). */
    static Response art(String file, int size) throws Exception {
        if (!file.matches("[A-Za-z0-9_.-]+\\.(png|jpe?g|webp)")) return Response.message(404, "Not Found");
        System.setProperty("java.awt.headless", "true");
        boolean jpeg = file.matches(".*\\.jpe?g"); int hue = Math.floorMod(file.replaceAll("\\..*$", "").hashCode(), 360);
        BufferedImage img = new BufferedImage(size, size, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB); Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(hue / 360f, 0.12f, 1f)); g.fillRect(0, 0, size, size);
        g.setColor(Color.getHSBColor(hue / 360f, 0.65f, 0.9f)); if (file.startsWith("logo")) g.fillRoundRect(size / 8, size / 8, size * 3 / 4, size * 3 / 4, size / 4, size / 4); else g.fillOval(size / 6, size / 6, size * 2 / 3, size * 2 / 3);
        g.dispose(); ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(img, jpeg ? "jpg" : "png", out);
        return Response.bytes(jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }
}
