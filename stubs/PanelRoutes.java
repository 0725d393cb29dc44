/* Stand-in for the shop server, which can't be had here: the sub-site agent panel (part 3). Panel sign-in,
 * registration and logout; the dashboard; profile, payout details and the payout QR image; recharge (a gateway
 * trade credited by the "recharge" paid hook, with gift rules), withdrawals, the ledger and its overview; the
 * agent's site (domains, renewal, upgrade, child sites, subordinates, settings, logo); the agent's price list over
 * the store catalog, sales ranking and recommendations. State lives in db: accounts, ledger, withdrawals, recharge, withdraw_config,
 * sites, site_plans, domains, agent_prices (and what PanelPagesRoutes keeps); every write changes what the next
 * read returns. */
package shopstub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class PanelRoutes {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[][] PAYOUT = {{"alipay", "支付宝"}, {"wechat", "微信"}, {"bank", "银行卡"}};
    /** Ledger types the panel names; other types show their raw name. */
    static final Map<String, String> TYPES = new LinkedHashMap<>();
    static {
        String[][] t = {{"recharge", "在线充值"}, {"recharge_gift", "充值赠送"}, {"withdraw", "申请提现"}, {"order", "余额购物"}, {"refund", "订单退款"},
                {"reward", "奖励领取"}, {"lottery", "抽奖奖品"}, {"site_renew", "分站续费"}, {"site_upgrade", "分站升级"}, {"child_site", "开通下级分站"}};
        for (String[] p : t) TYPES.put(p[0], p[1]);
    }

    static void register(ShopServer s) {
        s.route("POST", "/panel/login", r -> login(s, r));
        s.route("POST", "/panel/register", r -> signUp(s, r));
        s.route("POST", "/panel/logout", r -> { r.session().accountId = 0; return Response.redirect(302, "/"); });
        s.route("GET", "/panel/api/dashboard", r -> Response.ok(dashboard(s, r.account())));
        s.route("GET", "/panel/api/profile", r -> Response.ok(profile(s, r.account())));
        s.route("POST", "/panel/api/profile", r -> saveProfile(r, r.account()));
        s.route("POST", "/panel/api/profile/payout-qrcode", r -> {
            JSONObject a = r.account(); byte[] file = image(r);
            put(a, "payout_qrcode", Base64.getEncoder().encodeToString(file)); put(a, "payout_qrcode_version", a.optInt("payout_qrcode_version") + 1);
            return Response.ok(o("message", "收款码已上传", "qrcode_url", qrUrl(a)));
        });
        s.route("GET", "/panel/api/profile/payout-qrcode", r -> {
            String b64 = r.account().optString("payout_qrcode", ""); if (b64.isEmpty()) return Response.message(404, "尚未上传收款码");
            byte[] bytes = Base64.getDecoder().decode(b64); return Response.bytes(bytes.length > 1 && (bytes[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg", bytes);
        });
        s.route("GET", "/panel/api/recharge", r -> Response.ok(recharge(s, r.account())));
        s.route("POST", "/panel/api/recharge", r -> {
            JSONObject cfg = cfg(s, "recharge"); BigDecimal amount = amount(r.field("amount"), "充值金额");
            if (amount.compareTo(dec(cfg.optString("minimum", "0"))) < 0) return Response.invalid("amount", "充值金额不能低于 ¥" + cfg.optString("minimum"));
            if (amount.compareTo(dec(cfg.optString("maximum", "50000"))) > 0) return Response.invalid("amount", "单笔充值不能超过 ¥" + cfg.optString("maximum", "50000"));
            String pay = r.field("pay_type"); if (payLabel(s, pay).isEmpty()) return Response.invalid("pay_type", "请选择支付方式");
            JSONObject trade = s.newTrade("recharge", String.valueOf(r.account().optLong("id")), amount, pay);
            return Response.ok(o("trade_no", trade.optString("trade_no"), "amount", trade.optString("amount")));
        });
        s.onPaid("recharge", trade -> recharged(s, trade));
        s.route("GET", "/panel/api/withdrawals", r -> Response.ok(withdrawals(s, r, r.account(), true)));
        s.route("GET", "/panel/api/withdrawals/history", r -> Response.ok(withdrawals(s, r, r.account(), false)));
        s.route("POST", "/panel/api/withdrawals", r -> withdraw(s, r, r.account()));
        s.route("GET", "/panel/api/ledger", r -> Response.ok(ledger(s, r, r.account())));
        s.route("GET", "/panel/api/ledger/overview", r -> Response.ok(ledgerOverview(s, r.account())));
        s.route("GET", "/panel/api/site", r -> Response.ok(siteState(s, r.account())));
        s.route("POST", "/panel/api/site/domains", r -> bindDomain(s, r, mySite(s, r.account())));
        s.route("POST", "/panel/api/site/domains/{id}/delete", r -> {
            JSONObject site = mySite(s, r.account()); JSONArray t = ShopServer.arr(s.db, "domains");
            for (int i = 0; i < t.length(); i++) { JSONObject d = t.optJSONObject(i);
                if (d != null && String.valueOf(d.optLong("id")).equals(r.param("id")) && d.optLong("site_id") == site.optLong("id")) { t.remove(i); return Response.ok(o("message", "域名已删除")); } }
            return Response.message(404, "域名不存在");
        });
        s.route("POST", "/panel/api/site/renew", r -> {
            JSONObject a = r.account(), site = mySite(s, a), plans = cfg(s, "site_plans"); confirmed(r);
            int months = plans.optInt("renew_months", 12); s.moveBalance(a, dec(renewPrice(plans, site)).negate(), "site_renew", "分站续费 " + months + " 个月");
            put(site, "expires_at", renewed(site, months)); return Response.ok(o("message", "续费完成，到期时间 " + site.optString("expires_at"), "expires_at", site.optString("expires_at")));
        });
        s.route("POST", "/panel/api/site/upgrade", r -> {
            JSONObject a = r.account(), site = mySite(s, a), plans = cfg(s, "site_plans"); confirmed(r);
            if (site.optInt("power") == 2) return Response.message(422, "当前分站已是专业版");
            s.moveBalance(a, dec(plans.optString("upgrade_price")).negate(), "site_upgrade", "分站升级专业版"); put(site, "power", 2);
            return Response.ok(o("message", "已升级为专业版"));
        });
        s.route("POST", "/panel/api/site/children", r -> openChild(s, r, r.account()));
        s.route("GET", "/panel/api/subordinates", r -> Response.ok(subordinates(s, r, r.account())));
        s.route("GET", "/panel/api/site/settings", r -> settings(s, r.account()));
        s.route("POST", "/panel/api/site/settings", r -> saveSettings(s, r, r.account()));
        s.route("POST", "/panel/api/site/logo", r -> {
            JSONObject site = mySite(s, r.account()); byte[] file = image(r);
            put(site, "logo", Base64.getEncoder().encodeToString(file)); put(site, "logo_updated_at", ShopServer.now());
            return Response.ok(o("message", "LOGO 已上传"));
        });
        s.route("GET", "/panel/api/products", r -> Response.ok(products(s, r, r.account())));
        s.route("POST", "/panel/api/products/{id}/price", r -> setPrice(s, r, r.account()));
        s.route("POST", "/panel/api/products/{id}/price/delete", r -> {
            JSONObject site = mySite(s, r.account()); JSONObject p = s.find("products", "id", r.param("id")); if (p == null) return Response.message(404, "商品不存在");
            int n = removePrices(s, site, -1, row -> row.optLong("product_id") == p.optLong("id"));
            return Response.ok(o("message", n == 0 ? "该商品已是系统价格" : "已恢复系统价格", "removed", n));
        });
        s.route("POST", "/panel/api/products/batch-raise-price", r -> batchRaise(s, r, r.account()));
        s.route("POST", "/panel/api/products/batch-reset-price", r -> {
            JSONObject site = mySite(s, r.account()); JSONObject b = r.json(); int limit = Math.min(100, Math.max(1, b.optInt("limit", 100)));
            long target = targetSite(s, site, b.optString("target_site_id", "")), after = b.optLong("after_id"); int[] left = {limit};
            int n = removePrices(s, site, target, row -> row.optLong("product_id") > after && left[0]-- > 0);
            return Response.ok(o("message", "已重置 " + n + " 个商品的价格", "reset", n));
        });
        s.route("GET", "/panel/api/shop-rank", r -> Response.ok(rank(s, r)));
        s.route("GET", "/panel/api/recommend", r -> {
            JSONObject a = r.account(), site = site(s, a); JSONArray list = new JSONArray();
            for (JSONObject p : rows(s, "products")) if (p.optBoolean("recommended")) list.put(o("id", p.optLong("id"), "name", p.optString("name"), "recommend_price", money(price(s, site, p)),
                    "category_name", category(s, p), "stock_label", stock(p), "description", p.optString("description")));
            return Response.ok(o("link", site == null ? null : "https://" + site.optString("domain") + "/", "products", list));
        });
        PanelPagesRoutes.register(s);
    }

    // ---- session ----
    static Response login(ShopServer s, Request r) {
        String login = r.field("login").trim(), password = r.field("password"); JSONObject a = null;
        for (JSONObject row : rows(s, "accounts")) if (!login.isEmpty() && (login.equals(row.optString("username")) || login.equalsIgnoreCase(row.optString("email")))) { a = row; break; }
        if (a == null || !password.equals(a.optString("password"))) return Response.invalid("login", "账号或密码错误");
        put(a, "last_login_at", ShopServer.now()); r.session().accountId = a.optLong("id");
        return Response.redirect(302, "/panel");
    }
    static Response signUp(ShopServer s, Request r) {
        String user = r.field("user").trim(), pwd = r.field("pwd"), qq = r.field("qq").trim();
        if (!user.matches("[a-zA-Z0-9_\\u4e00-\\u9fa5]{3,64}")) return Response.invalid("user", "用户名须为3–64位中文、字母、数字或下划线");
        if (s.find("accounts", "username", user) != null) return Response.invalid("user", "该用户名已被注册");
        if (pwd.length() < 6 || pwd.length() > 80 || pwd.equals(user)) return Response.invalid("pwd", "密码须6–80位且不能与用户名相同");
        if (!qq.matches("[0-9]{5,32}")) return Response.invalid("qq", "请输入5–32位QQ号");
        r.session().accountId = newAccount(s, user, pwd, qq, "", "").optLong("id");
        return Response.redirect(302, "/panel");
    }
    static JSONObject newAccount(ShopServer s, String user, String pwd, String qq, String email, String phone) {
        String now = ShopServer.now();
        JSONObject a = o("id", s.nextId("accounts"), "username", user, "password", pwd, "qq", qq, "email", email, "phone", phone, "display_name", "", "balance", "0.00",
                "frozen", "0.00", "registered_at", now, "last_login_at", now);
        ShopServer.arr(s.db, "accounts").put(a); return a;
    }

    // ---- dashboard ----
    static JSONObject dashboard(ShopServer s, JSONObject a) {
        JSONObject site = site(s, a); String today = ShopServer.now().substring(0, 10);
        List<JSONObject> orders = mine(s, "orders", a); int todayCount = 0; BigDecimal todaySum = BigDecimal.ZERO;
        for (JSONObject order : orders) if (order.optString("created_at").startsWith(today)) { todayCount++; if (paid(order)) todaySum = todaySum.add(dec(order.optString("amount"))); }
        int unread = 0, tickets = 0, rewards = 0, complaints = 0, unpaid = 0, pendingWithdrawals = 0;
        for (JSONObject m : mine(s, "messages", a)) if (!m.optBoolean("is_read")) unread++;
        for (JSONObject t : mine(s, "tickets", a)) if (!"closed".equals(t.optString("status"))) tickets++;
        for (JSONObject w : mine(s, "rewards", a)) if ("pending".equals(w.optString("status"))) rewards++;
        for (JSONObject c : mine(s, "complaints", a)) if (!"closed".equals(c.optString("status"))) complaints++;
        for (JSONObject order : orders) if (!paid(order)) unpaid++;
        for (JSONObject w : mine(s, "withdrawals", a)) if ("pending".equals(w.optString("status"))) pendingWithdrawals++;
        JSONArray metrics = new JSONArray().put(o("value", todayCount, "label", "今日订单", "sub", "笔")).put(o("value", money(todaySum), "label", "今日消费", "sub", "元"))
                .put(o("value", orders.size(), "label", "累计订单", "sub", "笔")).put(o("value", site == null ? 0 : children(s, site).size(), "label", "下级分站", "sub", "个"))
                .put(o("value", unread, "label", "未读消息", "sub", "条")).put(o("value", PanelPagesRoutes.qualifying(s, a).size(), "label", "可抽次数", "sub", "次"));
        JSONArray todo = new JSONArray().put(o("label", "未读消息", "value", unread, "href", "/panel/messages")).put(o("label", "未完结工单", "value", tickets, "href", "/panel/tickets"))
                .put(o("label", "待领取奖励", "value", rewards, "href", "/panel/rewards")).put(o("label", "待处理投诉", "value", complaints, "href", "/panel/complaints"))
                .put(o("label", "待支付订单", "value", unpaid, "href", "/panel/orders")).put(o("label", "审核中提现", "value", pendingWithdrawals, "href", "/panel/finance"));
        JSONArray recent = new JSONArray();
        for (int i = orders.size() - 1; i >= 0 && recent.length() < 5; i--) { JSONObject row = StoreRoutes.row(s, orders.get(i));
            recent.put(o("id", row.optLong("order_id"), "product_name", row.optString("product_name"), "amount", row.optString("amount"), "trade_no", row.optString("trade_no"),
                    "status_label", row.optString("status_label"), "submitted_at", row.optString("submitted_at"))); }
        List<JSONObject> ledger = mine(s, "ledger", a); JSONArray flow = new JSONArray();
        for (int i = ledger.size() - 1; i >= 0 && flow.length() < 5; i--) flow.put(entry(ledger.get(i)));
        JSONObject info = o("site_name", site == null ? "" : site.optString("site_name"), "username", a.optString("username"), "balance", a.optString("balance", "0.00"),
                "frozen", a.optString("frozen", "0.00"), "site_level", site == null ? "未开通分站" : power(site), "expires_at", site == null ? "" : site.optString("expires_at"),
                "site_url", site == null ? "" : "https://" + site.optString("domain"));
        return o("user", user(a), "site_info", info, "site", site == null ? null : siteView(s, site), "metrics", metrics, "todo_items", todo, "recent_orders", recent,
                "recent_ledger", flow);
    }
    static JSONObject user(JSONObject a) {
        return o("id", a.optLong("id"), "name", a.optString("display_name").isEmpty() ? a.optString("username") : a.optString("display_name"), "username", a.optString("username"), "email", a.optString("email"));
    }

    // ---- profile ----
    static JSONObject profile(ShopServer s, JSONObject a) {
        String method = a.optString("payout_method"), contact = (a.optString("qq").isEmpty() ? "" : "QQ " + a.optString("qq")) + (a.optString("email").isEmpty() ? "" : " · 邮箱 " + a.optString("email"));
        JSONArray methods = new JSONArray(); for (String[] p : PAYOUT) methods.put(o("value", p[0], "label", p[1]));
        return o("user", user(a),
                "account", o("phone", a.optString("phone"), "qq", a.optString("qq"), "email", a.optString("email"), "display_name", a.optString("display_name"), "payout_method", method,
                        "payout_account_no", a.optString("payout_account_no"), "payout_account_name", a.optString("payout_account_name"), "payout_contact", a.optString("payout_contact")),
                "accountInfo", o("username", a.optString("username"), "uid", a.optLong("id"), "balance", a.optString("balance"), "registered_at", a.optString("registered_at", a.optString("created_at")), "last_login_at", a.optString("last_login_at")),
                "contactInfo", o("summary", contact.trim().replaceFirst("^· ", "")),
                "payoutInfo", o("summary", method.isEmpty() ? "" : label(PAYOUT, method) + " · " + a.optString("payout_account_name") + " · " + a.optString("payout_account_no"),
                        "qrcode_url", a.optString("payout_qrcode").isEmpty() ? "" : qrUrl(a)),
                "payoutMethodOptions", methods);
    }
    static String qrUrl(JSONObject a) { return "/panel/api/profile/payout-qrcode?v=" + a.optInt("payout_qrcode_version"); }
    static Response saveProfile(Request r, JSONObject a) {
        JSONObject b = r.json();
        switch (b.optString("profile_action")) {
            case "change_password": {
                if (!b.optString("current_password").equals(a.optString("password"))) return Response.invalid("current_password", "当前密码不正确");
                String next = b.optString("password");
                if (next.length() < 8 || next.length() > 80) return Response.invalid("password", "新密码须8–80位");
                if (!next.equals(b.optString("password_confirmation"))) return Response.invalid("password_confirmation", "两次密码不一致");
                put(a, "password", next); return Response.ok(o("message", "密码已更新"));
            }
            case "update_contact": {
                String qq = b.optString("qq").trim(), email = b.optString("email").trim();
                if (!qq.matches("[0-9]{5,32}")) return Response.invalid("qq", "请输入5–32位QQ号码");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Response.invalid("email", "请输入有效邮箱地址");
                put(a, "qq", qq); put(a, "email", email); put(a, "phone", b.optString("phone").trim());
                if (!b.optString("name").trim().isEmpty() && !b.optString("name").trim().equals(a.optString("username"))) put(a, "display_name", b.optString("name").trim());
                return Response.ok(o("message", "联系信息已保存"));
            }
            case "update_payout": {
                String method = b.optString("payout_method"), no = b.optString("payout_account_no").trim(), name = b.optString("payout_account_name").trim();
                if (label(PAYOUT, method).isEmpty()) return Response.invalid("payout_method", "请选择提现方式");
                if (no.isEmpty()) return Response.invalid("payout_account_no", "请输入收款账号");
                if (name.isEmpty()) return Response.invalid("payout_account_name", "请输入收款人姓名");
                put(a, "payout_method", method); put(a, "payout_account_no", no); put(a, "payout_account_name", name); put(a, "payout_contact", b.optString("payout_contact").trim());
                return Response.ok(o("message", "提现信息已保存"));
            }
            default: return Response.invalid("profile_action", "未知操作");
        }
    }
    /** The multipart part "file" if it is a JPEG, PNG, GIF or WebP image of at most 5 MiB. */
    static byte[] image(Request r) {
        byte[] f = r.file("file");
        if (f == null || f.length == 0) throw new IllegalStateException("请选择图片");
        if (f.length > 5 * 1024 * 1024) throw new IllegalStateException("图片不能超过 5 MiB");
        boolean ok = f.length > 12 && (((f[0] & 0xff) == 0xff && (f[1] & 0xff) == 0xd8) || ((f[0] & 0xff) == 0x89 && f[1] == 'P') || (f[0] == 'G' && f[1] == 'I')
                || (f[0] == 'R' && f[8] == 'W'));
        if (!ok) throw new IllegalStateException("仅支持 JPG、PNG、GIF 或 WebP 图片");
        return f;
    }

    // ---- money ----
    static JSONObject recharge(ShopServer s, JSONObject a) {
        JSONObject cfg = cfg(s, "recharge"); JSONArray methods = new JSONArray(), recent = new JSONArray();
        JSONArray pays = cfg(s, "site").optJSONArray("payments");
        for (int i = 0; pays != null && i < pays.length(); i++) { JSONObject p = pays.optJSONObject(i); if (p.optBoolean("enabled", true)) methods.put(o("id", p.optString("id"), "name", p.optString("name", p.optString("label")), "enabled", true)); }
        List<JSONObject> trades = new ArrayList<>();
        for (JSONObject t : rows(s, "trades")) if ("recharge".equals(t.optString("kind")) && t.optString("ref").equals(String.valueOf(a.optLong("id")))) trades.add(t);
        for (int i = trades.size() - 1; i >= 0 && recent.length() < 10; i--) { JSONObject t = trades.get(i);
            recent.put(o("id", i + 1, "type_label", "在线充值", "trade_no", t.optString("trade_no"), "amount", t.optString("amount"), "status_label", "paid".equals(t.optString("status")) ? "已到账" : "待支付",
                    "created_at", t.optString("created_at"), "remark", payLabel(s, t.optString("method")))); }
        return o("balance", o("available", a.optString("balance")), "minimumRechargeAmount", cfg.optString("minimum", "0"), "paymentMethods", methods,
                "giftRules", cfg.optJSONArray("gift_rules") == null ? new JSONArray() : cfg.optJSONArray("gift_rules"), "recentRecharges", recent);
    }
    /** The gateway's paid hook: credits the account named by the trade's ref, plus the best matching gift rule. */
    static void recharged(ShopServer s, JSONObject trade) {
        JSONObject a = s.find("accounts", "id", trade.optString("ref")); if (a == null) return;
        BigDecimal amount = dec(trade.optString("amount")), gift = BigDecimal.ZERO, best = BigDecimal.ZERO;
        put(s.moveBalance(a, amount, "recharge", "在线充值 " + trade.optString("trade_no")), "trade_no", trade.optString("trade_no"));
        JSONArray rules = cfg(s, "recharge").optJSONArray("gift_rules");
        for (int i = 0; rules != null && i < rules.length(); i++) { JSONObject rule = rules.optJSONObject(i); BigDecimal th = dec(rule.optString("threshold"));
            if (amount.compareTo(th) >= 0 && th.compareTo(best) >= 0) { best = th; gift = amount.multiply(dec(rule.optString("percent"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN); } }
        if (gift.signum() > 0) put(s.moveBalance(a, gift, "recharge_gift", "充值赠送 " + trade.optString("trade_no")), "trade_no", trade.optString("trade_no"));
        PanelPagesRoutes.notify(s, a, "充值到账", "您的充值 ¥" + trade.optString("amount") + " 已到账" + (gift.signum() > 0 ? "，赠送 ¥" + money(gift) : "") + "，交易号 " + trade.optString("trade_no") + "。");
    }
    static JSONObject withdrawals(ShopServer s, Request r, JSONObject a, boolean summary) {
        JSONObject cfg = cfg(s, "withdraw_config"); List<JSONObject> list = mine(s, "withdrawals", a); java.util.Collections.reverse(list);
        List<JSONObject> views = new ArrayList<>(); for (JSONObject w : list) views.add(withdrawal(w));
        JSONObject out = o("records", page(views, r, 10));
        if (!summary) return out;
        boolean has = !a.optString("payout_method").isEmpty() && !a.optString("payout_account_no").isEmpty() && !a.optString("payout_account_name").isEmpty();
        BigDecimal min = dec(cfg.optString("min_amount", "10.00"));
        put(out, "balance", o("available", a.optString("balance"), "frozen", a.optString("frozen", "0.00"))); put(out, "min_amount", money(min));
        put(out, "fee_rate", dec(cfg.optString("fee_rate", "0")).movePointRight(2).stripTrailingZeros().toPlainString() + "%");
        put(out, "status_notice", "提现申请提交后金额转入冻结余额，审核通过后打款到收款账户。");
        put(out, "payout_profile", o("method", a.optString("payout_method"), "account_name", a.optString("payout_account_name"), "account_no", a.optString("payout_account_no"),
                "contact", a.optString("payout_contact").isEmpty() ? a.optString("phone") : a.optString("payout_contact")));
        put(out, "can_submit", dec(a.optString("balance")).compareTo(min) >= 0); put(out, "has_account", has);
        return out;
    }
    static JSONObject withdrawal(JSONObject w) {
        Map<String, String> status = Map.of("pending", "审核中", "paid", "已打款", "rejected", "已驳回");
        return o("id", w.optLong("id"), "display_no", w.optString("display_no"), "status", w.optString("status"), "status_label", status.getOrDefault(w.optString("status"), w.optString("status")),
                "amount", w.optString("amount"), "fee", w.optString("fee"), "payout_amount", w.optString("payout_amount"), "method_label", label(PAYOUT, w.optString("method")),
                "account_name", w.optString("account_name"), "account_no", w.optString("account_no"), "requested_at", w.optString("requested_at"), "processed_at", w.optString("processed_at"),
                "reject_reason", w.optString("reject_reason"), "admin_remark", w.optString("admin_remark"), "content", w.optString("applicant_note"));
    }
    static Response withdraw(ShopServer s, Request r, JSONObject a) {
        JSONObject b = r.json(), cfg = cfg(s, "withdraw_config"); BigDecimal amount = amount(b.optString("amount"), "提现金额"), min = dec(cfg.optString("min_amount", "10.00"));
        if (amount.compareTo(min) < 0) return Response.invalid("amount", "提现金额不能低于 ¥" + money(min));
        if (amount.compareTo(dec(a.optString("balance"))) > 0) return Response.invalid("amount", "提现金额超过可用余额");
        String method = b.optString("method").trim();
        if (label(PAYOUT, method).isEmpty()) return Response.invalid("method", "收款方式须为 alipay、wechat 或 bank");
        if (b.optString("account_name").trim().isEmpty()) return Response.invalid("account_name", "请填写收款姓名");
        if (b.optString("account_no").trim().isEmpty()) return Response.invalid("account_no", "请填写收款账号");
        long id = s.nextId("withdrawals"); String no = "W" + ShopServer.now().substring(0, 10).replace("-", "") + String.format("%04d", id);
        BigDecimal fee = amount.multiply(dec(cfg.optString("fee_rate", "0"))).setScale(2, RoundingMode.UP);
        s.moveBalance(a, amount.negate(), "withdraw", "提现申请 " + no);
        put(a, "frozen", money(dec(a.optString("frozen", "0")).add(amount)));
        ShopServer.arr(s.db, "withdrawals").put(o("id", id, "account_id", a.optLong("id"), "display_no", no, "amount", money(amount), "fee", money(fee), "payout_amount", money(amount.subtract(fee)),
                "method", method, "account_name", b.optString("account_name").trim(), "account_no", b.optString("account_no").trim(), "contact", b.optString("contact").trim(),
                "applicant_note", b.optString("applicant_note").trim(), "status", "pending", "requested_at", ShopServer.now()));
        return Response.ok(o("message", "提现申请已提交，单号 " + no));
    }
    static JSONObject entry(JSONObject row) {
        BigDecimal amount = dec(row.optString("amount", "0")); boolean out = amount.signum() < 0; String type = row.optString("type");
        return o("id", row.optLong("id"), "order_id", row.optLong("order_id") > 0 ? row.optLong("order_id") : null, "trade_no", row.optString("trade_no"), "type", type,
                "type_label", TYPES.getOrDefault(type, type), "direction", out ? "debit" : "credit", "direction_label", out ? "支出" : "收入", "amount", money(amount.abs()),
                "signed_amount", (out ? "-" : "+") + money(amount.abs()), "balance", row.optString("balance"), "remark", row.optString("note"), "occurred_at", row.optString("created_at"));
    }
    static JSONObject ledger(ShopServer s, Request r, JSONObject a) {
        String search = r.query("search").trim(), type = r.query("type"), from = r.query("date_from"), to = r.query("date_to"); List<JSONObject> hits = new ArrayList<>();
        List<JSONObject> all = mine(s, "ledger", a);
        for (int i = all.size() - 1; i >= 0; i--) { JSONObject row = all.get(i); String day = row.optString("created_at") + "          "; day = day.substring(0, 10);
            if (!type.isEmpty() && !type.equals(row.optString("type"))) continue;
            if (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.compareTo(to) > 0) continue;
            if (!search.isEmpty() && !row.optString("trade_no").contains(search) && !row.optString("note").contains(search) && !String.valueOf(row.optLong("id")).equals(search)) continue;
            hits.add(entry(row)); }
        return page(hits, r, 10);
    }
    static JSONObject ledgerOverview(ShopServer s, JSONObject a) {
        BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO; Map<String, String> types = new LinkedHashMap<>(TYPES);
        for (JSONObject row : mine(s, "ledger", a)) { BigDecimal v = dec(row.optString("amount", "0")); if (v.signum() < 0) expense = expense.add(v.negate()); else income = income.add(v);
            types.putIfAbsent(row.optString("type"), row.optString("type")); }
        JSONArray options = new JSONArray(); for (Map.Entry<String, String> e : types.entrySet()) options.put(o("value", e.getKey(), "label", e.getValue()));
        return o("summary", o("income", money(income), "expense", money(expense), "net", money(income.subtract(expense))), "type_options", options);
    }

    /** The storefront's enabled payment method (db.site.payments) of that id: its name, or "" when there is none. */
    static String payLabel(ShopServer s, String id) {
        JSONArray pays = cfg(s, "site").optJSONArray("payments");
        for (int i = 0; pays != null && i < pays.length(); i++) { JSONObject p = pays.optJSONObject(i); if (p.optString("id").equals(id) && p.optBoolean("enabled", true)) return p.optString("name", p.optString("label")); }
        return "";
    }

    // ---- site ----
    /** The account's site; a site opened by the storefront registration (site fields on the account row) is taken into sites on first use. */
    static JSONObject site(ShopServer s, JSONObject a) {
        JSONObject site = s.find("sites", "account_id", a.optLong("id"));
        if (site != null || a.optString("domain").isEmpty()) return site;
        ShopServer.arr(s.db, "sites").put(site = o("id", s.nextId("sites"), "account_id", a.optLong("id"), "parent_site_id", 0, "site_name", a.optString("site_name"), "power", "pro".equals(a.optString("plan")) ? 2 : 1,
                "domain", a.optString("domain"), "expires_at", a.optString("expires_at"), "created_at", ShopServer.now(), "template", "default"));
        return site;
    }
    /** The signed-in account's own site; a 422 for accounts without one. */
    static JSONObject mySite(ShopServer s, JSONObject a) { JSONObject site = site(s, a); if (site == null) throw new IllegalStateException("当前账号未绑定分站"); return site; }
    static String power(JSONObject site) { return site.optInt("power") == 2 ? "专业版" : "普及版"; }
    static List<JSONObject> children(ShopServer s, JSONObject site) {
        List<JSONObject> out = new ArrayList<>(); for (JSONObject c : rows(s, "sites")) if (c.optLong("parent_site_id") == site.optLong("id")) out.add(c); return out;
    }
    static JSONObject siteView(ShopServer s, JSONObject site) {
        JSONObject owner = s.find("accounts", "id", site.optLong("account_id")); boolean expired = site.optString("expires_at").compareTo(ShopServer.now()) < 0;
        return o("id", site.optLong("id"), "site_name", site.optString("site_name"), "power", site.optInt("power", 1), "power_label", power(site), "username", owner == null ? "" : owner.optString("username"),
                "domain", site.optString("domain"), "expires_at", site.optString("expires_at"), "status", expired ? "expired" : "active", "status_label", expired ? "已过期" : "正常");
    }
    static String renewPrice(JSONObject plans, JSONObject site) { return plans.optString(site.optInt("power") == 2 ? "renew_price_pro" : "renew_price"); }
    static String renewed(JSONObject site, int months) {
        LocalDateTime now = LocalDateTime.parse(ShopServer.now(), TIME), at;
        try { at = LocalDateTime.parse(site.optString("expires_at"), TIME); } catch (Exception e) { at = now; }
        return (at.isBefore(now) ? now : at).plusMonths(months).format(TIME);
    }
    static JSONObject siteState(ShopServer s, JSONObject a) {
        JSONObject site = site(s, a), plans = cfg(s, "site_plans");
        JSONObject out = o("site", site == null ? JSONObject.NULL : siteView(s, site), "balance", o("available", a.optString("balance"), "available_micro", dec(a.optString("balance")).movePointRight(6).longValue()));
        if (site == null) return out;
        JSONArray domains = new JSONArray().put(o("id", 0, "domain", site.optString("domain"), "domain_type", "system", "domain_type_label", "系统域名", "status_label", "正常"));
        for (JSONObject d : rows(s, "domains")) if (d.optLong("site_id") == site.optLong("id"))
            domains.put(o("id", d.optLong("id"), "domain", d.optString("domain"), "domain_type", "custom", "domain_type_label", "自定义域名", "status_label", "已绑定", "created_at", d.optString("created_at")));
        JSONArray options = new JSONArray(), childPlans = plans.optJSONArray("child_plans");
        for (int i = 0; childPlans != null && i < childPlans.length(); i++) { JSONObject p = childPlans.optJSONObject(i); if (p.optInt("power", 1) > site.optInt("power", 1)) continue;
            options.put(o("plan", p.optString("plan"), "label", p.optString("label"), "price", p.optString("price"), "price_micro", dec(p.optString("price")).movePointRight(6).longValue(), "description", p.optString("description"))); }
        int months = plans.optInt("renew_months", 12);
        for (Object[] kv : new Object[][]{{"domains", domains}, {"domain_binding_enabled", true}, {"renew_months", months}, {"renew_new_expires_at", renewed(site, months)},
                {"renew_price", renewPrice(plans, site)}, {"can_upgrade", site.optInt("power") != 2}, {"upgrade_price", plans.optString("upgrade_price")},
                {"can_open_child", options.length() > 0}, {"child_open_options", options}}) put(out, (String) kv[0], kv[1]);
        return out;
    }
    static Response bindDomain(ShopServer s, Request r, JSONObject site) {
        String domain = r.field("domain").trim().toLowerCase(java.util.Locale.ROOT);
        if (!domain.matches("(?=.{4,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")) return Response.invalid("domain", "请输入有效域名（不含协议和路径）");
        if (s.find("domains", "domain", domain) != null || s.find("sites", "domain", domain) != null) return Response.invalid("domain", "该域名已被绑定");
        int mine = 0; for (JSONObject d : rows(s, "domains")) if (d.optLong("site_id") == site.optLong("id")) mine++;
        if (mine >= 5) return Response.invalid("domain", "每个分站最多绑定 5 个自定义域名");
        ShopServer.arr(s.db, "domains").put(o("id", s.nextId("domains"), "site_id", site.optLong("id"), "domain", domain, "created_at", ShopServer.now()));
        return Response.ok(o("message", "域名已绑定"));
    }
    static void confirmed(Request r) { if (!r.json().optBoolean("confirm")) throw new IllegalStateException("请确认后再提交"); }
    static Response openChild(ShopServer s, Request r, JSONObject a) {
        JSONObject site = mySite(s, a), b = r.json(), plan = null; confirmed(r);
        JSONArray plans = cfg(s, "site_plans").optJSONArray("child_plans");
        for (int i = 0; plans != null && i < plans.length(); i++) if (plans.optJSONObject(i).optString("plan").equals(b.optString("plan"))) plan = plans.optJSONObject(i);
        if (plan == null) return Response.invalid("plan", "请选择开通方案");
        if (plan.optInt("power", 1) > site.optInt("power", 1)) return Response.message(422, "仅专业版分站可开通专业版下级");
        String user = b.optString("username").trim(), name = b.optString("site_name").trim(), email = b.optString("email").trim(), pwd = b.optString("password");
        if (!user.matches("[a-zA-Z0-9_]{3,32}")) return Response.invalid("username", "登录账号须为3–32位字母、数字或下划线");
        if (s.find("accounts", "username", user) != null) return Response.invalid("username", "该登录账号已存在");
        if (name.isEmpty() || name.length() > 64) return Response.invalid("site_name", "请填写分站名称（不超过64字）");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Response.invalid("email", "请输入有效邮箱");
        if (pwd.length() < 6 || pwd.length() > 80) return Response.invalid("password", "登录密码须6–80位");
        if (!pwd.equals(b.optString("password_confirmation"))) return Response.invalid("password_confirmation", "两次密码不一致");
        String qq = b.optString("qq").trim(), phone = b.optString("phone").trim();
        if (!qq.isEmpty() && !qq.matches("[0-9]{5,32}")) return Response.invalid("qq", "QQ须为5–32位数字");
        s.moveBalance(a, dec(plan.optString("price")).negate(), "child_site", "开通下级分站 " + user + "（" + plan.optString("label") + "）");
        JSONObject child = newAccount(s, user, pwd, qq, email, phone);
        ShopServer.arr(s.db, "sites").put(o("id", s.nextId("sites"), "account_id", child.optLong("id"), "parent_site_id", site.optLong("id"), "site_name", name, "power", plan.optInt("power", 1),
                "domain", user.toLowerCase(java.util.Locale.ROOT) + ".shop.example", "expires_at", LocalDateTime.parse(ShopServer.now(), TIME).plusYears(1).format(TIME), "created_at", ShopServer.now()));
        return Response.ok(o("message", "下级分站已开通：" + name));
    }
    static JSONObject subordinates(ShopServer s, Request r, JSONObject a) {
        JSONObject site = site(s, a); List<JSONObject> list = new ArrayList<>(); String search = r.query("search").trim();
        if (site != null) for (JSONObject c : children(s, site)) { JSONObject v = siteView(s, c), owner = s.find("accounts", "id", c.optLong("account_id"));
            if (!search.isEmpty() && !(v.optString("site_name") + " " + v.optString("username") + " " + v.optString("domain")).contains(search)) continue;
            put(v, "balance", owner == null ? "0.00" : owner.optString("balance")); put(v, "registered_at", c.optString("created_at")); list.add(v); }
        int per = Math.min(100, Math.max(1, num(r.query("per_page"), 15))); JSONObject page = page(list, r, per);
        return o("data", page.optJSONArray("data"), "meta", o("current_page", page.optInt("current_page"), "last_page", page.optInt("last_page"), "total", page.optInt("total"), "per_page", per));
    }
    static final String[] SETTINGS = {"site_name", "title", "keywords", "description", "app_url", "customer_service_qq", "customer_service_wechat", "announcement", "modal_html",
            "footer_html", "alert_html", "template", "ktfz_price", "ktfz_price2"};
    static JSONObject permissions(JSONObject site) {
        return o("edit_customer_service", true, "edit_home_content", true, "select_template", true, "edit_child_prices", site.optInt("power") == 2);
    }
    static Response settings(ShopServer s, JSONObject a) {
        JSONObject site = site(s, a); if (site == null) return Response.ok(o("site", JSONObject.NULL));
        JSONObject view = new JSONObject(); for (String k : SETTINGS) put(view, k, site.optString(k));
        put(view, "logo_updated_at", site.optString("logo_updated_at"));
        return Response.ok(o("site", view, "permissions", permissions(site), "template_options", String.join(",", templates(s))));
    }
    static List<String> templates(ShopServer s) {
        List<String> out = new ArrayList<>(); JSONArray t = cfg(s, "site_plans").optJSONArray("templates"); for (int i = 0; t != null && i < t.length(); i++) out.add(t.optString(i)); return out;
    }
    static Response saveSettings(ShopServer s, Request r, JSONObject a) {
        JSONObject site = mySite(s, a), b = r.json(), p = permissions(site);
        String name = b.optString("site_name").trim(); if (name.isEmpty() || name.length() > 64) return Response.invalid("site_name", "请填写站点名称（不超过64字）");
        if (b.has("template") && !templates(s).contains(b.optString("template").trim())) return Response.invalid("template", "模板须为：" + String.join("、", templates(s)));
        for (String k : new String[]{"ktfz_price", "ktfz_price2"}) if (b.has(k) && p.optBoolean("edit_child_prices") && !b.optString(k).trim().matches("[0-9]+(\\.[0-9]{1,2})?"))
            return Response.invalid(k, "开通价须为金额，最多两位小数");
        put(site, "site_name", name);
        for (String k : new String[]{"title", "keywords", "description", "app_url"}) if (b.has(k)) put(site, k, b.optString(k).trim());
        String[][] gated = {{"edit_customer_service", "customer_service_qq", "customer_service_wechat"}, {"edit_home_content", "announcement", "modal_html", "footer_html", "alert_html"},
                {"select_template", "template"}, {"edit_child_prices", "ktfz_price", "ktfz_price2"}};
        for (String[] g : gated) if (p.optBoolean(g[0])) for (int i = 1; i < g.length; i++) if (b.has(g[i])) put(site, g[i], b.optString(g[i]).trim());
        return Response.ok(o("message", "网站设置已保存"));
    }

    // ---- products ----
    /** The agent's own selling price (target 0) for a product, or the store price. */
    static BigDecimal price(ShopServer s, JSONObject site, JSONObject p) { JSONObject row = site == null ? null : agentPrice(s, site, p, 0); return dec(row == null ? p.optString("price") : row.optString("ordinary_user_price")); }
    static JSONObject agentPrice(ShopServer s, JSONObject site, JSONObject p, long target) {
        for (JSONObject row : rows(s, "agent_prices")) if (row.optLong("site_id") == site.optLong("id") && row.optLong("product_id") == p.optLong("id") && row.optLong("target_site_id") == target) return row;
        return null;
    }
    static String category(ShopServer s, JSONObject p) { JSONObject c = s.find("categories", "id", p.optLong("category_id")); return c == null ? "" : c.optString("name"); }
    static String stock(JSONObject p) { JSONArray cards = p.optJSONArray("cards"); int n = cards == null ? 0 : cards.length(); return n == 0 ? "缺货" : n + " 件"; }
    static JSONObject products(ShopServer s, Request r, JSONObject a) {
        JSONObject site = mySite(s, a); List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : rows(s, "products")) { JSONObject own = agentPrice(s, site, p, 0);
            list.add(o("id", p.optLong("id"), "name", p.optString("name"), "category_name", category(s, p), "stock_label", stock(p), "system_price", p.optString("price"),
                    "ordinary_user_price", own == null ? p.optString("price") : own.optString("ordinary_user_price"),
                    "downline_site_price", own == null || own.optString("downline_site_price").isEmpty() ? p.optString("price") : own.optString("downline_site_price"),
                    "custom_price", own != null)); }
        list.sort(Comparator.comparingLong(p -> p.optLong("id")));
        return page(list, r, 20);
    }
    static long targetSite(ShopServer s, JSONObject site, String raw) {
        if (raw.trim().isEmpty() || raw.trim().equals("0")) return 0;
        JSONObject child = s.find("sites", "id", raw.trim());
        if (child == null || child.optLong("parent_site_id") != site.optLong("id")) throw new IllegalStateException("目标分站不是您的下级分站");
        return child.optLong("id");
    }
    static Response setPrice(ShopServer s, Request r, JSONObject a) {
        JSONObject site = mySite(s, a), b = r.json(), p = s.find("products", "id", r.param("id")); if (p == null) return Response.message(404, "商品不存在");
        String raw = b.optString("ordinary_user_price").trim(), down = b.optString("downline_site_price").trim();
        if (!raw.matches("[0-9]+(\\.[0-9]{1,2})?")) return Response.invalid("ordinary_user_price", "请输入有效售价，最多两位小数");
        if (dec(raw).compareTo(dec(p.optString("price"))) < 0) return Response.invalid("ordinary_user_price", "售价不能低于系统价 ¥" + p.optString("price"));
        if (!down.isEmpty() && site.optInt("power") != 2) return Response.invalid("downline_site_price", "仅专业版可设置下级分站价格");
        if (!down.isEmpty() && (!down.matches("[0-9]+(\\.[0-9]{1,2})?") || dec(down).compareTo(dec(p.optString("price"))) < 0))
            return Response.invalid("downline_site_price", "下级分站价格须为金额且不低于系统价");
        long target = targetSite(s, site, b.optString("target_site_id", ""));
        JSONObject row = agentPrice(s, site, p, target);
        if (row == null) ShopServer.arr(s.db, "agent_prices").put(row = o("id", s.nextId("agent_prices"), "site_id", site.optLong("id"), "product_id", p.optLong("id"), "target_site_id", target));
        put(row, "ordinary_user_price", money(dec(raw))); put(row, "downline_site_price", down.isEmpty() ? "" : money(dec(down))); put(row, "updated_at", ShopServer.now());
        return Response.ok(o("message", "售价已更新：" + p.optString("name") + " ¥" + money(dec(raw))));
    }
    /** Removes the site's price rows for the target (-1 = any target) that the filter accepts, in product order. */
    static int removePrices(ShopServer s, JSONObject site, long target, java.util.function.Predicate<JSONObject> filter) {
        JSONArray t = ShopServer.arr(s.db, "agent_prices"); List<JSONObject> keep = new ArrayList<>(), mine = new ArrayList<>();
        for (int i = 0; i < t.length(); i++) { JSONObject row = t.optJSONObject(i); if (row == null) continue;
            (row.optLong("site_id") == site.optLong("id") && (target < 0 || row.optLong("target_site_id") == target) ? mine : keep).add(row); }
        mine.sort(Comparator.comparingLong(row -> row.optLong("product_id"))); int removed = 0;
        for (JSONObject row : mine) if (filter.test(row)) removed++; else keep.add(row);
        keep.sort(Comparator.comparingLong(row -> row.optLong("id"))); ShopServer.put(s.db, "agent_prices", new JSONArray(keep));
        return removed;
    }
    static Response batchRaise(ShopServer s, Request r, JSONObject a) {
        JSONObject site = mySite(s, a), b = r.json(); String pct = b.optString("markup_percent").trim();
        if (!pct.matches("[0-9]+(\\.[0-9]{1,2})?") || dec(pct).signum() <= 0 || dec(pct).compareTo(BigDecimal.valueOf(1000)) > 0) return Response.invalid("markup_percent", "加价百分比须在 0–1000 之间");
        long target = targetSite(s, site, b.optString("target_site_id", "")), after = b.optLong("after_id"), category = b.optLong("category_id"); int limit = Math.min(100, Math.max(1, b.optInt("limit", 100)));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : rows(s, "products")) if (p.optLong("id") > after && (category == 0 || p.optLong("category_id") == category)) list.add(p);
        list.sort(Comparator.comparingLong(p -> p.optLong("id"))); long last = 0; int n = 0;
        for (JSONObject p : list) { if (n == limit) break;
            JSONObject row = agentPrice(s, site, p, target);
            if (row == null) ShopServer.arr(s.db, "agent_prices").put(row = o("id", s.nextId("agent_prices"), "site_id", site.optLong("id"), "product_id", p.optLong("id"), "target_site_id", target, "downline_site_price", ""));
            put(row, "ordinary_user_price", money(dec(p.optString("price")).multiply(BigDecimal.ONE.add(dec(pct).movePointLeft(2))))); put(row, "updated_at", ShopServer.now());
            last = p.optLong("id"); n++; }
        boolean more = list.size() > n;
        return Response.ok(o("message", "已加价 " + n + " 个商品" + (more ? "，下一批请填写 after_id=" + last : ""), "updated", n, "next_after_id", more ? last : null));
    }
    static JSONObject rank(ShopServer s, Request r) {
        String tab = r.query("tab"), today = ShopServer.now().substring(0, 10), search = r.query("search").trim(); LocalDate day = LocalDate.parse(today);
        String from = "", to = "9999"; boolean revenue = tab.equals("revenue");
        switch (tab) { case "today": from = today; to = today; break; case "yesterday": from = to = day.minusDays(1).toString(); break;
            case "week": from = day.minusDays(6).toString(); break; case "month": from = day.minusDays(29).toString(); break; default: }
        Map<Long, long[]> count = new LinkedHashMap<>(); Map<Long, BigDecimal> sum = new LinkedHashMap<>();
        for (JSONObject order : rows(s, "orders")) { String at = order.optString("created_at") + "          "; at = at.substring(0, 10);
            if (!paid(order) || at.compareTo(from) < 0 || at.compareTo(to) > 0) continue; long id = order.optLong("product_id");
            count.computeIfAbsent(id, k -> new long[1])[0] += Math.max(1, order.optInt("quantity", 1)); sum.merge(id, dec(order.optString("amount")), BigDecimal::add); }
        List<Long> ids = new ArrayList<>(count.keySet());
        ids.sort((x, y) -> revenue ? sum.get(y).compareTo(sum.get(x)) : Long.compare(count.get(y)[0], count.get(x)[0]));
        List<JSONObject> list = new ArrayList<>();
        for (long id : ids) { JSONObject p = s.find("products", "id", id); String name = p == null ? "商品 #" + id : p.optString("name");
            if (!search.isEmpty() && !name.contains(search)) continue;
            list.add(o("rank", list.size() + 1, "product_id", id, "name", name, "product_name", name, "value", revenue ? "¥" + money(sum.get(id)) : count.get(id)[0] + " 件",
                    "sales_count", count.get(id)[0], "price", p == null ? "" : p.optString("price"), "revenue", money(sum.get(id)))); }
        JSONObject page = page(list, r, 20);
        return o("rows", page.optJSONArray("data"), "current_page", page.optInt("current_page"), "last_page", page.optInt("last_page"), "total", page.optInt("total"), "tab", tab);
    }

    // ---- shared helpers ----
    static JSONObject o(Object... kv) { JSONObject out = new JSONObject(); for (int i = 0; i < kv.length; i += 2) ShopServer.put(out, (String) kv[i], kv[i + 1]); return out; }
    static void put(JSONObject o, String k, Object v) { ShopServer.put(o, k, v); }
    static List<JSONObject> rows(ShopServer s, String table) {
        List<JSONObject> out = new ArrayList<>(); JSONArray t = s.db.optJSONArray(table); for (int i = 0; t != null && i < t.length(); i++) if (t.optJSONObject(i) != null) out.add(t.optJSONObject(i)); return out;
    }
    /** Rows of a table that belong to the account (account_id), oldest first. */
    static List<JSONObject> mine(ShopServer s, String table, JSONObject a) {
        List<JSONObject> out = new ArrayList<>(); for (JSONObject row : rows(s, table)) if (row.optLong("account_id") == a.optLong("id")) out.add(row); return out;
    }
    static JSONObject cfg(ShopServer s, String key) { JSONObject c = s.db.optJSONObject(key); return c == null ? new JSONObject() : c; }
    static boolean paid(JSONObject order) { Object p = order.opt("paid"); return p instanceof Boolean ? (Boolean) p : p != null && p != JSONObject.NULL && !String.valueOf(p).isEmpty() && !"0".equals(String.valueOf(p)); }
    static BigDecimal dec(String v) { try { return new BigDecimal(v.trim()); } catch (Exception e) { return BigDecimal.ZERO; } }
    static String money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }
    /** A positive amount with at most two decimals, else a 422 naming the field. */
    static BigDecimal amount(String raw, String name) {
        if (!raw.trim().matches("[0-9]+(\\.[0-9]{1,2})?") || dec(raw).signum() <= 0) throw new IllegalStateException(name + "须大于0，最多两位小数");
        return dec(raw);
    }
    static String label(String[][] pairs, String key) { for (String[] p : pairs) if (p[0].equals(key)) return p[1]; return ""; }
    static int num(String v, int fallback) { try { return Integer.parseInt(v.trim()); } catch (Exception e) { return fallback; } }
    /** One page of items: {data, current_page, last_page, total, per_page}, the page taken from ?page= and kept in range. */
    static JSONObject page(List<JSONObject> items, Request r, int per) {
        int total = items.size(), last = Math.max(1, (total + per - 1) / per), page = Math.min(Math.max(1, num(r.query("page"), 1)), last); JSONArray data = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(total, page * per); i++) data.put(items.get(i));
        return o("data", data, "current_page", page, "last_page", last, "total", total, "per_page", per);
    }
}
