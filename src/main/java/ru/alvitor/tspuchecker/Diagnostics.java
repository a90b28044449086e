/*
 * Measures how reachable one target host is. It resolves the name with a cancellable DNS lookup
 * that accepts only public addresses, then for up to four of the addresses it times TCP connects
 * to each port and optionally one ICMP ping. For web targets it also times TLS handshakes with and
 * without SNI, plain and secure HTTP GETs, and a bounded redirect chain. Each probe yields a small
 * JSON metric (ok, ms, error_type, sometimes status), which describe() turns into a report row.
 * Only the first address fills the measurements and rows, while availability is OR-ed across all
 * probed addresses. Progress depends on the total precomputed in run() matching the number of
 * measured() calls.
 */
package ru.alvitor.tspuchecker;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Diagnostics {
    /**
     * Callbacks for the caller: a stage label, free-form log lines and a progress count; progress
     * is optional and defaults to doing nothing.
     */
    interface Observer { void stage(String stage); void log(String line); default void progress(int done, int total) {} }
    /**
     * Result of one run(): measurements holds the JSON metrics, rows holds "title\ndetail"
     * strings, and checkedAt is the creation instant in ISO-8601 to whole seconds; available stays
     * false until some address is reached.
     */
    static final class Report {
        final JSONObject measurements; final List<String> rows = new ArrayList<>();
        final String checkedAt; boolean available;
        Report(JSONObject measurements) {
            this.measurements = measurements;
            this.checkedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        }
    }
    private final RunControl control; private final Observer observer;
    /**
     * Per-run progress counters, reset in run() and advanced only by measured(), which reports the
     * incremented value against total.
     */
    private int completed, total;
    private void measured() { observer.progress(++completed, total); }
    Diagnostics(RunControl control, Observer observer) { this.control = control; this.observer = observer; }
    static InetAddress[] resolve(String host, RunControl control) throws Exception { return resolve(host, control, false); }
    /**
     * Runs InetAddress.getAllByName on a separate daemon thread so the caller can poll and stop
     * waiting. An empty result or any non-public address (VPN addresses pass only with allowVpn)
     * ends the lookup with an exception; a failed lookup arrives as ExecutionException and is
     * rethrown as UnknownHostException, and finally interrupts a still-running lookup.
     */
    static InetAddress[] resolve(String host, RunControl control, boolean allowVpn) throws Exception {
        var executor = Executors.newSingleThreadExecutor(r -> {
            var thread = new Thread(r, "target-dns"); thread.setDaemon(true); return thread;
        });
        var future = executor.submit(() -> InetAddress.getAllByName(host));
        try {
            // 32 polls of 250 ms each, so the run can be cancelled while DNS is pending
            for (int i = 0; i < 32; i++) {
                control.check();
                try {
                    InetAddress[] addresses = future.get(250, TimeUnit.MILLISECONDS);
                    if (addresses.length == 0) throw new UnknownHostException();
                    for (InetAddress address : addresses) if (!Target.isPublic(address) && !(allowVpn && ServiceChecks.isVpnAddress(address))) throw new SecurityException("DNS вернул непубличный адрес. Проверка остановлена.");
                    return addresses;
                } catch (TimeoutException ignored) {}
            }
            // Reached only after all 32 polls timed out, i.e. about 32 × 250 ms = 8 s.
            throw new SocketTimeoutException("DNS не ответил за 8 секунд.");
        } catch (ExecutionException error) { throw new UnknownHostException("DNS не вернул публичный адрес."); }
        finally { future.cancel(true); executor.shutdownNow(); }
    }

    Report run(Target target, boolean ping, boolean lists) throws Exception {
        observer.stage("Разрешение DNS"); long started = System.nanoTime();
        InetAddress[] addresses = resolve(target.host, control);
        // Only the first resolved address is recorded under "ips", although up to four are probed
        // below.
        JSONObject m = new JSONObject().put("ips", new JSONArray().put(addresses[0].getHostAddress()))
                .put("dns", metric(true, elapsed(started), "")).put("tcp", new JSONObject());
        Report report = new Report(m); row(report, "DNS", m.getJSONObject("dns"));
        for (InetAddress a : addresses) observer.log("DNS: " + a.getHostAddress());
        // At most four addresses are probed, e.g. six DNS answers give count 4.
        int count = Math.min(4, addresses.length); completed = 0;
        // One progress step per measured() call: DNS, each port per address, ping and lists once.
        // For a web target each extra address adds 4 (two TLS, HTTP, redirect follow) and the
        // first adds 8 (four more comparison handshakes). Example: 2 ports, 4 addresses, ping and
        // lists on, web → 8+1+1+1+12+8 = 31.
        total = target.ports().size() * count + 1 + (ping ? 1 : 0) + (lists ? 1 : 0);
        if (target.web) total += (count - 1) * 4 + 8;
        measured();
        for (int i = 0; i < count; i++) {
            control.check(); InetAddress ip = addresses[i]; boolean primary = i == 0;
            observer.log("Адрес " + (i + 1) + '/' + count + ": " + ip.getHostAddress());
            boolean tcpAvailable = true;
            for (int port : target.ports()) {
                observer.stage("TCP · " + port); JSONObject tcp = tcp(ip, port); measured();
                observer.log("TCP " + port + ": " + describe(tcp));
                // An address counts as TCP-available only if every port connected.
                tcpAvailable &= tcp.getBoolean("ok");
                if (primary) { m.getJSONObject("tcp").put(Integer.toString(port), tcp); row(report, "TCP " + port, tcp); }
            }
            if (ping && primary) { observer.stage("ICMP"); JSONObject icmp = ping(ip); measured(); m.put("ping", icmp); row(report, "ICMP", icmp); }
            if (target.web) {
                observer.stage("TLS · " + ip.getHostAddress()); JSONObject sni = tls(ip, target.host, true); measured();
                observer.log("TLS с именем: " + describe(sni));
                JSONObject noSni = tls(ip, target.host, false); measured();
                observer.log("TLS без SNI: " + describe(noSni));
                if (primary) { m.put("tls", sni); row(report, "TLS / SNI", sni); }
                if (primary) {
                    // The handshakes just made count as attempt 1 of 3 for each variant; two more
                    // pairs follow, giving success counts such as "3/3 · 0/3".
                    int sniHits = sni.optBoolean("ok") ? 1 : 0, noneHits = noSni.optBoolean("ok") ? 1 : 0;
                    for (int pair = 2; pair <= 3; pair++) {
                        observer.stage("TLS · сравнение " + pair + "/3");
                        var s = tls(ip, target.host, true); var n = tls(ip, target.host, false);
                        measured(); measured(); sniHits += s.optBoolean("ok") ? 1 : 0;
                        noneHits += n.optBoolean("ok") ? 1 : 0;
                        observer.log("TLS #" + pair + " с именем: " + describe(s));
                        observer.log("TLS #" + pair + " без SNI: " + describe(n));
                    }
                    report.rows.add("TLS-сравнение\nС именем: " + sniHits + "/3 · без SNI: " + noneHits + "/3");
                }
                observer.stage("HTTP / HTTPS"); var http = web(ip, target.host, 80, false, "/"); measured();
                // The HTTPS fetch has no measured() of its own; total above counts HTTP and
                // follow() as the two web steps.
                var https = web(ip, target.host, 443, true, "/");
                observer.log("HTTP: " + describe(http.metric));
                observer.log("HTTPS: " + describe(https.metric));
                for (var result : new WebResult[]{http, https}) {
                    observer.log("Прочитано: " + result.bodyBytes + " Б" + (result.expectedBytes < 0 ? "" : " из " + result.expectedBytes) + (result.interrupted ? " · поток оборвался" : ""));
                    if (primary && result.interrupted) report.rows.add("HTTP-поток\nПередача прервана после " + result.bodyBytes + " Б");
                }
                // Only the HTTPS result starts the redirect chain; the plain HTTP result is
                // reported but never decides availability.
                boolean webReachable = follow(https, target.host, ip); measured();
                if (primary) {
                    m.put("http", http.metric).put("https", https.metric);
                    row(report, "HTTP", http.metric); row(report, "HTTPS", https.metric);
                    m.put("availability", new JSONObject().put("available", webReachable).put("scope", "web"));
                }
                // One reachable address is enough to mark the whole report available.
                report.available |= webReachable;
            } else {
                if (primary) m.put("availability", new JSONObject().put("available", tcpAvailable).put("scope", "tcp"));
                report.available |= tcpAvailable;
            }
        }
        // The public-list check runs once after the loop and gets every resolved address, not only
        // the probed ones.
        if (lists) { new PublicLists(control, observer).check(target.host, addresses, report.rows); measured(); }
        return report;
    }
    private void row(Report report, String title, JSONObject metric) { report.rows.add(title + '\n' + describe(metric)); }
    /**
     * Success reads "HTTP 200 · 120 мс" when a status is present, otherwise a generic reply text.
     * Failures map error_type to a phrase, and "network" or anything unrecognised falls to the
     * default "no answer" text.
     */
    static String describe(JSONObject metric) {
        if (metric.optBoolean("ok"))
            return (metric.has("status") ? "HTTP " + metric.optInt("status") + " · " : "Ответ получен · ") + metric.optLong("ms") + " мс";
        String kind = switch (metric.optString("error_type")) {
            case "refused" -> "Соединение отклонено"; case "reset" -> "Соединение сброшено";
            case "tls" -> "Ошибка TLS или сертификата"; case "timeout" -> "Время ожидания истекло";
            case "unavailable" -> "Недоступно на устройстве"; default -> "Нет ответа";
        }; return kind + " · " + metric.optLong("ms") + " мс";
    }
    static JSONObject metric(boolean ok, long ms, String error) throws JSONException {
        // Duration is clamped to 0..600000 ms, so a negative value is stored as 0 and anything
        // above ten minutes as 600000.
        JSONObject value = new JSONObject().put("ok", ok).put("ms", Math.min(600000, Math.max(0, ms)));
        return ok ? value : value.put("error_type", error);
    }
    /**
     * Uses nanoTime, which is monotonic, so wall-clock changes do not distort timings.
     */
    static long elapsed(long started) { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started); }
    /**
     * Order matters: ConnectException is a SocketException, so it is classed as "refused" before
     * the message test for "reset". String.valueOf turns a null message into "null" rather than
     * failing; anything unmatched becomes "network".
     */
    private String error(Exception error) {
        return error instanceof SocketTimeoutException ? "timeout" : error instanceof SSLException || error instanceof CertificateException ? "tls" :
                error instanceof ConnectException ? "refused" : error instanceof SocketException &&
                String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT).contains("reset") ? "reset" : "network";
    }
    /**
     * Times a bare TCP connect with a 3.5 s limit; any exception becomes a failed metric, after
     * check() has been given the chance to end the run.
     */
    private JSONObject tcp(InetAddress ip, int port) throws Exception {
        long started = System.nanoTime(); Socket socket = control.track(new Socket());
        try (socket) {
            socket.connect(new InetSocketAddress(ip, port), 3500); control.check();
            return metric(true, elapsed(started), "");
        } catch (Exception error) { control.check(); return metric(false, elapsed(started), error(error)); }
        finally { control.release(socket); }
    }
    /**
     * Connects raw TCP, then layers an SSLSocket that closes the raw one with it, and times the
     * handshake alone. With SNI the host name is sent and the certificate must match it. Without
     * SNI the peer name is the IP literal and the server-name list is emptied.
     */
    private JSONObject tls(InetAddress ip, String host, boolean sni) throws Exception {
        long started = System.nanoTime(); Socket socket = control.track(new Socket());
        SSLSocket tls = null;
        try (socket) {
            socket.connect(new InetSocketAddress(ip, 443), 3500); socket.setSoTimeout(5000);
            tls = control.track((SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, sni ? host : ip.getHostAddress(), 443, true));
            SSLParameters parameters = tls.getSSLParameters();
            // Without SNI the handshake is made against the bare IP, so the host name is not verified
            if (sni) parameters.setEndpointIdentificationAlgorithm("HTTPS"); else parameters.setServerNames(Collections.emptyList());
            tls.setSSLParameters(parameters); tls.startHandshake(); control.check();
            return metric(true, elapsed(started), "");
        } catch (Exception error) { control.check(); return metric(false, elapsed(started), error(error)); }
        finally { if (tls != null) { tls.close(); control.release(tls); } control.release(socket); }
    }
    /**
     * Runs the platform ping binary (ping6 for IPv6) for one echo with a 2 s wait, polling 30 ×
     * 100 ms = 3 s. Exit code 0 is success, another exit code gives "network", no exit within 3 s
     * gives "timeout", and failure to start gives "unavailable".
     */
    private JSONObject ping(InetAddress ip) throws Exception {
        long started = System.nanoTime(); Process process = null;
        try {
            process = new ProcessBuilder(ip instanceof Inet6Address ? "/system/bin/ping6" : "/system/bin/ping", "-c", "1", "-W", "2", ip.getHostAddress()).redirectErrorStream(true).start();
            for (int i = 0; i < 30; i++) {
                control.check(); if (process.waitFor(100, TimeUnit.MILLISECONDS))
                    return metric(process.exitValue() == 0, elapsed(started), "network");
            } return metric(false, elapsed(started), "timeout");
        } catch (IOException error) { control.check(); return metric(false, elapsed(started), "unavailable"); }
        finally { if (process != null) process.destroy(); }
    }
    /**
     * expectedBytes stays -1 when no usable Content-Length was sent; interrupted marks a body read
     * that failed after valid headers.
     */
    static final class WebResult { JSONObject metric; String location; long bodyBytes; long expectedBytes = -1; boolean interrupted;
        WebResult(JSONObject metric, String location) { this.metric = metric; this.location = location; } }
    /**
     * Sends one HTTP/1.1 GET with Connection: close and identity encoding, so the counted body
     * bytes are the raw payload. Headers are read a byte at a time up to 32768 bytes and a 10 s
     * budget. Connect, TLS or header failures give a failed metric with status 0.
     */
    private WebResult web(InetAddress ip, String host, int port, boolean secure, String path) throws Exception {
        long started = System.nanoTime();
        Socket socket = control.track(new Socket());
        Socket connection = socket;
        try {
            socket.connect(new InetSocketAddress(ip, port), 3500); socket.setSoTimeout(5000);
            if (secure) { SSLSocket tls = control.track((SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true));
                connection = tls;
                SSLParameters parameters = tls.getSSLParameters(); parameters.setEndpointIdentificationAlgorithm("HTTPS"); tls.setSSLParameters(parameters);
                tls.startHandshake(); }
            // A host containing ':' is an IPv6 literal and must be bracketed in the Host header.
            String hostHeader = host.contains(":") ? '[' + host + ']' : host;
            connection.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + hostHeader + "\r\nUser-Agent: TSPUChecker/1.0\r\nAccept: */*\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream input = connection.getInputStream(); ByteArrayOutputStream head = new ByteArrayOutputStream(); int endMarker = 0;
            while (head.size() < 32768) { control.check(); if (elapsed(started) > 10_000) throw new SocketTimeoutException();
                // endMarker keeps only the last four bytes: each byte shifts in from the right and
                // older ones overflow out of the int, so CR LF CR LF reads as 0x0D0A0D0A.
                int value = input.read(); if (value < 0) throw new EOFException(); head.write(value); endMarker = endMarker << 8 | value;
                // the last four bytes are CR LF CR LF: end of the header block
                if (endMarker == 0x0D0A0D0A) break; }
            // Reached with a full buffer only when the loop ran out of room before seeing the end
            // marker.
            if (head.size() >= 32768) throw new IOException("Слишком длинные HTTP-заголовки.");
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            // "HTTP/1.x " is nine characters, so for "HTTP/1.1 301 Moved" substring(9, 12) yields
            // 301; the pattern guarantees three digits from 100 to 599.
            if (!lines[0].matches("HTTP/1\\.[01] [1-5][0-9]{2}(?: .*)?")) throw new IOException("Некорректный HTTP-ответ.");
            int status = Integer.parseInt(lines[0].substring(9, 12)); String location = "";
            // When several Location headers appear, the last one wins; substring(9) drops the
            // "location:" prefix.
            for (String line : lines) if (line.toLowerCase(Locale.ROOT).startsWith("location:")) location = line.substring(9).trim();
            WebResult result = new WebResult(metric(true, elapsed(started), "").put("status", status), location);
            boolean chunked = false; for (String line : lines) { String lower = line.toLowerCase(Locale.ROOT);
                // An unparsable Content-Length is ignored and expectedBytes stays -1; with several
                // headers the last valid one wins.
                if (lower.startsWith("content-length:")) try { result.expectedBytes = Long.parseLong(line.substring(15).trim()); } catch (NumberFormatException ignored) {}
                chunked |= lower.startsWith("transfer-encoding:") && lower.contains("chunked"); }
            // 1xx, 204 and 304 responses carry no body, so nothing is read for them.
            if (status != 204 && status != 304 && (status < 100 || status >= 200)) try {
                readBody(input, result, chunked, control, started);
            } catch (IOException error) { control.check(); result.interrupted = true; }
            // Overwrites the header-time duration so ms covers the body read too.
            result.metric.put("ms", Math.min(600000, elapsed(started)));
            return result;
        } catch (Exception error) { control.check(); return new WebResult(metric(false, elapsed(started), error(error)).put("status", 0), ""); }
        finally { try { connection.close(); } finally { control.release(connection); socket.close(); control.release(socket); } }
    }
    private boolean follow(WebResult first, String host, InetAddress firstAddress) throws Exception {
        var result = first; String currentHost = host;
        var currentAddress = firstAddress; URI previous = new URI("https", null, host, -1, "/", null, null);
        for (int hop = 0; hop <= 4; hop++) {
            int status = result.metric.optInt("status");
            if (status >= 200 && status < 300) return !result.interrupted;
            if (!Arrays.asList(301, 302, 303, 307, 308).contains(status) || result.location.isEmpty() || hop == 4) return false;
            try {
                URI next = previous.resolve(result.location);
                // Targets without a host, or with user info or a fragment, are refused as hops.
                if (next.getHost() == null || next.getRawUserInfo() != null || next.getRawFragment() != null) return false;
                String nextHost = Target.host(new URI(next.getScheme(), null, next.getHost(), next.getPort(), "/", null, null).toString());
                // A new host goes through resolve(), whose non-public-address SecurityException is
                // caught below as a rejected hop, and whose lookup failure as an unreachable one.
                InetAddress nextAddress = nextHost.equals(currentHost) ? currentAddress : resolve(nextHost, control)[0];
                String path = next.getRawPath().isEmpty() ? "/" : next.getRawPath(); if (next.getRawQuery() != null) path += '?' + next.getRawQuery();
                boolean secure = "https".equals(next.getScheme()); int port = next.getPort() == -1 ? secure ? 443 : 80 : next.getPort();
                result = web(nextAddress, nextHost, port, secure, path);
                observer.log("Переход: " + nextHost + " · " + describe(result.metric));
                previous = next; currentHost = nextHost;
                currentAddress = nextAddress;
            } catch (IllegalArgumentException | URISyntaxException | SecurityException error) {
                observer.log("Небезопасный переход отклонён."); return false;
            } catch (UnknownHostException | SocketTimeoutException error) { observer.log("Переход: " + error.getMessage()); return false; }
        }
        return false;
    }
    /**
     * Counts body bytes up to 64 KiB and discards them. Plain bodies stop at the limit, at
     * Content-Length or at EOF, and EOF before Content-Length throws. Chunked bodies are parsed
     * chunk by chunk with a CRLF after each chunk. Hitting the limit, even mid-chunk, returns
     * without error, e.g. Content-Length 100000 stops at 65536.
     */
    static void readBody(InputStream input, WebResult result, boolean chunked, RunControl control, long started) throws IOException {
        byte[] buffer = new byte[4096]; final long limit = 65536;
        if (!chunked) { while (result.bodyBytes < limit && (result.expectedBytes < 0 || result.bodyBytes < result.expectedBytes)) {
            control.check();
            if (elapsed(started) > 10_000) throw new SocketTimeoutException();
            // Asks for no more than the buffer, the bytes still owed and the room left under the
            // cap, e.g. expected 10000 after 8192 read gives min(4096, 1808, 57344) = 1808.
            long wanted = Math.min(buffer.length, Math.min(result.expectedBytes < 0 ? limit : result.expectedBytes - result.bodyBytes,
                    limit - result.bodyBytes));
                int read = input.read(buffer, 0, (int) wanted); if (read < 0) {
                    if (result.expectedBytes > result.bodyBytes) throw new EOFException();
                    break;
                }
                result.bodyBytes += read; } return; }
        while (result.bodyBytes < limit) {
            control.check();
            if (elapsed(started) > 10_000) throw new SocketTimeoutException();
            String line = readLine(input); int semicolon = line.indexOf(';'); if (semicolon >= 0) line = line.substring(0, semicolon);
            // Chunk sizes are hex with extensions after ';' stripped, so "1a;x=y" gives 26.
            long remaining; try { remaining = Long.parseLong(line.trim(), 16); } catch (NumberFormatException error) { throw new IOException("Некорректный HTTP-фрагмент."); }
            if (remaining < 0) throw new IOException("Некорректный HTTP-фрагмент.");
            // A zero-size chunk starts the trailer, which ends at an empty line; trailer lines may
            // total about 16 KiB before the body is rejected.
            if (remaining == 0) { int trailer = 0; do { String value = readLine(input); if (value.isEmpty()) return;
                trailer += value.length(); } while (trailer <= 16_384); throw new IOException("Длинный HTTP-trailer."); }
            while (remaining > 0 && result.bodyBytes < limit) {
                control.check(); if (elapsed(started) > 10_000) throw new SocketTimeoutException();
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, Math.min(remaining, limit - result.bodyBytes)));
                if (read < 0) throw new EOFException(); remaining -= read; result.bodyBytes += read; }
            if (result.bodyBytes >= limit) return; if (input.read() != '\r' || input.read() != '\n') throw new IOException("Некорректный конец HTTP-фрагмента.");
        }
    }
    /**
     * Reads one CRLF-terminated line, mapping each byte straight to a char. A CR must be followed
     * by LF, while a bare LF stays in the line. Lines are capped at 16384 chars and EOF before the
     * end throws.
     */
    private static String readLine(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder(); while (line.length() < 16_384) {
            int value = input.read(); if (value < 0) throw new EOFException(); if (value == '\r') {
                if (input.read() != '\n') throw new IOException("Некорректная HTTP-строка."); return line.toString(); }
            line.append((char) value); } throw new IOException("Слишком длинная HTTP-строка.");
    }
}
