package com.calvilin.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

final class StorefrontTunnel implements Closeable {
    static final String HOST = "storefront.example";
    private final ServerSocket listener = new ServerSocket();
    private final InetAddress target;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * One permit per relay: accept takes it, and it is returned once, either when scheduling relay
     * is rejected or in relay's finally block.
     */
    private final Semaphore permits = new Semaphore(12);
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Expiry in Unix seconds, compared against currentTimeMillis / 1000 in valid; WebLines.backup
     * passes now plus 3600.
     */
    private final long expires;
    /** Makes the pool's threads, and a relay's second pump once retire has shut the pool. */
    private final ThreadFactory daemons = work -> {
        Thread thread = new Thread(work, "storefront-web-route");
        thread.setDaemon(true);
        return thread;
    };
    private final ExecutorService workers = Executors.newCachedThreadPool(daemons);

    StorefrontTunnel(String ip, long expires) throws IOException {
        this.target = LogicalHttps.publicIp(ip);
        this.expires = expires;
        // Port 0 picks a free port, which port() reads back; the backlog of 12 matches the permit
        // count.
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 12);
        workers.execute(this::accept);
    }

    int port() { return listener.getLocalPort(); }
    String ip() { return target.getHostAddress(); }
    /**
     * Relays and pumps poll this, so an expired or closed tunnel stops forwarding at its next loop
     * check.
     */
    boolean valid() { return !closed.get() && System.currentTimeMillis() / 1000L < expires; }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed, leaving the TLS bytes
     * that follow in the stream for pump. Only printable ASCII, CR, LF and tab are allowed, every
     * line must end in CRLF, and it gives up after 8192 bytes. Example: "CONNECT
     * storefront.example:443 HTTP/1.1\r\nHost: storefront.example\r\n\r\n" returns true at the
     * empty line; a bare LF or a Content-Length header returns false.
     */
    static boolean validConnect(InputStream input) throws IOException {
        final String expected = HOST + ":443";
        StringBuilder line = new StringBuilder();
        boolean first = true;
        for (int read = 0; read < 8192; read++) {
            int value = input.read();
            if (value == -1 || value > 0x7e
                    || (value < 0x20 && value != '\r' && value != '\n' && value != '\t')) return false;
            if (value != '\n') { line.append((char) value); continue; }
            if (line.length() == 0 || line.charAt(line.length() - 1) != '\r') return false;
            String lineText = line.substring(0, line.length() - 1);
            // A CR anywhere but the very end of the line is rejected.
            if (lineText.indexOf('\r') >= 0) return false;
            if (first) {
                if (!lineText.equals("CONNECT " + expected + " HTTP/1.1")
                        && !lineText.equals("CONNECT " + expected + " HTTP/1.0")) return false;
                first = false;
            } else {
                if (lineText.isEmpty()) return true;
                int i = lineText.indexOf(':');
                // The header name must be letters, digits and hyphens; a line with no colon or
                // starting with one fails.
                if (i <= 0 || !lineText.substring(0, i).matches("[a-zA-Z0-9-]+")) return false;
                String name = lineText.substring(0, i);
                if (name.equalsIgnoreCase("Host")) {
                    String host = lineText.substring(i + 1).trim(); // OWS after the colon is valid
                    if (!HOST.equals(host) && !(HOST + ":443").equals(host)) return false;
                }
                // A CONNECT announcing a body is refused, since body bytes would be forwarded to
                // the origin as part of the tunnel.
                if (name.equalsIgnoreCase("Transfer-Encoding")
                        || name.equalsIgnoreCase("Content-Length")) return false;
            }
            line.setLength(0);
        }
        return false;
    }

    private void accept() {
        while (!closed.get()) {
            try {
                Socket socket = listener.accept();
                if (!valid() || !socket.getInetAddress().isLoopbackAddress()
                        || !permits.tryAcquire()) { close(socket); continue; }
                // Registered before relay is scheduled so close can reach the socket while its
                // task is still queued.
                sockets.add(socket);
                try { workers.execute(() -> relay(socket)); }
                catch (RejectedExecutionException rejected) { release(socket); permits.release(); }
            } catch (IOException stopped) {
                // Close only for an unexpected listener failure.
                if (!listener.isClosed()) close();
                return;
            }
        }
    }

    private void relay(Socket client) {
        // Created and registered up front so close can abort a connect in progress and finally
        // always has a socket to release.
        Socket origin = new Socket();
        sockets.add(origin);
        try {
            if (!valid()) return;
            // 3.5 s bounds how long a silent client can hold a permit before sending its CONNECT.
            client.setSoTimeout(3500);
            if (!validConnect(client.getInputStream())) return;
            origin.connect(new InetSocketAddress(target, 443), 4000);
            // Checked again because the connect can take up to 4 s, during which the tunnel may
            // expire or close.
            if (!valid()) return;
            client.setSoTimeout(90_000);
            origin.setSoTimeout(90_000);
            client.getOutputStream().write(
                    "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Client-to-origin copying runs on another pool thread while this thread copies
            // origin-to-client; when this pump returns, finally closes both sockets, which also
            // ends the other pump's blocked read. Once retire has shut the pool, a relay already
            // running starts that pump on a thread of its own.
            try { workers.execute(() -> pump(client, origin)); }
            catch (RejectedExecutionException retired) {
                daemons.newThread(() -> pump(client, origin)).start();
            }
            pump(origin, client);
        } catch (IOException failed) {
        } finally {
            release(client);
            release(origin);
            permits.release();
        }
    }

    private void pump(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[16384];
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            while (valid()) {
                int count = input.read(buffer);
                if (count == -1) break;
                output.write(buffer, 0, count);
            }
            // Half-closes the destination so its peer sees end of stream, both on EOF and when
            // valid() turns false.
            to.shutdownOutput();
        } catch (IOException ended) {
            // Any I/O error closes both sides.
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) { try { socket.close(); } catch (IOException ignored) {} }
    /**
     * Removes the socket from the tracking set before closing it, so the set holds only sockets
     * still in use.
     */
    private void release(Socket socket) { sockets.remove(socket); close(socket); }

    // Refuse only future connections; relays already running continue.
    void retire() {
        try { listener.close(); } catch (IOException ignored) {}
        // shutdown lets running and queued tasks finish but rejects new ones; relay catches that
        // rejection when it starts its second pump and runs that pump on its own thread.
        workers.shutdown();
    }

    @Override public void close() {
        // compareAndSet makes the teardown run once even if accept and the owner call close
        // concurrently.
        if (!closed.compareAndSet(false, true)) return;
        try { listener.close(); } catch (IOException ignored) {}
        for (Socket socket : sockets) close(socket);
        // Interrupting pool threads does not end blocked socket reads; closing the sockets just
        // before does.
        workers.shutdownNow();
    }
}
