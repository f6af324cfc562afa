package com.torletra.maqamat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The Adhan as a foreground service. Starting it means: a persistent
 * notification the person can stop the Adhan with, audio focus taken from
 * anything else that is playing, and the whole thing ending itself when the
 * Adhan finishes so it never lingers.
 *
 * The player plays the selected voice. When the player fails to start, the
 * plain channel ring is used instead.
 */
public class AdhanService extends Service {

    /**
     * Channel id of the live notification. Android keeps a channel's sound and importance once it
     * exists, so changing the settings in note() will not reach devices that already have it.
     */
    static final String LIVE = "adhan_live";
    /**
     * Sent by both the stop button and the notification's dismissal. onStartCommand treats it, and
     * a null intent, as an order to end.
     */
    static final String STOP = "com.torletra.maqamat.ADHAN_STOP";
    /** Upper bound on how long one Adhan may play. */
    static final long MAX_PLAY = 15L * 60L * 1000L;
    /** Whether the Adhan is running right now. */
    static volatile boolean active;

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer mp;
    private AudioFocusRequest focus;
    /** The focus listener, which abandoning below API 26 has to name. */
    private AudioManager.OnAudioFocusChangeListener fl;
    private String title;
    private String body;
    private String channel;

    /**
     * Start the service for a ring. Returns false when it is not started, so
     * the caller can fall back to an ordinary notification.
     */
    static boolean start(Context ctx, String title, String body, String channel) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        Uri sound = AdhanScreen.sound(ctx, channel);
        // Returns false when notifications are off or AdhanFocus.inService rejects the
        // alarm-stream volume (0 when there is no AudioManager) together with whether a sound
        // resolved.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            || !AdhanFocus.inService(am == null ? 0 : am.getStreamVolume(AudioManager.STREAM_ALARM),
                sound != null)) return false;
        try {
            Intent i = new Intent(ctx, AdhanService.class)
                .putExtra("title", title).putExtra("body", body).putExtra("channel", channel);
            // On 26+ a service started this way must call startForeground within a few seconds,
            // which onStartCommand does before anything else.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
            return true;
        } catch (RuntimeException e) {
            // The platform can refuse the start. Report failure so the caller
            // falls back to an ordinary notification instead of dropping the prayer.
            return false;
        }
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, AdhanService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // AdhanAlarm.NOTE is the id given to startForeground. Cancelling it also clears a
        // notification that giveUp left posted with stopForeground(false).
        if (intent == null || STOP.equals(intent.getAction())) { end(); NotificationManagerCompat.from(this).cancel(AdhanAlarm.NOTE); return START_NOT_STICKY; }
        title = intent.getStringExtra("title");
        body = intent.getStringExtra("body");
        channel = intent.getStringExtra("channel");
        // A new prayer replaces any Adhan already playing.
        release();
        active = true;
        try {
            Notification n = note();
            // On 29+ the type passed must be one the manifest declares for this service.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(AdhanAlarm.NOTE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(AdhanAlarm.NOTE, n);
        } catch (RuntimeException e) {
            // Android can refuse the foreground start; ring the plain way instead.
            giveUp();
            return START_NOT_STICKY;
        }
        // Runs only after the service is in the foreground, so the player never starts in the
        // background.
        play();
        // Redelivering after a kill would restart a finished Adhan.
        return START_NOT_STICKY;
    }

    /** The live notification, with its own stop action. */
    private Notification note() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Its own silent channel: the sound comes from the player.
            NotificationChannel ch = new NotificationChannel(LIVE, "الأذان (الشاشة)",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null);
            ch.enableVibration(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Creating an existing channel again leaves its sound and importance as they were.
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // The stop action and dismissing the notification both go to this service.
        PendingIntent stop = PendingIntent.getService(this, 31,
            new Intent(this, AdhanService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = AdhanAlarm.screen(this, title, body, channel);
        // When this is false, the screen opens only on a tap and never over the lock screen.
        boolean screen = AdhanFocus.showScreen(AdhanAlarm.opts(this).optBoolean("noScreen"), title);
        return new NotificationCompat.Builder(this, LIVE)
            .setSmallIcon(R.drawable.ic_stat_noor).setColor(0xFFE5B94F)
            .setContentTitle(title).setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(null).setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(screen ? open : null, true)
            .addAction(0, "إيقاف الأذان", stop)
            .setDeleteIntent(stop)
            .build();
    }

    private void play() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        try {
            // Ducking (LOSS_TRANSIENT_CAN_DUCK) keeps playing. A transient loss, such as a call,
            // ends the Adhan rather than pausing it.
            fl = c -> {
                // Only a loss of focus ends the Adhan.
                if (c == AudioManager.AUDIOFOCUS_LOSS
                    || c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) main.post(this::end);
            };
            if (Build.VERSION.SDK_INT >= 26) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs).setOnAudioFocusChangeListener(fl).build();
                // The result is not checked, so playback goes ahead even when focus is denied.
                am.requestAudioFocus(focus);
            } else {
                am.requestAudioFocus(fl, AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            mp = new MediaPlayer();
            mp.setAudioAttributes(attrs);
            // Keep the CPU awake while the Adhan plays with the screen off.
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(this, AdhanScreen.sound(this, channel));
            // Playback starts only once async preparation succeeds; any throw during setup lands
            // in giveUp.
            mp.setOnPreparedListener(p -> p.start());
            mp.setOnCompletionListener(p -> end());
            // Returning true stops the completion listener from also firing, so end() does not run
            // after giveUp.
            mp.setOnErrorListener((p, w, e) -> { giveUp(); return true; });
            mp.prepareAsync();
            // 15 × 60 × 1000 = 900000 ms. release() removes this timer, so it fires only if
            // nothing else ended the Adhan first.
            main.postDelayed(this::end, MAX_PLAY);
        } catch (Exception e) {
            giveUp();
        }
    }

    /**
     * The voice failed. Fall back to the channel ring rather than going silent,
     * and make sure the foreground state does not linger — startForeground was
     * called before the failure was discovered.
     */
    private void giveUp() {
        release();
        AdhanAlarm.ringChannel(this, title, body, channel);
        // false leaves the notification showing. Its stop action or dismissal later cancels
        // AdhanAlarm.NOTE.
        stopForeground(false);
        stopSelf();
    }

    private void end() {
        release();
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        // A null token drops every pending callback on this handler: the MAX_PLAY timer and any
        // end() posted by the focus listener.
        main.removeCallbacksAndMessages(null);
        if (mp != null) {
            try { mp.release(); } catch (RuntimeException ignored) {
                // Either way nothing is playing.
            }
            mp = null;
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= 26 && focus != null) am.abandonAudioFocusRequest(focus);
            else if (Build.VERSION.SDK_INT < 26) am.abandonAudioFocus(fl);
        }
        focus = null;
    }

    @Override public void onDestroy() {
        // active is cleared only here, so it stays true between giveUp or end and the actual
        // destroy.
        release();
        active = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
