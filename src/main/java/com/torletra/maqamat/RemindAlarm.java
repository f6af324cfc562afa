/*
 * Rings stored reminders through one repeating broadcast. A snooze or done tap cancels that
 * notification, and a snooze also stores a copy of the reminder ten minutes later. Each broadcast
 * then calls run, which merges the stored and snoozed reminders, posts those that have come due,
 * records the latest one rung, drops snoozed entries whose time has passed and rearms the single
 * alarm. Shared preferences under "remind" hold all state, and the synchronized statics keep their
 * read-modify-write steps from interleaving.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reminder timer for everything a user set. When the timer lands every
 * reminder that has come due rings at once, snoozed reminders that have
 * passed are dropped, and the timer is set again for the next one.
 */
public class RemindAlarm extends BroadcastReceiver {

    /**
     * The three actions this receiver tells apart. Only SNOOZE and DONE change stored state before
     * the queue is run again.
     */
    static final String RING = "com.torletra.maqamat.REMIND";
    static final String SNOOZE = "com.torletra.maqamat.REMIND_SNOOZE";
    static final String DONE = "com.torletra.maqamat.REMIND_DONE";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("remind", Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // A null action becomes the text "null", which matches neither branch, so such a broadcast
        // only reruns the queue.
        String action = String.valueOf(intent.getAction());
        if (DONE.equals(action)) {
            NotificationManagerCompat.from(c).cancel(intent.getIntExtra("id", 0));
        } else if (SNOOZE.equals(action)) {
            NotificationManagerCompat.from(c).cancel(intent.getIntExtra("id", 0));
            snooze(c, intent, System.currentTimeMillis());
        }
        run(c, System.currentTimeMillis());
    }

    /**
     * Appends a copy of the reminder carried in the button's extras, with "at" set to now plus ten
     * minutes. commit writes synchronously, so the run that follows in onReceive already sees the
     * new entry.
     */
    static synchronized void snooze(Context c, Intent intent, long now) {
        SharedPreferences sp = prefs(c);
        JSONArray snoozed = read(sp, "snoozed");
        try {
            snoozed.put(new JSONObject()
                .put("id", intent.getIntExtra("id", 0))
                .put("at", RemindQueue.snoozeAt(now))
                .put("title", intent.getStringExtra("title"))
                .put("body", intent.getStringExtra("body"))
                .put("url", intent.getStringExtra("url"))
                .put("channel", intent.getStringExtra("channel")));
        } catch (JSONException ignored) {
            // If the entry can't be built, nothing is saved and the snooze is lost.
            return;
        }
        sp.edit().putString("snoozed", snoozed.toString()).commit();
    }

    static synchronized void run(Context c, long now) {
        SharedPreferences sp = prefs(c);
        List<JSONObject> all = new ArrayList<>();
        for (String key : new String[]{"items", "snoozed"}) {
            JSONArray a = read(sp, key);
            for (int i = 0; i < a.length(); i++) {
                if (a.optJSONObject(i) != null) all.add(a.optJSONObject(i));
            }
        }
        // The sort puts due indices in ascending time order. This lets the last due index carry
        // the latest time, which is stored as "rung".
        Collections.sort(all, (x, y) -> Long.compare(x.optLong("at"), y.optLong("at")));
        long[] times = new long[all.size()];
        for (int i = 0; i < times.length; i++) times[i] = all.get(i).optLong("at");

        long rung = sp.getLong("rung", 0);
        // The 2000 ms slack lets a reminder due in the next two seconds ring now. For example,
        // with now=1,000,000, rung=990,000 and times [980,000, 995,000, 1,001,500, 1,010,000],
        // indices 1 and 2 ring. The first is already rung, the last is still ahead, and rung
        // becomes 1,001,500.
        List<Integer> due = RemindQueue.due(times, rung, now + 2000);
        for (int i : due) ring(c, all.get(i));
        if (!due.isEmpty()) {
            // "rung" moves forward even when ring returns early because notifications are off, so
            // those reminders are not retried.
            sp.edit().putLong("rung", times[due.get(due.size() - 1)])
                .putLong("last", now).commit();
        }

        JSONArray snoozed = new JSONArray();
        for (JSONObject s : list(read(sp, "snoozed"))) {
            // Snoozed entries are kept only while still ahead of the slack window. Past ones are
            // dropped whether or not they rang, for example when they are older than the
            // ten-minute limit.
            if (s.optLong("at") > now + 2000) snoozed.put(s);
        }
        sp.edit().putString("snoozed", snoozed.toString()).commit();

        int next = AdhanQueue.next(times, now + 2000);
        AlarmManager alarm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Request code 20 with the RING action identifies one shared PendingIntent. A later run
        // replaces it with FLAG_UPDATE_CURRENT or cancels it.
        PendingIntent pending = PendingIntent.getBroadcast(c, 20,
            new Intent(c, RemindAlarm.class).setAction(RING),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (next < 0) {
            alarm.cancel(pending);
        } else {
            AdhanAlarm.set(c, alarm, times[next], pending, false);
        }
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        }
        return out;
    }

