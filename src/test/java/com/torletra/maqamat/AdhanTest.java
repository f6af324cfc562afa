/*
 * Drives the adhan plugin end to end. Each test launches a fresh App, calls MaqamatAdhan through
 * the bridge as the page would, moves the clock with App.alarm or pass, then checks the shadow
 * notification and alarm managers, the started activities and the services App tracks. App sets
 * the alarm volume to 5 and makes each recording last one second, and the timing checks rely on
 * both.
 */
package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** MaqamatAdhan: the adhan list, its ring and screen, quiet mode, recitations, health. */
public class AdhanTest extends AppTest {

    /**
     * Wraps one item, always on channel adhan_a2, into a set call; opts goes in as raw JSON, so
     * callers pass "{}" or an object such as {"quiet":5}.
     */
    private String set(long at, String title, String opts) {
        return call("MaqamatAdhan", "set", "{\"items\":[{\"at\":" + at + ",\"title\":\"" + title
            + "\",\"body\":\"القاهرة\",\"channel\":\"adhan_a2\"}],\"opts\":" + opts + "}");
    }

    @Test
    public void setArmsTheAlarmWhichRingsThroughTheService() {
        launch();
        long at = App.now() + 60_000;
        assertTrue(set(at, "حان الآن موعد صلاة الظهر", "{}").contains("\"success\":true"));
        // The alarm is armed for the item's exact time, and App.alarm moves the clock there before
        // firing it.
        assertEquals(at, shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(app.alarm());
        assertTrue(app.running.containsKey(AdhanService.class.getName()));
        Notification n = note(701);
        assertEquals("حان الآن موعد صلاة الظهر", title(n));
        assertEquals("إيقاف الأذان", n.actions[0].title);
        pass(Duration.ofSeconds(2)); // the one-second adhan ends, and the service with it
        assertFalse(app.running.containsKey(AdhanService.class.getName()));
        assertNull(note(701));
    }

    @Test
    public void testRingsTenSecondsOnAndFallsBackToTheChannelNotificationWhenSilent() {
        launch();
        // With alarm volume 0, the test expects no service to remain running, while the
        // notification still uses the requested channel and carries a full-screen intent.
        c.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        long at = App.now() + 10_000;
        call("MaqamatAdhan", "test", "{\"channel\":\"adhan_a3\"}");
        assertTrue(app.alarm());
        assertEquals(at, App.now(), 50);
        Notification n = note(701);
        assertEquals("تجربة شاشة الأذان", title(n));
        assertEquals("adhan_a3", n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        assertTrue(app.running.isEmpty());
    }

    @Test
    public void theScreenShowsTheHeadlineAndItsStopButtonStopsTheAdhan() {
        launch();
        set(App.now() + 60_000, "حان الآن موعد صلاة المغرب", "{}");
        app.alarm();
        // Builds the screen from the intent inside the notification's full-screen PendingIntent,
        // as the system would open it.
        AdhanActivity screen = Robolectric.buildActivity(AdhanActivity.class,
            shadowOf(note(701).fullScreenIntent).getSavedIntent()).setup().get();
        // The screen's headline is expected in different wording from the title passed to set.
        assertEquals("حان الآن وقت صلاة المغرب", text(screen, R.id.adhan_title));
        assertTrue(text(screen, R.id.adhan_hijri).endsWith(" هـ"));
        screen.findViewById(R.id.adhan_stop).performClick();
        app.settle();
        assertTrue(screen.isFinishing());
        assertTrue(app.running.isEmpty());
        assertNull(note(701));
    }

    private static String text(AdhanActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void quietModeFollowsAPrayersAdhanAndRestoresTheFilter() {
        launch();
        shadowOf(nm()).setNotificationPolicyAccessGranted(true);
        // quietStatus is expected to report allowed once policy access has been granted.
        assertTrue(call("MaqamatAdhan", "quietStatus", "{}").contains("{\"allowed\":true}"));
        set(App.now() + 60_000, "حان الآن موعد صلاة العصر", "{\"quiet\":5}");
        app.alarm(); // the adhan
        app.alarm(); // quiet mode, 23 s later
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm().getCurrentInterruptionFilter());
        long on = App.now();
        app.alarm();
        // quiet 5 means five minutes: the filter is expected back at all 300000 ms after it went
        // to priority, within 50 ms.
        assertEquals(5 * 60_000, App.now() - on, 50);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm().getCurrentInterruptionFilter());
        call("MaqamatAdhan", "quietAllow", "{}");
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().getAction());
    }

    @Test
    public void fetchMakesTheRecitationASoundAndItsChannel() throws Exception {
        launch();
        // The expected sound is the content URI of the first media row inserted.
        Uri row = Uri.parse("content://media/external_primary/audio/media/1");
        assertTrue(call("MaqamatAdhan", "fetch", "{\"id\":\"a107\"}").contains("\"success\":true"));
        assertEquals(row, nm().getNotificationChannel("adhan_a107").getSound());
        // a100 is outside the accepted ids, so no channel appears and only a107's insert is
        // recorded.
        assertTrue(call("MaqamatAdhan", "fetch", "{\"id\":\"a100\"}").contains("id: a101..a199"));
        assertNull(nm().getNotificationChannel("adhan_a100"));
        assertEquals(1, shadowOf(c.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void healthReportsAndOpenShowsTheSettingsAskedFor() {
        launch();
        // A channel at IMPORTANCE_NONE is expected under muted by its name, and alarmVolume 5
        // comes from App's constructor.
        nm().createNotificationChannel(new NotificationChannel("adhan_a2", "صوت ٢", NotificationManager.IMPORTANCE_NONE));
        String health = call("MaqamatAdhan", "health", "{}");
        assertTrue(health, health.contains("\"muted\":[\"صوت ٢\"]") && health.contains("\"alarmVolume\":5")
            && health.contains("\"notifications\":true"));
        call("MaqamatAdhan", "open", "{\"what\":\"battery\"}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
    }

    @Test
    public void statusReportsThePermissionsAndAllowOpensTheirSettings() {
        launch();
        String status = call("MaqamatAdhan", "status", "{}");
        // Under Robolectric, neither full-screen intents nor overlays are expected to be granted.
        assertTrue(status, status.contains("{\"fullScreen\":false,\"overlayBuild\":true,\"overlay\":false}"));
        call("MaqamatAdhan", "allow", "{}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started().getAction());
        call("MaqamatAdhan", "allowOverlay", "{}");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().getAction());
    }
}
