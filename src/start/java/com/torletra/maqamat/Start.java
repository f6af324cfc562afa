/*
 * Replays a scripted session under Robolectric and reports the outcome on standard output. One App
 * at the real clock launches MainActivity, and that launch already waits for the top-up. Each
 * later step goes through App.call or App.alarm, which settle the loopers and services before the
 * next step. The final dumps read the shadows left after the last step.
 */
package com.torletra.maqamat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.Bridge;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start command: launches the app through MainActivity under Robolectric, then plays the
 * steps in the file named by -Dsteps, one a line: a JSON message as the page's script sends it,
 * posted into the bridge, or "alarm", which moves the clock to the earliest alarm and delivers
 * it. At the end it prints what Android holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class Start {

    @Test
    public void run() throws Exception {
        App app = new App();
        Bridge bridge = app.launch(new Intent(Intent.ACTION_MAIN)).getBridge();
        StringBuilder plugins = new StringBuilder();
        // getPlugin returns null for a plugin the bridge did not register, so the list names only
        // those of these four that were found.
        for (String p : new String[]{"MaqamatWidgets", "MaqamatAdhan", "MaqamatPlayer", "MaqamatBrowser"})
            if (bridge.getPlugin(p) != null) plugins.append(' ').append(p);
        System.out.println("launched " + shadowOf(bridge.getWebView()).getLastLoadedUrl()
            + ", plugins:" + plugins + ", top-up " + (app.toppedUp() ? "run, again in 12 h" : "not run"));
        for (String step : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (step.isBlank()) continue;
            // Any line that is not exactly "alarm" once trimmed is posted as a message, and the
            // printed reply is the last script the bridge evaluated.
            if (!step.trim().equals("alarm")) System.out.println("reply: " + app.call(step.trim()));
            else System.out.println(app.alarm() ? "alarm delivered at " + time(App.now()) : "no alarm");
        }
        for (StatusBarNotification s : app.context.getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            Notification n = s.getNotification();
            System.out.println("notification " + s.getId() + " [" + n.getChannelId() + "] "
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf(app.context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            System.out.println("alarm " + time(a.getTriggerAtMs()) + " "
                + shadowOf(a.operation).getSavedIntent().getAction());
        // Activities started through the application context and through MainActivity sit in
        // separate shadow queues, so both are drained.
        for (Intent i; (i = shadowOf(app.context).getNextStartedActivity()) != null; )
            System.out.println("activity " + i);
        for (Intent i; (i = shadowOf(app.main.get()).getNextStartedActivity()) != null; )
            System.out.println("activity " + i);
        // Lists only the services App still tracks as running after its last settle.
        for (String s : app.running.keySet()) System.out.println("service " + s);
    }

    private static String time(long ms) {
        return Instant.ofEpochMilli(ms).toString();
    }
}
