package com.torletra.maqamat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

// The adhan screen: shown over the lock screen, keeps the screen on, and can
// stop the sound by button, volume key, screen-off or flipping the phone.
// In focus mode it can come back when left and optionally pin the task.
public class AdhanActivity extends Activity {
  private final Handler timer = new Handler(Looper.getMainLooper());
  private View root;
  private String title;
  private String channel;
  private boolean focus;
  private boolean overlay;
  private boolean pin;
  private boolean keys;
  private long endsAt;
  // Flip-to-stop listener, registered only when the option is on.
  private SensorManager sensors;
  private SensorEventListener flipper;
  private BroadcastReceiver screenOff;
  private Runnable stopNow;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      //noinspection deprecation
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Volume keys control the stream the adhan is playing on.
    setVolumeControlStream(
      AdhanService.active ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);
    setContentView(R.layout.activity_adhan);
    root = findViewById(R.id.adhan_root);
    SharedPreferences sp = AdhanAlarm.prefs(this);
    focus = sp.getBoolean("focus", false);
    // Pinning and the overlay only count in focus mode; otherwise both stay false.
    pin = focus && sp.getBoolean("focusPin", false);
    overlay = focus && sp.getBoolean("focusOverlay", false);
    // Must be set before watchFlip() runs, because the flip listener and onKeyDown read this
    // field.
    stopNow = () -> { AdhanScreen.stopSound(this); finish(); };
    JSONObject o = AdhanAlarm.opts(this);
    keys = o.optBoolean("keys");
    if (o.optBoolean("flip")) watchFlip();
    if (keys) {
      // Turning the screen off with the power key stops the sound.
      screenOff = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { stopNow.run(); }
      };
      registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }
    AdhanScreen.wire(root, stopNow, () -> {
      AdhanScreen.later(this, title);
      finish();
    }, stopNow);
    // Runs after wiring, so the "later" callback reads the title that show() sets.
    show(getIntent());
    // Asks Android to pin the task; without device-owner policy the user
    // still has to approve it.
    if (pin) {
      try { startLockTask(); } catch (RuntimeException ignored) { }
    }
  }

  // Stops the sound once the phone has lain face down for more than 0.7 s.
  private void watchFlip() {
    sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
    Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // Without an accelerometer the flip option does nothing and flipper stays null, so onDestroy
    // skips the unregister.
    if (accel == null) return;
    flipper = new SensorEventListener() {
      private long since;
      @Override public void onSensorChanged(SensorEvent event) {
        if (!AdhanFocus.faceDown(event.values[2])) {
          since = 0;
        } else if (since == 0) {
          // Timestamps are in nanoseconds, so this stores milliseconds, with 0 meaning "not face
          // down". Face down from 1000 ms means the stop fires on the first reading after 1700 ms.
          since = event.timestamp / 1_000_000L;
        } else if (event.timestamp / 1_000_000L - since > 700) {
          since = 0; // re-arms even while held: another flip, another stop
          stopNow.run();
        }
      }
      @Override public void onAccuracyChanged(Sensor s, int acc) { }
    };
    sensors.registerListener(flipper, accel, SensorManager.SENSOR_DELAY_NORMAL);
  }

  // With the keys option on, either volume key stops the sound.
  @Override public boolean onKeyDown(int code, KeyEvent ev) {
    // Returning true consumes the key, so it stops the sound without changing the volume.
    if (keys && (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)) {
      stopNow.run();
      return true;
    }
    return super.onKeyDown(code, ev);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later getIntent() calls then see the newest title and channel.
    setIntent(intent);
    show(intent);
  }

  // Fills the screen for the intent and restarts the auto-close timer.
  private void show(Intent intent) {
    title = intent.getStringExtra("title");
    channel = intent.getStringExtra("channel");
    AdhanScreen.fill(this, root, title, channel, focus);
    AdhanScreen.film(this, root, title);
    long limit = AdhanFocus.closeAfter(AdhanScreen.duration(this, channel));
    // Wall-clock end time; onStop hands the overlay this plus 30 s.
    endsAt = System.currentTimeMillis() + limit;
    // The handler holds only this timer, so clearing everything drops the previous close and a new
    // intent gets its full limit.
    timer.removeCallbacksAndMessages(null);
    timer.postDelayed(this::finish, limit);
  }

  @Override protected void onStart() {
    super.onStart();
    // The activity replaces any overlay shown while it was away.
    AdhanOverlay.hide(getApplicationContext());
    AdhanScreen.resumeFilm(root);
  }

  // Immersive: system bars hidden, shown briefly by a swipe.
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplied on every focus gain because a swipe or dialog brings the bars back.
    if (!hasFocus) return;
    WindowInsetsControllerCompat c = WindowCompat
      .getInsetsController(getWindow(), getWindow().getDecorView());
    c.hide(WindowInsetsCompat.Type.systemBars());
    c.setSystemBarsBehavior(
      WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  // In focus mode, leaving while the sound still plays brings the screen back:
  // as an overlay window when allowed, otherwise by restarting the activity.
  @Override protected void onStop() {
    AdhanScreen.pauseFilm(root);
    if (AdhanFocus.comeBack(focus, isFinishing(), AdhanScreen.playing(this))) {
      if (overlay && AdhanOverlay.allowed(this)) AdhanOverlay.show(
        getApplicationContext(), title, channel, endsAt + 30_000);
      else try {
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking another one.
        startActivity(new Intent(this, AdhanActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
          .putExtra("title", title)
          .putExtra("channel", channel));
      } catch (RuntimeException ignored) { }
    }
    super.onStop();
  }

  // Back is ignored in focus mode.
  @Override public void onBackPressed() {
    if (focus) return;
    super.onBackPressed();
  }

  @Override protected void onDestroy() {
    timer.removeCallbacksAndMessages(null);
    if (sensors != null && flipper != null) sensors.unregisterListener(flipper);
    // The receiver exists only with the keys option on.
    if (screenOff != null) unregisterReceiver(screenOff);
    if (pin) {
      // Pairs with the startLockTask() call in onCreate.
      try { stopLockTask(); } catch (RuntimeException ignored) { }
    }
    // Only on a real finish; if the activity is destroyed without finishing, an overlay shown from
    // onStop stays up.
    if (isFinishing()) AdhanOverlay.hide(getApplicationContext());
    super.onDestroy();
  }
}
