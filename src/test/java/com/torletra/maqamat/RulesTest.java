/*
 * Tests the static rules the background jobs use, with no Android runtime: the adhan and reminder
 * due windows, allowed reminder pages and channels, when the tone plays, adhan screen timing,
 * prayer times, the widget tap ledger, top-up and update timing, recording names and maker hints.
 * Fixed numbers pin each edge: inclusive or exclusive bounds, ties, zero and missing values.
 */
package com.torletra.maqamat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

    /**
     * LATE is read from AdhanQueue, so the window edges below follow any change to it.
     */
    private static final long MIN = 60_000L, LATE = AdhanQueue.LATE;

    @Test
    public void adhanQueueWindowEdgesAndTies() {
        long now = 100 * MIN;
        // Five times: one ms past the LATE window, exactly on its edge, inside it, at now, and one
        // ms ahead.
        long[] at = {now - LATE - 1, now - LATE, now - 5 * MIN, now, now + 1};
        // due gives index 3, the newest time at or before now that is no older than LATE; index 4
        // is in the future and index 0 is too old.
        assertEquals(3, AdhanQueue.due(at, 0, now)); // the newest of those in the window
        assertEquals(0, AdhanQueue.due(new long[]{now - LATE}, 0, now)); // exactly LATE old counts
        assertEquals(-1, AdhanQueue.due(new long[]{now - LATE - 1}, 0, now));
        // With from equal to now, index 3 at now is excluded and every other time is earlier or
        // later, so nothing is due.
        assertEquals(-1, AdhanQueue.due(at, now, now)); // "from" itself is excluded
        assertEquals(4, AdhanQueue.next(at, now)); // strictly after now
        assertEquals(-1, AdhanQueue.next(at, now + 1));
        // Two entries fall at now; dueTogether returns both indices, 1 and 2, rather than only one
        // of them.
        long[] ties = {now - MIN, now, now, now + MIN};
        assertEquals(Arrays.asList(1, 2), AdhanQueue.dueTogether(ties, 0, now));
        assertTrue(AdhanQueue.dueTogether(ties, now, now).isEmpty());
    }

    @Test
    public void remindQueueDuePagesAndChannels() {
        long now = 100 * MIN;
        long[] at = {now - RemindQueue.SNOOZE - 1, now - RemindQueue.SNOOZE, now - MIN, now, now + 1};
        // From 0, indices 1 to 3 are due: 1 is exactly SNOOZE old, 0 is one ms older, 4 is after
        // now; from now - MIN also drops index 2, since from itself is excluded.
        assertEquals(Arrays.asList(1, 2, 3), RemindQueue.due(at, 0, now));
        assertEquals(Arrays.asList(3), RemindQueue.due(at, now - MIN, now));
        // A page is a site path starting with one slash, up to 201 characters in all, so 200
        // letters after the slash is the limit.
        for (String ok : new String[]{"/", "/azkar/morning?x=1", "/" + "a".repeat(200)})
            assertTrue(ok, RemindQueue.pageOk(ok));
        // Rejected: null, empty, protocol-relative, a backslash after the slash, absolute URLs, a
        // colon, 202 characters and a path without its leading slash.
        for (String bad : new String[]{null, "", "//evil.example", "/\\evil", "https://evil.example",
                "/a:b", "/" + "a".repeat(201), "azkar"})
            assertFalse(bad, RemindQueue.pageOk(bad));
        assertEquals("rem_wird_vibrate", RemindQueue.channel("rem_wird_vibrate"));
        assertEquals("prayer_tone", RemindQueue.channel("prayer_tone"));
        // Names outside the known set fall back to rem_event_sound, while the two names above pass
        // through unchanged.
        for (String bad : new String[]{null, "rem_ab_sound", "rem_wird_loud", "adhan_a1"})
            assertEquals("rem_event_sound", RemindQueue.channel(bad));
        // Setting any one of the three flags false, or the count to 0, stops the tone, and so does
        // the vibrate channel.
        assertTrue(RemindQueue.tonePlays("prayer_tone", true, true, true, 1));
        assertFalse(RemindQueue.tonePlays("rem_wird_vibrate", true, true, true, 1));
        assertFalse(RemindQueue.tonePlays("rem_wird_sound", false, true, true, 1));
        assertFalse(RemindQueue.tonePlays("rem_wird_sound", true, false, true, 1));
        assertFalse(RemindQueue.tonePlays("rem_wird_sound", true, true, false, 1));
        assertFalse(RemindQueue.tonePlays("rem_wird_sound", true, true, true, 0));
    }

    @Test
    public void adhanFocusBoundsNamesAndScreens() {
        // closeAfter keeps its result within MIN and MAX, and 0 gives MAX; 60 s gives 63,000 ms,
        // three seconds past the given length.
        assertEquals(AdhanFocus.MAX, AdhanFocus.closeAfter(0));
        assertEquals(AdhanFocus.MIN, AdhanFocus.closeAfter(10_000));
        assertEquals(63_000, AdhanFocus.closeAfter(60_000));
        assertEquals(AdhanFocus.MAX, AdhanFocus.closeAfter(10 * MIN));
        // prayer takes the name after the phrase and drops the spaces around it; text without the
        // phrase gives null, and headline wraps a prayer name but keeps other text and turns null
        // into an empty string.
        assertEquals("العشاء", AdhanFocus.prayer(" حان الآن موعد صلاة العشاء "));
        assertNull(AdhanFocus.prayer("أذكار المساء"));
        assertEquals("حان الآن وقت صلاة الفجر", AdhanFocus.headline("الفجر"));
        assertEquals("أذكار المساء", AdhanFocus.headline("أذكار المساء"));
        assertEquals("", AdhanFocus.headline(null));
        // With the first flag true, a prayer title keeps the screen hidden and other titles show
        // it; with it false the same prayer title shows it.
        assertFalse(AdhanFocus.showScreen(true, "صلاة الظهر"));
        assertTrue(AdhanFocus.showScreen(true, "منبه"));
        assertTrue(AdhanFocus.showScreen(false, "صلاة الظهر"));
        // comeBack is true only for true, false, true; each of the three cases that flips one
        // argument gives false.
        assertTrue(AdhanFocus.comeBack(true, false, true));
        assertFalse(AdhanFocus.comeBack(true, true, true));
        assertFalse(AdhanFocus.comeBack(true, false, false));
        assertFalse(AdhanFocus.comeBack(false, false, true));
    }

    @Test
    public void prayerTimesForCairoRunInOrderWithDhuhrAMinuteAfterNoon() {
        // Cairo on 20 March with the egypt method; six times come back, fajr first, sunrise at
        // index 1 and dhuhr at index 2. Solar noon is 12:02:31 local, so dhuhr one minute later is
        // 10:03:31 UTC, checked within 20 s.
        long[] t = PrayerCalc.day(2026, 3, 20, 30.0444, 31.2357, "egypt", 1, false,
            TimeZone.getTimeZone("GMT+02:00"));
        // Each of the six times must be later than the one before it.
        for (int i = 1; i < 6; i++) assertTrue(t[i - 1] < t[i]);
        // That day's solar noon in Cairo is 12:02:31 (UTC+2).
        assertEquals(Instant.parse("2026-03-20T10:03:31Z").toEpochMilli(), t[2], 20_000);
    }

    @Test
    public void aHighLatitudeSummerDayHasNoFajrOrIsha() {
        // At 59.91° north on the June solstice, fajr and isha come back as 0, the value that marks
        // a missing time, while the four between them are present.
        long[] t = PrayerCalc.day(2026, 6, 21, 59.91, 10.75, "egypt", 1, false, TimeZone.getTimeZone("GMT+02:00"));
        assertEquals(0, t[0]);
        assertEquals(0, t[5]);
        for (int i = 1; i < 5; i++) assertTrue(t[i] > 0);
    }

    @Test
    public void nextSkipsSunriseAndMissingTimes() {
        // Index 1 is skipped and the 0 at index 5 counts as missing: at 15 the next is 2, at 45 it
        // is 4, and at 50 nothing remains, since a time equal to now is not after it.
        long[] t = {10, 20, 30, 40, 50, 0};
        assertEquals(2, PrayerCalc.next(t, 15));
        assertEquals(4, PrayerCalc.next(t, 45));
        assertEquals(-1, PrayerCalc.next(t, 50));
    }

    @Test
    public void ledgerKeepsEachTapInExactlyOneBucket() {
        // Three taps on one day: the two identical ones fold into one row, and the third text
        // holds a pipe and a newline.
        Ledger l = new Ledger();
        l.tap("2026-03-20", "سبحان الله");
        l.tap("2026-03-20", "سبحان الله");
        l.tap("2026-03-20", "a|b\nc");
        assertEquals(2, Ledger.rows(l.pending).size());
        // The newline is stored as a space, so the row is found as "a|b c" with a count of 1; null
        // for both arguments matches every tap.
        assertEquals(1, l.sum(null, "a|b c")); // a row may hold | and never a newline
        // pull moves the pending rows into one in-flight batch; while it is unacknowledged, a
        // second pull keeps the same batch id and the new tap stays pending.
        l.pull(1000);
        long batch = l.batch;
        l.tap("2026-03-21", "سبحان الله");
        l.pull(2000); // in flight: the new tap waits
        assertEquals(batch, l.batch);
        assertEquals(1, Ledger.rows(l.pending).size());
        // Acking an older id changes nothing, and all four taps are still counted across the
        // in-flight batch and the pending rows.
        l.ack(batch - 1); // stale
        assertEquals(4, l.sum(null, null));
        l.ack(batch);
        assertEquals("", l.inflight);
        // A time below the one used before still gives the old id plus one, so a batch id is not
        // reused after the clock steps back.
        l.pull(500); // the clock stepped back: the batch id still rises
        assertEquals(batch + 1, l.batch);
        assertEquals(1, l.sum("2026-03-21", "سبحان الله"));
    }

    @Test
    public void topUpWarnsAndExtendsOnlyWhenDue() {
        long day = Topup.DAY, now = 100 * day;
        // Warns only past ten days: 10 days and 1 ms warns, exactly 10 does not; a second argument
        // three days back, a false flag or a first argument of 0 each stop it.
        assertTrue(Topup.shouldWarn(now - 10 * day - 1, 0, now, true));
        assertFalse(Topup.shouldWarn(now - 10 * day, 0, now, true));
        assertFalse(Topup.shouldWarn(now - 11 * day, now - 3 * day, now, true));
        assertFalse(Topup.shouldWarn(now - 11 * day, 0, now, false));
        assertFalse(Topup.shouldWarn(0, 0, now, true));
        // needsMore is true while the first value is less than five days after now; exactly five
        // days ahead is enough.
        assertTrue(Topup.needsMore(now + 5 * day - 1, now));
        assertFalse(Topup.needsMore(now + 5 * day, now));
    }

    @Test
    public void updateCheckReadsTheCodeAndTellsOncePerNewerCode() {
        // codeOf reads a numeric "code" field even with spaces around the colon; a quoted number
        // or null gives 0.
        assertEquals(24, UpdateCheck.codeOf("{\"name\":\"1.9.3\", \"code\" : 24}"));
        assertEquals(0, UpdateCheck.codeOf("{\"code\":\"24\"}"));
        assertEquals(0, UpdateCheck.codeOf(null));
        assertTrue(UpdateCheck.due(0, UpdateCheck.EVERY));
        assertFalse(UpdateCheck.due(1, UpdateCheck.EVERY));
        // worthTelling holds only when the second code is above the first and differs from the
        // third, so each newer code is told once.
        assertTrue(UpdateCheck.worthTelling(23, 24, 0));
        assertFalse(UpdateCheck.worthTelling(23, 24, 24));
        assertFalse(UpdateCheck.worthTelling(23, 23, 0));
    }

    @Test
    public void recordingNamesAndTheirCache() {
        // Valid names are "dalail" or say/ followed by exactly three digits; a parent path or any
        // other prefix fails.
        for (String ok : new String[]{"say/001", "dalail"}) assertTrue(SayAlarm.valid(ok));
        for (String bad : new String[]{null, "say/01", "say/0001", "../say/001", "d001"})
            assertFalse(bad, SayAlarm.valid(bad));
        // For dalail the count maps to d plus a three-digit number, one above the count, that
        // wraps after 328: 327 gives d328, 328 gives d001; other names pass through.
        assertEquals("d328", SayAlarm.file("dalail", 327));
        assertEquals("d001", SayAlarm.file("dalail", 328));
        assertEquals("say/005", SayAlarm.file("say/005", 7));
        // Starting from 5 with a cap of 3: each dalail takes the next numbered file (d006, then
        // d007), "bad" and the repeated say/001 are dropped, and say/002 falls beyond the cap.
        List<String> names = SayCache.names(
            new String[]{"dalail", "say/001", "bad", "dalail", "say/001", "say/002"}, 5, 3);
        assertEquals(Arrays.asList("d006", "say/001", "d007"), names);
    }

    @Test
    public void makerHints() {
        // The maker is matched regardless of case and one maker's name maps to another's hint; an
        // unknown maker or null gives an empty string.
        assertTrue(Health.oem("Xiaomi").startsWith("شاومي"));
        assertTrue(Health.oem("HONOR").startsWith("هواوي"));
        assertTrue(Health.oem("samsung").startsWith("سامسونج"));
        assertEquals("", Health.oem("Google"));
        assertEquals("", Health.oem(null));
    }

    @Test
    public void digitsAndMidnight() {
        // Arabic-Indic digits become ASCII digits while the Arabic letter stays.
        assertEquals("12:30 ص", Widgets.ar("١٢:٣٠ ص"));
        TimeZone zone = TimeZone.getDefault();
        // midnightAfter uses the default zone, so it is set here and restored in finally to leave
        // other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            Calendar at = new GregorianCalendar(Locale.US);
            at.set(2026, Calendar.DECEMBER, 31, 23, 15, 42);
            at.set(Calendar.MILLISECOND, 500);
            // From 23:15:42.500 on 31 December the next midnight rolls over the year to 2027-01-01
            // 00:00:00.
            Calendar mid = Widgets.midnightAfter(at.getTimeInMillis());
            assertArrayEquals(new int[]{2027, Calendar.JANUARY, 1, 0, 0, 0},
                new int[]{mid.get(Calendar.YEAR), mid.get(Calendar.MONTH), mid.get(Calendar.DAY_OF_MONTH),
                    mid.get(Calendar.HOUR_OF_DAY), mid.get(Calendar.MINUTE), mid.get(Calendar.SECOND)});
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
