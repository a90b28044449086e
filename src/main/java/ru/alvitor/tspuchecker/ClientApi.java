/*
 * Talks to the checker website over HTTPS. preflight asks whether this protocol version is still
 * allowed, payload builds the JSON submission for one finished check, and publish sends it. Every
 * call goes through request, which posts JSON directly, without redirects or a proxy, and caps the
 * request and response size. While a request runs, it hands the connection's disconnect action to
 * RunControl. publish hashes the body, fetches a ticket for that hash and solves a SHA-256 proof
 * of work with solve, then posts the body with the ticket and answer as headers and retries short
 * failures. requireSuccess turns non-2xx statuses into user-facing IOExceptions, and
 * UpdateRequired marks a client the server no longer accepts.
 */
package ru.alvitor.tspuchecker;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ClientApi {
    /**
     * Receives short status texts as publish moves through preparing, solving the challenge,
     * sending and retrying.
     */
    interface Progress { void set(String message); }
    /**
     * Thrown on HTTP 426, a disallowed version, a challenge difficulty other than 20, or a receipt
     * schema newer than 1.
     */
    static final class UpdateRequired extends IOException { UpdateRequired() { super("Для работы с сайтом нужна новая версия ТСПУ-чекера. Обновите приложение."); } }

    static final String BASE = "https://checker-service.example", PROTOCOL_VERSION = "1.5.1";

    /**
     * Sends no ticket, so request adds no proof-of-work headers. A non-2xx status or any allowed
     * value other than true aborts with an exception.
     */
    void preflight(RunControl control) throws Exception {
        Response response = request("/api/v1/desktop-launch", new JSONObject().put("version", PROTOCOL_VERSION).toString(), "", "", control);
        requireSuccess(response);
        validateCompatibility(response.json);
    }

    /**
     * A missing or non-boolean allowed field counts as a malformed reply rather than as
     * permission, so only an explicit true passes.
     */
    static void validateCompatibility(JSONObject json) throws IOException {
        if (!(json.opt("allowed") instanceof Boolean)) throw new IOException("Сайт вернул некорректный ответ о версии.");
        if (!json.optBoolean("allowed")) throw new UpdateRequired();
    }

    /**
     * Each call draws a fresh random submission_id. publish later reads that id back from the
     * serialized body to match it against the receipt.
     */
    JSONObject payload(Target target, JSONObject result, String checkedAt) throws Exception {
        return new JSONObject().put("schema_version", 1).put("submission_id", UUID.randomUUID().toString())
                .put("client_version", PROTOCOL_VERSION).put("consent", true).put("target", target.host)
                .put("mode", target.web ? "web" : "server").put("ports", new JSONArray(target.extraPorts))
                .put("checked_at", checkedAt).put("result", result);
    }

    /**
     * Expects body to be the JSON text of payload(...). The lowercase hex of its UTF-8 SHA-256
     * hash ties the challenge ticket to this exact body.
     */
    JSONObject publish(String body, RunControl control, Progress progress) throws Exception {
        progress.set("Подготовка отправки");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
        Response challenge = request("/api/v1/independent-checks/challenge",
                new JSONObject().put("payload_hash", hex(digest)).put("client_version", PROTOCOL_VERSION).toString(),
                "", "", control);
        requireSuccess(challenge);
        String ticket = challenge.json.getString("ticket");
        // Empty or over-long tickets are rejected before any work is spent on them or they are
        // echoed back as a header.
        if (ticket.isEmpty() || ticket.length() > 256) throw new IOException("Некорректное задание API.");
        // solve only searches for 20 leading zero bits, so any other difficulty is reported as
        // needing an update.
        if (challenge.json.getInt("difficulty") != 20) throw new UpdateRequired();
        progress.set("Подтверждение запроса");
        // Solved once and reused by every attempt, because the ticket stays the same between them.
        String work = solve(ticket, control);
        // Up to three attempts: the second waits 10 s and the third 30 s. Network IOExceptions and
        // HTTP 503 are retried on the first two attempts; on the last they are rethrown or passed
        // to requireSuccess.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (attempt > 0) {
                progress.set("Сайт занят. Повтор отправки");
                control.pause(attempt == 1 ? 10_000L : 30_000L);
            }
            progress.set("Отправка результата");
            Response response;
            try {
                response = request("/api/v1/independent-checks", body, ticket, work, control);
            } catch (IOException e) {
                control.check();
                if (attempt < 2) continue;
                throw e;
            }
            if (response.status == 200 || response.status == 202) {
                // The receipt must echo the submission_id that was sent in body.
                validateReceipt(response.json, new JSONObject(body).getString("submission_id"));
                return response.json;
            }
            if (response.status == 503 && attempt < 2) continue;
            requireSuccess(response);
        }
        throw new IOException("Сайт временно недоступен.");
    }

    /**
     * The newer-schema test runs first, so a future receipt format asks for an update instead of
     * being called invalid. After that, schema_version must be exactly 1, so a missing field
     * (optInt gives 0) fails.
     */
    static void validateReceipt(JSONObject json, String submission) throws Exception {
        if (json.optInt("schema_version") > 1) throw new UpdateRequired();
        URI target = new URI(json.getString("target_url"));
        // public_id must be 24 lowercase hex characters. target_url must be https on the service
        // host with the default port, no user info, query or fragment, and a path under /checks/.
        // verification must be one of the four listed states.
        if (json.optInt("schema_version") != 1 || !json.optString("submission_id").equals(submission)
                || !json.optString("public_id").matches("[a-f0-9]{24}") || !"https".equals(target.getScheme())
                || !"checker-service.example".equals(target.getHost()) || target.getRawUserInfo() != null
                || target.getPort() != -1 || !target.getRawPath().startsWith("/checks/")
                || target.getRawQuery() != null || target.getRawFragment() != null
                || !Arrays.asList("pending", "corroborated", "different", "inconclusive").contains(json.optString("verification")))
            throw new IOException("Сайт вернул некорректное подтверждение.");
    }

    /**
     * Counts n up from 0 until SHA-256(ticket + ":" + decimal n) starts with 20 zero bits, meaning
     * two zero bytes and a zero high nibble in the third, and returns that decimal text.
     */
    static String solve(String ticket, RunControl control) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] prefix = (ticket + ":").getBytes(StandardCharsets.UTF_8);
        // work keeps n as ASCII digits right-aligned in 20 bytes, with first marking the leading
        // digit, so no string is formatted per round. Twenty digits cover any non-negative long.
        byte[] work = new byte[20], hash = new byte[32]; Arrays.fill(work, (byte) '0');
        int first = 19; long n = 0, started = System.nanoTime();
        while (true) {
            // Every 1024 rounds, RunControl is checked and the search gives up after 90 seconds.
            if ((n & 0x3FF) == 0) { control.check(); if (System.nanoTime() - started > 90_000_000_000L) throw new IOException("Не удалось подтвердить запрос. Повторите проверку."); }
            digest.update(prefix); digest.update(work, first, 20 - first); digest.digest(hash, 0, 32);
            if (hash[0] == 0 && hash[1] == 0 && (hash[2] & 0xF0) == 0) return Long.toString(n);
            // Increments the digits in place: trailing 9s become 0 and the carry lands on the next
            // digit, or a new leading 1 is written. For example, "9" becomes "10" by setting index
            // 19 to '0' and index 18, the new first, to '1'.
            int i = 19; while (i >= first && work[i] == '9') work[i--] = '0';
            if (i < first) work[--first] = '1'; else work[i]++;
            n++;
        }
    }

    /**
     * Masks each byte to 0..255 so that -1 prints as ff.
     */
    static String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF)); return out.toString(); }

    static void requireSuccess(Response response) throws IOException {
        if (response.status >= 200 && response.status < 300) return;
        if (response.status == 426) throw new UpdateRequired();
        if (response.status == 429) {
            // The body's retry_after overrides the header value, which request defaults to 60, and
            // the wait is at least 1 second.
            int seconds = Math.max(1, response.json.optInt("retry_after", response.retryAfter)); String reason;
            switch (response.json.optString("error")) {
                case "queue_rate_limited": reason = "Очередь сервера заполнена."; break;
                case "day_rate_limited": reason = "Отправлено 100 проверок за сутки."; break;
                case "hour_rate_limited": reason = "Отправлено 20 проверок за час."; break;
                case "target_rate_limited": reason = "Этот адрес уже отправлен."; break;
                default: reason = "Сайт временно ограничил отправку."; break;
            }
            // Rounds up to the largest fitting unit: 3601 s gives (3601+3599)/3600 = 2 hours, 90 s
            // gives 2 minutes, and 59 s stays in seconds.
            String human = seconds >= 3600 ? ((seconds + 3599) / 3600) + " ч." : seconds >= 60 ? ((seconds + 59) / 60) + " мин." : seconds + " сек.";
            throw new IOException(reason + " Повторите отправку через " + human);
        }
        // For 422, the server's error code is shown, or a generic invalid-target text when it has
        // none.
        if (response.status == 422) throw new IOException("Сайт не принял измерение: " + response.json.optString("error", "некорректная цель") + ".");
        throw new IOException("Сайт не принял запрос (HTTP " + response.status + ").");
    }

    /**
     * json is never null; it is an empty object when an error response had no parsable body.
     */
    static final class Response { final int status, retryAfter; final JSONObject json; Response(int status, int retryAfter, JSONObject json) { this.status = status; this.retryAfter = retryAfter; this.json = json; } }

    /**
     * A non-empty ticket adds the proof-of-work headers; preflight and the challenge call pass
     * empty strings.
     */
    private Response request(String path, String payload, String ticket, String work, RunControl control) throws Exception {
        control.check();
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        if (body.length > 16 * 1024) throw new IOException("Превышен размер результата API.");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection(Proxy.NO_PROXY);
        // RunControl holds this disconnect action during the exchange, so the connection can be
        // closed from outside. The finally block releases it and disconnects in every case.
        Closeable running = connection::disconnect;
        control.track(running);
        try {
            // Without redirects, every reply comes from BASE itself. Timeouts are 8 s to connect
            // and 10 s per read.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8_000); connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "TSPUChecker/" + BuildConfig.VERSION_NAME + " Android; protocol/" + PROTOCOL_VERSION);
            connection.setFixedLengthStreamingMode(body.length);
            if (!ticket.isEmpty()) { connection.setRequestProperty("X-Alvitor-Ticket", ticket); connection.setRequestProperty("X-Alvitor-Work", work); }
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            // A missing or non-numeric Retry-After leaves the default of 60 seconds.
            int retry = 60; try { retry = Integer.parseInt(connection.getHeaderField("Retry-After")); } catch (Exception ignored) {}
            // Error bodies come only from getErrorStream, which can return null, hence the null
            // check below.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (input != null) try (InputStream data = input) {
                byte[] buffer = new byte[2048]; int read;
                // Checks RunControl between chunks and fails as soon as the body would exceed 32
                // KiB.
                while ((read = data.read(buffer)) != -1) { control.check(); if (bytes.size() + read > 32 * 1024) throw new IOException("Слишком длинный ответ сайта."); bytes.write(buffer, 0, read); }
            }
            // An empty or unparsable body is accepted only for non-2xx statuses, where
            // requireSuccess reads the status and optional fields. A 2xx reply must be JSON.
            JSONObject json; try { json = new JSONObject(bytes.toString("UTF-8")); }
            catch (JSONException error) { if (status < 200 || status >= 300) json = new JSONObject(); else throw new IOException("Некорректный ответ сайта."); }
            return new Response(status, retry, json);
        } finally { connection.disconnect(); control.release(running); }
    }
}
