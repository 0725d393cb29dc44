/* Stand-in for the shop server, which can't be had here: the agent panel's record pages (part 3, registered by
 * PanelRoutes). Rewards (claim into the balance, exchange for another reward rule); the order lottery (one draw per
 * paid order of at least the configured amount, a daily limit, a weighted prize table, claim and exchange); system
 * messages with read-all; complaints (read-only) with their status options; tickets with options, create, thread,
 * reply and complete. State lives in db: rewards, reward_rules, lottery (config and prizes), lottery_records,
 * messages, complaints, tickets. */
package shopstub;

import static shopstub.PanelRoutes.dec;
import static shopstub.PanelRoutes.label;
import static shopstub.PanelRoutes.mine;
import static shopstub.PanelRoutes.money;
import static shopstub.PanelRoutes.o;
import static shopstub.PanelRoutes.put;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import org.json.JSONArray;
import org.json.JSONObject;

final class PanelPagesRoutes {
    static final String[][] PRIZE_TYPES = {{"balance", "余额奖励"}, {"gift", "礼品"}, {"none", "未中奖"}};
    static final String[][] RECORD_STATUS = {{"pending", "待领取"}, {"claimed", "已领取"}, {"lost", "未中奖"}};
    static final String[][] COMPLAINT_STATUS = {{"pending", "待处理"}, {"processing", "处理中"}, {"closed", "已关闭"}};
    static final String[][] TICKET_STATUS = {{"open", "待回复"}, {"replied", "已回复"}, {"closed", "已完结"}};
    static final String[][] TICKET_CATEGORIES = {{"order", "订单问题"}, {"finance", "充值与提现"}, {"site", "分站问题"}, {"other", "其他"}};

