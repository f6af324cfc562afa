package com.torletra.maqamat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the scheduled recordings at their times.
 */
public class SayAlarm extends BroadcastReceiver {

    static final String PLAY = "com.torletra.maqamat.SAY";
    static final String TEST = "com.torletra.maqamat.SAY_TEST";
    /**
     * Played by the TEST action regardless of the schedule.
     */
    static final String TEST_FILE = "say/089";
    /**
     * The counter wraps after this many files: 0 gives "d001", 327 gives "d328" and 328 gives
     * "d001" again.
     */
    static final int DALAIL = 328;

    /**
     * Only numbered recordings or "dalail" may become part of a URL.
     */
    static boolean valid(String path) {
        return path != null && path.matches("say/\\d{3}|dalail");
    }

    /**
     * Expands "dalail" into the numbered file picked by the running counter;
     * other paths are returned unchanged.
     */
    static String file(String path, int dalail) {
        // Locale.US keeps ASCII digits in the name whatever the device language.
        return "dalail".equals(path)
            ? String.format(Locale.US, "d%03d", dalail % DALAIL + 1) : path;
    }

    /**
     * A beat later than this is not played.
     */
    static final long LATE = 180_000L;

    @Override
    public void onReceive(Context c, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive; every path must call finish once,
        // including the catch below.
        BroadcastReceiver.PendingResult pending = goAsync();
        try {
            String action = String.valueOf(intent.getAction());
            if (TEST.equals(action)) {
                speak(c, TEST_FILE, pending);
                return;
            }
            run(c, System.currentTimeMillis(), pending, true);
        } catch (RuntimeException e) { pending.finish(); }
    }

    /**
     * Plays the recordings that have come due (when play is set) and sets the
     * timer for the next one.
     */
    static synchronized void run(Context c, long now, BroadcastReceiver.PendingResult pending,
            boolean play) {
        SharedPreferences sp = AdhanAlarm.prefs(c);
        JSONArray list;
        try { list = new JSONArray(sp.getString("says", "[]")); }
        catch (JSONException e) { list = new JSONArray(); }
        long[] times = new long[list.length()];
        for (int i = 0; i < times.length; i++) {
            JSONObject o = list.optJSONObject(i);
            // Entries that are not objects get time 0.
            times[i] = o == null ? 0 : o.optLong("at");
        }
        // With play unset this only re-arms the timer.
        List<Integer> due = play
            ? AdhanQueue.dueTogether(times, sp.getLong("sayRung", 0), now + 2000)
            : new ArrayList<>();

        int next = AdhanQueue.next(times, now + 2000);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent again = PendingIntent.getBroadcast(c, 13,
            new Intent(c, SayAlarm.class).setAction(PLAY),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The timer is set before anything plays, so it is re-armed even when the beat is late or
        // playback fails.
        if (next < 0) am.cancel(again);
        else AdhanAlarm.set(c, am, times[next], again, false);

        // A late beat is never marked rung.
        if (due.isEmpty() || now - times[due.get(0)] > LATE) {
            // A due beat that came too late is only logged.
            if (!due.isEmpty()) {
                // Example: 200,000 ms late logs "late:200s".
                SayService.log(c, "late:"
                    + (now - times[due.get(0)]) / 1000 + "s");
            }
            if (pending != null) pending.finish();
            return;
        }
        // Marked as rung so the same beat is not played twice.
        SharedPreferences.Editor edit = sp.edit().putLong("sayRung", times[due.get(0)]);

        // Each dalail beat takes the next file: counter 5 plays "d006" and saves 6.
        int counter = sp.getInt("sayDalail", 0);
        ArrayList<String> files = new ArrayList<>();
        for (int d : due) {
            String path = list.optJSONObject(d).optString("path");
            // Skipped paths are still counted as rung.
            if (!valid(path)) continue;
            files.add(file(path, counter));
            if ("dalail".equals(path)) counter++;
        }
        // Rung time and counter are saved together before playback, even when nothing ends up
        // playing below.
        edit.putInt("sayDalail", counter).commit();
        if (files.isEmpty() || !sp.getString("site", "").startsWith("https://")) {
            if (pending != null) pending.finish();
            return;
        }
        // Only the last file finishes the broadcast.
        for (int i = 0; i < files.size(); i++) {
            // Only the last file gets the broadcast's result, so it is finished once.
            speak(c, files.get(i), i == files.size() - 1 ? pending : null);
        }
        // Fetches the upcoming recordings in the background.
        new Thread(() -> SayCache.prefetch(c, System.currentTimeMillis())).start();
    }

    private static void speak(Context c, String name, BroadcastReceiver.PendingResult pending) {
        File local = SayCache.file(c, name);
        String site = AdhanAlarm.prefs(c).getString("site", "");
        String source = local.isFile() && local.length() > 0
            ? local.getAbsolutePath() : site + "/uploads/azkar/" + name + ".mp3";
        // Queued with the service when possible; otherwise played directly and
        // the broadcast is finished once playback is done.
        if (SayService.enqueue(c, source)) {
            // The service took the file, so the broadcast can end now.
            if (pending != null) pending.finish();
        } else {
            SayService.play(c, source, pending == null ? null : pending::finish);
        }
    }

}
