/* Stand-in for the shop server, which can't be had here: what a route handler answers — status, content
 * type, body bytes and extra headers (Set-Cookie, Location). */
package shopstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Response {
    final int status; final String type; byte[] body; private Object json; final List<String[]> headers = new ArrayList<>();
    private Response(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    public static Response json(int status, Object json) { Response r = new Response(status, "application/json; charset=utf-8", null); r.json = json; return r; }
    /** Serializes a JSON body (the core calls it while still holding the state lock, so later edits by the handler count). */
    Response freeze() { if (body == null) body = String.valueOf(json).getBytes(StandardCharsets.UTF_8); return this; }
    public static Response ok(Object json) { return json(200, json); }
    public static Response message(int status, String message) { return json(status, new JSONObject(Map.of("message", message))); }
    public static Response invalid(String field, String message) {
        return json(422, new JSONObject(Map.of("message", message, "errors", new JSONObject(Map.of(field, new JSONArray(List.of(message)))))));
    }
    public static Response bytes(String contentType, byte[] body) { return new Response(200, contentType, body); }
    public static Response html(String page) { return new Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8)); }
    public static Response redirect(int status, String location) { Response r = new Response(status, null, new byte[0]); r.headers.add(new String[]{"Location", location}); return r; }
    public Response cookie(String setCookieHeaderValue) { headers.add(new String[]{"Set-Cookie", setCookieHeaderValue}); return this; }
}
