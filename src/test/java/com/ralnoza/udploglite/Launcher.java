/*
 * Boots the app's launcher activity under Robolectric, presses the listener toggle, then for a set
 * time keeps running queued main-thread work and prints the log view whenever its text changes.
 * When time is up it prints the network, port and toggle fields.
 */
package com.ralnoza.udploglite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, with Robolectric as the host: opens the port, prints each new
 * log text for -Dlaunch.seconds seconds (60 by default), then prints the screen's fields.
 * Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launch intent rather than a fixed name, so whichever
        // activity is marked as launcher is the one started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        activity.findViewById(R.id.tglListener).performClick();
        System.out.println("Listening on port " + text(activity, R.id.txtPort));

        // Long.getLong reads the launch.seconds system property; the 1000L factor keeps the
        // product in long arithmetic.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 60);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Runs work queued on the main looper, so text posted to the views since the last pass
            // shows up before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            String log = text(activity, R.id.txtLog);
            if (!log.equals(shown)) {
                System.out.println("Log:\n" + log);
                shown = log;
            }
            Thread.sleep(100);
        }
        System.out.println("SSID: " + text(activity, R.id.txtSSID) + "  IP: " + text(activity, R.id.txtIP)
                + "  Port: " + text(activity, R.id.txtPort) + "  " + text(activity, R.id.tglListener));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
