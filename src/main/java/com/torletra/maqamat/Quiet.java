package com.torletra.maqamat;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Quiet mode: switch the phone to priority-only Do Not Disturb at an adhan for a few minutes,
 *  then put back the filter that was there before:
 *   - acts only when the user has granted Do-Not-Disturb access;
 *   - restores only a filter it stored, and only while the phone is still in the mode it set;
 *   - the restore also runs after a reboot and is idempotent (a second restore is a no-op). */
public class Quiet extends BroadcastReceiver {

  static final String ON = "com.torletra.maqamat.QUIET_ON";
  static final String OFF = "com.torletra.maqamat.QUIET_OFF";

  /** True only when the user has granted DND control — the gate for touching the phone at all. */
  static boolean allowed(Context ctx) {
    return ctx.getSystemService(NotificationManager.class).isNotificationPolicyAccessGranted();
  }

  private static PendingIntent pending(Context ctx, String action, int minutes) {
    // Fixed request codes per action, so a new plan replaces the pending alarm, and
    // FLAG_UPDATE_CURRENT swaps in the new duration.
    return PendingIntent.getBroadcast(ctx,
        action.equals(ON) ? 20 : 21, new Intent(ctx, Quiet.class).setAction(action)
            .putExtra("min", minutes), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /** Schedules the switch-on alarm at the given time; the duration rides on the intent's extra. */
  static void plan(Context ctx, long at, int durationMin) {
    // Without DND access nothing is scheduled at all.
    if (!allowed(ctx)) return;
    ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
        .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx, ON, durationMin));
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    SharedPreferences p = AdhanAlarm.prefs(ctx);
    String action = intent.getAction();
    if (ON.equals(action) && allowed(ctx)) {
      // Store only when nothing is stored (0 means none), so a second switch-on mid-quiet never
      // records PRIORITY as the filter to return to. commit writes before the filter changes.
      if (p.getInt("quietPrev", 0) == 0)
        p.edit().putInt("quietPrev", nm.getCurrentInterruptionFilter()).commit();
      nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
      // Duration clamped to 1..60 minutes, 10 when the extra is missing.
      int min = Math.max(1, Math.min(60, intent.getIntExtra("min", 10)));
      long off = System.currentTimeMillis() + min * 60_000L;
      p.edit().putLong("quietEnd", off).commit();
      ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP, off, pending(ctx, OFF, 0));
    } else if (OFF.equals(action)
        || (Intent.ACTION_BOOT_COMPLETED.equals(action) && p.getInt("quietPrev", 0) != 0)) {
      // Reached from the OFF alarm, or at boot while a filter is still stored, since alarms do not
      // survive a reboot.
      int prev = p.getInt("quietPrev", 0);
      // Put the phone EXACTLY as it was — restore only the filter WE set (never fight a change
      // the user made meanwhile). No stored filter = nothing to restore, nothing to guess.
      if (prev != 0 && allowed(ctx)
          && nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        nm.setInterruptionFilter(prev);
      // Keys are cleared even when the restore was skipped, so one switch-on yields at most one
      // restore.
      p.edit().remove("quietPrev").remove("quietEnd").commit();      // idempotent: a repeat is a no-op
    }
  }
}
