// Stand-in for the app's remote sites and the hosts it measures; this machine reaches neither.
// `java stubs/Sites.java sites` serves, on 127.0.0.1:443 by Host header: checker-service.example
// (launch check, challenge, proof-of-work submission, result pages, address echo),
// rating.example, updates.example, catalog-host.example and raw.githubusercontent.com, from the
// files in stubs/data and the settings in stubs/settings.properties (read on every request).
// `java stubs/Sites.java hosts ADDRESS...` runs the tested hosts inside the namespace that
// stubs/start.sh makes: HTTP on 80 and 8080 redirecting to HTTPS, HTTPS on 443 with a page;
// moved-site.example's page moves to gone-site.example, a name that stubs/hosts does not hold.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Sites {
    static final Path HOME = Path.of(System.getProperty("stubs.home", "stubs"));
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, String> tickets = new ConcurrentHashMap<>();
    static final Map<String, Long> sentTargets = new ConcurrentHashMap<>();
    static final Map<String, String> checks = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(HOME.resolve(".run/server.p12").toFile())) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        tls.init(factory.getKeyManagers(), null, null);
        if (args[0].equals("sites")) { https(tls, "127.0.0.1", Sites::site); return; }
        for (int i = 1; i < args.length; i++) {
            https(tls, args[i], exchange -> {
                if (exchange.getRequestURI().getPath().equals("/moved")) { exchange.getResponseHeaders().set("Location", "/"); send(exchange, 301, "text/plain", ""); }
                else if (String.valueOf(exchange.getRequestHeaders().getFirst("Host")).startsWith("moved-site.example")) { exchange.getResponseHeaders().set("Location", "https://gone-site.example/"); send(exchange, 301, "text/plain", ""); }
                else send(exchange, 200, "text/html", "<!doctype html><title>Тестовый сайт</title>\n" + "<p>Тестовый узел стенда.</p>\n".repeat(40));
            });
            for (int port : new int[]{80, 8080}) {
                HttpServer http = HttpServer.create(new InetSocketAddress(args[i], port), 16);
                http.createContext("/", exchange -> { exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "") + "/"); send(exchange, 301, "text/plain", ""); });
                http.start();
            }
        }
    }

    interface Handler { void handle(HttpExchange exchange) throws Exception; }

    static void https(SSLContext tls, String address, Handler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", exchange -> {
            try { handler.handle(exchange); } catch (Exception error) { send(exchange, 500, "application/json", "{\"error\":\"" + error.getClass().getSimpleName() + "\"}"); }
            finally { exchange.close(); }
        });
        server.start();
    }

    static void site(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath(), query = String.valueOf(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readNBytes(65536);
        switch (host + path) {
            case "checker-service.example/api/v1/desktop-launch" -> {
                String version = json(body).getOrDefault("version", "");
                send(exchange, 200, "application/json", "{\"allowed\":" + (compareVersions(version, setting("min_version", "1.5.1")) >= 0) + "}");
            }
            case "checker-service.example/api/v1/independent-checks/challenge" -> {
                String ticket = hex(16);
                tickets.put(ticket, json(body).getOrDefault("payload_hash", ""));
                send(exchange, 200, "application/json", "{\"ticket\":\"" + ticket + "\",\"difficulty\":" + setting("difficulty", "20") + "}");
            }
            case "checker-service.example/api/v1/independent-checks" -> submit(exchange, body);
            case "checker-service.example/api/v1/client-ip" ->
                send(exchange, 200, "application/json", "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}");
            case "rating.example/api/v2/provider-rating" -> rating(exchange, query);
            case "updates.example/api/v1/android-release" -> file(exchange, HOME.resolve("data/release.json"));
            case "catalog-host.example/api/v1/service-catalog" -> file(exchange, HOME.resolve("data/catalog.json"));
            default -> {
                if (host.equals("checker-service.example") && path.matches("/checks/[0-9a-f]{24}/") && checks.containsKey(path.substring(8, 32)))
                    send(exchange, 200, "text/html", "<!doctype html><title>Проверка</title><pre>" + checks.get(path.substring(8, 32)).replace("<", "&lt;") + "</pre>");
                else if (host.equals("raw.githubusercontent.com") && !path.contains("..")) file(exchange, HOME.resolve("data/lists" + path));
                else send(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
            }
        }
    }

    /**
     * Takes a body only with a known ticket, its SHA-256 as the challenge named, and work giving
     * the ticket's hash 20 leading zero bits. A target sent again within the window is refused.
     */
    static void submit(HttpExchange exchange, byte[] body) throws Exception {
        String ticket = String.valueOf(exchange.getRequestHeaders().getFirst("X-Alvitor-Ticket")), work = String.valueOf(exchange.getRequestHeaders().getFirst("X-Alvitor-Work"));
        String hash = tickets.remove(ticket);
        if (hash == null) { send(exchange, 403, "application/json", "{\"error\":\"unknown_ticket\"}"); return; }
        if (!hash.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)))) { send(exchange, 422, "application/json", "{\"error\":\"payload_hash_mismatch\"}"); return; }
        byte[] proof = MessageDigest.getInstance("SHA-256").digest((ticket + ":" + work).getBytes(StandardCharsets.UTF_8));
        if (!work.matches("[0-9]{1,19}") || proof[0] != 0 || proof[1] != 0 || (proof[2] & 0xF0) != 0) { send(exchange, 403, "application/json", "{\"error\":\"invalid_work\"}"); return; }
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> payload = json(body);
        String target = payload.getOrDefault("target", ""), submission = payload.getOrDefault("submission_id", "");
        if (!"1".equals(payload.get("schema_version")) || submission.isEmpty() || target.isEmpty() || !payload.containsKey("mode") || !text.contains("\"result\":{")) {
            send(exchange, 422, "application/json", "{\"error\":\"malformed_payload\"}"); return;
        }
        long now = System.currentTimeMillis(), window = Long.parseLong(setting("target_window_seconds", "30")) * 1000;
        Long last = sentTargets.get(target);
        if (last != null && now - last < window) {
            long wait = (window - (now - last) + 999) / 1000;
            exchange.getResponseHeaders().set("Retry-After", Long.toString(wait));
            send(exchange, 429, "application/json", "{\"error\":\"target_rate_limited\",\"retry_after\":" + wait + "}"); return;
        }
        sentTargets.put(target, now);
        String id = hex(12);
        checks.put(id, text);
        send(exchange, 202, "application/json", "{\"schema_version\":1,\"submission_id\":\"" + submission + "\",\"public_id\":\"" + id
                + "\",\"target_url\":\"https://checker-service.example/checks/" + id + "/\",\"verification\":\"pending\"}");
    }

    /**
     * Pages of the providers file: one provider object a line between the "items" brackets.
     */
    static void rating(HttpExchange exchange, String query) throws Exception {
        Map<String, String> params = new ConcurrentHashMap<>();
        for (String pair : query.split("&")) { String[] kv = pair.split("=", 2); if (kv.length == 2) params.put(kv[0], kv[1]); }
        int days = Integer.parseInt(params.getOrDefault("days", "30")), page = Integer.parseInt(params.getOrDefault("page", "1")), limit = Integer.parseInt(params.getOrDefault("limit", "30"));
        Path file = HOME.resolve("data/rating.json");
        var items = Files.readAllLines(file).stream().map(String::trim).filter(line -> line.startsWith("{\"name\"")).map(line -> line.replaceAll(",$", "")).toList();
        int pages = Math.max(1, (items.size() + limit - 1) / limit);
        var slice = items.subList(Math.min(items.size(), (page - 1) * limit), Math.min(items.size(), page * limit));
        send(exchange, 200, "application/json", "{\"schema_version\":2,\"days\":" + days + ",\"page\":" + page + ",\"limit\":" + limit + ",\"pages\":" + pages
                + ",\"total\":" + items.size() + ",\"generated_at\":\"" + Files.getLastModifiedTime(file) + "\",\"items\":[" + String.join(",", slice) + "]}");
    }

    static void file(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) send(exchange, 200, file.toString().endsWith(".json") ? "application/json" : "text/plain", Files.readString(file));
        else send(exchange, 404, "text/plain", "");
    }

    static String setting(String name, String fallback) throws IOException {
        Properties settings = new Properties();
        try (var in = Files.newInputStream(HOME.resolve("settings.properties"))) { settings.load(in); }
        return settings.getProperty(name, fallback).trim();
    }

    /**
     * The top-level string and number fields of a JSON object, which is all the requests carry.
     */
    static Map<String, String> json(byte[] body) {
        Map<String, String> fields = new ConcurrentHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        var matcher = java.util.regex.Pattern.compile("\"([a-z_]+)\":(?:\"([^\"]*)\"|(-?[0-9.]+))").matcher(text);
        int depth = 0, at = 0;
        while (matcher.find()) {
            for (; at < matcher.start(); at++) depth += text.charAt(at) == '{' ? 1 : text.charAt(at) == '}' ? -1 : 0;
            if (depth == 1) fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return fields;
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    static int compareVersions(String left, String right) {
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].matches("[0-9]+") ? Integer.parseInt(a[i]) : 0, y = i < b.length && b[i].matches("[0-9]+") ? Integer.parseInt(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
