/*
 * Runs the app end to end on a simulated Device, with one job per test. Each test first calls
 * launched(), then taps wizard steps, tabs and dialog buttons by label. It then asserts on the
 * rendered screen text and on fields of the CheckerApp. Work that runs in the background is judged
 * through device.waitFor, which polls a condition against a limit in seconds, so an assertion only
 * runs once the phase or flag has settled.
 */
package ru.alvitor.tspuchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One test a job, run from the app's start against the stand-ins (stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit builds a new test instance for each method, so every test starts from its own fresh
     * Device.
     */
    private final Device device = new Device();

    /**
     * Starts the device and presses "Позже" on any dialog shown at launch, so later taps reach the
     * main screen. Returns the app object that the started activity holds.
     */
    private CheckerApp launched() {
        device.start();
        if (device.dialog() != null) device.press("Позже");
        return device.activity.app;
    }

    /**
     * Walks the three-step wizard: types the target on step 1, and on step 2 taps server_mode only
     * for a non-web check, because web mode is the state it starts in. Then it starts the run from
     * step 3.
     */
    private void check(String target, boolean web) throws Exception {
        device.step("type target " + target);
        device.tap("next");
        if (!web) device.tap("server_mode");
        device.tap("next");
        device.tap("start");
    }

    /**
     * Takes one screen snapshot, so all texts must be visible at the same moment. The failure
     * message carries the whole dump, so a miss shows what was rendered.
     */
    private void contains(String... texts) {
        String screen = device.screen("");
        for (String text : texts) assertTrue(text + " in\n" + screen, screen.contains(text));
    }

    @Test public void launchAsksBothSitesThenShowsTheTabs() {
        CheckerApp app = launched();
        // Both the compatibility check and the release lookup must finish before the first screen
        // is judged.
        assertTrue(device.waitFor(() -> !app.checkingCompatibility && app.pendingRelease != null, 10));
        assertEquals(12, app.pendingRelease.versionCode);
        assertEquals("idle", app.phase);
        contains("#wizard_step Шаг 1 из 3", "История", "Рейтинг", "Сервисы", "Инфо");
        assertFalse(device.screen("").contains("%"));
    }

    @Test public void webCheckIsMeasuredPublishedAndKept() throws Exception {
        CheckerApp app = launched();
        check("https://open-site.example/page", true);
        assertTrue(device.waitFor(() -> app.phase.equals("done"), 60));
        device.tap("open_results");
        // Opened links show up in the screen text as "открыта ссылка: <url>", so the published
        // result page is checked there.
        contains("Проверка завершена", "Ресурс ответил", "HTTPS\nHTTP 200", "открыта ссылка: https://checker-service.example/checks/");
        HistoryStore.Entry entry = app.history.list().get(0);
        assertEquals("open-site.example", entry.target);
        assertTrue(entry.resultUrl.startsWith("https://checker-service.example/checks/"));
        // A page that moves to a name that DNS does not know is unreachable; the run still ends.
        device.tap("new_check");
        // Here the target is a bare host with no scheme.
        check("moved-site.example", true);
        assertTrue(device.waitFor(() -> app.phase.equals("done"), 60));
        contains("Ресурс не ответил", "Переход: DNS не вернул публичный адрес.");
    }

    @Test public void cancelFromTheScreenAndFromTheNotification() throws Exception {
        CheckerApp app = launched();
        check("silent-site.example", false);
        // A server check against this host lingers in the TCP stage, which gives the cancel a
        // running probe to interrupt.
        assertTrue(device.waitFor(() -> app.stage.startsWith("TCP"), 20));
        device.tap("Отменить проверку");
        assertTrue(device.waitFor(() -> app.phase.equals("error"), 10));
        contains("Проверка отменена.");
        device.tap("new_check");
        check("silent-site.example", false);
        assertTrue(device.waitFor(() -> app.stage.startsWith("TCP"), 20));
        // The second cancel comes from the notification action rather than the screen button, and
        // it must end the same way.
        device.action("Отменить");
        assertTrue(device.waitFor(() -> app.phase.equals("error"), 10));
        assertEquals("Проверка отменена.", app.error);
        // The history summary is stored without the trailing period of the on-screen message.
        assertEquals("Проверка отменена", app.history.list().get(0).summary);
    }

    @Test public void resendAfterRefusalSendsTheSamePayload() throws Exception {
        CheckerApp app = launched();
        check("198.51.100.10", true);
        assertTrue(device.waitFor(() -> app.phase.equals("done"), 60));
        // After new_check the wizard keeps the previous draft, so the next three taps submit the
        // same address again and the site refuses it.
        device.tap("new_check");
        device.tap("next");
        device.tap("next");
        device.tap("start");
        assertTrue(device.waitFor(() -> app.phase.equals("error"), 60));
        contains("Этот адрес уже отправлен. Повторите отправку через");
        String payload = app.payload;
        // The refusal says how many seconds of the stand-in's window are left.
        device.waitSeconds(Integer.parseInt(app.error.replaceAll("\\D", "")));
        device.tap("Отправить ещё раз");
        assertTrue(device.waitFor(() -> app.phase.equals("done"), 30));
        // The retry must send the payload built for the refused attempt, not a rebuilt one.
        assertEquals(payload, app.payload);
    }

    @Test public void updateScreenLinksTheReleaseAndRetries() {
        CheckerApp app = launched();
        assertTrue(device.waitFor(() -> app.pendingRelease != null && !app.checkingCompatibility, 10));
        // Forces the update-required screen once startup has settled, so startup work cannot
        // replace it.
        app.requireUpdate();
        device.waitSeconds(0.5);
        contains("Нужно обновление", "новая версия ТСПУ-чекера");
        device.tap("update_website");
        device.tap("update_store");
        contains("открыта ссылка: https://updates.example/releases/1.6.0/", "открыта ссылка: https://www.rustore.ru/");
        // Retrying runs the compatibility check again; success returns to idle and clears
        // updateRequired.
        device.tap("update_retry");
        assertTrue(device.waitFor(() -> app.phase.equals("idle"), 15));
        assertFalse(app.updateRequired);
    }

    @Test public void historyOpensRepeatsDeletesAndClears() {
        CheckerApp app = launched();
        // begin returns the entry id that complete needs. The two booleans are ping and lists, as
        // the history rows read back in RulesTest show.
        long older = app.history.begin(new Target("open-site.example", true, "80, 443, 8080"), true, false);
        app.history.complete(older, "Ресурс ответил", "https://checker-service.example/checks/abc/");
        app.history.begin(new Target("198.51.100.10", false, "22, 8080"), false, true);
        device.tap("История");
        String screen = device.screen("");
        // The entry begun last must be listed first.
        assertTrue(screen.indexOf("198.51.100.10") < screen.indexOf("open-site.example"));
        contains("Сайт · порты 80, 443, 8080", "Сервер · порты 22, 8080");
        device.tap("Результат");
        contains("открыта ссылка: https://checker-service.example/checks/abc/");
        // Repeating a run switches to tab 0 and reopens the wizard on its last step, with lists
        // ticked and the ports refilled from that entry.
        device.tap("Повторить");
        assertEquals(0, app.tab);
        contains("Шаг 3 из 3", "#lists [x]");
        assertEquals("22, 8080", app.portsDraft);
        device.tap("История");
        // Deleting one row must leave exactly one of the two seeded entries.
        device.tap("Удалить");
        assertEquals(1, app.history.list().size());
        device.tap("Очистить историю");
        contains("Проверок пока нет.");
    }

    @Test public void ratingPagesThenLoadsAllForAFilter() throws Exception {
        launched();
        device.tap("Рейтинг");
        // The first page of ratings is partial, so a "load more" button appears.
        assertTrue(device.waitFor(() -> device.screen("").contains("Показать ещё"), 15));
        device.tap("Показать ещё");
        assertTrue(device.waitFor(() -> !device.screen("").contains("Загружаем"), 15));
        assertFalse(device.screen("").contains("Показать ещё"));
        // Tapping the filter label moves it from "Все оценки" to "Рекомендуем". The changed filter
        // then loads the full list, and only recommended rows remain.
        device.tap("Оценка: Все оценки");
        assertTrue(device.waitFor(() -> !device.screen("").contains("Загружаем"), 15));
        contains("Оценка: Рекомендуем", "· Рекомендуем");
        assertFalse(device.screen("").contains("· Хороший выбор"));
        // Typing into the search field narrows the list by name: 3 providers contain "Cloud".
        device.step("type \"Название, сайт или AS\" Cloud");
        contains("Провайдеров: 3", "Quartz Cloud");
        assertFalse(device.screen("").contains("Comet VPS"));
    }

    @Test public void vpnAddressIsComparedWithTheOneWithoutVpn() {
        CheckerApp app = launched();
        device.tap("Сервисы");
        // Without a VPN the app records the address seen on the plain network as the original.
        assertTrue(device.waitFor(() -> !app.vpnIp.loading && app.vpnIp.original != null, 15));
        contains("127.0.0.1", "VPN выключен");
        device.network("wifi+vpn");
        device.tap(app.getString(R.string.vpn_refresh_ip));
        assertTrue(device.waitFor(() -> !app.vpnIp.loading && app.vpnIp.current != null, 15));
        // The short wait lets the screen redraw after the state has changed.
        device.waitSeconds(0.5);
        contains("VPN включён, но адрес не изменился");
    }

    @Test public void serviceChecksRunTheCatalogAndStop() {
        CheckerApp app = launched();
        device.tap("Сервисы");
        device.tap("Начать проверку");
        assertTrue(device.waitFor(() -> !app.services.running, 60));
        device.waitSeconds(0.5);
        // The catalog holds 6 services and 3 of them answer.
        contains("Проверка завершена", "Открытый сайт", "Узел VPN", "Закрытый сайт", "Нет ответа", "Проверено: 6 из 6 · с ответом: 3");
        device.tap("Проверить ещё раз");
        // Stopping straight after a restart must be reported on screen.
        device.tap("Остановить");
        contains("Проверка остановлена");
    }

    @Test public void infoShowsVersionAndNetworkAndChecksForUpdates() {
        launched();
        // The network type is set before the Info tab opens, so the tab shows it at once.
        device.network("cellular");
        device.tap("Инфо");
        contains("Версия 1.5.2", "Мобильная сеть");
        device.tap("Проверить обновления");
        assertTrue(device.waitFor(() -> device.dialog() != null, 15));
        contains("Доступна версия 1.6.0");
    }
}
