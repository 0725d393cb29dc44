/*
 * Settings of the live support channel, read from GET /api/storefront/support/realtime: the Pusher
 * app key, the visitor's private channel, and the WebSocket host, port and TLS flag. parse runs on
 * the io thread; it throws on anything SupportRealtimeSocket could not use, which
 * NativeSupportRealtime counts as a failed attempt with backoff. Immutable.
 */
package com.calvilin.client;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

final class SupportRealtimeConfig {
  /** Pusher app key, put as-is into the socket path /app/<key>. */
  final String key;
  /** Always "private-…" (never "private-encrypted-…"), because every subscription is authorized. */
  final String channel;
  final String host;
  final int port;
  /** From "scheme": wss/https (the default) connect with TLS, ws/http without. */
  final boolean tls;

  private SupportRealtimeConfig(String key, String channel, String host, int port, boolean tls) {
    this.key = key; this.channel = channel; this.host = host; this.port = port; this.tls = tls;
  }

  /**
   * socketOrigin is the API origin the JSON came from (e.g. https://shop.example); its host is the
   * default socket host. Reads key, channel (required), host, port, scheme (optional).
   */
  static SupportRealtimeConfig parse(String socketOrigin, JSONObject json) throws Exception {
    String key = field(json, "key"), channel = field(json, "channel"), host = field(json, "host");
    String scheme = field(json, "scheme").toLowerCase(Locale.ROOT);
    if (!key.matches("[A-Za-z0-9._-]{1,128}")) throw new IllegalArgumentException("realtime key");
    // The library refuses other names on the main thread, so they must fail here instead.
    if (!channel.matches("private-[A-Za-z0-9_\\-=@,.;]{1,156}") || channel.startsWith("private-encrypted-"))
      throw new IllegalArgumentException("realtime channel");
    boolean tls = scheme.isEmpty() || scheme.equals("wss") || scheme.equals("https");
    if (!tls && !scheme.equals("ws") && !scheme.equals("http")) throw new IllegalArgumentException("realtime scheme");
    if (host.isEmpty()) host = URI.create(socketOrigin).getHost();
    int port = json.isNull("port") ? (tls ? 443 : 80) : json.getInt("port");
    if (port < 1 || port > 65535) throw new IllegalArgumentException("realtime port");
    // The same URL shape the library builds; a host it cannot parse would throw on the main thread.
    if (host == null || !host.equalsIgnoreCase(new URI((tls ? "wss://" : "ws://") + host + ":" + port
        + "/app/" + key).getHost())) throw new IllegalArgumentException("realtime host");
    return new SupportRealtimeConfig(key, channel, host, port, tls);
  }

  /** Missing and JSON null both read as "". */
  private static String field(JSONObject json, String name) {
    return json.isNull(name) ? "" : json.optString(name).trim();
  }
}
