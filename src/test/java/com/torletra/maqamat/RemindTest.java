/*
 * Follows a reminder from MaqamatAdhan.remind through its alarm to the notification, its tone and
 * its two buttons. The test creates the sound channel with a raw tone itself, so the channel named
 * in the item decides whether a tone is streamed. It also checks remindTest and the cap on the
 * length of the list.
 */
package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;

import org.junit.Test;

/** MaqamatAdhan.remind and remindTest, and the reminders' buttons. */
public class RemindTest extends AppTest {

    @Test
    public void aDueReminderRingsWithItsToneAndSnoozeRingsItAgainTenMinutesOn() throws Exception {
        launch();
        Uri tone = Uri.parse("android.resource://com.torletra.maqamat/raw/adhan1");
        NotificationChannel ch = new NotificationChannel("rem_event_sound", "تذكير", NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(tone, new AudioAttributes.Builder().build());
        nm().createNotificationChannel(ch);
        // The reminder is one minute ahead, and app.alarm() moves the clock to the alarm, as the
        // later check on App.now() relies on.
        long at = App.now() + 60_000;
        call("MaqamatAdhan", "remind", "{\"items\":[{\"id\":5,\"at\":" + at
            + ",\"title\":\"أذكار المساء\",\"url\":\"/azkar/evening\",\"channel\":\"rem_event_sound\"}]}");
        app.alarm();
        Notification n = note(5);
        assertEquals("أذكار المساء", title(n));
        assertEquals("/azkar/evening", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        assertTrue(AdhanAlarm.prefs(c).getString("sayLog", "").endsWith("|playing:stream")); // the tone
        assertEquals("تأجيل 10 دقائق", n.actions[0].title);
        n.actions[0].actionIntent.send();
        app.settle();
        assertNull(note(5));
        app.alarm();
        // Snooze re-arms ten minutes after the original time, at + 600,000 ms, with three seconds
        // of slack for the clock moved by firing.
        assertEquals(at + 10 * 60_000, App.now(), 3_000);
        assertEquals("أذكار المساء", title(note(5)));
        // The second button clears the reminder as well, leaving no notification with id 5.
        note(5).actions[1].actionIntent.send();
        app.settle();
        assertNull(note(5));
    }

    @Test
    public void remindTestRingsFiveSecondsOnAndALongListIsRejected() {
        launch();
        call("MaqamatAdhan", "remindTest", "{}");
        app.alarm();
        assertEquals("إشعار تجريبي", title(note(99999)));
        // Starts with one element and appends 450, making 451 items, one more than the 450 the
        // error names.
        StringBuilder items = new StringBuilder("[{}");
        for (int i = 0; i < 450; i++) items.append(",{}");
        assertTrue(call("MaqamatAdhan", "remind", "{\"items\":" + items + "]}").contains("items: a list of at most 450"));
    }
}
