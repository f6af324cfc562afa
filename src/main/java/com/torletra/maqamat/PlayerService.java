/*
 * Keeps a MediaSession and a foreground media-style notification in step with playback that runs
 * elsewhere, without playing any audio itself. A start intent with no action carries title,
 * artist, playing and art extras, and each one rebuilds the session metadata, the playback state
 * and the notification. A start intent that does carry an action is a button press instead, and it
 * goes through press just as the session callbacks do. press hands the action to the static
 * presses hook, and on "stop" it also ends the service. The session is made in onCreate, before
 * any onStartCommand uses it, and released in onDestroy.
 */
package com.torletra.maqamat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

/** The player service: it owns the MediaSession and the media-style notification. Presses from
 *  the notification or the lock screen are forwarded to the registered Presses hook. */
public class PlayerService extends Service {

  private static final String CHANNEL = "player";
  /**
   * Every startForeground call reuses this id, so a new track or state replaces the one
   * notification instead of adding another.
   */
  private static final int NOTE = 7301;

  private MediaSession session;

  @Override public void onCreate() {
    super.onCreate();
    session = new MediaSession(this, "maqamat");
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { press("play"); }
      @Override public void onPause() { press("pause"); }
      @Override public void onSkipToNext() { press("next"); }
      @Override public void onSkipToPrevious() { press("prev"); }
      @Override public void onStop() { press("stop"); }
    });
    session.setActive(true);
    // Notification channels exist only from API 26, and IMPORTANCE_LOW keeps updates from making
    // sound.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel c = new NotificationChannel(CHANNEL, "المشغل", NotificationManager.IMPORTANCE_LOW);
      c.setShowBadge(false);
      getSystemService(NotificationManager.class).createNotificationChannel(c);
    }
  }

  /** Hook that receives notification and lock-screen presses. */
  static Presses presses;
  interface Presses { void on(String action); }

  private void press(String action) {
    // The static field is read once into a local, so a change to presses between the null check
    // and the call cannot cause a null call.
    Presses hook = presses;
    if (hook != null) hook.on(action);
    // This runs after the hook has seen "stop", so the listener is told before the service ends.
    if (action.equals("stop")) stopSelf();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // With no intent there are no extras to show, so the service stops instead of posting an empty
    // notification.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    // The buttons built by button() send intents whose action is "prev", "pause", "play", "next"
    // or "stop", and these must not rebuild the notification.
    if (intent.getAction() != null) {          // a notification button / a system command
      press(intent.getAction());
      return START_NOT_STICKY;
    }

    String title = intent.getStringExtra("title");
    String artist = intent.getStringExtra("artist");
    // When the extra is missing, playback counts as playing, which gives the pause button and an
    // ongoing notification.
    boolean playing = intent.getBooleanExtra("playing", true);
    Bitmap art = BitmapFactory.decodeResource(getResources(), picture(intent.getStringExtra("art")));

    session.setMetadata(new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
        .build());
    // A position of -1 marks it as unknown, and 1f is normal speed.
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
            | PlaybackState.ACTION_PLAY_PAUSE)
        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, -1L, 1f)
        .build());

    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    // The notification stays ongoing only while playing, so it can be swiped away once paused. The
    // middle button switches between pause and play, and the compact indices 0, 1 and 2 show prev,
    // play/pause and next, leaving the stop button out.
    b.setSmallIcon(R.drawable.ic_stat_noor)
     .setContentTitle(title)
     .setContentText(artist)
     .setLargeIcon(art)
     .setOngoing(playing)
     .setOnlyAlertOnce(true)
     .setShowWhen(false)
     .setVisibility(Notification.VISIBILITY_PUBLIC)
     .setContentIntent(PendingIntent.getActivity(this, 0,
         new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
     .addAction(button(android.R.drawable.ic_media_previous, "السابق", "prev"))
     .addAction(playing
         ? button(android.R.drawable.ic_media_pause, "إيقاف مؤقت", "pause")
         : button(android.R.drawable.ic_media_play, "تشغيل", "play"))
     .addAction(button(android.R.drawable.ic_media_next, "التالي", "next"))
     .addAction(button(android.R.drawable.ic_menu_close_clear_cancel, "إغلاق", "stop"))
     .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
         .setShowActionsInCompactView(0, 1, 2));

    Notification n = b.build();
    // From API 29 the media-playback foreground type is passed with the call.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(NOTE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(NOTE, n);
    }
    return START_NOT_STICKY;
  }

  /** A notification button that sends its action back to this service. */
  private Notification.Action button(int icon, String label, String action) {
    // Each action gets its own request code, so the buttons keep separate PendingIntents.
    PendingIntent pi = PendingIntent.getService(this, action.hashCode(),
        new Intent(this, PlayerService.class).setAction(action),
        PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Action.Builder(icon, label, pi).build();
  }

  /** Cover art per context, from drawables packed with the app. */
  private static int picture(String art) {
    // A null key is treated as empty, and any key that is not listed falls back to player_listen.
    String a = art == null ? "" : art;
    if (a.equals("salawat")) return R.drawable.player_salawat;
    if (a.equals("adhkar_morning")) return R.drawable.player_adhkar_morning;
    if (a.equals("adhkar_evening")) return R.drawable.player_adhkar_evening;
    return R.drawable.player_listen;
  }

  /** Swiping the app away stops the player. A lock-screen stop does too, via stopSelf. */
  @Override public void onTaskRemoved(Intent rootIntent) { stopSelf(); }

  @Override public void onDestroy() { session.release(); super.onDestroy(); }

  /**
   * The service cannot be bound; it is driven only by start intents.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
