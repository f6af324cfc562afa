package com.torletra.maqamat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.IslamicCalendar;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers for the two home-screen widgets: the sebha counter, backed
 * by a ledger of taps kept in preferences, and the prayer-times dial.
 */
final class Widgets {
    private Widgets() {}

    // --- counter (ledger) ----------------------------------------------

    static SharedPreferences prefs(Context c) {
        // One private preferences file holds both the widgets' state and the ledger that
        // WidgetsPlugin shares.
        return c.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    // One ledger wiring for every caller — WidgetsPlugin reads and writes
    // the same entries.
    private static final String PENDING = "pending", INFLIGHT = "inflight", BATCH = "batch";

    /**
     * A missing entry loads as an empty ledger string or batch 0, so a fresh install starts with
     * no taps and no batch.
     */
    static Ledger load(SharedPreferences p) {
        Ledger l = new Ledger();
        l.pending = p.getString(PENDING, "");
        l.inflight = p.getString(INFLIGHT, "");
        l.batch = p.getLong(BATCH, 0L);
        return l;
    }

    /**
     * Returns the editor unwritten, so callers can chain their own puts and then commit everything
     * at once.
     */
    static SharedPreferences.Editor save(SharedPreferences.Editor e, Ledger l) {
        return e.putString(PENDING, l.pending).putString(INFLIGHT, l.inflight).putLong(BATCH, l.batch);
    }

    /**
     * Locale.US keeps the digits Latin, so this key compares as plain text with the "day" value
     * the app pushes.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // Replaces Arabic-Indic digits with Latin ones.
    static String ar(Object n) {
        // Any value is accepted; its string form is scanned and non-digit characters pass through
        // unchanged.
        StringBuilder s = new StringBuilder(String.valueOf(n));
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // For example, '٣' (U+0663) minus 0x660 plus '0' gives '3'.
            if (ch >= '٠' && ch <= '٩') s.setCharAt(i, (char) (ch - 0x660 + '0'));
        }
        return s.toString();
    }

    // --- the sebha tap ---------------------------------------------------

    /** Records one tap, re-renders, and vibrates (longer on each full target). */
    static synchronized void tap(Context c) {
        SharedPreferences p = prefs(c);
        String dk = p.getString("dhikr", "سبحان الله");
        Ledger l = load(p);
        l.tap(today(), dk);
        // commit() writes synchronously, so the reload in renderSebha already sees this tap.
        save(p.edit(), l).commit();
        renderSebha(c);
        // The target check uses the same figure the widget shows: the app's
        // last reported total plus the taps still in the ledger.
        if (p.getBoolean("vib", true)) {
            int target = p.getInt("target", 33);
            // target > 0 avoids a modulo by zero. With target 33, a stored count of 30 and 3 ledger
            // taps gives 33 % 33 == 0, which fires the round pattern.
            vibrate(c, target > 0 && (p.getInt("count", 0) + l.sum(null, dk)) % target == 0);
        }
    }

    static void renderSebha(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, SebhaWidget.class));
        // With no widget placed, nothing is drawn and the midnight alarm is not armed.
        if (ids.length == 0) return;
        SharedPreferences p = prefs(c);
        Ledger l = load(p);
        String dk = p.getString("dhikr", "سبحان الله");
        // ONE figure for number and target progress: the last total the app
        // reported plus every tap not yet folded into it, on whichever
        // dhikr is current.
        String day = today();
        int count = p.getInt("count", 0) + l.sum(null, dk);
        int target = p.getInt("target", 33);
        // Today's total across all dhikr: the app's figure (if it is for
        // today) plus today's ledger taps.
        int today = (day.equals(p.getString("day", "")) ? p.getInt("today", 0) : 0)
                + l.sum(day, null);
        // Progress within the current round: a completed round shows the
        // full target rather than zero.
        StringBuilder line = new StringBuilder();
        // A target of 0 drops the progress part. With target 33, count 66 shows 33/33, 67 shows
        // 1/33 and 0 shows 0/33.
        if (target > 0)
            line.append(ar(count % target == 0 && count > 0 ? target : count % target))
                .append(" / ").append(ar(target)).append(" · ");
        line.append("اليوم ").append(ar(today));

        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_sebha);
        v.setTextViewText(R.id.widget_dhikr, dk);
        v.setTextViewText(R.id.widget_count, ar(count));
        v.setTextViewText(R.id.widget_line, line.toString());
        v.setContentDescription(R.id.widget_root,
            dk + "، " + ar(count) + "، المس لتعدّ");
        Intent tap = new Intent(c, SebhaWidget.class).setAction(SebhaWidget.TAP)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // Request codes differ per PendingIntent: 0 for the tap, 2 for the sebha refresh and 1 for
        // the prayer refresh. Re-arming one alarm therefore replaces only its own earlier alarm.
        v.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(c, 0, tap,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        mgr.updateAppWidget(ids, v);
        // The day rolls at midnight with no tap to cause it: an alarm
        // re-renders the widget just after midnight.
        schedule(c, midnightAfter(System.currentTimeMillis()).getTimeInMillis() + 1000L,
            PendingIntent.getBroadcast(c, 2,
                new Intent(c, SebhaWidget.class).setAction(SebhaWidget.REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    static Calendar midnightAfter(long now) {
        Calendar c = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
        c.setTimeInMillis(now);
        // Adding a day rolls the month and year as needed.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        // Milliseconds are not cleared: 23:15:42.500 gives 00:00:00.500 the next day. The +1000 ms
        // the callers add keeps the alarm past midnight.
        c.set(Calendar.SECOND, 0);
        return c;
    }

    // --- vibration -------------------------------------------------------

    private static void vibrate(Context c, boolean ring) {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        // Off 0 ms, on 30, off 40, on 30. The -1 below means the pattern does not repeat.
        long[] wave = {0, 30, 40, 30}; // double pulse for a completed round
        AudioAttributes a = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        // API 33+ uses VibrationAttributes, 26 to 32 use AudioAttributes, and older versions use
        // the legacy long/array calls.
        if (Build.VERSION.SDK_INT >= 26) {
            VibrationEffect e = ring ? VibrationEffect.createWaveform(wave, -1)
                : VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE);
            if (Build.VERSION.SDK_INT >= 33)
                v.vibrate(e, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_HARDWARE_FEEDBACK));
            else v.vibrate(e, a);
        } else {
            if (ring) v.vibrate(wave, -1, a); else v.vibrate(20, a);
        }
    }

    // --- prayer widget ------------------------------------------------------

    // Prayer settings (lat, lng, method, asr, fix, city) are pushed by the
    // web app; until then Cairo's defaults are used.

    static long[] timesOf(SharedPreferences p, Calendar today) {
        // The Hijri month decides whether it is Ramadan.
        IslamicCalendar hj = new IslamicCalendar();
        hj.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        hj.setTimeInMillis(today.getTimeInMillis());
        // Calendar months are zero-based, hence the +1. The Ramadan flag depends on the Hijri
        // month of this same instant.
        long[] t = PrayerCalc.day(
            today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH),
            Double.parseDouble(p.getString("lat", "30.0444")),
            Double.parseDouble(p.getString("lng", "31.2357")),
            p.getString("method", "egypt"), p.getInt("asr", 1),
            hj.get(IslamicCalendar.MONTH) == IslamicCalendar.RAMADAN,
            today.getTimeZone());
        String[] k = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
        // Per-prayer minute adjustments, clamped to ±30.
        try {
            JSONObject fix = new JSONObject(p.getString("fix", "{}"));
            // Zero times stay 0 so they still render as "--". Missing keys give 0. For example,
            // {"isha": 45} adds 30 minutes. Malformed JSON applies no adjustment.
            for (int i = 0; i < t.length; i++) if (t[i] > 0)
                t[i] += Math.max(-30, Math.min(30, fix.optInt(k[i]))) * 60_000L;
        } catch (JSONException ignored) {}
        return t;
    }

    private static final String[] NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
    private static final int[] CELLS = {R.id.widget_p0, R.id.widget_p1, R.id.widget_p2,
        R.id.widget_p3, R.id.widget_p4, R.id.widget_p5};
    private static final int LIGHT = 0xFFFBF5E4, DARK = 0xFF020E2E;

    static void renderPrayer(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, PrayerWidget.class));
        if (ids.length == 0) return;
        SharedPreferences p = prefs(c);
        long now = System.currentTimeMillis();
        TimeZone phoneTz = TimeZone.getDefault();
        // Today's times are computed from noon in the phone's zone.
        Calendar cal = new GregorianCalendar(phoneTz, Locale.US);
        cal.setTimeInMillis(now);
        // Only the hour is moved. The date fields and the Hijri month come from this noon instant.
        cal.set(Calendar.HOUR_OF_DAY, 12);
        long[] t = timesOf(p, cal);
        int next = PrayerCalc.next(t, now);
        long nextAt = next >= 0 ? t[next] : 0;
        // Index 0 highlights the fajr cell while the table still shows today's times.
        if (next < 0) { // all of today's times have passed → first prayer tomorrow
            Calendar tm = (Calendar) cal.clone();
            tm.add(Calendar.DAY_OF_MONTH, 1);
            nextAt = timesOf(p, tm)[0]; next = 0;
        }
        // 12-hour clock with no AM/PM marker.
        SimpleDateFormat hm = new SimpleDateFormat("h:mm", Locale.US);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_prayer);
        v.setTextViewText(R.id.widget_city, p.getString("city", "القاهرة"));
        v.setTextViewText(R.id.widget_date,
            ar(new SimpleDateFormat("EEEE d MMMM", new Locale("ar", "EG")).format(new Date(now))));
        // 6 matches NAMES and CELLS, so t needs at least six entries.
        for (int i = 0; i < 6; i++) {
            v.setTextViewText(CELLS[i], NAMES[i] + "\n"
                + (t[i] > 0 ? ar(hm.format(new Date(t[i]))) : "--"));
            // The next prayer gets a highlighted background and dark text.
            v.setInt(CELLS[i], "setBackgroundResource", i == next ? R.drawable.widget_next : 0);
            v.setTextColor(CELLS[i], i == next ? DARK : LIGHT);
        }
        // False when tomorrow's fajr came back as 0. The name and countdown are then hidden.
        boolean any = nextAt > now;
        v.setTextViewText(R.id.widget_next_name, any ? NAMES[next] + " بعد " : "");
        v.setViewVisibility(R.id.widget_countdown, any ? View.VISIBLE : View.GONE);
        // Converts the wall-clock gap to the elapsedRealtime base. A prayer 90 minutes away gives
        // base = elapsedRealtime() + 5,400,000.
        v.setChronometer(R.id.widget_countdown,
            SystemClock.elapsedRealtime() + (nextAt - now), null, any);
        v.setChronometerCountDown(R.id.widget_countdown, true);
        v.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(c, 0,
            new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        mgr.updateAppWidget(ids, v);
        // Re-arm for midnight (the day rolls) or, sooner, the next prayer.
        long mid = midnightAfter(now).getTimeInMillis();
        // For example, Asr at 15:30 arms 15:30:01, and that render moves the highlight to Maghrib.
        schedule(c, (any ? Math.min(nextAt, mid) : mid) + 1000L, refresh(c));
    }

    // Exact alarm when allowed; otherwise a ten-minute window.
    static void schedule(Context c, long atMillis, PendingIntent pi) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // From API 31 exact alarms need permission. The window starts at atMillis. RTC alarms do
        // not wake the device, so they fire at the next wake-up.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setWindow(AlarmManager.RTC, atMillis, 10 * 60_000L, pi);
        else am.setExact(AlarmManager.RTC, atMillis, pi);
    }

    static PendingIntent refresh(Context c) {
        return PendingIntent.getBroadcast(c, 1,
            new Intent(c, PrayerWidget.class).setAction(PrayerWidget.REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
