/*
 * Unit tests for the app's parsing, validation, measurement and cancellation rules. They call
 * static helpers or small objects directly with JSON and strings built inline. failure() turns any
 * throwable into "SimpleName: message", so a test can check an exception's type and text as one
 * string with startsWith or matches. Tests that need Android services or CheckerApp use the
 * Robolectric application instance, and the VPN test swaps the default HTTPS socket factory only
 * inside a try/finally.
 */
package ru.alvitor.tspuchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application, ConnectivityManager and service lifecycle that the
 * history, VPN and CheckService tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    /**
     * Catches Throwable, so assertion errors are reported too. Returns "passed" when nothing is
     * thrown, so a check that expects an exception prefix fails with a readable value.
     */
    private static String failure(ThrowingRunnable action) {
        try { action.run(); } catch (Throwable error) { return error.getClass().getSimpleName() + ": " + error.getMessage(); }
        return "passed";
    }

    /**
     * Like Runnable, but lets the lambda throw checked exceptions.
     */
    interface ThrowingRunnable { void run() throws Throwable; }

    /**
     * A 202 passes, 426 means an update is needed, 422 means a bad target, and any other failing
     * status gives a generic message with its code. For 429 the body's error code picks the
     * wording, and its retry_after takes precedence over the second Response value. Times round up
     * to the next unit: 61 s becomes "2 мин." and 3601 s becomes "2 ч.", while 0 s is shown as "1
     * сек.".
     */
    @Test public void requireSuccessExplainsEachRefusal() throws Exception {
        ClientApi.requireSuccess(new ClientApi.Response(202, 60, json("{}")));
        assertTrue(failure(() -> ClientApi.requireSuccess(new ClientApi.Response(426, 60, json("{}")))).startsWith("UpdateRequired"));
        assertEquals("IOException: Этот адрес уже отправлен. Повторите отправку через 2 мин.",
                failure(() -> ClientApi.requireSuccess(new ClientApi.Response(429, 5, json("{\"error\":\"target_rate_limited\",\"retry_after\":61}")))));
        assertEquals("IOException: Сайт временно ограничил отправку. Повторите отправку через 2 ч.",
                failure(() -> ClientApi.requireSuccess(new ClientApi.Response(429, 3601, json("{}")))));
        assertEquals("IOException: Очередь сервера заполнена. Повторите отправку через 1 сек.",
                failure(() -> ClientApi.requireSuccess(new ClientApi.Response(429, 60, json("{\"error\":\"queue_rate_limited\",\"retry_after\":0}")))));
        assertEquals("IOException: Сайт не принял измерение: некорректная цель.", failure(() -> ClientApi.requireSuccess(new ClientApi.Response(422, 60, json("{}")))));
        assertEquals("IOException: Сайт не принял запрос (HTTP 500).", failure(() -> ClientApi.requireSuccess(new ClientApi.Response(500, 60, json("{}")))));
    }

    /**
     * Only a JSON boolean passes the check: false asks for an update, while the string "true" or a
     * missing field is treated as a malformed reply.
     */
    @Test public void compatibilityNeedsARealBoolean() throws Exception {
        ClientApi.validateCompatibility(json("{\"allowed\":true}"));
        assertTrue(failure(() -> ClientApi.validateCompatibility(json("{\"allowed\":false}"))).startsWith("UpdateRequired"));
        assertTrue(failure(() -> ClientApi.validateCompatibility(json("{\"allowed\":\"true\"}"))).startsWith("IOException"));
        assertTrue(failure(() -> ClientApi.validateCompatibility(json("{}"))).startsWith("IOException"));
    }

    @Test public void receiptMustEchoTheSubmissionAndLinkToTheSite() throws Exception {
        String good = "{\"schema_version\":1,\"submission_id\":\"s1\",\"public_id\":\"0123456789abcdef01234567\",\"target_url\":\"https://checker-service.example/checks/0123456789abcdef01234567/\",\"verification\":\"pending\"}";
        ClientApi.validateReceipt(json(good), "s1");
        // Schema 2 asks for an update even though the URL is also broken, so the schema is checked
        // before the link.
        assertTrue(failure(() -> ClientApi.validateReceipt(json(good.replace("\"schema_version\":1", "\"schema_version\":2").replace("https://", "bad url")), "s1")).startsWith("UpdateRequired"));
        // Each pair changes one thing in the good receipt. The changes are a different submission
        // id, a short public id, another host, a query string, an explicit port and a verification
        // state other than pending, and each must be refused.
        for (String[] change : new String[][]{{"s1", "s2"}, {"0123456789abcdef01234567\",", "0123\","}, {"checker-service.example/", "elsewhere.example/"},
                {"/\",\"verification", "/?x=1\",\"verification"}, {"example/checks", "example:444/checks"}, {"pending", "accepted"}})
            assertTrue(change[0], failure(() -> ClientApi.validateReceipt(json(good.replace(change[0], change[1])), "s1")).startsWith("IOException"));
    }

    /**
     * The hash of "ticket:" plus the answer must start with 20 zero bits: two zero bytes and the
     * high nibble of the third. Once the control is cancelled, solve must throw Cancelled instead
     * of searching.
     */
    @Test public void proofOfWorkHasTwentyZeroBitsAndStopsOnCancel() throws Exception {
        try (RunControl control = new RunControl()) {
            String work = ClientApi.solve("ticket", control);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("ticket:" + work).getBytes(StandardCharsets.UTF_8));
            assertTrue(hash[0] == 0 && hash[1] == 0 && (hash[2] & 0xF0) == 0);
            control.cancel();
            assertThrows(RunControl.Cancelled.class, () -> ClientApi.solve("other", control));
        }
    }

    /**
     * ISO-8859-1 maps each character to one byte, so the byte counts equal the string lengths. An
     * expected value of -1 stands for a length not given by the response.
     */
    private static Diagnostics.WebResult body(String text, long expected, boolean chunked) throws Exception {
        Diagnostics.WebResult result = new Diagnostics.WebResult(new JSONObject(), "");
        result.expectedBytes = expected;
        try (RunControl control = new RunControl()) {
            Diagnostics.readBody(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), result, chunked, control, System.nanoTime());
        }
        return result;
    }

    /**
     * A declared length of 5 reads 5 of the 14 bytes. An unknown length reads to the end, but
     * 70000 bytes are capped at 65536, and a body shorter than its declared length fails with EOF.
     * In chunked mode 5 + 3 = 8 bytes are counted, and the chunk extension and trailer are
     * skipped.
     */
    @Test public void bodiesAreCountedByLengthOrChunks() throws Exception {
        assertEquals(5, body("hello and more", 5, false).bodyBytes);
        assertEquals(14, body("hello and more", -1, false).bodyBytes);
        assertEquals(65536, body("x".repeat(70000), -1, false).bodyBytes);
        assertThrows(EOFException.class, () -> body("hello", 10, false));
        assertEquals(8, body("5;name=value\r\nhello\r\n3\r\nabc\r\n0\r\nTrailer: x\r\n\r\n", -1, true).bodyBytes);
        // The malformed chunk streams are a non-hex size, a negative size, data not followed by
        // CRLF, and a chunk cut short.
        for (String bad : new String[]{"zz\r\nhello\r\n", "-5\r\nhello\r\n", "5\r\nhelloXY0\r\n\r\n", "5\r\nhel"})
            assertTrue(bad, failure(() -> body(bad, -1, true)).matches("(IOException|EOFException).*"));
    }

    @Test public void metricsAreDescribedAndClamped() throws Exception {
        // A status code, when present, replaces the generic "answer received" text. The time is
        // clamped: -4 ms shows as 0 and 900000 ms as 600000. The error codes "refused",
        // "unavailable" and "network" each get their own text.
        assertEquals("HTTP 301 · 12 мс", Diagnostics.describe(Diagnostics.metric(true, 12, "").put("status", 301)));
        assertEquals("Ответ получен · 0 мс", Diagnostics.describe(Diagnostics.metric(true, -4, "")));
        assertEquals("Соединение отклонено · 600000 мс", Diagnostics.describe(Diagnostics.metric(false, 900000, "refused")));
        assertEquals("Недоступно на устройстве · 1 мс", Diagnostics.describe(Diagnostics.metric(false, 1, "unavailable")));
        assertEquals("Нет ответа · 1 мс", Diagnostics.describe(Diagnostics.metric(false, 1, "network")));
    }

    @Test public void resolveRefusesAddressesThatAreNotPublic() throws Exception {
        try (RunControl control = new RunControl()) {
            // Resolution returns only addresses that pass the public-address rule. Hosts resolving
            // to loopback or VPN-range addresses raise SecurityException, unless the third
            // argument allows the VPN address.
            assertEquals("198.51.100.10", Diagnostics.resolve("open-site.example", control)[0].getHostAddress());
            assertThrows(SecurityException.class, () -> Diagnostics.resolve("loopback-site.example", control));
            assertThrows(SecurityException.class, () -> Diagnostics.resolve("vpn-site.example", control));
            assertEquals("198.18.0.10", Diagnostics.resolve("vpn-site.example", control, true)[0].getHostAddress());
            assertThrows(UnknownHostException.class, () -> Diagnostics.resolve("missing.example", control));
        }
    }

    @Test public void historyKeepsOnlySiteLinksNewestFirst() {
        // Completion keeps a result link only when it is on the checker site; any other link is
        // stored as "". Id 0 matches no entry and is ignored.
        HistoryStore history = new HistoryStore(RuntimeEnvironment.getApplication());
        long first = history.begin(new Target("a.example", true, "80, 443, 8080"), true, false);
        long second = history.begin(new Target("b.example", false, "22"), false, true);
        history.complete(first, "Ресурс ответил", "https://checker-service.example/checks/abc/");
        history.complete(second, "Проверка отменена", "https://elsewhere.example/checks/abc/");
        history.complete(0, "ignored", "");
        List<HistoryStore.Entry> rows = history.list();
        assertEquals("b.example", rows.get(0).target);
        assertEquals("", rows.get(0).resultUrl);
        // For a web target the site ports 80 and 443 are dropped, so "80, 443, 8080" is stored as
        // "8080".
        assertEquals("8080", rows.get(1).ports);
        assertTrue(rows.get(1).web && rows.get(1).ping && !rows.get(1).lists);
        assertEquals("https://checker-service.example/checks/abc/", rows.get(1).resultUrl);
        // safeResultUrl returns "" for each case here: no trailing slash, plain http, an explicit
        // port, a query, a fragment, user info, and null.
        for (String url : new String[]{"https://checker-service.example/checks/abc", "http://checker-service.example/checks/abc/", "https://checker-service.example:8443/checks/abc/",
                "https://checker-service.example/checks/abc/?q", "https://checker-service.example/checks/abc/#f", "https://u@checker-service.example/checks/abc/", null})
            assertEquals(String.valueOf(url), "", HistoryStore.safeResultUrl(url));
    }

    @Test public void publicListsMatchDomainsSubdomainsAndRanges() throws Exception {
        InetAddress[] addresses = {InetAddress.getByName("198.51.100.10"), InetAddress.getByName("2001:db8::5")};
        // Domain entries are trimmed, compared without case and match subdomains at a label
        // boundary, so badexample.org misses. "*.example.org" also matches the bare domain, while
        // comment lines and blank entries match nothing.
        assertTrue(PublicLists.matches(" Example.org ", "domain", "a.example.org", addresses));
        assertTrue(PublicLists.matches("*.example.org", "domain", "example.org", addresses));
        assertFalse(PublicLists.matches("example.org", "domain", "badexample.org", addresses));
        assertFalse(PublicLists.matches("# example.org", "domain", "example.org", addresses));
        assertFalse(PublicLists.matches("  ", "domain", "example.org", addresses));
        // IP entries are CIDR ranges matched within each address family. IPv6 is case-insensitive,
        // and text that is not an address, or an address followed by a note, matches nothing.
        assertTrue(PublicLists.matches("198.51.100.0/24", "ip", "x", addresses));
        assertTrue(PublicLists.matches("2001:DB8::/32", "ip", "x", addresses));
        assertFalse(PublicLists.matches("198.51.101.0/24", "ip", "x", addresses));
        assertFalse(PublicLists.matches("deadbeef.cafe", "ip", "x", addresses));
        assertFalse(PublicLists.matches("198.51.100.10 # note", "ip", "x", addresses));
    }

    /**
     * Five providers with missing or null fields and mixed-case names, used to check the filter
     * defaults, missing-value ordering and tie breaks.
     */
    private static JSONArray providers() throws Exception {
        return new JSONArray("[{\"name\":\"Item10\",\"asn\":3,\"country\":\" de\",\"verdict\":\"good\",\"sample\":40,\"score\":70,\"availability\":null,\"list_share\":5},"
                + "{\"name\":\"item2\",\"asn\":2,\"country\":\"NL\",\"verdict\":\"recommended\",\"sample\":40,\"score\":70,\"availability\":99,\"list_share\":null},"
                + "{\"name\":\"Local\",\"asn\":1,\"country\":\"RU\",\"verdict\":\"good\",\"sample\":100,\"score\":90,\"availability\":95,\"list_share\":0},"
                + "{\"name\":\"Cdn\",\"asn\":4,\"country\":\"US\",\"verdict\":\"average\",\"sample\":3,\"cdn\":true},"
                + "{\"name\":\"Owned\",\"asn\":64500,\"country\":\"RU\",\"foreign_owner\":true,\"is_hosting\":true,\"sample\":9,\"score\":null}]");
    }

    private static String names(List<JSONObject> rows) {
        StringBuilder out = new StringBuilder();
        for (JSONObject row : rows) out.append(row.optString("name")).append(' ');
        return out.toString().trim();
    }

    @Test public void ratingFiltersSelectEachWay() throws Exception {
        RatingFilters filters = new RatingFilters();
        // By default Local (RU, no foreign owner) and Cdn (marked cdn) drop out. Clearing
        // foreignOnly brings back Local, and clearing hostingOnly brings back Cdn.
        assertEquals("item2 Item10 Owned", names(filters.apply(providers())));
        filters.foreignOnly = false;
        assertEquals("Local item2 Item10 Owned", names(filters.apply(providers())));
        filters.hostingOnly = false;
        assertEquals("Local item2 Item10 Owned Cdn", names(filters.apply(providers())));
        // A query of "as64500" or " 64500 " matches the AS number after trimming.
        filters.query = "as64500";
        assertEquals("Owned", names(filters.apply(providers())));
        filters.query = " 64500 ";
        assertEquals("Owned", names(filters.apply(providers())));
        filters.query = "";
        // The country filter "DE" matches the row stored as " de".
        filters.country = "DE";
        assertEquals("Item10", names(filters.apply(providers())));
        filters.country = "";
        filters.verdict = "good";
        filters.minimum = 50;
        // Only Local passes here, so minimum 50 excludes Item10 even though both are rated good.
        assertEquals("Local", names(filters.apply(providers())));
        assertEquals(2, filters.activeCount());
        assertEquals("Мало данных", RatingFilters.verdictLabel(""));
        assertEquals("Хороший выбор", RatingFilters.verdictLabel("good"));
        // The countries are trimmed, uppercased, deduplicated and sorted, with "" first.
        assertArrayEquals(new String[]{"", "DE", "NL", "RU", "US"}, RatingFilters.countries(providers()));
    }

    @Test public void ratingSortsPutMissingValuesLastAndBreakTies() throws Exception {
        RatingFilters filters = new RatingFilters();
        filters.foreignOnly = false; filters.hostingOnly = false;
        // For score and sample, equal values (item2 and Item10 at 70 and 40) put item2 first by
        // natural name order. Rows without a value come last. The lists sort puts 0 before 5, so a
        // lower share ranks higher.
        String[][] expected = {{"score", "Local item2 Item10 Owned Cdn"}, {"availability", "item2 Local Item10 Owned Cdn"},
                {"lists", "Local Item10 item2 Owned Cdn"}, {"sample", "Local item2 Item10 Owned Cdn"}, {"name", "Cdn item2 Item10 Local Owned"}};
        for (String[] sort : expected) { filters.sort = sort[0]; assertEquals(sort[0], sort[1], names(filters.apply(providers()))); }
        // Digit runs are compared as numbers, ignoring leading zeros and case, and a prefix sorts
        // before the longer string. Runs too long for a long still compare by value: 20 digits
        // come before 21.
        assertTrue(RatingFilters.naturalCompare("item2", "item10") < 0);
        assertEquals(0, RatingFilters.naturalCompare("A01", "a1"));
        assertTrue(RatingFilters.naturalCompare("abc", "abcd") < 0);
        assertTrue(RatingFilters.naturalCompare("x99999999999999999999", "x100000000000000000000") < 0);
    }

    private static String release(String change, String with) {
        String good = "{\"schema_version\":1,\"package_name\":\"ru.alvitor.tspuchecker\",\"version_code\":12,\"version_name\":\"1.6.0-beta\","
                + "\"download_url\":\"https://updates.example/a.apk\",\"release_url\":\"https://updates.example/r/\",\"rustore_url\":\"https://www.rustore.ru/app\"}";
        // Replacing "" with "" leaves the text unchanged, so release("", "") is the valid release.
        return good.replace(change, with);
    }

    @Test public void releaseInfoIsCheckedFieldByField() throws Exception {
        ReleaseUpdates.Release release = ReleaseUpdates.parse(json(release("", "")));
        // newerThan compares version_code: 12 is newer than 11 but not newer than 12.
        assertTrue(release.newerThan(11) && !release.newerThan(12));
        assertEquals("https://www.rustore.ru/app", release.rustoreUrl);
        assertEquals("", ReleaseUpdates.parse(json(release("\"https://www.rustore.ru/app\"", "null"))).rustoreUrl);
        // Each change must be refused: another schema, another package, a fractional code, a code
        // beyond int range, a zero code, a version name of just "1", a download on another host,
        // and a look-alike store host.
        for (String[] change : new String[][]{{"\"schema_version\":1", "\"schema_version\":2"}, {"ru.alvitor.tspuchecker", "ru.other"}, {"12,", "12.5,"},
                {"12,", "2147483648,"}, {"12,", "0,"}, {"1.6.0-beta", "1"}, {"https://updates.example/a.apk", "https://evil.example/a.apk"},
                {"https://www.rustore.ru/app", "https://rustore.ru.evil.example/app"}})
            assertTrue(change[1], failure(() -> ReleaseUpdates.parse(json(release(change[0], change[1])))).startsWith("IOException"));
    }

    @Test public void networkTitleFollowsTransportPriority() {
        // Going by the titles, the flags read as Wi-Fi, cellular, Ethernet and VPN. Wi-Fi outranks
        // cellular, which outranks Ethernet, and a VPN is appended to the main transport or shown
        // alone. No flags means connected but untyped, and a null network means no connection.
        assertEquals("Wi-Fi", NetworkStatus.of(true, true, true, false).title);
        assertEquals("Мобильная сеть · VPN", NetworkStatus.of(false, true, true, true).title);
        assertEquals("Ethernet", NetworkStatus.of(false, false, true, false).title);
        assertEquals("VPN", NetworkStatus.of(false, false, false, true).title);
        assertEquals("Сеть подключена", NetworkStatus.of(false, false, false, false).title);
        assertEquals("Нет подключения", NetworkStatus.from(null).title);
    }

    @Test public void cancelClosesWhatIsTrackedAndTheDeadlineCancels() throws Exception {
        AtomicBoolean tracked = new AtomicBoolean(), released = new AtomicBoolean(), late = new AtomicBoolean();
        RunControl control = new RunControl();
        // Tracked closeables are closed on cancel. Released ones are not, and one tracked after
        // cancel is closed at once before Cancelled is thrown.
        control.track(() -> tracked.set(true));
        Closeable gone = () -> released.set(true);
        control.release(control.track(gone));
        control.cancel();
        assertTrue(tracked.get());
        assertFalse(released.get());
        assertThrows(RunControl.Cancelled.class, () -> control.track(() -> late.set(true)));
        assertTrue(late.get());
        assertThrows(RunControl.Cancelled.class, () -> control.pause(5000));
        control.close();
        // The argument is a deadline in milliseconds: check passes at first and throws once the
        // 100 ms have passed.
        try (RunControl deadline = new RunControl(100)) {
            deadline.check();
            Thread.sleep(400);
            assertThrows(RunControl.Cancelled.class, deadline::check);
        }
    }

    @Test public void catalogIsTakenWholeOrRefused() throws Exception {
        String item = "{\"name\":\"A\",\"group\":\"G\",\"url\":\"https://a.example/f.ico\"}";
        // A missing logo becomes "". One bad item (plain http or an empty name) or a wrong schema
        // rejects the whole catalog.
        assertEquals("", ServiceChecks.parseCatalog(json("{\"schema_version\":1,\"items\":[" + item + "]}")).get(0).logo);
        for (String bad : new String[]{"{\"schema_version\":2,\"items\":[" + item + "]}", "{\"schema_version\":1,\"items\":[" + item + "," + item.replace("https", "http") + "]}",
                "{\"schema_version\":1,\"items\":[" + item.replace("\"A\"", "\"\"") + "]}"})
            assertTrue(bad, failure(() -> ServiceChecks.parseCatalog(json(bad))).startsWith("IOException"));
        // An explicit 443 is accepted. Any other port, user info, a fragment, a space, an empty
        // host, an underscore in the host or a broken IPv6 literal is refused.
        assertEquals(443, ServiceChecks.safeUri("https://a.example:443/x").getPort());
        for (String bad : new String[]{"https://a.example:8443/", "https://u@a.example/", "https://a.example/#f", "https://a.example/a b", "https:///x", "https://bad_host/", "https://[::1/"})
            assertTrue(bad, failure(() -> ServiceChecks.safeUri(bad)).matches("(IOException|URISyntaxException|IllegalArgumentException).*"));
    }

    @Test public void rowsTakeTheMedianOfRepliesAndFastNeedsAllThree() {
        ServiceChecks.Row row = new ServiceChecks.Row(new ServiceChecks.Item("A", "https://a.example/", "G", ""));
        assertEquals(0, row.median());
        row.samples.add(new ServiceChecks.Sample(true, 120));
        row.samples.add(new ServiceChecks.Sample(true, 301));
        row.samples.add(new ServiceChecks.Sample(false, 0));
        // The median uses successful samples only: 120 and 301 average to 210.5, which rounds to
        // 211. With no samples it is 0.
        assertEquals(211, row.median());
        assertFalse(row.fast());
        row.samples.set(2, new ServiceChecks.Sample(true, 500));
        assertEquals(301, row.median());
        // fast needs all three samples to succeed. With 120, 301 and 500 the median is 301, while
        // with 120, 850 and 900 the median of 850 is too slow.
        assertTrue(row.fast());
        row.samples.set(2, new ServiceChecks.Sample(true, 900));
        row.samples.set(1, new ServiceChecks.Sample(true, 850));
        assertFalse(row.fast());
    }

    @Test public void serviceRunsSkipAThirdTryAfterTwoFailuresAndStop() throws Exception {
        ServiceChecks checks = new ServiceChecks();
        checks.catalog = control -> List.of(new ServiceChecks.Item("A", "https://a.example/", "G", ""), new ServiceChecks.Item("B", "https://b.example/", "G", ""));
        // A replies every time, so it gets three samples; B fails twice, so its third try is
        // skipped.
        checks.measure = (url, control) -> { if (url.contains("b.")) throw new IOException("down"); return new ServiceChecks.Sample(true, 100); };
        checks.start();
        for (int i = 0; i < 100 && checks.running; i++) Thread.sleep(50);
        List<ServiceChecks.Row> rows = checks.snapshot();
        assertEquals("Проверка завершена", checks.message);
        assertEquals(3, rows.get(0).samples.size());
        assertEquals(2, rows.get(1).samples.size());
        // The catalog now blocks for 10 s, so stop arrives while it is still loading and must
        // interrupt the pause.
        checks.catalog = control -> { control.pause(10_000); return ServiceChecks.defaults(); };
        checks.start();
        Thread.sleep(200);
        checks.stop();
        Thread.sleep(300);
        assertFalse(checks.running);
        assertEquals("Проверка остановлена", checks.message);
        for (ServiceChecks.Row row : checks.snapshot()) assertEquals("stopped", row.state);
    }

    @Test public void aBadTargetEndsTheServiceRunAndASecondRunIsRefused() {
        CheckerApp app = (CheckerApp) RuntimeEnvironment.getApplication();
        // With the target draft "bad host", CheckService ends the run in the error phase instead
        // of measuring.
        assertFalse(app.prepare(true));
        app.targetDraft = "bad host";
        org.robolectric.Robolectric.buildService(CheckService.class).create().startCommand(0, 1);
        assertEquals("error", app.phase);
        assertTrue(app.error.startsWith("Адрес указан неверно"));
        app.targetDraft = "open-site.example";
        assertTrue(app.prepare(false));
        // A second prepare is refused while the first run is still prepared, and restoring from
        // history is refused too.
        assertFalse(app.prepare(false));
        app.history.begin(new Target("open-site.example", true, ""), false, false);
        assertFalse(app.restore(app.history.list().get(0)));
        // Closes the run prepared above so it does not leak into later tests.
        app.control.close();
    }

    @Test public void restoreRefillsTheWizardFromHistory() {
        CheckerApp app = (CheckerApp) RuntimeEnvironment.getApplication();
        app.history.begin(new Target("Example.ORG", true, "80, 443, 8443"), false, true);
        assertTrue(app.restore(app.history.list().get(0)));
        // The host is lowercased. ping and lists come from the entry, and step index 2 is the
        // wizard's third step.
        assertEquals("example.org", app.targetDraft);
        assertEquals("80, 443, 8443", app.portsDraft);
        assertTrue(app.web && app.lists && !app.ping);
        assertEquals(2, app.wizardStep);
        assertEquals("idle", app.phase);
    }

    @Test public void targetParsesHostsAndPorts() {
        // The scheme, port, path, query and fragment are stripped and the host lowercased. Ports
        // split on commas, spaces and semicolons, duplicates are dropped, and 80 and 443 are kept
        // out of extraPorts, so ports() gives 80, 443, 8080, 22.
        Target web = new Target(" HTTPS://Example.COM:8443/path?q#f ", true, "80, 443, 8080 8080;22");
        assertEquals("example.com", web.host);
        assertEquals(List.of(8080, 22), web.extraPorts);
        assertEquals(List.of(80, 443, 8080, 22), web.ports());
        Target server = new Target("[2001:DB8::1]", false, "443");
        assertEquals("2001:db8::1", server.host);
        assertEquals(List.of(443), server.ports());
        // An IDN host becomes punycode with its trailing dot removed.
        assertEquals("xn--e1afmkfd.xn--p1ai", Target.host("пример.рф."));
        assertEquals("198.51.100.10", Target.host("198.51.100.10:8080"));
        for (String[] bad : new String[][]{{"", "80"}, {"ftp://example.com", "80"}, {"bad host", "80"}, {"-bad.example", "80"}, {"zz::1", "80"},
                {"example.com:http", "80"}, {"example.com", "70000"}, {"example.com", "http"}, {"example.com", " "}})
            assertThrows(bad[0] + " " + bad[1], IllegalArgumentException.class, () -> new Target(bad[0], false, bad[1]));
        // The site draft always starts with "80, 443" and appends any extra ports.
        assertEquals("80, 443", Target.sitePortDraft(""));
        assertEquals("80, 443, 8080", Target.sitePortDraft("8080"));
    }

    @Test public void onlyPublicAddressesPassAndRangesMatchByFamily() throws Exception {
        for (String address : new String[]{"8.8.8.8", "198.51.100.10", "2001:db8::1"}) assertTrue(address, Target.isPublic(InetAddress.getByName(address)));
        for (String address : new String[]{"0.1.2.3", "10.0.0.1", "100.64.0.1", "127.0.0.1", "169.254.1.1", "172.16.0.1", "192.0.0.8", "192.168.1.1",
                "198.19.255.255", "224.0.0.1", "240.0.0.1", "::", "::1", "fe80::1", "fd00::1", "ff02::1"})
            assertFalse(address, Target.isPublic(InetAddress.getByName(address)));
        InetAddress address = InetAddress.getByName("198.51.100.10");
        assertTrue(Target.inCidr(address, "198.51.100.0/24"));
        assertTrue(Target.inCidr(address, "198.51.100.10"));
        assertTrue(Target.inCidr(address, "0.0.0.0/0"));
        for (String range : new String[]{"198.51.101.0/24", "198.51.100.11", "::/0", "198.51.100.0/33", "198.51.100.0/x", "example.org"})
            assertFalse(range, Target.inCidr(address, range));
    }

    @Test public void updateLinksStayOnTheirSites() throws Exception {
        // Release links must be https on the updates host, without port, user info or fragment.
        // The store flag instead accepts rustore.ru and its subdomains in any case, but not
        // look-alike hosts.
        assertEquals("https://updates.example/a.apk", UpdateLinks.validate("https://updates.example/a.apk", false));
        UpdateLinks.validate("https://rustore.ru/app", true);
        UpdateLinks.validate("https://apps.RuStore.ru/app", true);
        for (String[] bad : new String[][]{{"http://updates.example/a", ""}, {"https://updates.example:443/a", ""}, {"https://u@updates.example/a", ""},
                {"https://updates.example/a#f", ""}, {"https://updates.example.evil/a", ""}, {"https://rustore.ru/app", ""},
                {"https://updates.example/a", "rustore"}, {"https://notrustore.ru/", "rustore"}, {"https://rustore.ru.evil.example/", "rustore"}})
            assertThrows(bad[0], IOException.class, () -> UpdateLinks.validate(bad[0], !bad[1].isEmpty()));
        assertEquals("https://rustore.ru/app", UpdateLinks.view("https://rustore.ru/app").getDataString());
    }

    private static void settled(VpnIpStatus status) throws InterruptedException {
        // Polls for up to 200 × 50 ms, which is 10 s, until the lookup finishes.
        for (int i = 0; i < 200 && status.loading; i++) Thread.sleep(50);
    }

    @Test public void vpnNoteNamesEachCase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Device device = new Device();
        VpnIpStatus status = new VpnIpStatus();
        device.network("none");
        status.refresh(manager, true);
        assertEquals("Нет подключения к сети.", status.note());
        device.network("wifi");
        status.refresh(manager, false);
        settled(status);
        assertEquals("127.0.0.1", status.original.value);
        assertTrue(status.note().startsWith("VPN выключен"));
        // A second refresh with false on an unchanged network keeps the same revision.
        long revision = status.revision;
        status.refresh(manager, false);
        assertEquals(revision, status.revision);
        device.network("wifi+vpn");
        status.refresh(manager, false);
        settled(status);
        assertTrue(status.note().startsWith("VPN включён, но адрес не изменился"));
        // Setting a different original address makes the note say that sites see the VPN address.
        status.original = new VpnIpStatus.Address("198.51.100.7");
        assertTrue(status.note().startsWith("VPN включён: сайты видят адрес VPN"));
        status.original = null;
        assertTrue(status.note().contains("узнайте IP без VPN"));
        // An empty trust store makes every HTTPS handshake fail, so the lookup ends in the "could
        // not determine IP" note. The finally restores the default factory for other tests.
        TrustManagerFactory nobody = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        empty.load(null, null);
        nobody.init(empty);
        SSLContext untrusting = SSLContext.getInstance("TLS");
        untrusting.init(null, nobody.getTrustManagers(), null);
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.getSocketFactory());
        try {
            status.refresh(manager, true);
            settled(status);
        } finally { HttpsURLConnection.setDefaultSSLSocketFactory(saved); }
        assertTrue(status.note().startsWith("Не удалось определить IP"));
    }
}