    private static void ring(Context c, JSONObject item) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        if (!nm.areNotificationsEnabled()) return;
        // Every button carries the whole reminder so a snooze can rebuild it.
        int id = item.optInt("id", 1);
        String title = item.optString("title");
        String body = item.optString("body");
        String url = item.optString("url");
        String channel = RemindQueue.channel(item.optString("channel"));

        Intent open = new Intent(c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The url is kept in the callback extras even when pageOk rejects it for the open intent.
        if (RemindQueue.pageOk(url)) open.putExtra("url", url);
        Intent callback = new Intent(c, RemindAlarm.class)
            .putExtra("id", id).putExtra("title", title)
            .putExtra("body", body).putExtra("url", url)
            .putExtra("channel", channel);
        // When the app plays the tone itself the notification stays silent.
        boolean sound = RemindQueue.audible(channel) && tone(c, channel);
        Notification note = new NotificationCompat.Builder(c, channel)
            .setSilent(sound)
            .setSmallIcon(R.drawable.ic_stat_noor)
            .setColor(0xFFE5B94F)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .addAction(0, "تأجيل 10 دقائق",
                PendingIntent.getBroadcast(c, id * 2, new Intent(callback).setAction(SNOOZE),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .addAction(0, "تم",
                PendingIntent.getBroadcast(c, id * 2 + 1, new Intent(callback).setAction(DONE),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
        nm.notify(id, note);
    }

    /**
     * Plays the channel's sound through the app's own player when the channel
     * has a sound, the ringer is normal, Do Not Disturb is off and the alarm
     * volume is above zero. Returns whether the sound was queued.
     */
    private static boolean tone(Context c, String channel) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri uri;
        // From API 26 a channel's sound is read from the channel itself, and a missing channel
        // counts as having no sound. Older versions always use the default notification sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = nm.getNotificationChannel(channel);
            uri = ch == null ? null : ch.getSound();
        } else {
            uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        // The default notification sound is resolved to the actual file.
        if (uri != null && Settings.System.DEFAULT_NOTIFICATION_URI.equals(uri)) {
            uri = RingtoneManager.getActualDefaultRingtoneUri(c, RingtoneManager.TYPE_NOTIFICATION);
        }
        int filter = nm.getCurrentInterruptionFilter();
        // uri.toString() is only reached when tonePlays is true, which requires uri != null, so it
        // can't throw. A zero alarm volume or a missing AudioManager also blocks the tone.
        return RemindQueue.tonePlays(channel, uri != null,
            am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL,
            filter == NotificationManager.INTERRUPTION_FILTER_ALL
                || filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN,
            am == null ? 0 : am.getStreamVolume(AudioManager.STREAM_ALARM))
            && SayService.enqueue(c, uri.toString());
    }

    /**
     * Queues the given reminder to ring five seconds from now and runs the
     * queue.
     */
    static void test(Context c, JSONObject item, long now) {
        SharedPreferences sp = prefs(c);
        JSONArray snoozed = read(sp, "snoozed");
        try {
            // The fixed id 99999 means repeated tests replace one notification. The "at" value is
            // five seconds ahead, past the two-second window, so run doesn't ring it at once. The
            // entry survives pruning and is still in the list when run picks the next alarm.
            snoozed.put(item.put("id", 99999).put("at", now + 5000));
        } catch (JSONException ignored) {
            return;
        }
        sp.edit().putString("snoozed", snoozed.toString()).commit();
        run(c, now);
    }

    private static JSONArray read(SharedPreferences sp, String key) {
        try {
            // A missing key reads as an empty array, and malformed JSON is treated the same way,
            // so callers never see an exception.
            return new JSONArray(sp.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
