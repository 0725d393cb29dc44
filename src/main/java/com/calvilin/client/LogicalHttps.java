/*
 * Sends one HTTP/1.1 request over TLS to port 443 and parses the reply, keeping a small static
 * pool of idle keep-alive connections. execute checks the method, path, headers and body size,
 * then waits on a shared permit for GET and HEAD. It takes a pooled connection or opens one
 * through connect, writes the request, reads the reply with parse, and then returns the connection
 * to the pool or closes it. The pool in IDLE and the permits in READS are static, so every
 * instance shares them; pool access goes only through the synchronized take and recycle. Per-call
 * timings sit in a thread-local that timing() reads after the call, on the same thread.
 */
package com.calvilin.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class LogicalHttps {
    private static final SSLSocketFactory DEFAULT_TLS =
            (SSLSocketFactory) SSLSocketFactory.getDefault();
    /**
     * Three fair permits cap concurrent reads across all instances. Only GET and HEAD calls in
     * execute take a permit; other methods never wait here.
     */
    private static final Semaphore READS = new Semaphore(3, true);
    /**
     * Holds the Timing of the latest execute on each thread. execute replaces it at the start of
     * every call, so timing() must be read on the same thread before the next call.
     */
    private static final ThreadLocal<Timing> TIMING = new ThreadLocal<>();
    /**
     * Idle connections, keyed by the uri|tlsHost|connectIp string built in execute. Key insertion
     * order lets recycle treat the first key as the oldest; computeIfAbsent on an existing key
     * does not move that key.
     */
    private static final Map<String, ArrayDeque<Connection>> IDLE = new LinkedHashMap<>();
    private final SSLSocketFactory tls;
    private final Resolver resolver;

    static Timing timing() { return TIMING.get(); }
    /**
     * Returns the first idle connection for key that is younger than 15 seconds and still open,
     * closing any stale ones found ahead of it. The key is removed once its queue empties, so IDLE
     * never keeps empty queues. A null result means the caller must connect.
     */
    private static synchronized Connection take(String key) {
        var q = IDLE.get(key); if (q == null) return null;
        while (!q.isEmpty()) {
            var c = q.removeFirst();
            if (System.nanoTime() - c.idleAt < 15_000_000_000L && !c.socket.isClosed()) {
                if (q.isEmpty()) IDLE.remove(key);
                return c;
            }
            c.close();
        }
        IDLE.remove(key);
        return null;
    }
    /**
     * Before storing c, sweeps every queue and closes connections idle for 15 seconds or more,
     * oldest first, since queues hold arrival order. If the key already holds two connections, c
     * is closed instead. Example: with 8 idle overall, adding a ninth makes the total 9, so one
     * connection from the first key in IDLE is closed.
     */
    private static synchronized void recycle(String key, Connection c) {
        for (var it = IDLE.entrySet().iterator(); it.hasNext();) {
            var q = it.next().getValue();
            while (!q.isEmpty() && System.nanoTime() - q.peekFirst().idleAt >= 15_000_000_000L) {
                q.removeFirst().close();
            }
            if (q.isEmpty()) it.remove();
        }
        var q = IDLE.computeIfAbsent(key, k -> new ArrayDeque<>());
        if (q.size() >= 2) {
            c.close();
            return;
        }
        // take and the sweep above read idleAt to age the connection, so it must be stamped before
        // the connection is queued.
        c.idleAt = System.nanoTime();
        q.addLast(c);
        int total = 0;
        for (var value : IDLE.values()) total += value.size();
        // Keep at most 8 idle connections overall; evict from the oldest key first.
        if (total > 8) {
            String oldest = IDLE.keySet().iterator().next();
            IDLE.get(oldest).removeFirst().close();
            if (IDLE.get(oldest).isEmpty()) IDLE.remove(oldest);
        }
    }

    /**
     * Uses the JVM default TLS factory and system DNS. execute pools GET connections only when the
     * factory is this shared default.
     */
    LogicalHttps() { this(DEFAULT_TLS, InetAddress::getAllByName); }
    LogicalHttps(SSLSocketFactory tls, Resolver resolver) {
        this.tls = tls; this.resolver = resolver;
    }

    static URI httpsUri(String value, boolean rootOnly) throws IOException {
        try {
            var u = new URI(value);
            if (!"https".equals(u.getScheme()) || u.getRawUserInfo() != null
                    || u.getHost() == null || (u.getPort() != -1 && u.getPort() != 443)
                    || u.getRawFragment() != null || u.getRawQuery() != null
                    || !u.getHost().matches("(?i)[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")
                    || !u.getHost().contains(".") || u.getHost().matches("[0-9.]+")
                    || rootOnly && !u.getRawPath().isEmpty() && !"/".equals(u.getRawPath())) {
                throw new IOException("Only HTTPS DNS hosts on port 443 without credentials/query/fragment allowed");
            }
            return u;
        } catch (URISyntaxException error) {
            throw new IOException("Invalid HTTPS endpoint", error);
        }
    }

    /**
     * Turns a dotted-quad literal into an address without DNS. The pattern limits each part to
     * three digits, so parseInt cannot overflow. Parts above 255, or with a leading zero such as
     * "010", are rejected. The cast keeps the low eight bits, so 200 is stored as byte -56 and
     * still encodes 200.
     */
    static InetAddress publicIp(String value) throws IOException {
        if (value == null || !value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            throw new IOException("connect_ip must be public IPv4 literal");
        }
        var parts = value.split("\\.");
        var b = new byte[4];
        var n = new int[4];
        for (int i = 0; i < 4; i++) {
            n[i] = Integer.parseInt(parts[i]);
            if (n[i] > 255 || parts[i].length() > 1 && parts[i].startsWith("0")) {
                throw new IOException("Invalid IPv4");
            }
            b[i] = (byte) n[i];
        }
        int first = n[0], second = n[1], third = n[2];
        // Reject reserved, private, loopback, link-local, multicast and documentation ranges.
        if (first == 0 || first == 10 || first == 127 || first >= 224
                || first == 100 && second >= 64 && second <= 127 || first == 169 && second == 254
                || first == 172 && second >= 16 && second <= 31 || first == 192
                && (second == 168 || second == 0 && (third == 0 || third == 2) || second == 88 && third == 99)
                || first == 198 && (second == 18 || second == 19 || second == 51 && third == 100)
                || first == 203 && second == 0 && third == 113) {
            throw new IOException("Non-public connect_ip denied");
        }
        return InetAddress.getByAddress(b);
    }

    /**
     * Defaults the content type to JSON. The next overloads add a TLS host, defaulting to the URI
     * host, and a 5000 ms read timeout.
     */
    Response execute(URI uri, String connectIp, String method, String path,
                     Map<String, String> headers, byte[] body, int limit) throws IOException {
        return execute(uri, connectIp, method, path, headers, body, limit,
                "application/json; charset=utf-8");
    }

    Response execute(URI uri, String connectIp, String method, String path,
                     Map<String, String> headers, byte[] body, int limit,
                     String contentType) throws IOException {
        return execute(uri, connectIp, method, path, headers, body, limit, contentType, uri.getHost());
    }

    Response execute(URI uri, String connectIp, String method, String path,
                     Map<String, String> headers, byte[] body, int limit,
                     String contentType, String tlsHost) throws IOException {
        return execute(uri, connectIp, method, path, headers, body, limit, contentType, tlsHost, 5000);
    }

    /**
     * Rejects bad input before any I/O. The path must be an absolute path of printable ASCII with
     * no space, fragment, backslash or leading "//"; a query such as "/v1/items?id=3" passes
     * because '?' is not checked. Bodies over 6 MiB are refused, and limit caps the response body
     * that parse accepts.
     */
    Response execute(URI uri, String connectIp, String method, String path,
                     Map<String, String> headers, byte[] body, int limit,
                     String contentType, String tlsHost, int readTimeoutMillis) throws IOException {
        if (contentType.indexOf('\r') >= 0 || contentType.indexOf('\n') >= 0) {
            throw new IOException("Invalid content type");
        }
        if (!Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD").contains(method)) {
            throw new IOException("Unsupported HTTP method");
        }
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.indexOf('#') >= 0
                || path.indexOf('\\') >= 0 || !StandardCharsets.US_ASCII.newEncoder().canEncode(path)
                || path.matches("(?s).*[\\x00-\\x20\\x7f].*")) {
            throw new IOException("Invalid relative request path (URL-encode values)");
        }
        if (body != null && body.length > 6 * 1024 * 1024) {
            throw new IOException("Request body too large");
        }
        boolean idempotent = "GET".equals(method) || "HEAD".equals(method);
        var timing = new Timing();
        TIMING.set(timing);
        long started = System.nanoTime();
        boolean acquired = false;
        try {
            if (idempotent) {
                try {
                    READS.acquire();
                    acquired = true;
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Request interrupted", interrupted);
                }
            }
            // queueMillis covers only the wait for a read permit, so for methods other than GET
            // and HEAD it is near zero.
            timing.queueMillis = millis(started);
            Connection connection = null;
            // Only GET on the shared default factory is pooled, so connections from a custom
            // factory never enter the static pool. HEAD is idempotent and advertises keep-alive,
            // yet its connection is always closed.
            boolean reuse = "GET".equals(method) && tls == DEFAULT_TLS;
            // The key holds the whole URI, the TLS name and connectIp, so a connection is reused
            // only by calls with the same triple. A null connectIp becomes the text "null".
            String key = uri + "|" + tlsHost + "|" + connectIp;
            if (reuse) connection = take(key);
            boolean retry = true;
            while (true) {
                boolean reused = connection != null;
                timing.reused = reused;
                try {
                    // Connect failures are wrapped in BeforeSendException so callers can tell that
                    // no request bytes left. Such a connection was never reused, so the retry
                    // branch below rethrows the failure.
                    if (connection == null) {
                        try {
                            connection = connect(connectIp, tlsHost, timing);
                            // Replaces the 5000 ms timeout set in connect. A pooled connection
                            // keeps the timeout of the call that opened it.
                            connection.socket.setSoTimeout(readTimeoutMillis);
                        } catch (IOException error) {
                            throw new BeforeSendException(error);
                        }
                    }
                    // Host always comes from uri, even when tlsHost or connectIp point elsewhere.
                    // Non-idempotent methods ask for Connection: close.
                    var request = new StringBuilder(method + " " + path + " HTTP/1.1\r\n"
                            + "Host: " + uri.getHost() + "\r\n"
                            + "Connection: " + (idempotent ? "keep-alive" : "close") + "\r\n"
                            + "Accept: application/json\r\n"
                            + "Accept-Encoding: gzip\r\n"
                            + "User-Agent: WeilanNative/2\r\n");
                    // Caller headers are checked and written in map order. A rejected header
                    // throws after connecting, and the IOException path then closes the
                    // connection.
                    for (var entry : headers.entrySet()) {
                        String name = entry.getKey(), value = entry.getValue();
                        if (!name.matches("[A-Za-z0-9-]+") || value.indexOf('\r') >= 0
                                || value.indexOf('\n') >= 0) {
                            throw new IOException("Invalid header");
                        }
                        // This method writes these names itself or derives them from the body
                        // framing, so a caller value would produce conflicting headers.
                        if (List.of("host", "connection", "content-length",
                                "transfer-encoding", "accept-encoding")
                                .contains(name.toLowerCase(Locale.ROOT))) {
                            throw new IOException("Reserved header");
                        }
                        request.append(name).append(": ").append(value).append("\r\n");
                    }
                    if (body != null) {
                        request.append("Content-Type: ").append(contentType).append("\r\n"
                                + "Content-Length: ").append(body.length).append("\r\n");
                    }
                    request.append("\r\n");
                    long ioStarted = System.nanoTime();
                    var out = connection.socket.getOutputStream();
                    // ISO-8859-1 writes each char below 256 as one byte, matching the octet form
                    // of HTTP header lines.
                    out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
                    if (body != null) out.write(body);
                    out.flush();
                    // readMillis counts from just before the write, so it covers sending the
                    // request as well as parsing the reply.
                    var response = parse(connection.in, method, limit);
                    timing.readMillis += millis(ioStarted);
                    // Only replies that parse marks reusable go back to the pool. recycle may
                    // still close the connection if its key already holds two.
                    if (reuse && response.reusable) recycle(key, connection);
                    else connection.close();
                    timing.totalMillis = millis(started);
                    return response;
                } catch (IOException error) {
                    if (connection != null) connection.close();
                    // A pooled connection may have gone stale; retry an idempotent request once on a fresh one.
                    boolean preBodyStale = idempotent && reused && retry;
                    // A failure on a fresh connection, a second failure, or any failure on a
                    // non-idempotent method is rethrown. A reused GET or HEAD loops once with
                    // connection null, so a new connection is opened.
                    if (!preBodyStale) throw error;
                    retry = false;
                    connection = null;
                } catch (RuntimeException | Error error) {
                    if (connection != null) connection.close();
                    throw error;
                }
            }
        } finally {
            // Runs on every exit, so totalMillis is set even when the call throws. The permit is
            // released only if it was acquired.
            timing.totalMillis = millis(started);
            if (acquired) READS.release();
        }
    }

    private static long millis(long since) {
        return (System.nanoTime() - since) / 1_000_000L;
    }

    /**
     * Resolves dnsHost unless connectIp is given, in which case publicIp checks it and no DNS is
     * used. Only the first address is tried, with a 3 second connect timeout, and connectMillis
     * includes resolution time. The TLS layer uses dnsHost for SNI and hostname verification, so
     * the certificate must match dnsHost even when connecting to connectIp.
     */
    private Connection connect(String connectIp, String dnsHost, Timing timing) throws IOException {
        long resolveStarted = System.nanoTime();
        var addresses = connectIp == null ? resolver.resolve(dnsHost)
                : new InetAddress[]{publicIp(connectIp)};
        if (addresses.length == 0) throw new UnknownHostException(dnsHost);
        var tcp = new Socket();
        SSLSocket secure = null;
        try {
            tcp.connect(new InetSocketAddress(addresses[0], 443), 3000);
            tcp.setSoTimeout(5000);
            timing.connectMillis += millis(resolveStarted);
            long tlsStarted = System.nanoTime();
            secure = (SSLSocket) tls.createSocket(tcp, dnsHost, 443, true);
            var params = secure.getSSLParameters();
            params.setServerNames(List.of(new SNIHostName(dnsHost)));
            params.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(params);
            secure.setSoTimeout(5000);
            secure.startHandshake();
            timing.tlsMillis += millis(tlsStarted);
            return new Connection(secure);
        } catch (IOException | RuntimeException error) {
            try {
                if (secure != null) secure.close();
                else tcp.close();
            } catch (IOException ignored) {
            }
            throw error;
        }
    }

    /**
     * The 30 second deadline is checked only while copying body bytes; header reads rely on the
     * socket timeout. The headerBudget of 65536 bytes is shared by the status line, headers,
     * chunk-size lines and trailers.
     */
    static Response parse(InputStream raw, String method, int limit) throws IOException {
        var in = raw;
        long deadline = System.nanoTime() + 30_000_000_000L;
        int[] headerBudget = {65536};
        var status = line(in, headerBudget);
        if (!status.matches("HTTP/1\\.[01] [0-9]{3}( .*)?")) {
            throw new IOException("Invalid HTTP response");
        }
        // "HTTP/1.1 204 No Content" yields code 204 from characters 9 to 11. The pattern above
        // guarantees three digits there.
        int code = Integer.parseInt(status.substring(9, 12));
        var headers = new LinkedHashMap<String, List<String>>();
        while (true) {
            var item = line(in, headerBudget);
            if (item.isEmpty()) break;
            int split = item.indexOf(':');
            // Lines starting with a space or tab are folded continuations; they are rejected, not
            // joined to the previous header.
            if (split <= 0 || item.charAt(0) == ' ' || item.charAt(0) == '\t') {
                throw new IOException("Invalid HTTP header");
            }
            String name = item.substring(0, split).toLowerCase(Locale.ROOT);
            if (!name.matches("[a-z0-9!#$%&'*+.^_`|~-]+")) {
                throw new IOException("Invalid header name");
            }
            // Repeated headers are kept as a list. header() later rejects repeats of the framing
            // and encoding headers.
            headers.computeIfAbsent(name, ignored -> new ArrayList<>())
                    .add(item.substring(split + 1).trim());
        }
        if (code >= 100 && code < 200) {
            throw new IOException("Interim HTTP response unsupported");
        }
        // Nothing is read for these replies; the body is empty regardless of any length header.
        if ("HEAD".equals(method) || code == 204 || code == 304) {
            return new Response(code, headers, new byte[0]);
        }
        var framing = header(headers, "transfer-encoding");
        var contentLength = header(headers, "content-length");
        var body = new ByteArrayOutputStream();
        if (framing != null) {
            // Chunked must be the only transfer coding, and it cannot be combined with
            // Content-Length.
            if (!"chunked".equalsIgnoreCase(framing) || contentLength != null) {
                throw new IOException("Ambiguous transfer framing");
            }
            while (true) {
                String chunkLine = line(in, headerBudget);
                int extension = chunkLine.indexOf(';');
                if (extension >= 0) chunkLine = chunkLine.substring(0, extension);
                // At most eight hex digits are allowed, so size never exceeds 0xFFFFFFFF and fits
                // in a long.
                if (!chunkLine.matches("[0-9a-fA-F]{1,8}")) {
                    throw new IOException("Invalid chunk size");
                }
                long size = Long.parseLong(chunkLine, 16);
                if (size == 0) break;
                // Example: with limit 1000 and 900 bytes already read, a 200-byte chunk is
                // rejected before any of it is read.
                if (size > limit - body.size()) throw new IOException("Body too large");
                copy(in, body, size, limit, deadline);
                if (in.read() != '\r' || in.read() != '\n') {
                    throw new IOException("Invalid chunk terminator");
                }
            }
            // Skip trailer headers.
            while (!line(in, headerBudget).isEmpty()) {
            }
        } else if (contentLength != null) {
            // Ten digits fit in a long. Repeated Content-Length headers are rejected even when
            // their values are equal.
            if (!contentLength.matches("[0-9]{1,10}")
                    || headers.get("content-length").size() != 1) {
                throw new IOException("Invalid content length");
            }
            long size = Long.parseLong(contentLength);
            if (size > limit) throw new IOException("Body too large");
            copy(in, body, size, limit, deadline);
        } else {
            // With neither framing header, the body runs until the server closes, so this reply is
            // never marked reusable.
            copy(in, body, -1, limit, deadline);
        }
        byte[] decoded = body.toByteArray();
        var encoding = header(headers, "content-encoding");
        // The size limit applies again to the decompressed bytes, so a small gzip body cannot
        // expand past limit.
        if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
            if (!"gzip".equalsIgnoreCase(encoding)) {
                throw new IOException("Unsupported content encoding");
            }
            var output = new ByteArrayOutputStream();
            try (var gzip = new GZIPInputStream(new ByteArrayInputStream(decoded))) {
                copy(gzip, output, -1, limit, deadline);
            }
            decoded = output.toByteArray();
        }
        var response = new Response(code, headers, decoded);
        // Pooling needs HTTP/1.1, an explicit body length and no Connection: close. Without these,
        // the end of the reply on the stream is unknown or the server will close.
        response.reusable = status.startsWith("HTTP/1.1 ")
                && (framing != null || contentLength != null) && !closes(headers);
        return response;
    }

    /**
     * Connection values are comma lists, so "keep-alive, close" counts as close.
     */
    private static boolean closes(Map<String, List<String>> headers) {
        var values = headers.get("connection");
        if (values == null) return false;
        for (var value : values) {
            for (var part : value.split(",")) {
                if ("close".equalsIgnoreCase(part.trim())) return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the header is absent and throws when it appears more than once. It is used
     * for the framing headers and content-encoding.
     */
    private static String header(Map<String, List<String>> headers, String name) throws IOException {
        var values = headers.get(name);
        if (values == null) return null;
        if (values.size() != 1) throw new IOException("Duplicate framing header");
        return values.get(0);
    }

    /**
     * Reads one CRLF-terminated line as ISO-8859-1, charging each byte plus the LF to budget. A
     * bare LF or a NUL byte is refused. The size check runs before appending, so a line fails once
     * it already holds more than 8192 bytes and another byte arrives.
     */
    private static String line(InputStream in, int[] budget) throws IOException {
        var bytes = new ByteArrayOutputStream();
        while (true) {
            int value = in.read();
            if (value < 0) throw new EOFException("Truncated HTTP header");
            if (--budget[0] < 0 || bytes.size() > 8192) {
                throw new IOException("HTTP headers too large");
            }
            if (value == '\r') {
                if (in.read() != '\n') {
                    throw new IOException("Invalid HTTP line ending");
                }
                budget[0]--;
                return bytes.toString("ISO-8859-1");
            }
            if (value == '\n' || value == 0) {
                throw new IOException("Invalid HTTP header byte");
            }
            bytes.write(value);
        }
    }

    /**
     * Copies up to remaining bytes, or to end of stream when remaining is -1. A read never asks
     * for more than remaining, so the next reply on a kept-alive stream is not consumed. The
     * deadline is checked between reads, so one blocked read is bounded only by the socket
     * timeout.
     */
    private static void copy(InputStream in, ByteArrayOutputStream out, long remaining,
                             int limit, long deadline) throws IOException {
        var buffer = new byte[8192];
        while (remaining != 0) {
            if (System.nanoTime() > deadline) throw new IOException("HTTP response deadline exceeded");
            int count = in.read(buffer, 0,
                    (int) Math.min(buffer.length, remaining >= 0 ? remaining : buffer.length));
            if (count < 0) {
                if (remaining > 0) throw new EOFException("Truncated HTTP body");
                return;
            }
            // Checked before writing, so out never exceeds limit.
            if (count > limit - out.size()) throw new IOException("Body too large");
            out.write(buffer, 0, count);
            if (remaining > 0) remaining -= count;
        }
    }

    /**
     * body is always decoded from bytes as UTF-8. parse sets reusable after construction, and
     * execute reads it.
     */
    static final class Response {
        final int status; final Map<String, List<String>> headers;
        final byte[] bytes; final String body; boolean reusable;
        Response(int status, Map<String, List<String>> headers, byte[] bytes) {
            this.status = status; this.headers = headers; this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * connect throws UnknownHostException on an empty array and uses only the first address
     * returned.
     */
    interface Resolver { InetAddress[] resolve(String host) throws IOException; }
    /**
     * Millisecond counters for one execute call. connectMillis, tlsMillis and readMillis add up
     * across the single retry.
     */
    static final class Timing {
        long queueMillis, connectMillis, tlsMillis, readMillis, totalMillis;
        boolean reused;
    }
    /**
     * in is buffered once per socket and kept with it, so bytes read ahead stay with the pooled
     * connection instead of being lost.
     */
    private static final class Connection {
        final SSLSocket socket; final BufferedInputStream in; long idleAt;
        Connection(SSLSocket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
        }
        /**
         * Close errors are ignored because the connection is being discarded.
         */
        void close() { try { socket.close(); } catch (IOException ignored) {} }
    }

    /**
     * Marks failures inside connect, such as resolution, TCP connect or the TLS handshake, where
     * no request bytes were written.
     */
    static final class BeforeSendException extends IOException {
        BeforeSendException(IOException cause) {
            super("Connection failed before HTTP request was sent", cause);
        }
    }

    static final int MAX_BODY = 8 * 1024 * 1024;
}
