/*
 * Checks that bad plugin options are refused with their exact message and leave nothing stored. It
 * also checks how spoken recordings behave when one is missing or when its alarm fires late.
 */
package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

/** The plugin calls' error paths, and the recordings' when the site or the clock fails them. */
public class ErrorsTest extends AppTest {

    /**
     * Joins n copies of item: list("{}", 3) gives [{},{},{}], and an n below 1 still yields one
     * copy.
     */
    private static String list(String item, int n) {
        StringBuilder s = new StringBuilder("[" + item);
        for (int i = 1; i < n; i++) s.append(',').append(item);
        return s + "]";
    }

    private void rejects(String plugin, String method, String options, String message) {
        String reply = call(plugin, method, options);
        // Both success false and the exact message must appear in the reply.
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("\"message\":\"" + message + "\""));
    }

    @Test
    public void eachPluginCallRejectsWhatItCannotTake() {
        launch();
        rejects("MaqamatAdhan", "set", "{}", "items: a list of at most 100");
        // 101 items is one over the limit, and the stored list stays empty afterwards.
        rejects("MaqamatAdhan", "set", "{\"items\":" + list("{}", 101) + "}", "items: a list of at most 100");
        assertEquals("[]", AdhanAlarm.prefs(c).getString("items", "[]"));
        rejects("MaqamatAdhan", "remind", "{}", "items: a list of at most 450");
        rejects("MaqamatAdhan", "say", "{\"items\":" + list("{}", 301) + "}", "items: a list of at most 300");
        // Both malformed items get the same message, and nothing is stored under says.
        rejects("MaqamatAdhan", "say", "{\"items\":[{\"at\":1,\"path\":\"say/1\"}]}", "items: {at, path}");
        rejects("MaqamatAdhan", "say", "{\"items\":[{\"at\":0,\"path\":\"say/001\"}]}", "items: {at, path}");
        assertFalse(AdhanAlarm.prefs(c).contains("says"));
        rejects("MaqamatAdhan", "fetch", "{\"id\":\"a1007\"}", "id: a101..a199");
        rejects("MaqamatAdhan", "fetch", "{\"id\":\"a108\"}", "download failed: not a recording");
        assertNull(nm().getNotificationChannel("adhan_a108"));
        assertTrue(shadowOf(c.getContentResolver()).getInsertStatements().isEmpty());
        rejects("MaqamatWidgets", "push", "{\"sebha\":{}}", "sebha and prayer are required");
        assertFalse(Widgets.prefs(c).contains("dhikr"));
        rejects("MaqamatBrowser", "open", "{\"url\":\"https://site.example/account/google\"}", "bad url");
    }

    @Test
    public void aMissingRecordingLeavesNothingAndALateBeatIsOnlyLogged() {
        launch();
        long at = App.now() + 60_000;
        call("MaqamatAdhan", "say", "{\"items\":[{\"at\":" + at + ",\"path\":\"say/003\"},{\"at\":" + at
            + ",\"path\":\"say/002\"}]}");
        // Both items share one beat; only say/002 is expected to download.
        File missing = SayCache.file(c, "say/003"), there = SayCache.file(c, "say/002");
        App.waitFor(() -> there.length() > 0);
        assertTrue(there.length() > 0);
        // The folder holds one file, so the missing recording left nothing behind.
        assertEquals(1, missing.getParentFile().list().length);
        pass(Duration.ofMinutes(5)); // the phone slept through the beat
        shadowOf(c.getSystemService(AlarmManager.class)).fireAlarm(
            shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        app.settle();
        // The beat was due 60 s after the call and fired after 300 s had passed, so it was 240 s
        // late; it is only logged, sayRung stays 0 and no service starts.
        assertTrue(AdhanAlarm.prefs(c).getString("sayLog", "").endsWith("|late:240s"));
        assertEquals(0, AdhanAlarm.prefs(c).getLong("sayRung", 0));
        assertTrue(app.running.isEmpty());
    }
}
