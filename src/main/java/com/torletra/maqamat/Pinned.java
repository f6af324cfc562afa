/*
 * Keeps an ongoing notification that lists today's five prayer times, marks the upcoming one with
 * a countdown and a progress bar measured from the prayer before it, and shows the Umm al-Qura
 * Hijri date. The stop button and the refresh alarm both arrive at onReceive, which hands off to
 * render. render either removes the notification and its alarm, or rebuilds both layouts from the
 * times Widgets computes and posts them under NOTE. Each render schedules the next REFRESH
 * broadcast itself, so the notification stays current only while renders keep coming.
 */
package com.torletra.maqamat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.IslamicCalendar;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The pinned notification: today's five prayers with the next one counting down, and the Hijri
 * date. Shown while the "pin" preference is on; its stop button switches pinning off.
 */
public class Pinned extends BroadcastReceiver {

    /** Clear of the adhan's 701, the stale warning's 703 and the recordings' 704. */
    static final int NOTE = 702;
    static final String CHANNEL = "pinned";
    static final String STOP = "com.torletra.maqamat.PIN_STOP";
    static final String REFRESH = "com.torletra.maqamat.PIN_REFRESH";

    /**
     * Index i of NAMES, ROWS, CELLS, NAME_IDS, TIME_IDS and BACKGROUNDS all describe the same
     * prayer, so these six arrays must keep the same length and order.
     */
    private static final String[] NAMES = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
    /** Where each of the five prayers stands in PrayerCalc's six times (sunrise is 1). */
    private static final int[] ROWS = {0, 2, 3, 4, 5};
    private static final int[] CELLS = {R.id.pin_cell0, R.id.pin_cell1, R.id.pin_cell2,
        R.id.pin_cell3, R.id.pin_cell4};
    private static final int[] NAME_IDS = {R.id.pin_n0, R.id.pin_n1, R.id.pin_n2, R.id.pin_n3,
        R.id.pin_n4};
    private static final int[] TIME_IDS = {R.id.pin_t0, R.id.pin_t1, R.id.pin_t2, R.id.pin_t3,
        R.id.pin_t4};
    private static final int[] BACKGROUNDS = {R.drawable.pin_bg_0, R.drawable.pin_bg_1,
        R.drawable.pin_bg_2, R.drawable.pin_bg_3, R.drawable.pin_bg_4};
    private static final String[] MONTHS = {"محرم", "صفر", "ربيع الأول", "ربيع الآخر",
        "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};

    /** A Hijri date as text; month is 1 for Muharram. */
    static String hijri(int day, int month, int year) {
        // Month must be 1 to 12 or the lookup throws; for example, month 9 reads MONTHS[8].
        return Widgets.ar(day) + " " + MONTHS[month - 1] + " " + Widgets.ar(year) + " هـ";
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // Turning "pin" off before render makes render take its removal branch; REFRESH, or any
        // other action, only redraws.
        if (STOP.equals(intent.getAction())) {
            // The same lock as WidgetsPlugin.push, which reads and clears pinOff.
            synchronized (Widgets.class) {
                Widgets.prefs(c).edit().putBoolean("pin", false).putBoolean("pinOff", true).commit();
            }
        }
        render(c);
    }

    /** Posts the pinned notification, or removes it when pinning is off or notifications are. */
    static void render(Context c) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        SharedPreferences p = Widgets.prefs(c);
        // Built before the early return so the cancel below matches the alarm scheduled at the
        // end, with the same request code, target and action.
        PendingIntent refresh = broadcast(c, 41, REFRESH);
        if (!p.getBoolean("pin", false) || !nm.areNotificationsEnabled()) {
            nm.cancel(NOTE);
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(refresh);
            return;
        }
        long now = System.currentTimeMillis();
        // Today's times from noon in the phone's zone, as Widgets.renderPrayer computes them.
        Calendar cal = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        long[] t = Widgets.timesOf(p, cal);
        int next = PrayerCalc.next(t, now);
        long nextAt, prev;
        if (next < 0) { // after isha: tomorrow's fajr, counted from tonight's isha
            cal.add(Calendar.DAY_OF_MONTH, 1);
            nextAt = Widgets.timesOf(p, cal)[0];
            prev = t[5];
            next = 0;
        } else if (next == 0) { // before fajr: counted from last night's isha
            cal.add(Calendar.DAY_OF_MONTH, -1);
            nextAt = t[0];
            prev = Widgets.timesOf(p, cal)[5];
        } else {
            nextAt = t[next];
            // Dhuhr counts from fajr, skipping sunrise: next 2 gives prev t[0], while next 3 (asr)
            // gives t[2].
            prev = t[next == 2 ? 0 : next - 1];
        }
        // Maps the six-time index to the five cells: 0 stays 0 and 2 to 5 become 1 to 4; next 1
        // (sunrise) also lands on cell 0.
        int cell = next == 0 ? 0 : next - 1;
        // any is false when the chosen time is not after now; the time then shows "--" and the
        // chronometer is left stopped.
        boolean any = nextAt > now;
        SimpleDateFormat hm = new SimpleDateFormat("h:mm", Locale.US);
        String at = any ? Widgets.ar(hm.format(new Date(nextAt))) : "--";
        // The share of the interval already passed, clamped to 0..100; it is 0 when prev is
        // unknown or the interval is not positive, which also avoids dividing by zero. Example:
        // prev 12:00, next 15:30 and now 13:45 give 105 of 210 minutes, so 50.
        int progress = prev > 0 && nextAt > prev
            ? (int) Math.max(0, Math.min(100, (now - prev) * 100 / (nextAt - prev))) : 0;

        // ICU months count from 0, hence the +1 for hijri's 1-based month.
        IslamicCalendar h = new IslamicCalendar();
        h.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        h.setTimeInMillis(now);
        String date = hijri(h.get(IslamicCalendar.DAY_OF_MONTH), h.get(IslamicCalendar.MONTH) + 1,
            h.get(IslamicCalendar.YEAR));

        RemoteViews small = new RemoteViews(c.getPackageName(), R.layout.pin_collapsed);
        RemoteViews big = new RemoteViews(c.getPackageName(), R.layout.pin_expanded);
        for (RemoteViews v : new RemoteViews[]{small, big}) {
            v.setInt(R.id.pin_root, "setBackgroundResource", BACKGROUNDS[cell]);
            v.setTextViewText(R.id.pin_name, NAMES[cell]);
            v.setTextViewText(R.id.pin_at, at);
            // The chronometer runs on elapsedRealtime, so its base is that clock plus the time
            // left; counting down, it reads zero when nextAt arrives.
            v.setChronometer(R.id.pin_count, SystemClock.elapsedRealtime() + (nextAt - now), null, any);
            v.setChronometerCountDown(R.id.pin_count, true);
            v.setProgressBar(R.id.pin_bar, 100, progress, false);
        }
        // Only the expanded layout carries the five rows; a time of 0 or less shows "--", and the
        // upcoming cell gets the highlighted background.
        for (int i = 0; i < 5; i++) {
            long ti = t[ROWS[i]];
            big.setTextViewText(NAME_IDS[i], NAMES[i]);
            big.setTextViewText(TIME_IDS[i], ti > 0 ? Widgets.ar(hm.format(new Date(ti))) : "--");
            big.setInt(CELLS[i], "setBackgroundResource",
                i == cell ? R.drawable.pin_cell_on : R.drawable.pin_cell_off);
        }
        big.setTextViewText(R.id.pin_hijri, date);
        PendingIntent open = PendingIntent.getActivity(c, 42, new Intent(c, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
        big.setOnClickPendingIntent(R.id.pin_open, open);
        big.setOnClickPendingIntent(R.id.pin_stop, broadcast(c, 40, STOP));

        // Channels exist only from API 26; creating an existing channel again keeps any importance
        // the user has changed.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "مواقيت الصلاة المثبتة",
                NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // Ongoing and silent, so each re-post under NOTE replaces the notification without
        // alerting; tapping it opens MainActivity.
        Notification n = new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_noor).setColor(0xFFE5B94F)
            .setContentTitle(NAMES[cell] + " " + at)
            .setContentText(date)
            .setOngoing(true).setSilent(true).setShowWhen(false)
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(small).setCustomBigContentView(big)
            .setContentIntent(open)
            .build();
        nm.notify(NOTE, n);
        // Redrawn just after the next prayer, or at midnight for the new day and date.
        long mid = Widgets.midnightAfter(now).getTimeInMillis();
        // The extra second lands the redraw after the boundary, so PrayerCalc.next has moved on: a
        // prayer at 15:30:00, with midnight later, schedules 15:30:01. With no upcoming time, only
        // midnight counts.
        Widgets.schedule(c, (any ? Math.min(nextAt, mid) : mid) + 1000L, refresh);
    }

    /**
     * The same code, component and action always give a matching PendingIntent, so the refresh
     * built only for cancelling equals the one that was scheduled.
     */
    private static PendingIntent broadcast(Context c, int code, String action) {
        return PendingIntent.getBroadcast(c, code, new Intent(c, Pinned.class).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
