/*
 * Stand-in for the shop server, which can't be had here: its realtime side, a Pusher protocol 7
 * server on a TLS WebSocket (certificate stubs/tls-server.p12) bound to 127.0.0.1 on a free port,
 * which the app reaches as shop.example. It speaks what the app's socket needs: on /app/<key> it
 * sends pusher:connection_established with a socket_id, checks each private subscribe's auth
 * (key:HMAC-SHA256(secret, socket_id:channel)) and answers pusher_internal:subscription_succeeded
 * or pusher:error, answers pusher:ping with pusher:pong, and delivers push() events to the
 * channel's subscribers. Its threads are daemons, so it never holds a JVM open.
 */
package shopstub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

final class RealtimeServer extends WebSocketServer {
    /** The one event name pushed for a new merchant reply (the realtime config lists it under "events"). */
    static final String EVENT = "support.message";
    static final int ACTIVITY_TIMEOUT = 120;
    private static final String HOLDER = "shopstub.realtime";
    private static RealtimeServer running;
    private final String key, secret;
    private final CountDownLatch started = new CountDownLatch(1);
    private final SecureRandom random = new SecureRandom();
    /** channel name → subscribed connections; a connection's attachment is its socket_id. */
    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();

    private RealtimeServer(String key, String secret) { super(new InetSocketAddress("127.0.0.1", 0)); this.key = key; this.secret = secret; }

    static synchronized void start(String key, String secret) throws Exception {
        if (running != null) return;
        // A second Robolectric sandbox loads these classes afresh: stop the server an earlier one left running.
        Object old = System.getProperties().get(HOLDER); if (old instanceof Runnable) ((Runnable) old).run();
        char[] pass = "changeit".toCharArray(); KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Path.of(System.getProperty("shopstub.dir", "stubs"), "tls-server.p12").toFile())) { store.load(in, pass); }
        // The default providers, like the shop server's own: in a Robolectric test that is Conscrypt, whose
        // presence breaks the JDK's own TLS engine.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        RealtimeServer server = new RealtimeServer(key, secret);
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls, Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "stand-in-realtime-tls"); t.setDaemon(true); return t; })));
        // Run in a daemon thread instead of start(): the server's worker threads inherit it.
        Thread thread = new Thread(server, "stand-in-realtime"); thread.setDaemon(true); thread.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("realtime server did not start");
        running = server;
        System.getProperties().put(HOLDER, (Runnable) () -> { try { server.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } });
    }

    static int port() { return running.getPort(); }

    /** The auth string a private subscribe must carry: key:hex HMAC-SHA256(secret, socket_id:channel). */
    static String auth(String socketId, String channel) { return running.key + ":" + SupportRoutes.hmac(running.secret, socketId + ":" + channel); }

    /** Sends EVENT with data on the channel to every subscriber. */
    static void push(String channel, JSONObject data) throws JSONException {
        String frame = new JSONObject().put("event", EVENT).put("channel", channel).put("data", data.toString()).toString();
        for (WebSocket conn : running.channels.getOrDefault(channel, Set.of())) if (conn.isOpen()) conn.send(frame);
    }

    static void closeAll() { for (WebSocket conn : running.getConnections()) conn.close(1001, "Server restarting"); }

    @Override public void onStart() { setConnectionLostTimeout(ACTIVITY_TIMEOUT); started.countDown(); }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { try { open(conn, handshake); } catch (JSONException e) { conn.close(); } }

    @Override public void onMessage(WebSocket conn, String text) { try { message(conn, text); } catch (JSONException e) { conn.close(1007, "invalid JSON"); } }

    private void open(WebSocket conn, ClientHandshake handshake) throws JSONException {
        String path = handshake.getResourceDescriptor();
        if (!path.equals("/app/" + key) && !path.startsWith("/app/" + key + "?")) { error(conn, 4001, "App key not in this cluster"); conn.close(4001, "App key not in this cluster"); return; }
        String socketId = (random.nextInt(900_000_000) + 100_000_000) + "." + (random.nextInt(900_000_000) + 100_000_000);
        conn.setAttachment(socketId);
        send(conn, "pusher:connection_established", null, new JSONObject().put("socket_id", socketId).put("activity_timeout", ACTIVITY_TIMEOUT).toString());
    }

    private void message(WebSocket conn, String text) throws JSONException {
        JSONObject msg = new JSONObject(text); String event = msg.optString("event");
        JSONObject data = msg.optJSONObject("data"); if (data == null) data = msg.optString("data").startsWith("{") ? new JSONObject(msg.optString("data")) : new JSONObject();
        if ("pusher:ping".equals(event)) send(conn, "pusher:pong", null, "{}");
        else if ("pusher:subscribe".equals(event)) {
            String channel = data.optString("channel");
            if (channel.startsWith("private-") && !auth(conn.getAttachment(), channel).equals(data.optString("auth"))) { error(conn, 4009, "Invalid signature for channel " + channel); return; }
            channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(conn);
            send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
        } else if ("pusher:unsubscribe".equals(event)) { Set<WebSocket> subs = channels.get(data.optString("channel")); if (subs != null) subs.remove(conn); }
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { for (Set<WebSocket> subs : channels.values()) subs.remove(conn); }

    @Override public void onError(WebSocket conn, Exception e) { if (conn != null) for (Set<WebSocket> subs : channels.values()) subs.remove(conn); }

    private static void send(WebSocket conn, String event, String channel, String data) throws JSONException {
        JSONObject frame = new JSONObject().put("event", event).put("data", data); if (channel != null) frame.put("channel", channel); conn.send(frame.toString());
    }

    private static void error(WebSocket conn, int code, String message) throws JSONException { conn.send(new JSONObject().put("event", "pusher:error").put("data", new JSONObject().put("code", code).put("message", message)).toString()); }
}
