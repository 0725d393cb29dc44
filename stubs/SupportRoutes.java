/*
 * Stand-in for the shop server, which can't be had here: the storefront support chat. Each visitor
 * (the shop_device_id cookie, else the cookie session) has one conversation in db.support.sessions;
 * its messages, uploaded JPEGs and card-secret text attachments live beside it in db.support.
 * Reading a conversation marks the merchant's replies read, which the reply counters report. The
 * merchant has no screen here: tests and verification runs reply through merchantReply and
 * merchantFile, and each reply is pushed on the visitor's private channel by RealtimeServer.
 * Nothing replies by itself. Also answers the panel account's reply counter from db.chats.
 */
package shopstub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SupportRoutes {
    /** Messages per load: a full load answers the newest PAGE, an incremental one the next PAGE after after_id. */
    static final int PAGE = 50;
    private static final String BASE = "/api/storefront/support";
    private SupportRoutes() { }

    static void register(ShopServer s) throws Exception {
        JSONObject live = s.db.getJSONObject("support").getJSONObject("realtime");
        RealtimeServer.start(live.getString("key"), live.getString("secret"));
        s.route("GET", BASE, r -> load(s, r));
        s.route("POST", BASE + "/messages", r -> {
            String text = r.field("message").trim();
            if (text.isEmpty()) return Response.invalid("message", "请输入消息内容");
            if (text.length() > 1000) return Response.invalid("message", "消息不能超过 1000 字");
            return Response.ok(new JSONObject().put("message", add(s, open(s, visitor(r)), "guest", "text", text)));
        });
        s.route("POST", BASE + "/images", r -> {
            byte[] jpeg = r.file("image");
            if (jpeg == null || jpeg.length == 0) return Response.invalid("image", "请选择图片");
            if (jpeg.length > 5 * 1024 * 1024) return Response.invalid("image", "图片不能超过 5MB");
            if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return Response.invalid("image", "只支持 JPG 图片");
            String v = visitor(r); long id = s.nextId("support_images");
            table(s, "images").put(new JSONObject().put("id", id).put("visitor", v).put("data", Base64.getEncoder().encodeToString(jpeg)).put("created_at", ShopServer.now()));
            JSONObject m = add(s, open(s, v), "guest", "image", "[图片]").put("image_url", BASE + "/images/" + id);
            return Response.ok(new JSONObject().put("message", m));
        });
        s.route("GET", BASE + "/images/{id}", r -> {
            JSONObject img = find(table(s, "images"), "id", r.param("id"));
            if (img == null || !img.getString("visitor").equals(visitor(r))) return Response.message(404, "图片不存在");
            return Response.bytes("image/jpeg", Base64.getDecoder().decode(img.getString("data")));
        });
        s.route("POST", BASE + "/orders", r -> {
            JSONObject order = s.find("orders", "id", r.json().optLong("order_id"));
            if (order == null || r.deviceId() == null || !r.deviceId().equals(order.optString("device_id"))) return Response.invalid("order_id", "订单不存在或不属于本设备");
            JSONObject card = card(s, order);
            JSONObject m = add(s, open(s, visitor(r)), "guest", "order", "订单 " + card.getString("trade_no")).put("order", card);
            return Response.ok(new JSONObject().put("message", m));
        });
        s.route("POST", BASE + "/handoff", r -> {
            JSONObject session = open(s, visitor(r)).put("ai_mode", "waiting");
            add(s, session, "system", "text", "已为你转接店主，店主上线后会在这里回复。");
            return Response.ok(new JSONObject().put("message", "已转人工客服").put("ai", ai(s, session)));
        });
        s.route("GET", BASE + "/files/{token}", r -> {
            JSONObject file = find(table(s, "files"), "token", r.param("token"));
            JSONObject session = file == null ? null : find(table(s, "sessions"), "session_id", file.getString("session_id"));
            if (session == null || !session.getString("visitor").equals(visitor(r))) return Response.message(404, "附件不存在");
            return Response.bytes("text/plain; charset=utf-8", file.getString("content").getBytes(StandardCharsets.UTF_8));
        });
        s.route("GET", BASE + "/notifications", r -> {
            JSONObject session = current(s, visitor(r)); int unread = 0; long latest = 0;
            if (session != null) for (JSONObject m : messages(s, session.getString("session_id"))) if (merchant(m)) { latest = m.getLong("id"); if (!m.optBoolean("read")) unread++; }
            return Response.ok(new JSONObject().put("unread_count", unread).put("latest_message_id", latest).put("session_id", session == null ? "" : session.getString("session_id")));
        });
        s.route("GET", BASE + "/realtime", r -> {
            JSONObject rt = s.db.getJSONObject("support").getJSONObject("realtime");
            return Response.ok(new JSONObject().put("driver", "pusher").put("key", rt.getString("key")).put("channel", channel(visitor(r))).put("host", rt.getString("host"))
                .put("port", RealtimeServer.port()).put("scheme", "wss").put("path", "").put("events", new JSONArray().put(RealtimeServer.EVENT)).put("activity_timeout", RealtimeServer.ACTIVITY_TIMEOUT));
        });
        s.route("POST", BASE + "/realtime/auth", r -> {
            String socket = r.field("socket_id"), name = r.field("channel_name");
            if (!name.equals(channel(visitor(r)))) return Response.message(403, "无权订阅此频道");
            return Response.ok(new JSONObject().put("auth", RealtimeServer.auth(socket, name)));
        });
        s.route("GET", "/panel/api/mobile/notifications", r -> panelReplies(s, r.account()));
    }

    // ---- Java API for tests and verification runs (the merchant's side, which has no screen here) ----

    /** Adds a merchant reply to the session and pushes it live on its visitor's channel; returns the message. */
    public static JSONObject merchantReply(ShopServer s, String sessionId, String text) throws JSONException {
        JSONObject m, session;
        synchronized (s.db) { session = session(s, sessionId); m = add(s, session.put("ai_mode", "human"), "admin", "text", text); }
        RealtimeServer.push(channel(session.getString("visitor")), new JSONObject().put("session_id", sessionId).put("message_id", m.getLong("id")));
        return m;
    }

    /** Sends the visitor a card-secret text attachment (a "file" message whose file_url serves content). */
    public static JSONObject merchantFile(ShopServer s, String sessionId, String text, String fileName, String content) throws JSONException {
        JSONObject m, session;
        synchronized (s.db) {
            session = session(s, sessionId); byte[] raw = new byte[12]; SECURE.nextBytes(raw); String token = HexFormat.of().formatHex(raw);
            table(s, "files").put(new JSONObject().put("token", token).put("session_id", sessionId).put("name", fileName).put("content", content).put("created_at", ShopServer.now()));
            m = add(s, session.put("ai_mode", "human"), "admin", "file", text).put("file_url", BASE + "/files/" + token).put("file_name", fileName);
        }
        RealtimeServer.push(channel(session.getString("visitor")), new JSONObject().put("session_id", sessionId).put("message_id", m.getLong("id")));
        return m;
    }

    /** The conversation id of a visitor (its shop_device_id), or null before its first message. */
    public static String sessionOf(ShopServer s, String visitor) throws JSONException {
        synchronized (s.db) { JSONObject session = current(s, visitor); return session == null ? null : session.getString("session_id"); }
    }

    /** The visitor (shop_device_id) a conversation belongs to. */
    public static String visitorOf(ShopServer s, String sessionId) throws JSONException { synchronized (s.db) { return session(s, sessionId).getString("visitor"); } }

    /** Closes every live realtime connection, as a restart of the realtime server would; clients fall back to polling. */
    public static void dropRealtime() { RealtimeServer.closeAll(); }

    /** The conversation written to last, or null when there is none. */
    public static String latestSession(ShopServer s) throws JSONException {
        synchronized (s.db) { JSONArray ms = table(s, "messages"); return ms.length() == 0 ? null : ms.getJSONObject(ms.length() - 1).getString("session_id"); }
    }

    /** The session's messages in id order, as the stand-in holds them. */
    public static List<JSONObject> messages(ShopServer s, String sessionId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        synchronized (s.db) { JSONArray ms = table(s, "messages"); for (int i = 0; i < ms.length(); i++) if (ms.getJSONObject(i).getString("session_id").equals(sessionId)) out.add(ms.getJSONObject(i)); }
        return out;
    }

    // ---- state ----

    private static final SecureRandom SECURE = new SecureRandom();

    static JSONArray table(ShopServer s, String name) throws JSONException { JSONObject support = s.db.getJSONObject("support"); if (!support.has(name)) support.put(name, new JSONArray()); return support.getJSONArray(name); }
    static JSONObject find(JSONArray rows, String key, Object value) throws JSONException { for (int i = 0; i < rows.length(); i++) if (String.valueOf(value).equals(rows.getJSONObject(i).optString(key))) return rows.getJSONObject(i); return null; }

    /** The visitor is the shop_device_id cookie; a request without one falls back to its cookie session. */
    static String visitor(Request r) { String d = r.deviceId(); return d != null && !d.isEmpty() ? d : "session:" + r.session().id; }

    /** A per-visitor private channel; the name carries a digest, never the device id itself. */
    static String channel(String visitor) {
        try { return "private-support.v_" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(visitor.getBytes(StandardCharsets.UTF_8))).substring(0, 24); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The visitor's newest conversation, or null. */
    static JSONObject current(ShopServer s, String visitor) throws JSONException { JSONArray rows = table(s, "sessions"); for (int i = rows.length() - 1; i >= 0; i--) if (rows.getJSONObject(i).getString("visitor").equals(visitor)) return rows.getJSONObject(i); return null; }

    /** The visitor's conversation, opened on its first message. */
    static JSONObject open(ShopServer s, String visitor) throws JSONException {
        JSONObject session = current(s, visitor); if (session != null) return session;
        long id = s.nextId("support_sessions");
        session = new JSONObject().put("id", id).put("session_id", "cs" + id).put("visitor", visitor).put("status", "open").put("ai_mode", "auto").put("created_at", ShopServer.now());
        table(s, "sessions").put(session); return session;
    }

    static JSONObject session(ShopServer s, String sessionId) throws JSONException { JSONObject session = find(table(s, "sessions"), "session_id", sessionId); if (session == null) throw new IllegalArgumentException("no support session " + sessionId); return session; }

    static JSONObject add(ShopServer s, JSONObject session, String sender, String type, String content) throws JSONException {
        JSONObject support = s.db.getJSONObject("support");
        String name = "guest".equals(sender) ? "访客" : "system".equals(sender) ? "系统" : support.optString("agent_name", "客服");
        JSONObject m = new JSONObject().put("id", s.nextId("support_messages")).put("session_id", session.getString("session_id")).put("sender_type", sender).put("sender_name", name)
            .put("message_type", type).put("content", content).put("created_at", ShopServer.now()).put("read", !"admin".equals(sender));
        table(s, "messages").put(m); session.put("updated_at", m.getString("created_at")); return m;
    }

    static boolean merchant(JSONObject m) throws JSONException { return "admin".equals(m.getString("sender_type")); }

    static JSONObject ai(ShopServer s, JSONObject session) throws JSONException {
        boolean on = s.db.getJSONObject("support").getJSONObject("ai").optBoolean("enabled");
        return new JSONObject().put("enabled", on).put("mode", !on ? "human" : session == null ? "auto" : session.getString("ai_mode")).put("pending", false);
    }

    /** The order as an order card and as a row of the picker: id, order_id, trade_no, product_name, amount, status, status_label (the store's own row). */
    static JSONObject card(ShopServer s, JSONObject order) throws JSONException { return StoreRoutes.row(s, order).put("id", order.getLong("id")); }

    /** GET support: the visitor's conversation (or the pinned session_id when it is the visitor's), full or after after_id. */
    static Response load(ShopServer s, Request r) throws JSONException {
        String v = visitor(r), pin = r.query("session_id"); long after = r.query("after_id").isEmpty() ? 0 : Long.parseLong(r.query("after_id"));
        JSONObject session = pin.isEmpty() ? current(s, v) : find(table(s, "sessions"), "session_id", pin);
        if (session != null && !session.getString("visitor").equals(v)) session = null;
        List<JSONObject> all = session == null ? List.of() : messages(s, session.getString("session_id")), page = new ArrayList<>();
        boolean more = false;
        if (after > 0) { for (JSONObject m : all) if (m.getLong("id") > after) { if (page.size() < PAGE) page.add(m); else more = true; } }
        else page = all.subList(Math.max(0, all.size() - PAGE), all.size());
        JSONArray out = new JSONArray(); long last = page.isEmpty() ? 0 : page.get(page.size() - 1).getLong("id");
        for (JSONObject m : all) if (merchant(m) && m.getLong("id") <= last) m.put("read", true);
        for (JSONObject m : page) out.put(new JSONObject(m.toString()).put("is_mine", "guest".equals(m.getString("sender_type"))));
        JSONObject res = new JSONObject().put("session", session == null ? JSONObject.NULL : new JSONObject().put("session_id", session.getString("session_id")).put("status", session.getString("status")))
            .put("ai", ai(s, session)).put("messages", out).put("has_more_newer", more);
        if (after == 0) {
            JSONArray orders = new JSONArray(), rows = s.db.optJSONArray("orders");
            for (int i = rows == null ? -1 : rows.length() - 1; i >= 0 && r.deviceId() != null; i--) if (r.deviceId().equals(rows.getJSONObject(i).optString("device_id"))) orders.put(card(s, rows.getJSONObject(i)));
            res.put("welcome_message", s.db.getJSONObject("support").optString("welcome_message")).put("orders", orders);
        }
        return Response.ok(res);
    }

    /** Panel counter: unread merchant replies across the signed-in account's panel chats (db.chats). */
    static Response panelReplies(ShopServer s, JSONObject account) throws JSONException {
        int unread = 0; long latest = 0; String sessionId = ""; JSONArray chats = s.db.optJSONArray("chats");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            JSONObject chat = chats.getJSONObject(i); if (chat.optLong("account_id") != account.getLong("id")) continue;
            JSONArray ms = chat.optJSONArray("messages");
            for (int j = 0; ms != null && j < ms.length(); j++) {
                JSONObject m = ms.getJSONObject(j); if (!"admin".equals(m.optString("sender_type")) || m.optBoolean("read")) continue;
                unread++; if (m.optLong("id") > latest) { latest = m.optLong("id"); sessionId = chat.optString("session_id"); }
            }
        }
        return Response.ok(new JSONObject().put("unread_count", unread).put("latest_message_id", latest).put("session_id", sessionId));
    }

    static String hmac(String secret, String text) {
        try { Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256")); return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
