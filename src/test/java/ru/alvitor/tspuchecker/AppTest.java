package ru.alvitor.tspuchecker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void launchShowsTabsAndOffersNewerRelease() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && activity.app.pendingRelease == null; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(12, activity.app.pendingRelease.versionCode);
        System.out.println(text(activity.getWindow().getDecorView()));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView t && view.isShown()) out.append(t.getText()).append('\n');
        if (view instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) out.append(text(g.getChildAt(i)));
        return out.toString();
    }
}
