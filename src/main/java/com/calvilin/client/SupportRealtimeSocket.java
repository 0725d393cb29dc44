/*
 * One attempt at the live support channel: a Pusher client (pusher-java-client 2.4.4, whose URL
 * says protocol=5) on ws(s)://host:port/app/<key> that subscribes to the visitor's private
 * channel. The library's own event thread runs the channel auth (through the given Authorizer,
 * which may block on the network) and every callback. refresh() follows the subscription's success
 * and every app event on the channel; disconnected() follows, at most once, the end of the
 * connection for any reason other than close(): socket close or error, pusher:error, subscription
 * error, pong timeout, auth failure. The library's reconnect is off (NativeSupportRealtime backs
 * off and builds a new socket per attempt), and after close() nothing is reported. TLS: the
 * library makes its own SSLContext("TLS") with the default trust managers, i.e. the JVM default
 * trust store (javax.net.ssl.trustStore), not SSLContext.getDefault() itself.
 */
package com.calvilin.client;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class SupportRealtimeSocket {
  /** Returns the "auth" signature for the socket and channel, or "" to refuse; may block. */
  interface Authorizer { String authorize(String socketId, String channel) throws Exception; }

  /** Either call may come from any thread. */
  interface Listener { void refresh(); void disconnected(); }

  private final Pusher pusher;
  private final Listener listener;
  /** Set by close() or by the first failure; from then on nothing more is reported. */
  private final AtomicBoolean ended = new AtomicBoolean();

  SupportRealtimeSocket(SupportRealtimeConfig config, Authorizer auth, Listener listener) {
    this.listener = listener;
    PusherOptions options = new PusherOptions().setHost(config.host).setUseTLS(config.tls)
        .setWsPort(config.port).setWssPort(config.port).setMaxReconnectionAttempts(0)
        .setChannelAuthorizer((channel, socketId) -> {
          // The library passes (channel, socket id) and expects the auth endpoint's JSON body back.
          if (ended.get()) throw new AuthorizationFailureException("closed");
          String signature;
          try {
            signature = auth.authorize(socketId, channel);
          } catch (Exception exc) {
            throw new AuthorizationFailureException(exc);
          }
          if (signature == null || signature.isEmpty()) throw new AuthorizationFailureException("refused");
          return "{\"auth\":" + JSONObject.quote(signature) + "}";
        });
    pusher = new Pusher(config.key, options);
    PrivateChannelEventListener events = new PrivateChannelEventListener() {
      @Override public void onSubscriptionSucceeded(String channel) { refresh(); }
      @Override public void onAuthenticationFailure(String message, Exception exc) { fail(); }
      @Override public void onEvent(PusherEvent event) {
        // App events refresh; the library's own (pusher:subscription_count and the like) do not,
        // except a subscription error, which ends the attempt.
        String name = event.getEventName();
        if ("pusher:subscription_error".equals(name)) fail();
        else if (!name.startsWith("pusher:") && !name.startsWith("pusher_internal:")) refresh();
      }
    };
    // Bound globally, so every event on the channel reaches onEvent whatever its name.
    pusher.subscribePrivate(config.channel, events).bindGlobal(events);
  }

  /** Returns at once; the library connects on its own threads. */
  void connect() {
    pusher.connect(new ConnectionEventListener() {
      @Override public void onConnectionStateChange(ConnectionStateChange change) {
        // A close() that came before the socket was up cannot stop the library's connect, so the
        // socket is dropped as soon as it reaches a state that disconnect acts on.
        if (ended.get()) pusher.disconnect();
        else if (change.getCurrentState() == ConnectionState.DISCONNECTED) fail();
      }
      @Override public void onError(String message, String code, Exception exc) { fail(); }
    });
  }

  /** Idempotent and non-blocking: the close frame goes out on the library's thread. */
  void close() {
    ended.set(true);
    pusher.disconnect();
  }

  private void refresh() {
    if (!ended.get()) listener.refresh();
  }

  private void fail() {
    if (!ended.compareAndSet(false, true)) return;
    pusher.disconnect();
    listener.disconnected();
  }
}
