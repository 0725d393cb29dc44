/* Stand-in for the shop server, which can't be had here: one incoming request — method, path, query,
 * body (JSON, urlencoded form or multipart), headers, path parameters, cookie session, device id and
 * the signed-in panel account. */
package shopstub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class Request {
    public final String method, path; public final Map<String, String> query; public final byte[] body;
    final ShopServer server; final Map<String, List<String>> headers; final Map<String, String> params = new HashMap<>();
    final List<String> setCookies = new java.util.ArrayList<>(); String assignedDevice; private Session session; private JSONObject json; private Map<String, byte[]> files;

    Request(ShopServer server, String method, String path, String rawQuery, Map<String, List<String>> headers, byte[] body) {
        this.server = server; this.method = method; this.path = path; this.headers = headers; this.body = body; this.query = form(rawQuery);
    }
    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
        return null;
    }
    public String param(String name) { return params.get(name); }
    public String query(String name) { String v = query.get(name); return v == null ? "" : v; }
    public JSONObject json() {
        if (json != null) return json;
        String type = String.valueOf(header("Content-Type")).toLowerCase(); String text = new String(body, StandardCharsets.UTF_8);
        try {
            if (type.startsWith("multipart/form-data")) { parseMultipart(type); }
            else if (type.contains("x-www-form-urlencoded")) json = new JSONObject(form(text));
            else json = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        } catch (Exception e) { throw new IllegalArgumentException("请求体无法解析：" + e.getMessage()); }
        return json;
    }
    public String field(String name) { return json().optString(name, ""); }
    public byte[] file(String field) { json(); return files == null ? null : files.get(field); }
    public Session session() {
        if (session == null) session = server.session(cookie("stand_in_session"));
        if (session == null) { session = server.newSession(); setCookies.add("stand_in_session=" + session.id + "; Path=/; Secure; HttpOnly"); }
        return session;
    }
    public String deviceId() { String c = cookie("shop_device_id"); return c != null ? c : assignedDevice; }
    public JSONObject account() {
        Session s = session != null ? session : server.session(cookie("stand_in_session"));
        return s == null || s.accountId == 0 ? null : server.find("accounts", "id", s.accountId);
    }

    String host() { String h = header("Host"); if (h == null) return ""; int c = h.indexOf(':'); return (c < 0 ? h : h.substring(0, c)).toLowerCase(); }
    Session existingSession() { return session != null ? session : server.session(cookie("stand_in_session")); }
    String cookie(String name) {
        List<String> all = null;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) if (e.getKey() != null && e.getKey().equalsIgnoreCase("Cookie")) all = e.getValue();
        if (all != null) for (String line : all) for (String part : line.split(";")) {
            int eq = part.indexOf('='); if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return null;
    }
    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>(); if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue; int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.putIfAbsent(k, v);
        }
        return m;
    }
    private void parseMultipart(String type) throws Exception {
        int b = type.indexOf("boundary="); String boundary = "--" + header("Content-Type").substring(b + 9).replace("\"", "").trim();
        json = new JSONObject(); files = new HashMap<>();
        String latin = new String(body, StandardCharsets.ISO_8859_1); int at = latin.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length(); if (latin.startsWith("--", start)) break;
            int headEnd = latin.indexOf("\r\n\r\n", start); int next = latin.indexOf("\r\n" + boundary, headEnd); if (headEnd < 0 || next < 0) break;
            String head = latin.substring(start, headEnd); byte[] part = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (n.find()) { if (head.contains("filename=")) files.put(n.group(1), part); else json.put(n.group(1), new String(part, StandardCharsets.UTF_8)); }
            at = next + 2;
        }
    }
}
