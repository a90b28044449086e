/*
 * Holds the app-wide state of one check at a time and does the work on a single background thread.
 * prepare runs under the lock and either snapshots the drafts into a new Target or keeps the
 * previous report for a retry. It then marks the phase running and creates a fresh RunControl.
 * execute then preflights the site API, runs Diagnostics, builds and publishes the payload, and
 * records the outcome in HistoryStore. When the server rejects this build, that is stored in
 * preferences and blocks new runs until a later compatibility check clears it.
 */
package ru.alvitor.tspuchecker;

import android.app.Application;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CheckerApp extends Application {
  final ServiceChecks services = new ServiceChecks();
  final VpnIpStatus vpnIp = new VpnIpStatus();
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  final ArrayList<String> log = new ArrayList<>();
  HistoryStore history;

  ClientApi api = new ClientApi();
  volatile String phase = "idle";
  volatile String stage = "";
  volatile String error = "";
  volatile long revision;
  volatile RunControl control;
  volatile Diagnostics.Report report;
  Target target;
  volatile JSONObject receipt;
  volatile int totalUnits;
  volatile int completedUnits;
  volatile boolean submitting;
  volatile ReleaseUpdates.Release pendingRelease;
  volatile boolean updateRequired;
  volatile boolean checkingCompatibility;
  private long lastCompatibilityCheck;

  String targetDraft = "";
  String portsDraft = "80, 443";
  boolean web = true;
  boolean ping;
  boolean lists;
  /**
   * These copies of ping and lists are taken only in prepare for a fresh run. Edits made during a
   * run, or before a retry, therefore don't change what was measured.
   */
  private boolean runPing;
  private boolean runLists;
  String payload = "";
  private long historyId;
  int tab;
  int wizardStep;

  @Override
  public void onCreate() {
    super.onCreate();
    history = new HistoryStore(this);
    // A run is blocked only when the stored version equals this build's VERSION_CODE, so a newer
    // build with a different code starts unblocked.
    updateRequired = getSharedPreferences("compatibility", MODE_PRIVATE).getInt("blocked_version", 0) == BuildConfig.VERSION_CODE;
    if (updateRequired) phase = "update";
  }

  void requireUpdate() {
    updateRequired = true;
    getSharedPreferences("compatibility", MODE_PRIVATE).edit().putInt("blocked_version", BuildConfig.VERSION_CODE).apply();
    error = new ClientApi.UpdateRequired().getMessage();
    stage = "";
    phase = "update";
    revision++;
  }

  synchronized void refreshCompatibility(boolean force) {
    // elapsedRealtime counts time since boot, so the interval below is unaffected by wall-clock
    // changes.
    long checkedAt = SystemClock.elapsedRealtime();
    // Unforced checks run at most once every five minutes
    if (checkingCompatibility || phase.equals("running") || !force && lastCompatibilityCheck != 0 && checkedAt - lastCompatibilityCheck < 300000) return;
    checkingCompatibility = true;
    lastCompatibilityCheck = checkedAt;
    if (updateRequired) stage("Проверяем совместимость…");
    worker.execute(() -> {
      try (var token = new RunControl()) {
        api.preflight(token);
        if (updateRequired) {
          updateRequired = false;
          getSharedPreferences("compatibility", MODE_PRIVATE).edit().remove("blocked_version").apply();
          if (phase.equals("update")) { error = ""; phase = "idle"; revision++; }
        }
      } catch (ClientApi.UpdateRequired required) {
        requireUpdate();
      } catch (Exception exception) {
        // Any failure other than UpdateRequired leaves the block as it was. The stage text changes
        // only if the app is blocked.
        if (updateRequired) stage("Нет ответа от сайта. Попробуйте позже.");
      } finally { checkingCompatibility = false; revision++; }
    });
  }

  /**
   * Only the first 400 log lines are kept, and later lines are dropped.
   */
  synchronized void log(String text) { if (log.size() < 400) log.add(text); }
  synchronized String details() { return String.join("\n", log); }
  void stage(String text) { stage = text; revision++; }
  /**
   * control is read once into a local, so a run finishing concurrently and nulling the field
   * cannot turn the call into a null dereference.
   */
  void cancel() { var active = control; if (active != null) { stage("Отмена проверки"); active.cancel(); } }

  synchronized boolean prepare(boolean retry) {
    if (phase.equals("running") || updateRequired) return false;
    if (!retry) {
      target = new Target(targetDraft, web, portsDraft);
      report = null;
      receipt = null;
      payload = "";
      log.clear();
      historyId = 0;
      runPing = ping;
      runLists = lists;
    } else if (report == null || payload.isEmpty()) return false;
    // A retry starts in the submitting state because it skips measuring and goes straight to
    // publishing.
    phase = "running"; error = ""; completedUnits = 0; totalUnits = 0; submitting = retry; control = new RunControl(); stage("Подключение к сайту");
    return true;
  }

  void execute(boolean retry, Runnable finished) {
    worker.execute(() -> {
      try (var active = control) {
        // On a retry, historyId is still set from the first attempt, so the same history entry is
        // completed rather than a new one begun.
        if (historyId == 0) historyId = history.begin(target, runPing, runLists);
        api.preflight(active);
        if (!retry) {
          report = new Diagnostics(active, new Diagnostics.Observer() {
            @Override public void stage(String text) { CheckerApp.this.stage(text); }
            @Override public void log(String text) { CheckerApp.this.log(text); }
            @Override public void progress(int done, int total) { completedUnits = done; totalUnits = total; revision++; }
          }).run(target, runPing, runLists);
          payload = api.payload(target, report.measurements, report.checkedAt).toString();
        } else if (Instant.parse(report.checkedAt).isBefore(Instant.now().minusSeconds(840))) {
          // Measurements older than 14 minutes are not resubmitted
          throw new IOException("Измерение устарело. Запустите новую проверку.");
        }
        submitting = true; revision++;
        receipt = api.publish(payload, active, this::stage);
        history.complete(historyId, report.available ? "Ресурс ответил" : "Проверка завершена: изучите результаты", receipt.optString("target_url"));
        phase = "done"; stage("Проверка завершена");
      } catch (ClientApi.UpdateRequired required) {
        saveHistoryOutcome("Требуется обновление приложения");
        requireUpdate();
      } catch (Exception exception) {
        // The saved outcome depends on how far the run got. For example, a publish failure after
        // Diagnostics returned leaves report non-null, so the outcome says the measurements were
        // done but not sent.
        saveHistoryOutcome(exception instanceof RunControl.Cancelled ? "Проверка отменена" : report == null ? "Проверка не завершена" : "Измерения выполнены, результат не отправлен");
        error = exception instanceof RunControl.Cancelled ? "Проверка отменена." : exception.getMessage();
        // An exception without a usable message falls back to a generic no-connection text.
        if (error == null || error.isBlank()) error = "Нет связи. Проверьте подключение и повторите попытку.";
        phase = "error"; revision++;
      } finally {
        // Clearing control makes cancel a no-op once the run is over. finished then lets the
        // service stop.
        control = null;
        finished.run();
      }
    });
  }

  private void saveHistoryOutcome(String outcome) {
    // A failure while writing history is swallowed, so the caller still sets its own error or
    // update state.
    try { history.complete(historyId, outcome, ""); } catch (RuntimeException ignored) {}
  }

  synchronized boolean restore(HistoryStore.Entry entry) {
    if (phase.equals("running") || updateRequired) return false;
    var restored = new Target(entry.target, entry.web, entry.ports);
    targetDraft = restored.host;
    // For web targets, the stored ports are turned back into draft text through
    // Target.sitePortDraft. Other targets keep the stored text as is.
    portsDraft = entry.web ? Target.sitePortDraft(entry.ports) : entry.ports;
    web = entry.web; ping = entry.ping; lists = entry.lists; target = restored;
    report = null; receipt = null; payload = ""; log.clear(); error = ""; stage = ""; historyId = 0;
    phase = "idle"; tab = 0; wizardStep = 2; revision++;
    return true;
  }
}
