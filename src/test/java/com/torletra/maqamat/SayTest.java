package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** MaqamatAdhan.say and sayTest: scheduled recordings, fetched ahead and played in turn. */
public class SayTest extends AppTest {

    @Test
    public void sayPrefetchesTheRecordingsAndPlaysThemFromTheCacheAtTheirTime() {
        launch();
        long at = App.now() + 60_000;
        call("MaqamatAdhan", "say", "{\"items\":[{\"at\":" + at + ",\"path\":\"say/001\"},{\"at\":" + at
            + ",\"path\":\"dalail\"}]}");
        File one = SayCache.file(c, "say/001"), dalail = SayCache.file(c, "d001");
        App.waitFor(() -> one.length() > 0 && dalail.length() > 0);
        assertEquals(new File("stubs/site/uploads/azkar/say/001.mp3").length(), one.length());
        assertEquals(new File("stubs/site/uploads/azkar/d001.mp3").length(), dalail.length());
        app.alarm();
        assertEquals(at, App.now());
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
}
