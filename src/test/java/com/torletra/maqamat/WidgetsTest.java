/*
 * Exercises the sebha and prayer home-screen widgets through Robolectric's widget manager, the
 * MaqamatWidgets pull and push calls that carry taps to the page and settings back, and the pinned
 * prayer notification. Each redraw is read back from the view made when the widget was created,
 * and MORNING fixes the clock so the next prayer and the highlighted cell are known.
 */
package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The two widgets, MaqamatWidgets and the pinned notification. */
public class WidgetsTest extends AppTest {

    /** 2026-03-20 10:00 UTC, the phone's zone here: Cairo's dhuhr is next. */
    static final long MORNING = 1_773_999_600_000L;

    /**
     * Creates a widget for the provider with the given layout and returns its view, which later
     * redraws update so tests can keep reading it.
     */
    private View widget(Class<?> provider, int layout) {
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(c));
        // The raw cast lets any provider class through createWidget's typed parameter.
        @SuppressWarnings("unchecked")
        int id = w.createWidget((Class) provider, layout);
        return w.getViewFor(id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the widget's root and then lets pending work run, so the count is read after the
     * redraw.
     */
    private void tap(View sebha) {
        sebha.findViewById(R.id.widget_root).performClick();
        app.settle();
    }

    @Test
    public void aSebhaTapCountsRedrawsAndVibrates() {
        launch();
        View sebha = widget(SebhaWidget.class, R.layout.widget_sebha);
        assertEquals("0", text(sebha, R.id.widget_count));
        tap(sebha);
        assertEquals("1", text(sebha, R.id.widget_count));
        // The line shows the count against a round of 33, then today's total.
        assertEquals("1 / 33 · اليوم 1", text(sebha, R.id.widget_line));
        assertTrue(shadowOf(c.getSystemService(android.os.Vibrator.class)).isVibrating());
    }

    @Test
    public void pullTakesTheTapsAsOneBatchAndPushAcknowledgesItAndRedraws() {
        launch();
        View sebha = widget(SebhaWidget.class, R.layout.widget_sebha);
        View prayer = widget(PrayerWidget.class, R.layout.widget_prayer);
        tap(sebha);
        tap(sebha);
        String pull = call("MaqamatWidgets", "pull", "{}");
        assertTrue(pull, pull.contains("\"n\":2,\"dhikr\":\"سبحان الله\""));
        // The batch id is cut out of the pull's JSON and returned as ack, after which the next
        // pull has no items.
        String batch = pull.replaceAll(".*\"batch\":\"(\\d+)\".*", "$1");
        // The same push sets the sebha's dhikr and count and the prayer place, and both widgets
        // redraw with them.
        call("MaqamatWidgets", "push", "{\"ack\":\"" + batch + "\",\"sebha\":{\"dhikr\":\"الحمد لله\",\"count\":40},"
            + "\"prayer\":{\"lat\":21.42,\"lng\":39.83,\"city\":\"مكة\",\"method\":\"makkah\"}}");
        assertTrue(call("MaqamatWidgets", "pull", "{}").contains("\"items\":[]"));
        assertEquals("الحمد لله", text(sebha, R.id.widget_dhikr));
        assertEquals("40", text(sebha, R.id.widget_count));
        assertEquals("مكة", text(prayer, R.id.widget_city));
    }

    @Test
    public void thePrayerWidgetShowsTodaysTimesHighlightsTheNextAndRedraws() {
        launch(new App(MORNING));
        View prayer = widget(PrayerWidget.class, R.layout.widget_prayer);
        // At 10:00 UTC in Cairo dhuhr is next, so cell 2 gets the dark text colour and the other
        // five the light one.
        assertEquals("الظهر بعد ", text(prayer, R.id.widget_next_name));
        for (int i = 0; i < 6; i++) {
            TextView cell = prayer.findViewById(R.id.widget_p0 + i);
            // Each cell is a name, a newline and a time as h:mm or hh:mm.
            assertTrue(cell.getText().toString(), cell.getText().toString().matches("\\S+\\n\\d{1,2}:\\d\\d"));
            assertEquals(i == 2 ? 0xFF020E2E : 0xFFFBF5E4, cell.getCurrentTextColor());
        }
        // The refresh alarm set just after dhuhr fires, and the next prayer becomes asr.
        app.alarm(); // the refresh just after dhuhr
        assertEquals("العصر بعد ", text(prayer, R.id.widget_next_name));
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Disabling the widget cancels its refresh alarm, and a zone change broadcast schedules
        // one again.
        c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(c, PrayerWidget.class));
        app.settle();
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        c.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(c, PrayerWidget.class));
        app.settle();
        assertTrue(shadowOf(am).peekNextScheduledAlarm() != null);
    }

    @Test
    public void thePinnedNotificationShowsTheNextPrayerAndItsStopButtonSwitchesPinningOff() {
        launch(new App(MORNING));
        // Empty sebha and prayer objects with pin true are enough to post the pinned notification
        // for the next prayer.
        call("MaqamatWidgets", "push", "{\"pin\":true,\"sebha\":{},\"prayer\":{}}");
        assertTrue(title(note(Pinned.NOTE)).startsWith("الظهر "));
        View big = note(Pinned.NOTE).bigContentView.apply(c, new FrameLayout(c));
        // The expanded view shows the Hijri date that MORNING falls on.
        assertEquals("1 شوال 1447 هـ", text(big, R.id.pin_hijri));
        // Stop removes the notification, and the next pull reports pinOff so the page learns
        // pinning was switched off.
        big.findViewById(R.id.pin_stop).performClick();
        app.settle();
        assertNull(note(Pinned.NOTE));
        assertTrue(call("MaqamatWidgets", "pull", "{}").contains("\"pinOff\":true"));
    }
}
