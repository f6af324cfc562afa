/*
 * Redraws the home-screen widgets through Widgets whenever a broadcast may have changed the prayer
 * times. The refresh action and the clock, zone, boot and update broadcasts redraw both the prayer
 * and sebha widgets. Any other action goes to AppWidgetProvider's dispatch, which then calls
 * onUpdate or onDisabled.
 */
package com.torletra.maqamat;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/** Prayer-times widget. Refresh, clock, time-zone, boot and update broadcasts re-render both
 *  the prayer and the sebha widgets. */
public class PrayerWidget extends AppWidgetProvider {

  static final String REFRESH = "com.torletra.maqamat.PRAYER_REFRESH";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // String.valueOf turns a null action into "null", so the switch does not throw and the default
    // branch takes it.
    switch (String.valueOf(intent.getAction())) {
      case REFRESH:
      case Intent.ACTION_TIMEZONE_CHANGED:
      case Intent.ACTION_TIME_CHANGED:
      case Intent.ACTION_BOOT_COMPLETED:
      case Intent.ACTION_MY_PACKAGE_REPLACED:
        Widgets.renderPrayer(ctx);
        Widgets.renderSebha(ctx);
        break;
      default:
        super.onReceive(ctx, intent);
    }
  }

  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    Widgets.renderPrayer(ctx);
  }

  @Override
  public void onDisabled(Context ctx) {
    AlarmManager am =
        (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // When the last widget is removed, the repeating refresh is cancelled through the
    // PendingIntent that Widgets.refresh returns.
    am.cancel(Widgets.refresh(ctx));
  }
}
