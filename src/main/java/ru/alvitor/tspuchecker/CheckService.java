/*
 * Runs a network check as a foreground service. Each start command either cancels the current run,
 * or posts an ongoing low-importance notification with open and cancel actions and then asks
 * CheckerApp to prepare and execute a run on its worker thread. The service stops itself when
 * execute's callback fires, when prepare refuses while no run is active, or when an
 * IllegalArgumentException escapes. Timeout and destruction both cancel any active run.
 */
package ru.alvitor.tspuchecker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CheckService extends Service {
  static final String CANCEL = "ru.alvitor.tspuchecker.CANCEL";

  @Override
  public void onCreate() {
    super.onCreate();
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("checks", "Проверка сети", NotificationManager.IMPORTANCE_LOW));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    var app = (CheckerApp) getApplication();
    // A cancel intent, such as one from the notification's own action, only signals the active run
    // and posts no notification.
    if (intent != null && CANCEL.equals(intent.getAction())) {
      app.cancel();
      return START_NOT_STICKY;
    }
    var open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    var cancel = PendingIntent.getService(this, 1, new Intent(this, CheckService.class).setAction(CANCEL), PendingIntent.FLAG_IMMUTABLE);
    var notification = new Notification.Builder(this, "checks").setSmallIcon(R.drawable.ic_logo_mono).setContentTitle("ТСПУ-чекер").setContentText("Проверка сети и отправка результата").setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null, "Отменить", cancel).build()).build();
    startForeground(1, notification);
    // The intent may be null, so a missing intent counts as a fresh run rather than a retry.
    var retry = intent != null && intent.getBooleanExtra("retry", false);
    try {
      if (!app.prepare(retry)) {
        // When prepare refuses because a run is already going, the service stays alive for that
        // run. For the other refusals (update required, nothing to resend), it stops.
        if (!app.phase.equals("running")) stopSelf();
        return START_NOT_STICKY;
      }
      app.execute(retry, () -> {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      });
    } catch (IllegalArgumentException error) {
      app.phase = "error";
      app.error = error.getMessage();
      app.revision++;
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int id, int type) {
    ((CheckerApp) getApplication()).cancel();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    ((CheckerApp) getApplication()).cancel();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
