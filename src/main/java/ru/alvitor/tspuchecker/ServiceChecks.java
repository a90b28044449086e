/*
 * Runs a background reachability check over a list of web services: start() resets the rows and
 * spawns a thread that loads a catalog, replaces the rows with its items and hands one check per
 * row to a four-thread pool. Shared state (rows, active controls, running, generation) is guarded
 * by the instance monitor, and revision is bumped after each visible change so a poller can call
 * snapshot() when it moves. Each run gets an id from generation, and stop() bumps it, so workers
 * re-test current(runId) before every write. parseCatalog and safeUri validate catalog input, and
 * head sends a hand-built HEAD request over TLS.
 */
package ru.alvitor.tspuchecker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceChecks {
    static final class Item {
        final String name, url, group, logo;
        Item(String name, String url, String group, String logo) { this.name=name; this.url=url; this.group=group; this.logo=logo; }
    }
    /**
     * A failed or cancelled attempt is stored as ok false with ms 0, so it counts toward the
     * sample total but not toward replies or the median.
     */
    static final class Sample {
        final boolean ok; final long ms;
        Sample(boolean ok, long ms) { this.ok = ok; this.ms = ms; }
    }
    /**
     * The state goes from idle or queued to running and then to done, or to stopped or back to
     * idle. The copy constructor copies the sample list so that snapshots don't share it with the
     * workers.
     */
    static final class Row {
        final Item item; String state = "idle"; final List<Sample> samples = new ArrayList<>();
        Row(Item item) { this.item = item; }
        Row(Row other) { item = other.item; state = other.state; samples.addAll(other.samples); }
        int replies() { int value = 0; for (Sample sample : samples) if (sample.ok) value += 1; return value; }
        /**
         * Only replied samples count: 300 and 500 give round(800/2.0) = 400, while 300, 500 and
         * 900 give the middle value 500. With no replies the result is 0.
         */
        long median() { List<Long> values = new ArrayList<>(); for (Sample sample : samples) if (sample.ok) values.add(sample.ms); Collections.sort(values); int n = values.size(); if (n == 0) return 0L; return n % 2 == 1 ? values.get(n/2) : Math.round((values.get(n/2 - 1) + values.get(n/2)) / 2.0); }
        /**
         * This needs all three attempts to have replied, so a row that check cut short after two
         * failures can never be fast.
         */
        boolean fast() { return replies() == 3 && median() <= 800; }
    }
    interface Catalog { List<Item> load(RunControl control) throws Exception; }
    interface Measure { Sample head(String url, RunControl control) throws Exception; }
    /**
     * The row argument of check is an index into this list, which run replaces as a whole before
     * any check is submitted.
     */
    final List<Row> rows = new ArrayList<>();
    /**
     * Holds the controls of in-flight network operations so that stop() or prune() can close them.
     */
    private final Set<RunControl> active = new HashSet<>();
    volatile boolean running;
    volatile String message = "Готово к проверке";
    /**
     * Bumped under the lock after each change a reader should see. Comparing it with a saved value
     * shows whether a new snapshot is needed.
     */
    volatile long revision;
    /**
     * Incremented by start() for each new run id and by stop() to make the current id stale.
     */
    private long generation;
    /**
     * These can be replaced before start(), for example to swap in other loaders. They default to
     * the static network methods below.
     */
    Catalog catalog = ServiceChecks::loadCatalog;
    Measure measure = ServiceChecks::head;

    ServiceChecks() { for (Item item : defaults()) rows.add(new Row(item)); }
    synchronized List<Row> snapshot() { List<Row> copy = new ArrayList<>(); for (Row row : rows) copy.add(new Row(row)); return copy; }

    synchronized void start() {
        if (running) return;
        // runId is fixed here, so the worker thread tests its own id and not whatever generation
        // holds later.
        running = true; message = "Обновляем список сервисов…"; long runId = ++generation;
        for (Row row : rows) { row.samples.clear(); row.state = "queued"; }
        revision++;
        // It is a daemon thread, so an unfinished check does not keep the JVM alive.
        Thread thread = new Thread(() -> run(runId), "service-checks"); thread.setDaemon(true); thread.start();
    }

    private void run(long runId) {
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try {
            List<Item> catalogItems;
            // The catalog load gets a control built with 12000. prune() then closes every tracked
            // control if the run was stopped meanwhile.
            try (RunControl control = track(runId, 12000)) { catalogItems = catalog.load(control); }
            finally { prune(); }
            synchronized (this) {
                // A run stopped during the catalog load returns without touching rows, which keep
                // their stopped state.
                if (!current(runId)) return;
                rows.clear(); for (Item item : catalogItems) { Row row = new Row(item); row.state = "queued"; rows.add(row); }
                message = catalogItems.isEmpty() ? "Нет сервисов для проверки" : "Проверяем сервисы…"; revision++;
            }
            // With an empty catalog nothing is submitted, so the run is marked finished here.
            if (catalogItems.isEmpty()) { synchronized (this) { if (current(runId)) { running=false; revision++; } } return; }
            List<Future<?>> futures = new ArrayList<>();
            // row is a per-iteration copy of i so the lambda captures a fixed index.
            for (int i = 0; i < catalogItems.size(); i++) { int row=i; futures.add(executor.submit(() -> check(runId,row))); }
            // Waiting on every future keeps the finish message from appearing before all rows have
            // been checked.
            for (Future<?> future : futures) future.get();
            synchronized (this) { if (current(runId)) { running=false; message="Проверка завершена"; revision++; } }
        } catch (Exception ex) { synchronized (this) { if (current(runId)) { running=false; message="Не удалось загрузить список сервисов. Повторите попытку."; for (Row row : rows) if (row.state.equals("queued")) row.state="idle"; revision++; } } }
        finally { executor.shutdownNow(); prune(); }
    }

    // Takes up to three HEAD samples; stops after the second one if neither got a reply.
    private void check(long runId, int row) {
        // Each lock block re-tests current(runId), because stop() may run between any two steps.
        synchronized (this) { if (!current(runId)) return; rows.get(row).state = "running"; revision++; }
        for (int attempt = 0; attempt < 3; attempt++) {
            String url; synchronized (this) { if (!current(runId)) return; url = rows.get(row).item.url; }
            // Any failure, including the cancelled IOException from track, is recorded as a failed
            // sample rather than ending the row.
            Sample sample; try (RunControl control = track(runId, 4000)) { sample = measure.head(url, control); }
            catch (Exception failed) { sample = new Sample(false, 0); }
            finally { prune(); }
            // After two attempts without a reply the loop breaks, so such a row ends with two
            // samples.
            synchronized (this) { if (!current(runId)) return; Row current=rows.get(row); current.samples.add(sample); revision++; if (attempt == 1 && current.replies() == 0) break; }
        }
        synchronized (this) { if (current(runId)) { rows.get(row).state = "done"; revision++; } }
    }
    private synchronized boolean current(long runId) { return running && generation == runId; }
    /**
     * Refusing to create a control for a stale run keeps a stopped run from opening new
     * connections.
     */
    private synchronized RunControl track(long runId, long timeout) throws IOException {
        if (!current(runId)) throw new IOException("cancelled"); RunControl control = new RunControl(timeout); active.add(control); return control; }
    /**
     * This does nothing while a run is active. Once running is false it closes and forgets every
     * remaining control.
     */
    private synchronized void prune() { if (!running) { for (RunControl control : active) control.close(); active.clear(); } }
    /**
     * Rows already done keep their result, and every other row, queued or running, becomes
     * stopped.
     */
    synchronized void stop() { if (!running) return; running = false; generation++; for (RunControl control : active) control.close(); active.clear(); for (Row row : rows) if (!row.state.equals("done")) row.state = "stopped"; message = "Проверка остановлена"; revision++; }

    static List<Item> parseCatalog(JSONObject object) throws Exception {
        // Only schema_version 1 is accepted, and more than 100 items is rejected before any item
        // is read.
        if (object.getInt("schema_version") != 1) throw new IOException("catalog version");
        JSONArray records = object.getJSONArray("items"); if (records.length() > 100) throw new IOException("catalog size");
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < records.length(); i += 1) {
            // name, group and url are required, and getString throws when one is absent. A missing
            // logo becomes an empty string.
            JSONObject record = records.getJSONObject(i); String name = record.getString("name"); String group = record.getString("group"); String url = record.getString("url"); String logo = record.optString("logo", "");
            // One invalid item rejects the whole catalog: the URL must pass safeUri, and the name
            // must be 1 to 60 characters and the group at most 80.
            safeUri(url); if (name.isEmpty() || name.length() > 60 || group.length() > 80) throw new IOException("catalog item"); items.add(new Item(name,url,group,logo));
        }
        return items;
    }

    static URI safeUri(String value) throws Exception {
        // The URL is rejected if it is longer than 1000 characters or contains a control
        // character, a space or DEL.
        if (value.length() > 1000 || value.matches(".*[\\x00-\\x20\\x7f].*")) throw new IOException("url");
        // Only https URLs with a host, no user info, no fragment and port 443 or none pass. The
        // bare https origin is also passed to Target.host, and an exception from it rejects the
        // URL.
        URI uri = new URI(value); if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawFragment() != null || (uri.getPort() != -1 && uri.getPort() != 443)) throw new IOException("url"); Target.host(new URI("https", null, uri.getHost(), -1, "/", null, null).toString()); return uri;
    }

    static List<Item> loadCatalog(RunControl control) throws Exception {
        // Redirects are not followed, so any status other than 200, including a 3xx, fails the
        // load. Registering disconnect with the control lets a stop close the connection.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://catalog-host.example/api/v1/service-catalog").openConnection(); Closeable closeable = connection::disconnect; control.track(closeable); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        // The body is read in 4096-byte chunks, and the load fails once it would exceed 256 KiB.
        // control.check() runs between chunks.
        try { if (connection.getResponseCode() != 200) throw new IOException("catalog unavailable"); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer=new byte[4096]; try (InputStream input=connection.getInputStream()) { for(int read; (read=input.read(buffer)) != -1;) { control.check(); if (out.size()+read>256*1024) throw new IOException("catalog size"); out.write(buffer,0,read);} } return parseCatalog(new JSONObject(out.toString("UTF-8"))); }
        finally { connection.disconnect(); control.release(closeable); }
    }

    static Sample head(String value, RunControl control) throws Exception {
        // started is taken before the first hop, so the reported time covers every redirect.
        long started = System.nanoTime(); URI uri = safeUri(value);
        for (int redirect = 0; redirect <= 4; redirect += 1) {
            // Only the first resolved address is used, on port 443.
            control.check(); String host=uri.getHost(); InetAddress[] resolved = Diagnostics.resolve(host, control, true);
            Socket raw = control.track(new Socket()); SSLSocket socket=null;
            // Host-name checking is turned on explicitly, because a socket layered over an already
            // connected one does not do it by default.
            try { raw.connect(new InetSocketAddress(resolved[0],443),3500); raw.setSoTimeout(3500); socket=control.track((SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(raw,host,443,true)); SSLParameters parameters=socket.getSSLParameters(); parameters.setEndpointIdentificationAlgorithm("HTTPS"); socket.setSSLParameters(parameters); socket.startHandshake(); control.check();
                // A _rkp parameter with the current nanoTime is added to avoid caches. For
                // example, /a?q=1 becomes /a?q=1&_rkp=N, and a bare path becomes /?_rkp=N. Hosts
                // containing a colon are bracketed in the Host header.
                String path=uri.getRawPath(); if(path==null||path.isEmpty()) path="/"; String query=uri.getRawQuery(); String request="HEAD "+path+(query==null?"?":"?"+query+"&")+"_rkp="+System.nanoTime()+" HTTP/1.1\r\nHost: "+(host.contains(":")?"["+host+"]":host)+"\r\nUser-Agent: AlvitorAndroid/"+BuildConfig.VERSION_NAME+"\r\nAccept: */*\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
                socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII)); InputStream input=new BufferedInputStream(socket.getInputStream()); ByteArrayOutputStream headers=new ByteArrayOutputStream(); int tail=0;
                // The last four bytes are kept in tail, and 0x0D0A0D0A is CR LF CR LF, which ends
                // the header block. Reading stops at 16384 bytes.
                while(headers.size()<16384) { control.check(); int read=input.read(); if(read<0) throw new EOFException(); headers.write(read); tail=(tail<<8)|read; if(tail==0x0D0A0D0A) break; }
                // In a status line such as "HTTP/1.1 200 OK", characters 9 to 11 are the code.
                if(headers.size()>=16384) throw new IOException("headers"); String[] lines=headers.toString("ISO-8859-1").split("\r\n"); String status=lines[0]; if(!status.matches("HTTP/1\\.[01] [1-5][0-9]{2}(?: .*)?")) throw new IOException("response"); int code=Integer.parseInt(status.substring(9,12)); String location="";
                // "location:" is nine characters long, so substring(9) is the value. If the header
                // repeats, the last one wins.
                for(String line:lines) if(line.toLowerCase(Locale.ROOT).startsWith("location:")) location=line.substring(9).trim();
                control.check();
                // A redirect to a URL that fails safeUri raises an exception, not a sample.
                // Without a Location header a 3xx counts as a reply.
                if(Arrays.asList(301,302,303,307,308).contains(code)&&!location.isEmpty()) { if(redirect==4) throw new IOException("redirect limit"); uri=safeUri(uri.resolve(location).toString()); continue; }
                // Any other status from 100 to 599 counts as a reply. The time is at least 1 ms.
                return new Sample(true,Math.max(1,TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-started)));
            } finally { try { if(socket!=null) socket.close(); } finally { if(socket!=null) control.release(socket); } try { raw.close(); } finally { control.release(raw); } }
        }
        // The loop exits only through return or throw, so this line is reached only if the loop
        // bounds are changed.
        throw new IOException("no response");
    }

    static boolean isVpnAddress(InetAddress address) { return address instanceof Inet4Address && Target.inCidr(address, "198.18.0.0/15"); }

    static List<Item> defaults() {
        String[][] entries={{"Instagram","instagram.com","instagram","Соцсети"},{"Facebook","www.facebook.com","facebook","Соцсети"},{"X / Twitter","x.com","x","Соцсети"},{"YouTube","www.youtube.com","youtube","Видео и стриминг"},{"Twitch","www.twitch.tv","twitch","Видео и стриминг"},{"TikTok","www.tiktok.com","tiktok","Видео и стриминг"},{"Telegram","web.telegram.org","telegram","Мессенджеры"},{"Discord","discord.com","discord","Мессенджеры"},{"WhatsApp","web.whatsapp.com","whatsapp","Мессенджеры"},{"ChatGPT","chatgpt.com","chatgpt","Сервисы и нейросети"},{"Wikipedia","www.wikipedia.org","wikipedia","Сервисы и нейросети"},{"GitHub","github.com","github","Сервисы и нейросети"},{"Яндекс","ya.ru","yandex","Контрольные ресурсы"},{"ВКонтакте","vk.com","vk","Контрольные ресурсы"},{"Google","www.google.com","google","Контрольные ресурсы"}};
        // Each built-in entry checks the favicon.ico path over https on its host and points its
        // logo at a local PNG named after the entry's key.
        List<Item> items=new ArrayList<>(); for(String[] entry:entries) items.add(new Item(entry[0],"https://"+entry[1]+"/favicon.ico",entry[3],"/assets/vpn-logos/"+entry[2]+".png")); return items;
    }
}
