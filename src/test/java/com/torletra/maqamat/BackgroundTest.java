/*
 * Checks the top-up and the update check that WorkManager runs at launch. Preferences are written
 * before launch so the first run sees them. pass then moves the clock past the next period, and
 * waitFor holds until the top-up is enqueued again.
 */
package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;

/** The top-up WorkManager runs every twelve hours, and the update check. */
public class BackgroundTest extends AppTest {

    @Test
    public void theTopUpExtendsTheAdhanListRestampsItAndWarnsOnceWhenNotSynced() throws Exception {
        app = new App();
        c = app.context;
        long now = App.now(), day = Topup.DAY;
        // One item an hour old, a recipe for two prayers and a last sync eleven days back set up
        // the stale case.
        AdhanAlarm.prefs(c).edit()
            .putString("items", "[{\"at\":" + (now - 3_600_000) + ",\"title\":\"حان الآن موعد صلاة الفجر\"}]")
            .putString("recipe", "{\"prayers\":[{\"i\":0,\"name\":\"الفجر\",\"channel\":\"adhan_a1\"},"
                + "{\"i\":4,\"name\":\"العشاء\",\"channel\":\"adhan_a2\"}],\"city\":\"القاهرة\"}")
            .putBoolean("any", true).putLong("synced", now - 11 * day).commit();
        app.launch(new Intent(Intent.ACTION_MAIN));
        JSONArray items = new JSONArray(AdhanAlarm.prefs(c).getString("items", ""));
        assertTrue(items.length() >= 39);
        assertTrue(items.getJSONObject(0).getString("title").startsWith("حان الآن موعد صلاة "));
        // The list is expected to reach past nineteen days, with its earliest item armed as the
        // next alarm.
        assertTrue(items.getJSONObject(items.length() - 1).getLong("at") > now + 19 * day);
        assertEquals(items.getJSONObject(0).getLong("at"),
            shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("افتح مقامات النور لتجديد التنبيهات", title(note(703)));
        // Cancelled so that its absence after the next run shows the warning is not posted again.
        nm().cancel(703);
        pass(Duration.ofHours(13)); // WorkManager runs it again
        App.waitFor(app::toppedUp);
        assertTrue(app.toppedUp());
        assertNull(note(703));
    }

    @Test
    public void anOptedInUpdateCheckTellsOfANewerVersionOnce() {
        app = new App();
        c = app.context;
        Widgets.prefs(c).edit().putBoolean("upd", true).commit();
        app.launch(new Intent(Intent.ACTION_MAIN));
        App.waitFor(() -> note(704) != null);
        assertNotNull(note(704));
        assertEquals("يوجد تحديث جديد للتطبيق", title(note(704)));
        assertEquals("https://site.example/update", shadowOf(note(704).contentIntent).getSavedIntent().getDataString());
        assertEquals(24, Widgets.prefs(c).getInt("updTold", 0));
        nm().cancel(704);
        pass(Duration.ofHours(25)); // the top-up checks again
        App.waitFor(app::toppedUp);
        // An updLast within the last hour shows the later run checked again without posting 704 a
        // second time.
        assertTrue(Widgets.prefs(c).getLong("updLast", 0) > App.now() - 3_600_000);
        assertNull(note(704));
    }
}
