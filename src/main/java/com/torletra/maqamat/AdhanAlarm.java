package com.torletra.maqamat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Receives the adhan alarms: rings the due item from the stored queue and
// schedules the next one, or rings a test screen.
public class AdhanAlarm extends BroadcastReceiver {
  static final String RING = "com.torletra.maqamat.ADHAN";
  static final String TEST = "com.torletra.maqamat.ADHAN_TEST";
  /**
   * One id is used for both cancel and notify, so each ring replaces the previous notification.
   */
  static final int NOTE = 701;

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("adhan", Context.MODE_PRIVATE);
  }

  // Missing or damaged options read as an empty object.
  static JSONObject opts(Context c) {
    try { return new JSONObject(prefs(c).getString("opts", "{}")); }
    catch (JSONException e) { return new JSONObject(); }
  }

  @Override public void onReceive(Context ctx, Intent intent) {
    // The test alarm rings directly and leaves the queue and `rung` untouched.
    if (TEST.equals(intent.getAction())) {
      ring(ctx, "تجربة شاشة الأذان", "هكذا تظهر عند دخول الوقت",
        intent.getStringExtra("channel"));
      return;
    }
    run(ctx, System.currentTimeMillis());
  }

  // Synchronized so that reading `rung`, ringing, writing it back and
  // re-arming happen as one step.
  static synchronized void run(Context ctx, long now) {
    SharedPreferences sp = prefs(ctx);
    JSONArray items;
    // Damaged items read as an empty queue, which cancels the pending alarm below.
    try { items = new JSONArray(sp.getString("items", "[]")); }
    catch (JSONException e) { items = new JSONArray(); }
    long[] times = new long[items.length()];
    for (int i = 0; i < times.length; i++) {
      JSONObject it = items.optJSONObject(i);
      // Entries that are not objects get time 0.
      times[i] = it == null ? 0 : it.optLong("at");
    }
    // Holds the "at" of the last item rung.
    long rung = sp.getLong("rung", 0);

    // Treat an alarm that woke us up to 2 seconds early as being on time.
    int due = AdhanQueue.due(times, rung, now + 2_000);
    if (due >= 0) {
      JSONObject it = items.optJSONObject(due);
      // Written with commit, which is synchronous, before ringing so the new value is already
      // stored when ringing starts.
      sp.edit().putLong("rung", times[due]).commit();
      ring(ctx, it.optString("title"), it.optString("body"),
        it.optString("channel"));
    }

    // Re-arm for the next item after that point; items flagged "alarm" use
    // the alarm-clock API.
    int next = AdhanQueue.next(times, now + 2_000);
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // A fixed request code and action make every re-arm replace the previous queue alarm, and let
    // cancel() find it. The test alarm uses 11, so it never replaces this one.
    PendingIntent pi = pending(ctx, 10,
      new Intent(ctx, AdhanAlarm.class).setAction(RING));
    if (next < 0) am.cancel(pi);
    else set(ctx, am, times[next], pi,
      items.optJSONObject(next) != null
      && items.optJSONObject(next).optBoolean("alarm"));
  }

  // Schedules a test ring at the given time under its own request code.
  static void test(Context ctx, long at, String channel) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    set(ctx, am, at, pending(ctx, 11,
      new Intent(ctx, AdhanAlarm.class).setAction(TEST)
        .putExtra("channel", channel)), false);
  }

  // Exact alarm when allowed and not asked for an alarm clock; otherwise an
  // alarm clock that opens the app when tapped.
  static void set(Context ctx, AlarmManager am, long at, PendingIntent pi,
    boolean clock) {
    // canScheduleExactAlarms() exists only from API 31; before that, exact alarms are always used
    // unless a clock is asked for.
    if (!clock && (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())) {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } else {
      Intent showApp = new Intent(ctx, MainActivity.class);
      PendingIntent show = PendingIntent.getActivity(ctx, 13, showApp,
        PendingIntent.FLAG_UPDATE_CURRENT
        | PendingIntent.FLAG_IMMUTABLE);
      am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pi);
    }
  }

  private static PendingIntent pending(Context ctx, int code, Intent intent) {
    return PendingIntent.getBroadcast(ctx, code, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // Plays the adhan through the service, falling back to a notification with
  // sound, and plans quiet mode after a prayer.
  private static void ring(Context ctx, String title, String body, String ch) {
    // Unknown channel ids fall back to the first adhan.
    if (ch == null || !ch.matches("adhan_a([1-9]|1\\d\\d)")) ch = "adhan_a1";
    // Time of the latest ring, including test rings.
    prefs(ctx).edit().putLong("last", System.currentTimeMillis()).apply();
    NotificationManagerCompat.from(ctx).cancel(NOTE);
    // Falls back to the notification only when the service does not start.
    if (!AdhanService.start(ctx, title, body, ch)) ringChannel(ctx, title, body, ch);
    // Quiet mode starts once the adhan has finished playing.
    int quiet = opts(ctx).optInt("quiet");
    // Only for titles ending in a prayer name. A 90 s adhan plans quiet mode 93 s from now; an
    // unknown duration uses 20 s, giving 23 s.
    if (quiet > 0 && AdhanFocus.prayer(title) != null) Quiet.plan(ctx,
      System.currentTimeMillis()
        + Math.max(20_000, AdhanScreen.duration(ctx, ch))
        + 3_000, quiet);
  }

  // Opens the adhan screen.
  static PendingIntent screen(Context ctx, String title, String body, String ch) {
    // Request code 12 keeps this separate from the alarm intents. FLAG_UPDATE_CURRENT puts the
    // latest extras on it.
    return PendingIntent.getActivity(ctx, 12,
      new Intent(ctx, AdhanActivity.class)
        .putExtra("title", title).putExtra("body", body)
        .putExtra("channel", ch)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // Posts the adhan as a notification on its channel, with a full-screen
  // intent unless the screen is turned off for prayers.
  static void ringChannel(Context ctx, String title, String body, String ch) {
    // Channels adhan_a1..adhan_a9 map to raw sounds adhan1..adhan9.
    String n = ch.matches("adhan_a[1-9]") ? ch.substring("adhan_a".length()) : "1";
    PendingIntent content = screen(ctx, title, body, ch);
    Notification note = new NotificationCompat.Builder(ctx, ch)
      .setSmallIcon(R.drawable.ic_stat_noor).setColor(0xFFE5B94F)
      .setContentTitle(title).setContentText(body)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setSound(Uri.parse("android.resource://" + ctx.getPackageName()
        + "/raw/adhan" + n))
      .setContentIntent(content)
      .setFullScreenIntent(AdhanFocus.showScreen(
        opts(ctx).optBoolean("noScreen"), title) ? content : null, true)
      .setAutoCancel(true).build();
    NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
    // With notifications disabled, nothing is posted and this fallback stays silent.
    if (nm.areNotificationsEnabled()) nm.notify(NOTE, note);
  }
}
