/*
 * Checks the recording path: MaqamatAdhan.say schedules timed items and fetches their files into
 * SayCache ahead of time, an alarm later plays them through SayService, and cards queued during an
 * adhan wait their turn. Playback is seen only through the "sayLog" preference, the "sayDalail"
 * counter and the services App records as running. A file that cannot be read must be skipped
 * without stopping the cards that follow.
 */
package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** MaqamatAdhan.say and sayTest: scheduled recordings, fetched ahead and played in turn. */
public class SayTest extends AppTest {

    @Test
    public void sayPrefetchesTheRecordingsAndPlaysThemFromTheCacheAtTheirTime() {
        launch();
        // Both items share one time, and the dalail item resolves to d001, the first numbered
        // file.
        long at = App.now() + 60_000;
        call("MaqamatAdhan", "say", "{\"items\":[{\"at\":" + at + ",\"path\":\"say/001\"},{\"at\":" + at
            + ",\"path\":\"dalail\"}]}");
        File one = SayCache.file(c, "say/001"), dalail = SayCache.file(c, "d001");
        // The fetch runs off the test thread, so the test waits until both cached files are
        // non-empty before comparing their sizes with the served files.
        App.waitFor(() -> one.length() > 0 && dalail.length() > 0);
        assertEquals(new File("stubs/site/uploads/azkar/say/001.mp3").length(), one.length());
        assertEquals(new File("stubs/site/uploads/azkar/d001.mp3").length(), dalail.length());
        app.alarm();
        assertEquals(at, App.now());
        // At the items' time playback comes from the cache, and the dalail counter has moved on to
        // 1.
        assertTrue(AdhanAlarm.prefs(c).getString("sayLog", "").endsWith("|playing:cached"));
        assertEquals(1, AdhanAlarm.prefs(c).getInt("sayDalail", 0));
        assertTrue(app.running.containsKey(SayService.class.getName()));
    }

    @Test
    public void sayTestStreamsTheTestRecordingTenSecondsOn() {
        launch();
        call("MaqamatAdhan", "sayTest", "{}");
        app.alarm();
        assertTrue(AdhanAlarm.prefs(c).getString("sayLog", "").endsWith("|playing:stream"));
    }

    @Test
    public void cardsQueuedDuringTheAdhanPlayInTurnOnceItEnds() {
        launch();
        // While AdhanService.active is set the queued cards wait; once it is cleared, the retry
        // within 3.5 s plays the one-second first card, then the second, after which no service is
        // running.
        AdhanService.active = true;
        SayService.enqueue(c, "/one.mp3");
        SayService.enqueue(c, "/two.mp3");
        app.settle();
        AdhanService.active = false;
        pass(Duration.ofMillis(3_500)); // the next try plays the first card, which lasts a second
        assertTrue(app.running.containsKey(SayService.class.getName()));
        pass(Duration.ofSeconds(1));
        assertTrue(app.running.isEmpty());
    }

    @Test
    public void aCardThatCannotBeReadIsSkippedAndTheNextOneCanStillBeStopped() {
        // The shadow media player throws for /bad.mp3, so the second card fails; by 1.5 s the
        // first has ended and the third plays from the cache.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/bad.mp3"), new IOException("unreadable"));
        launch();
        for (String card : new String[]{"/one.mp3", "/bad.mp3", "/two.mp3"}) SayService.enqueue(c, card);
        app.settle();
        pass(Duration.ofMillis(1_500)); // the first card is over, the second failed, the third plays
        assertTrue(AdhanAlarm.prefs(c).getString("sayLog", "").endsWith("|playing:cached"));
        // Destroying the service by hand must abandon the same audio focus request it last took,
        // even after a failed card.
        app.running.remove(SayService.class.getName()).destroy();
        AudioManager am = c.getSystemService(AudioManager.class);
        assertSame(shadowOf(am).getLastAudioFocusRequest().audioFocusRequest,
            shadowOf(am).getLastAbandonedAudioFocusRequest());
    }
}