    static void register(ShopServer s) {
        s.route("GET", "/panel/api/rewards", r -> Response.ok(rewards(s, r.account())));
        s.route("POST", "/panel/api/rewards/{id}/claim", r -> {
            JSONObject a = r.account(), w = own(s, "rewards", r, a); if (!claimable(w)) return Response.message(422, "该奖励不可领取");
            s.moveBalance(a, dec(w.optString("amount")), "reward", "奖励领取 #" + w.optLong("id") + " " + w.optString("reward_name"));
            put(w, "status", "claimed"); put(w, "claimed_at", ShopServer.now()); return Response.ok(o("message", "奖励已领取，¥" + w.optString("amount") + " 已转入余额"));
        });
        s.route("POST", "/panel/api/rewards/{id}/exchange", r -> {
            JSONObject w = own(s, "rewards", r, r.account()), rule = s.find("reward_rules", "id", r.json().optLong("new_rule_id"));
            if (!claimable(w) || w.has("exchanged_from")) return Response.message(422, "该奖励不可兑换");
            if (rule == null || rule.optLong("id") == w.optLong("rule_id")) return Response.invalid("new_rule_id", "请选择可兑换的奖品");
            put(w, "exchanged_from", w.optString("reward_name")); put(w, "rule_id", rule.optLong("id")); put(w, "reward_name", rule.optString("name")); put(w, "amount", rule.optString("amount"));
            return Response.ok(o("message", "已兑换为「" + rule.optString("name") + "」"));
        });
        s.route("GET", "/panel/api/lottery", r -> Response.ok(lottery(s, r, r.account())));
        s.route("POST", "/panel/api/lottery/draw", r -> draw(s, r.account()));
        s.route("POST", "/panel/api/lottery/{id}/claim", r -> {
            JSONObject a = r.account(), rec = own(s, "lottery_records", r, a); if (!"pending".equals(rec.optString("status"))) return Response.message(422, "该奖品不可领取");
            if ("balance".equals(rec.optString("prize_type"))) PanelRoutes.put(s.moveBalance(a, dec(rec.optString("amount")), "lottery", "抽奖奖品 #" + rec.optLong("id") + " " + rec.optString("prize_name")), "trade_no", rec.optString("source_trade_no"));
            put(rec, "status", "claimed"); put(rec, "claimed_at", ShopServer.now()); return Response.ok(o("message", "奖品已领取：" + rec.optString("prize_name")));
        });
        s.route("POST", "/panel/api/lottery/{id}/exchange", r -> {
            JSONObject rec = own(s, "lottery_records", r, r.account()), prize = null;
            if (!exchangeable(rec)) return Response.message(422, "该奖品不可兑换");
            for (JSONObject p : exchangePrizes(s, rec)) if (p.optLong("id") == r.json().optLong("new_rule_id")) prize = p;
            if (prize == null) return Response.invalid("new_rule_id", "请选择可兑换的奖品");
            put(rec, "exchanged_from", rec.optString("prize_name")); setPrize(rec, prize);
            return Response.ok(o("message", "已兑换为「" + prize.optString("name") + "」"));
        });
        s.route("GET", "/panel/api/messages", r -> {
            List<JSONObject> list = new ArrayList<>(); String search = r.query("search").trim(); List<JSONObject> all = mine(s, "messages", r.account());
            for (int i = all.size() - 1; i >= 0; i--) { JSONObject m = all.get(i);
                if (!search.isEmpty() && !(m.optString("title") + m.optString("content")).contains(search)) continue;
                list.add(o("id", m.optLong("id"), "title", m.optString("title"), "content", m.optString("content"), "is_read", m.optBoolean("is_read"), "status_label", m.optBoolean("is_read") ? "已读" : "未读",
                        "created_at", m.optString("created_at"), "date", m.optString("created_at"))); }
            return Response.ok(PanelRoutes.page(list, r, 10));
        });
        s.route("POST", "/panel/api/messages/read-all", r -> {
            int n = 0; for (JSONObject m : mine(s, "messages", r.account())) if (!m.optBoolean("is_read")) { put(m, "is_read", true); n++; }
            return Response.ok(o("message", n == 0 ? "没有未读消息" : "已将 " + n + " 条消息标为已读", "updated", n));
        });
        s.route("GET", "/panel/api/complaints/status-options", r -> Response.ok(o("status_options", options(COMPLAINT_STATUS))));
        s.route("GET", "/panel/api/complaints", r -> {
            List<JSONObject> list = new ArrayList<>(); String search = r.query("search").trim(), status = r.query("status"); List<JSONObject> all = mine(s, "complaints", r.account());
            for (int i = all.size() - 1; i >= 0; i--) { JSONObject c = all.get(i);
                if (!status.isEmpty() && !status.equals(c.optString("status"))) continue;
                if (!search.isEmpty() && !(c.optString("display_no") + " " + c.optString("order_trade_no") + " " + c.optString("title") + " " + c.optString("problem_type")).contains(search)) continue;
                JSONObject v = new JSONObject(c.toString()); v.remove("account_id"); put(v, "status_label", label(COMPLAINT_STATUS, c.optString("status"))); list.add(v); }
            return Response.ok(PanelRoutes.page(list, r, 10));
        });
        s.route("GET", "/panel/api/tickets/options", r -> {
            JSONObject categories = new JSONObject(); for (String[] c : TICKET_CATEGORIES) put(categories, c[0], c[1]);
            return Response.ok(o("status_options", options(TICKET_STATUS), "category_options", categories));
        });
        s.route("GET", "/panel/api/tickets", r -> tickets(s, r, r.account()));
        s.route("POST", "/panel/api/tickets", r -> {
            JSONObject a = r.account(), b = r.json(); String category = b.optString("category"), title = b.optString("title").trim(), content = b.optString("content").trim();
            if (label(TICKET_CATEGORIES, category).isEmpty()) return Response.invalid("category", "请选择工单分类");
            if (title.isEmpty() || title.length() > 100) return Response.invalid("title", "请填写标题（不超过100字）");
            if (content.isEmpty() || content.length() > 5000) return Response.invalid("content", "请填写问题描述（不超过5000字）");
            JSONObject order = null;
            if (b.has("order_id") && !b.optString("order_id").isEmpty()) { order = s.find("orders", "id", b.optLong("order_id"));
                if (order == null || order.optLong("account_id") != a.optLong("id")) return Response.invalid("order_id", "关联订单不存在"); }
            long id = s.nextId("tickets"); String now = ShopServer.now(), no = "TK" + now.substring(0, 10).replace("-", "") + String.format("%04d", id);
            ShopServer.arr(s.db, "tickets").put(o("id", id, "account_id", a.optLong("id"), "ticket_no", no, "category", category, "title", title, "status", "open",
                    "order_id", order == null ? null : order.optLong("id"), "trade_no", order == null ? null : order.optString("trade_no"), "created_at", now, "updated_at", now,
                    "messages", new JSONArray().put(o("sender", "user", "content", content, "created_at", now))));
            return Response.ok(o("message", "工单已创建：" + no, "id", id));
        });
        s.route("GET", "/panel/api/tickets/{id}", r -> {
            JSONObject t = own(s, "tickets", r, r.account()); JSONArray thread = new JSONArray(), messages = t.optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) { JSONObject m = messages.optJSONObject(i); boolean staff = "staff".equals(m.optString("sender"));
                thread.put(o("display_label", staff ? "客服" : "我", "sender_label", staff ? "客服" : "我", "sender_name", m.optString("sender_name"), "content", m.optString("content"), "created_at", m.optString("created_at"))); }
            return Response.ok(o("ticket", ticket(t), "messages", thread));
        });
        s.route("POST", "/panel/api/tickets/{id}/reply", r -> {
            JSONObject t = own(s, "tickets", r, r.account()); String content = r.json().optString("content").trim();
            if ("closed".equals(t.optString("status"))) return Response.message(422, "工单已完结，不能再回复");
            if (content.isEmpty() || content.length() > 5000) return Response.invalid("content", "请填写回复内容（不超过5000字）");
            String now = ShopServer.now(); ShopServer.arr(t, "messages").put(o("sender", "user", "content", content, "created_at", now));
            put(t, "status", "open"); put(t, "updated_at", now); return Response.ok(o("message", "回复已提交"));
        });
        s.route("POST", "/panel/api/tickets/{id}/complete", r -> {
            JSONObject t = own(s, "tickets", r, r.account()); if ("closed".equals(t.optString("status"))) return Response.message(422, "工单已完结");
            put(t, "status", "closed"); put(t, "closed_at", ShopServer.now()); put(t, "updated_at", ShopServer.now()); return Response.ok(o("message", "工单已完结"));
        });
    }

    /** The row {id} of a table that belongs to the account; a 422 "记录不存在" otherwise. */
    static JSONObject own(ShopServer s, String table, Request r, JSONObject a) {
        JSONObject row = s.find(table, "id", r.param("id"));
        if (row == null || row.optLong("account_id") != a.optLong("id")) throw new IllegalStateException("记录不存在");
        return row;
    }
    static JSONArray options(String[][] pairs) { JSONArray out = new JSONArray(); for (String[] p : pairs) out.put(o("value", p[0], "label", p[1])); return out; }
    /** Adds a system message for the account. */
    static void notify(ShopServer s, JSONObject a, String title, String content) {
        ShopServer.arr(s.db, "messages").put(o("id", s.nextId("messages"), "account_id", a.optLong("id"), "title", title, "content", content, "is_read", false, "created_at", ShopServer.now()));
    }

    // ---- rewards ----
    static boolean claimable(JSONObject w) { return "pending".equals(w.optString("status")) && (w.optString("expires_at").isEmpty() || w.optString("expires_at").compareTo(ShopServer.now()) >= 0); }
    static JSONObject rewards(ShopServer s, JSONObject a) {
        JSONArray list = new JSONArray(); JSONObject exchange = new JSONObject(); List<JSONObject> all = mine(s, "rewards", a);
        Map<String, String> status = Map.of("pending", "待领取", "claimed", "已领取");
        for (int i = all.size() - 1; i >= 0; i--) { JSONObject w = all.get(i); boolean can = claimable(w);
            list.put(o("id", w.optLong("id"), "reward_name", w.optString("reward_name"), "amount", w.optString("amount"), "amount_label", "¥" + w.optString("amount") + " 余额",
                    "condition_label", w.optString("condition_label"), "status", w.optString("status"), "status_label", !can && "pending".equals(w.optString("status")) ? "已过期" : status.getOrDefault(w.optString("status"), w.optString("status")),
                    "time_label", w.optString("created_at"), "expires_at", w.optString("expires_at"), "can_claim", can, "exchanged_from", w.optString("exchanged_from", null)));
            if (can && !w.has("exchanged_from")) { JSONArray opts = new JSONArray();
                for (JSONObject rule : PanelRoutes.rows(s, "reward_rules")) if (rule.optLong("id") != w.optLong("rule_id")) opts.put(o("rule_id", rule.optLong("id"), "label", rule.optString("name")));
                if (opts.length() > 0) put(exchange, String.valueOf(w.optLong("id")), opts); } }
        return o("rewards", list, "exchangeOptions", exchange);
    }

    // ---- lottery ----
    /** The account's paid orders that earn a draw and have not been drawn on yet, oldest first. */
    static List<JSONObject> qualifying(ShopServer s, JSONObject a) {
        BigDecimal min = dec(PanelRoutes.cfg(s, "lottery").optString("min_order_amount", "0")); Set<String> used = new HashSet<>(); List<JSONObject> out = new ArrayList<>();
        for (JSONObject rec : mine(s, "lottery_records", a)) used.add(rec.optString("source_trade_no"));
        for (JSONObject order : mine(s, "orders", a)) if (PanelRoutes.paid(order) && dec(order.optString("amount")).compareTo(min) >= 0 && !used.contains(order.optString("trade_no"))) out.add(order);
        return out;
    }
    static List<JSONObject> prizes(ShopServer s) {
        List<JSONObject> out = new ArrayList<>(); JSONArray t = PanelRoutes.cfg(s, "lottery").optJSONArray("prizes"); for (int i = 0; t != null && i < t.length(); i++) if (t.optJSONObject(i) != null) out.add(t.optJSONObject(i)); return out;
    }
    static int todayUsed(ShopServer s, JSONObject a) {
        int n = 0; String today = ShopServer.now().substring(0, 10); for (JSONObject rec : mine(s, "lottery_records", a)) if (rec.optString("drawn_at").startsWith(today)) n++; return n;
    }
    static boolean exchangeable(JSONObject rec) { return "pending".equals(rec.optString("status")) && !rec.has("exchanged_from"); }
    static List<JSONObject> exchangePrizes(ShopServer s, JSONObject rec) {
        List<JSONObject> out = new ArrayList<>(); for (JSONObject p : prizes(s)) if (!"none".equals(p.optString("prize_type")) && p.optLong("id") != rec.optLong("prize_id")) out.add(p); return out;
    }
    static void setPrize(JSONObject rec, JSONObject prize) {
        put(rec, "prize_id", prize.optLong("id")); put(rec, "prize_name", prize.optString("name")); put(rec, "prize_type", prize.optString("prize_type"));
        put(rec, "content_label", prize.optString("content_label")); put(rec, "amount", prize.optString("amount", "0.00"));
    }
    static JSONObject recordView(JSONObject rec) {
        return o("id", rec.optLong("id"), "prize_name", rec.optString("prize_name"), "prize_type_label", label(PRIZE_TYPES, rec.optString("prize_type")), "content_label", rec.optString("content_label"),
                "status", rec.optString("status"), "status_label", label(RECORD_STATUS, rec.optString("status")), "source_trade_no", rec.optString("source_trade_no"), "qualified_at", rec.optString("qualified_at"),
                "draw_sequence", rec.optLong("draw_sequence"), "drawn_at", rec.optString("drawn_at"), "claimed_at", rec.optString("claimed_at", null), "claimable", "pending".equals(rec.optString("status")),
                "exchangeable", exchangeable(rec));
    }
    static JSONObject lottery(ShopServer s, Request r, JSONObject a) {
        JSONObject cfg = PanelRoutes.cfg(s, "lottery"); List<JSONObject> records = mine(s, "lottery_records", a), views = new ArrayList<>(); JSONObject exchange = new JSONObject();
        int available = qualifying(s, a).size(), used = todayUsed(s, a), limit = cfg.optInt("daily_limit"); JSONArray prizes = new JSONArray();
        for (JSONObject p : prizes(s)) prizes.put(o("name", p.optString("name"), "prize_type_label", label(PRIZE_TYPES, p.optString("prize_type")), "content_label", p.optString("content_label")));
        for (int i = records.size() - 1; i >= 0; i--) views.add(recordView(records.get(i)));
        JSONObject page = PanelRoutes.page(views, r, 10); JSONArray data = page.optJSONArray("data");
        for (int i = 0; i < data.length(); i++) { JSONObject v = data.optJSONObject(i); if (!v.optBoolean("exchangeable")) continue; JSONArray opts = new JSONArray();
            for (JSONObject p : exchangePrizes(s, s.find("lottery_records", "id", v.optLong("id")))) opts.put(o("id", p.optLong("id"), "name", p.optString("name")));
            put(exchange, String.valueOf(v.optLong("id")), opts); }
        JSONObject summary = o("available_draws", available, "today_used", used, "daily_limit", limit, "enabled", cfg.optBoolean("enabled"), "configured", !prizes(s).isEmpty(),
                "total_draws", String.valueOf(records.size() + available), "used_draws", String.valueOf(records.size()), "prizes", prizes,
                "daily_message", limit > 0 && used >= limit ? "今日抽奖次数已用完，明天再来" : null,
                "next_message", "每笔满 ¥" + cfg.optString("min_order_amount", "0") + " 的已支付订单可抽奖一次" + (limit > 0 ? "，每日最多 " + limit + " 次" : ""));
        return o("summary", summary, "records", page, "exchangeOptions", exchange);
    }
    static Response draw(ShopServer s, JSONObject a) {
        JSONObject cfg = PanelRoutes.cfg(s, "lottery"); List<JSONObject> prizes = prizes(s), orders = qualifying(s, a);
        if (!cfg.optBoolean("enabled")) return Response.message(422, "抽奖未开启");
        if (prizes.isEmpty()) return Response.message(422, "暂无可用奖品");
        if (orders.isEmpty()) return Response.message(422, "暂无抽奖次数，完成一笔已支付订单即可获得");
        if (cfg.optInt("daily_limit") > 0 && todayUsed(s, a) >= cfg.optInt("daily_limit")) return Response.message(422, "今日抽奖次数已用完");
        int total = 0; for (JSONObject p : prizes) total += Math.max(0, p.optInt("weight", 1));
        int roll = ThreadLocalRandom.current().nextInt(Math.max(1, total)); JSONObject prize = prizes.get(prizes.size() - 1);
        for (JSONObject p : prizes) { roll -= Math.max(0, p.optInt("weight", 1)); if (roll < 0) { prize = p; break; } }
        JSONObject order = orders.get(0), rec = o("id", s.nextId("lottery_records"), "account_id", a.optLong("id"), "source_trade_no", order.optString("trade_no"),
                "qualified_at", order.optString("created_at"), "drawn_at", ShopServer.now(), "draw_sequence", mine(s, "lottery_records", a).size() + 1,
                "status", "none".equals(prize.optString("prize_type")) ? "lost" : "pending");
        setPrize(rec, prize); ShopServer.arr(s.db, "lottery_records").put(rec);
        return Response.ok(o("message", "lost".equals(rec.optString("status")) ? "很遗憾，本次未中奖" : "恭喜获得「" + prize.optString("name") + "」", "record", recordView(rec)));
    }

    // ---- tickets ----
    static JSONObject ticket(JSONObject t) {
        JSONArray messages = t.optJSONArray("messages"); JSONObject last = messages == null || messages.length() == 0 ? new JSONObject() : messages.optJSONObject(messages.length() - 1);
        return o("id", t.optLong("id"), "ticket_no", t.optString("ticket_no"), "title", t.optString("title"), "category", t.optString("category"), "category_label", label(TICKET_CATEGORIES, t.optString("category")),
                "status", t.optString("status"), "status_label", label(TICKET_STATUS, t.optString("status")), "order_id", t.has("order_id") ? t.optLong("order_id") : null,
                "trade_no", t.optString("trade_no", null), "last_message", last.optString("content"), "last_sender_label", "staff".equals(last.optString("sender")) ? "客服" : "我",
                "last_replied_at", last.optString("created_at", t.optString("updated_at")), "updated_at", t.optString("updated_at"), "created_at", t.optString("created_at"));
    }
    static Response tickets(ShopServer s, Request r, JSONObject a) {
        List<JSONObject> list = new ArrayList<>(); String search = r.query("search").trim(), status = r.query("status"); List<JSONObject> all = mine(s, "tickets", a);
        int[] counts = new int[TICKET_STATUS.length];
        for (int i = all.size() - 1; i >= 0; i--) { JSONObject t = all.get(i);
            for (int k = 0; k < TICKET_STATUS.length; k++) if (TICKET_STATUS[k][0].equals(t.optString("status"))) counts[k]++;
            if (!status.isEmpty() && !status.equals(t.optString("status"))) continue;
            if (!search.isEmpty() && !(t.optString("ticket_no") + " " + t.optString("title")).contains(search)) continue;
            list.add(ticket(t)); }
        JSONObject out = PanelRoutes.page(list, r, 10); JSONArray overview = new JSONArray().put(o("label", "全部工单", "value", all.size()));
        for (int k = 0; k < TICKET_STATUS.length; k++) overview.put(o("label", TICKET_STATUS[k][1], "value", counts[k]));
        put(out, "overview", overview); return Response.ok(out);
    }
}
