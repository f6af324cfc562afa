package com.torletra.maqamat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps future-dated schedules alive; runs from TopupWorker. */
final class Topup {

    /**
     * Upper bound on stored adhan items across all appended days.
     */
    static final int MAX_ITEMS = 100;
    static final long DAY = 86_400_000L;

    /** Re-stamps the adhan, say and remind alarms. */
    static void rearm(Context context, long now) {
        // Each runs in its own try, so a throw from one still lets the others re-stamp.
        // Re-stamping must survive whatever the platform refused.
        try {
            AdhanAlarm.run(context, now);
        } catch (RuntimeException ignored) {
        }
        try {
            SayAlarm.run(context, now, null, false);
        } catch (RuntimeException ignored) {
        }
        try {
            RemindAlarm.run(context, now);
        } catch (RuntimeException ignored) {
        }
    }

    static void run(Context context) {
        long now = System.currentTimeMillis();
        rearm(context, now);
        SayCache.prefetch(context, now);
        Pinned.render(context);
        UpdateCheck.run(context);
        // Guarded so that the stale warning below still gets its chance.
        try {
            extendAdhan(context, now);
        } catch (JSONException | RuntimeException e) {
            // must not kill the worker
        }
        SharedPreferences p = AdhanAlarm.prefs(context);
        boolean any = p.getBoolean("any", false);
        if (shouldWarn(p.getLong("synced", 0), p.getLong("warned", 0), now, any)
                && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel("stale_alerts",
                        "تجديد التنبيهات", NotificationManager.IMPORTANCE_LOW);
                context.getSystemService(NotificationManager.class).createNotificationChannel(ch);
            }
            Intent open = new Intent(context, MainActivity.class);
            Notification n = new NotificationCompat.Builder(context, "stale_alerts")
                    .setSmallIcon(R.drawable.ic_stat_noor)
                .setColor(0xFFE5B94F)
                    .setContentTitle("افتح مقامات النور لتجديد التنبيهات")
                    .setContentText("لم يُفتح التطبيق منذ أيام، وتنبيهات الأذكار والورد تنتهي قريبًا.")
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 5,
                            open, PendingIntent.FLAG_IMMUTABLE))
                    .build();
            NotificationManagerCompat.from(context).notify(703, n);
            // Committed synchronously, so the three-day gap holds even if the worker stops right
            // after.
            p.edit().putLong("warned", now).commit();
        }
    }

    /** True when the last sync is over ten days old and no warning was shown in the last three days. */
    static boolean shouldWarn(long synced, long warned, long now, boolean any) {
        // Example: synced at day 0, warned at day 9. At day 11 this is false (only 2 days since
        // the warning); at day 12.5 it is true. With any false or synced 0 it is never true.
        return any && synced > 0 && now - synced > 10 * DAY && now - warned > 3 * DAY;
    }

    /** Drops past adhan items and appends up to twenty more days of prayers from the recipe. */
    static synchronized void extendAdhan(Context context, long now) throws JSONException {
        SharedPreferences p = AdhanAlarm.prefs(context);
        JSONObject recipe = new JSONObject(p.getString("recipe", "{}"));
        JSONArray prayers = recipe.optJSONArray("prayers");
        JSONArray old = new JSONArray(p.getString("items", "[]"));
        // There is nothing to extend without prayers in the recipe and at least one existing item.
        if (prayers == null || prayers.length() == 0 || old.length() == 0) return;
        // The last stored item is taken as the latest.
        long last = old.getJSONObject(old.length() - 1).optLong("at");
        if (!needsMore(last, now)) return;
        JSONArray items = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            // Only future items are kept before new ones are appended.
            if (old.getJSONObject(i).optLong("at") > now) items.put(old.getJSONObject(i));
        }
        SharedPreferences w = Widgets.prefs(context);
        // Day 0 is today. The loop stops at 20 days or MAX_ITEMS, whichever comes first.
        for (int day = 0; day < 20 && items.length() < MAX_ITEMS; day++) {
            Calendar c = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
            c.setTimeInMillis(now);
            c.add(Calendar.DATE, day);
            c.set(Calendar.HOUR_OF_DAY, 12); // noon of that day
            long[] t = Widgets.timesOf(w, c);
            for (int k = 0; k < prayers.length() && items.length() < MAX_ITEMS; k++) {
                JSONObject q = prayers.getJSONObject(k);
                int i = q.optInt("i");
                // Example: i=0 gives row 0, i=1 gives row 2, i=3 gives row 4. Row 1 is never read.
                int row = i > 0 ? i + 1 : 0; // positive prayer indices skip one row of the times
                long at = t[row] + recipe.optLong("wait");
                // Times of 0 or below are skipped, as is anything not after both now and the
                // former last item, so existing items are not added twice.
                if (t[row] <= 0 || at <= Math.max(now, last)) continue;
                items.put(new JSONObject().put("at", at)
                        .put("title", "حان الآن موعد صلاة " + q.optString("name"))
                        .put("body", "حسب توقيت " + recipe.optString("city"))
                        .put("channel", q.optString("channel")));
            }
        }
        // Written synchronously before the alarms are re-stamped.
        p.edit().putString("items", items.toString()).commit();
        AdhanAlarm.run(context, now);
    }

    /** True when the last item falls less than five days ahead. */
    static boolean needsMore(long last, long now) {
        // Example: last at now + 4 days gives true; now + 6 days gives false.
        return last < now + 5 * DAY;
    }
}
