// Stand-in for the Android device: Robolectric starts the application and launcher activity that
// the manifest names, and this class does the rest of the device's part. It starts the services
// the app starts, keeps notifications and fires their actions, records opened links (the
// browser), shows dialogs and toasts, and sets the active network's transports. run() reads steps
// from the file named by -Dsteps (or standard input) and prints the screen after each:
//   tap ID|TEXT · type ID|"HINT" TEXT · press BUTTON-TEXT · wait SECONDS [UNTIL-TEXT] · back
//   network wifi|cellular|ethernet|vpn|wifi+vpn|...|none · action TITLE · screenshot FILE.png
package ru.alvitor.tspuchecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    MainActivity activity;
    private ServiceController<CheckService> service;
    private int startId;
    private String lastToast;

    @Test public void run() throws Exception {
        String file = System.getProperty("steps", "-");
        List<String> steps = file.equals("-") ? new BufferedReader(new InputStreamReader(System.in)).lines().toList() : Files.readAllLines(Path.of(file));
        start();
        System.out.println(screen("start"));
        for (String line : steps) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            step(line.trim());
            System.out.println(screen(line.trim()));
        }
    }

    Device start() {
        network("wifi");
        // Frames come only as settle moves the clock on, so the app's clock never runs ahead of
        // real time and its timeouts give the sites their real time to answer.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitSeconds(3);
        return this;
    }

    void step(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap" -> tap(rest);
            case "type" -> { String[] parts = rest.startsWith("\"") ? rest.substring(1).split("\" ?", 2) : rest.split(" ", 2); ((EditText) find(root(), parts[0])).setText(parts.length > 1 ? parts[1] : ""); }
            case "press" -> press(rest);
            case "wait" -> { String[] parts = rest.split(" ", 2); if (parts.length == 1) waitSeconds(Double.parseDouble(rest)); else waitFor(() -> shown().contains(parts[1]), Double.parseDouble(parts[0])); }
            // A shown dialog is dismissed outright here, while on an Android device the back key
            // leaves a dialog that is not cancelable on screen, so this step can close dialogs
            // that a user could not close with back.
            case "back" -> { if (dialog() != null) dialog().dismiss(); else activity.onBackPressed(); }
            case "network" -> network(rest);
            case "action" -> action(rest);
            case "screenshot" -> screenshot(rest);
            default -> throw new IllegalArgumentException("unknown step: " + line);
        }
        waitSeconds(0.3);
    }

    /**
     * The view with that id name, else the first shown one whose text or hint is that text; the tap
     * goes to it or its nearest clickable parent.
     */
    void tap(String target) {
        // The click is made with performClick, which fires the listener without the enabled check
        // that a touch on an Android device goes through, so a disabled view or button still
        // reacts here.
        View view = find(root(), target);
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View parent ? parent : null;
        if (view == null) throw new IllegalArgumentException("nothing to tap: " + target);
        view.performClick();
        waitSeconds(0.3);
    }

    void press(String text) {
        AlertDialog dialog = dialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
            if (dialog != null && dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(text)) { dialog.getButton(which).performClick(); settle(); return; }
        throw new IllegalArgumentException("no dialog button: " + text);
    }

    /**
     * Lets the main looper and the app's own threads run for that long, starting the services that
     * the app starts on the way.
     */
    void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do { settle(); sleep(); } while (System.nanoTime() < end);
    }

    boolean waitFor(BooleanSupplier condition, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) { if (System.nanoTime() > end) return false; settle(); sleep(); }
        // The screen follows the app on its next tick.
        waitSeconds(0.3);
        return true;
    }

    private static void sleep() { try { Thread.sleep(50); } catch (InterruptedException error) { Thread.currentThread().interrupt(); } }

    void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) startService(intent);
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
    }

    private void startService(Intent intent) {
        // Every started-service intent is delivered to one CheckService, whatever component it
        // names, whereas Android starts the service the intent names.
        if (service == null) service = Robolectric.buildService(CheckService.class, intent).create();
        else service.withIntent(intent);
        service.startCommand(0, ++startId);
    }

    void action(String title) {
        for (Notification notification : shadowOf(notifications()).getAllNotifications())
            if (notification.actions != null) for (Notification.Action action : notification.actions)
                if (action.title.toString().equals(title)) { startService(shadowOf(action.actionIntent).getSavedIntent()); settle(); return; }
        throw new IllegalArgumentException("no notification action: " + title);
    }

    /**
     * The active network as the device reports it: its transports, or none.
     */
    void network(String kind) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setDefaultNetworkActive(!kind.equals("none"));
        if (kind.equals("none")) return;
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (String transport : kind.split("\\+")) shadowOf(capabilities).addTransportType(switch (transport) {
            case "wifi" -> NetworkCapabilities.TRANSPORT_WIFI; case "cellular" -> NetworkCapabilities.TRANSPORT_CELLULAR;
            case "ethernet" -> NetworkCapabilities.TRANSPORT_ETHERNET; case "vpn" -> NetworkCapabilities.TRANSPORT_VPN;
            default -> throw new IllegalArgumentException("unknown transport: " + transport);
        });
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    void screenshot(String file) throws Exception {
        // Only the activity's window is drawn, so a dialog, toast or notification that a device's
        // screen shows on top of the activity is missing from the PNG.
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() { return dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView(); }

    static View find(View view, String target) {
        if (view.getId() > 0 && view.isShown() && target.equals(idName(view))) return view;
        if (view instanceof TextView text && view.isShown() && (text.getText().toString().equals(target) || text.getHint() != null && target.contentEquals(text.getHint()))) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), target);
            if (found != null) return found;
        }
        return null;
    }

    private static String idName(View view) {
        try { return view.getResources().getResourceEntryName(view.getId()); } catch (Exception error) { return null; }
    }

    private static NotificationManager notifications() { return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class); }

    /**
     * Every shown view's text with its id name.
     */
    String shown() {
        StringBuilder out = new StringBuilder();
        views(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * The shown views, then any dialog, a new toast, the notifications and the links opened since
     * the last screen.
     */
    String screen(String title) {
        StringBuilder out = new StringBuilder("=== " + title + "\n").append(shown());
        AlertDialog dialog = dialog();
        if (dialog != null) {
            out.append("--- диалог: ").append(shadowOf(dialog).getTitle()).append('\n').append(shadowOf(dialog).getMessage()).append('\n');
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE})
                if (dialog.getButton(which) != null && dialog.getButton(which).isShown()) out.append("[").append(dialog.getButton(which).getText()).append("] ");
            out.append('\n');
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) out.append("--- сообщение: ").append(toast).append('\n');
        lastToast = toast;
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            out.append("--- уведомление: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" · ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) for (Notification.Action action : notification.actions) out.append(" [").append(action.title).append(']');
            out.append('\n');
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(intent.getAction())) out.append("--- открыта ссылка: ").append(intent.getDataString()).append('\n');
        return out.toString();
    }

    private static void views(View view, StringBuilder out) {
        if (!view.isShown()) return;
        String id = view.getId() > 0 ? idName(view) : null;
        String prefix = id == null ? "" : "#" + id + " ";
        if (view instanceof CompoundButton box) out.append(prefix).append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
        else if (view instanceof EditText field) out.append(prefix).append("[поле] ").append(field.getText()).append('\n');
        else if (view instanceof TextView text && text.getText().length() > 0) out.append(prefix).append(text.getText()).append('\n');
        else if (view instanceof ProgressBar bar) out.append(prefix).append("[").append(bar.getProgress()).append('/').append(bar.getMax()).append("]\n");
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), out);
    }
}
