/*
 * Keeps a local SQLite log of checks in one table. begin inserts a row when a check starts and
 * returns its id, complete later fills in the summary and report link for that id, and list,
 * delete and clear serve the history view. All of these are synchronized on the helper instance,
 * so calls through it do not interleave. Links pass through safeResultUrl both when saved and when
 * loaded, so callers only see links of the expected shape.
 */
package ru.alvitor.tspuchecker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

final class HistoryStore extends SQLiteOpenHelper {
    HistoryStore(Context context) { super(context, "history.db", null, 1); }
    @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, checked_at INTEGER NOT NULL, target TEXT NOT NULL, web INTEGER NOT NULL, ports TEXT NOT NULL, ping INTEGER NOT NULL, lists INTEGER NOT NULL, summary TEXT NOT NULL, result_url TEXT NOT NULL DEFAULT '')"); }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    synchronized long begin(Target target, boolean icmp, boolean lists) {
        ContentValues values = new ContentValues();
        values.put("checked_at", System.currentTimeMillis()); values.put("target", target.host);
        // Ports are stored as one display string; for example, [443, 8443] becomes "443, 8443".
        values.put("web", target.web ? 1 : 0); values.put("ports", String.join(", ", target.extraPorts.stream().map(String::valueOf).toArray(String[]::new)));
        values.put("ping", icmp ? 1 : 0); values.put("lists", lists ? 1 : 0);
        values.put("summary", "Проверка начата");
        // insertOrThrow raises an exception on failure instead of returning -1.
        return getWritableDatabase().insertOrThrow("history", null, values);
    }

    synchronized void complete(long id, String summary, String reportUrl) {
        // Non-positive ids are skipped without touching the table.
        if (id <= 0) return;
        ContentValues values = new ContentValues(); values.put("summary", summary); values.put("result_url", safeResultUrl(reportUrl));
        getWritableDatabase().update("history", values, "id=?", new String[]{Long.toString(id)});
    }

    synchronized List<Entry> list() {
        List<Entry> rows = new ArrayList<>();
        // Newest first, with id breaking ties between rows from the same millisecond.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,checked_at,target,web,ports,ping,lists,summary,result_url FROM history ORDER BY checked_at DESC,id DESC", null)) {
            while (cursor.moveToNext()) rows.add(new Entry(cursor));
        }
        return rows;
    }

    synchronized void delete(long id) { getWritableDatabase().delete("history", "id=?", new String[]{Long.toString(id)}); }
    synchronized void clear() { getWritableDatabase().delete("history", null, null); }

    /**
     * Returns the value unchanged only if it has at most 1024 characters and is https on the
     * service host, with the default port, no user info, query or fragment, and a path of
     * /checks/<id>/ ending in a slash. Anything else, including null and parse errors, becomes "".
     * For example, a link ending in /checks/abc123/ passes, but one ending in /checks/abc123 does
     * not.
     */
    static String safeResultUrl(String value) {
        if (value == null || value.length() > 1024) return "";
        try { URI uri = new URI(value); boolean safe = "https".equals(uri.getScheme()) && "checker-service.example".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null
                && uri.getRawPath().matches("/checks/[a-zA-Z0-9][a-zA-Z0-9._~:-]*/");
            if (safe) return value; } catch (Exception ignored) {}
        return "";
    }

    static final class Entry {
        final long id, checkedAt; final String target, ports, summary, resultUrl; final boolean web, ping, lists;
        /**
         * Column indexes follow the SELECT order in list, and the stored link is checked again on
         * load.
         */
        Entry(Cursor cursor) { id = cursor.getLong(0); checkedAt = cursor.getLong(1); target = cursor.getString(2); web = cursor.getInt(3) != 0;
            ports = cursor.getString(4); ping = cursor.getInt(5) != 0; lists = cursor.getInt(6) != 0; summary = cursor.getString(7); resultUrl = safeResultUrl(cursor.getString(8)); }
    }
}
