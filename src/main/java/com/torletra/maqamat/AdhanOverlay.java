/*
 * Inflates the adhan layout into a full-screen overlay window on the application context, wires
 * its stop and later actions, and keeps at most one such window in the static view field. show
 * adds the window and starts a once-per-second check on the main-thread handler. hide drops
 * pending checks, removes the window and clears the field, so a later show can add a new one. Both
 * are synchronized on the class.
 */
package com.torletra.maqamat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

// Shows the adhan screen as a system overlay window when drawing over other
// apps is allowed.
final class AdhanOverlay {
  private static final Handler HANDLER = new Handler(Looper.getMainLooper());
  private static View view;

  private AdhanOverlay() { }

  static boolean allowed(Context c) {
    return Settings.canDrawOverlays(c);
  }

  static synchronized void show(Context app, String title, String channel, long endsAt) {
    // An already shown window makes this a no-op, so repeated calls never stack windows.
    if (view != null || !allowed(app)) return;
    WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
    View current = LayoutInflater.from(themed).inflate(R.layout.activity_adhan, null);
    AdhanScreen.fill(app, current, title, channel, true);
    AdhanScreen.film(app, current, title);
    Runnable stop = () -> {
      AdhanScreen.stopSound(app);
      hide(app);
    };
    AdhanScreen.wire(current, stop, () -> {
      AdhanScreen.later(app, title);
      hide(app);
    }, stop);
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      Build.VERSION.SDK_INT >= 26
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE,
      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      PixelFormat.TRANSLUCENT);
    // On failure view stays null and no check is posted, so a later show can retry.
    try { wm.addView(current, params); } catch (RuntimeException ignored) { return; }
    view = current;
    HANDLER.post(new Runnable() {
      @Override public void run() {
        if (view == null) return;
        // Checked every second: closes when time is up, a call is active or
        // the sound has stopped.
        if (System.currentTimeMillis() > endsAt || AdhanScreen.call(app)
          || !AdhanScreen.playing(app)) hide(app);
        else HANDLER.postDelayed(this, 1_000);
      }
    });
  }

  static synchronized void hide(Context app) {
    // Runs before the null check, so any pending check is dropped even with no window shown.
    HANDLER.removeCallbacksAndMessages(null);
    if (view == null) return;
    try {
      AdhanScreen.pauseFilm(view);
      ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
    } catch (RuntimeException ignored) { }
    // Cleared even when removeView threw, so a failed removal never blocks the next show.
    view = null;
  }
}
