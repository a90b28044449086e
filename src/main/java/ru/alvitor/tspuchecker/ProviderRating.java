/*
 * Fetches a JSON provider rating over HTTPS, either one page of up to 30 entries or all pages
 * merged into one object. Each request rejects non-200 answers, bodies over 256 KiB and replies
 * whose schema version, days, page or item count don't match the request, using user-facing
 * Russian messages. loadAll reads the first page, then each further page, checks that all pages
 * belong to the same snapshot, and returns the first page's object rewritten as a single page.
 */
package ru.alvitor.tspuchecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderRating {
    static JSONObject load(int days, int page) throws Exception {
        return load(days, page, 30);
    }

    private static JSONObject load(int days, int page, int limit) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(
                "https://rating.example/api/v2/provider-rating?kind=all&exclude_ru=0&days=" + days
                        + "&page=" + page + "&limit=" + limit).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // Redirects are not followed, so a redirect status fails the 200 check below.
        c.setInstanceFollowRedirects(false);
        try {
            if (c.getResponseCode() != 200)
                throw new IOException("Рейтинг временно недоступен. Попробуйте позже.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream input = c.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    // The check runs before writing, so a body of exactly 262144 bytes is accepted
                    // and one more byte fails.
                    if (out.size() + n > 262_144) throw new IOException("Слишком большой ответ рейтинга.");
                    out.write(buffer, 0, n);
                }
            }
            JSONObject r = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            if (r.getInt("schema_version") != 2 || r.getInt("days") != days || r.getInt("page") != page
                    || r.getJSONArray("items").length() > limit)
                throw new IOException("Обновите приложение для просмотра рейтинга.");
            return r;
        } finally {
            c.disconnect();
        }
    }

    static JSONObject loadAll(int days) throws Exception {
        JSONObject root = load(days, 1, 100);
        int pages = root.getInt("pages");
        // At most 100 pages of 100 items are accepted, so at most 10000 entries get merged.
        if (pages < 1 || pages > 100) throw new IOException("Слишком большой рейтинг.");
        JSONArray items = root.getJSONArray("items");
        HashSet<Long> asns = new HashSet<>();
        for (int p = 2; p <= pages; p++) {
            JSONObject page = load(days, p, 100);
            if (page.getInt("pages") != pages || page.getInt("total") != root.getInt("total")
                    || !page.getString("generated_at").equals(root.getString("generated_at")))
                throw new IOException("Рейтинг обновился. Повторите загрузку.");
            JSONArray pageItems = page.getJSONArray("items");
            for (int i = 0; i < pageItems.length(); i++) items.put(pageItems.getJSONObject(i));
        }
        // A repeated asn is treated like a changed snapshot and fails the whole load.
        for (int i = 0; i < items.length(); i++)
            if (!asns.add(items.getJSONObject(i).getLong("asn")))
                throw new IOException("Рейтинг обновился. Повторите загрузку.");
        if (items.length() != root.getInt("total")) throw new IOException("Неполный рейтинг.");
        // The merged items live in root's own items array, so callers see one page whose limit
        // equals the item count.
        return root.put("page", 1).put("pages", 1).put("limit", items.length());
    }
}
