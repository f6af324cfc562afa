package com.torletra.maqamat;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What the app needs the person to allow before reminders and the Adhan can
 * work, and the settings screens that let them grant each.
 *
 * This class only reports. It does not show anything.
 */
final class Health {

    /**
     * A hint for this maker's battery settings, or an empty string when there
     * is none.
     */
    static String oem(String maker) {
        // Locale.ROOT keeps lowercasing independent of the device language. A null maker matches
        // nothing and returns "".
        maker =(maker == null ? "" : maker).toLowerCase(Locale.ROOT);
        // Matched by substring against the maker name; the first family that matches wins.
        if (maker.contains("xiaomi") || maker.contains("redmi") || maker.contains("poco")) {
            return "\u0634\u0627\u0648\u0645\u064a: \u0641\u0639\u0651\u0644 "
                + "\u00ab\u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a\u00bb "
                + "\u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u0646 \u0627\u0644\u0623\u0645\u0627\u0646"
                + " \u2190 \u0627\u0644\u0623\u0630\u0648\u0646\u0627\u062a \u2190 \u0627\u0644\u062a\u0634\u063a\u064a\u0644 "
                + "\u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a\u060c \u0648\u0627\u062c\u0639\u0644 \u062a\u0648\u0641\u064a\u0631 "
                + "\u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629 \u00ab\u0628\u0644\u0627 \u0642\u064a\u0648\u062f\u00bb.";
        }
        if (maker.contains("huawei") || maker.contains("honor")) {
            return "\u0647\u0648\u0627\u0648\u064a: \u0645\u0646 \u0625\u062f\u0627\u0631\u0629 "
                + "\u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u2190 \u0645\u0642\u0627\u0645\u0627\u062a"
                + " \u0627\u0644\u0646\u0648\u0631 \u2190 \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a\u060c"
                + " \u0641\u0639\u0651\u0644 \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u064a\u062f\u0648\u064a \u0644\u0643\u0644 \u0627\u0644\u062e\u064a\u0627\u0631\u0627\u062a.";
        }
        if (maker.contains("samsung")) {
            return "\u0633\u0627\u0645\u0633\u0648\u0646\u062c: \u0645\u0646 \u0627\u0644\u0639\u0646\u0627"
                + "\u064a\u0629 \u0628\u0627\u0644\u062c\u0647\u0627\u0632 \u2190 "
                + "\u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629 \u2190 \u062d\u062f\u0648\u062f \u0627\u0644\u0627\u0633\u062a"
                + "\u062e\u062f\u0627\u0645 \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629\u060c \u0623\u062e\u0631\u062c "
                + "\u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u0646 \u00ab\u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a"
                + " \u0627\u0644\u0646\u0627\u0626\u0645\u0629\u00bb.";
        }
        return "";
    }

    /**
     * Current state of everything the app depends on. `muted` lists the channels
     * the person switched off, because Android will not say so out loud.
     *
     * A channel at IMPORTANCE_NONE shows nothing and makes no sound, yet does
     * not change {@code areNotificationsEnabled}.
     */
    static JSObject read(Context ctx) {
        JSObject s = new JSObject();
        s.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Pre-31 has no separate switch for exact alarms.
        s.put("exact", Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || am.canScheduleExactAlarms());
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // true means the app is exempt from battery optimization.
        s.put("battery", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        JSArray muted = new JSArray();
        // The newest of the stored ring times, raised by anything of ours still
        // showing on the shade.
        long lastAt = Math.max(AdhanAlarm.prefs(ctx).getLong("last", 0L),
            RemindAlarm.prefs(ctx).getLong("last", 0L));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            for (NotificationChannel ch : nm.getNotificationChannels()) {
                if (ch.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    // Channels are listed by their visible name, not their id.
                    muted.put(String.valueOf(ch.getName()));
                }
            }
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                String channel = n.getNotification().getChannelId();
                // Notifications posted without a channel have no id and are skipped, as are other
                // apps' channels.
                if (channel == null
                    || !channel.matches("(rem_|adhan_|prayer_).*")) continue;
                // A post time can only raise the stored value, never lower it.
                lastAt = Math.max(lastAt, n.getPostTime());
            }
        }
        s.put("muted", muted);
        s.put("last", lastAt);
        s.put("oem", oem(Build.MANUFACTURER));
        // Computed, not stored: how many spoken reminders are still ahead, and
        // the time of the first one in the list that is.
        try {
            JSONArray says = new JSONArray(AdhanAlarm.prefs(ctx).getString("says", "[]"));
            long now = System.currentTimeMillis();
            int pending = 0;
            long nextAt = 0L;
            for (int i = 0; i < says.length(); i++) {
                long at = says.getJSONObject(i).optLong("at");
                // Past entries are not counted. sayNext stays 0 when none remain.
                if (at <= now) continue;
                pending++;
                if (nextAt == 0L) nextAt = at;
            }
            s.put("sayCount", pending);
            s.put("sayNext", nextAt);
        } catch (JSONException e) {
            // Unreadable JSON reports zero pending and leaves sayNext unset.
            s.put("sayCount", 0);
        }
        s.put("sayLog", AdhanAlarm.prefs(ctx).getString("sayLog", ""));
        // The alarm stream can be at zero, which silences the Adhan. Advisory only.
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager it reports 1, so a zero-volume warning is not raised.
        int alarmVol = audio == null ? 1 : audio.getStreamVolume(AudioManager.STREAM_ALARM);
        s.put("alarmVolume", alarmVol);
        return s;
    }

    /**
     * The screen the person is sent to, so the button opens the right place.
     * Returning the Intent rather than starting it keeps the caller able to
     * decide, and to fall back.
     */
    static Intent screen(Context ctx, String perm) {
        // An unknown perm falls through to the app's notification settings.
        if ("battery".equals(perm)) {
            return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        if ("sound".equals(perm)) {
            return new Intent(Settings.ACTION_SOUND_SETTINGS);
        }
        // Before API 31 there is no exact-alarm screen, so "exact" also lands on notification
        // settings.
        if ("exact".equals(perm) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                .setData(Uri.parse("package:" + ctx.getPackageName()));
        }
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
    }
}
