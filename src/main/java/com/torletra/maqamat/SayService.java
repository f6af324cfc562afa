package com.torletra.maqamat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/** Plays say cards in sequence, outside any activity lifecycle. */
public class SayService extends Service {

    /**
     * MAX_PLAY caps one card: play() force-finishes it after 40 s even if the player never reports
     * completion. CHANNEL_WAIT bounds how long next() retries while the adhan is active: 90 s in 2
     * s steps, about 45 tries.
     */
    static final long MAX_PLAY = 40_000, CHANNEL_WAIT = 90_000;
    static final String CHANNEL = "say_play";

    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stopper of the card now playing. Null means no card is playing; a start command kicks off
     * next() only then, and only when no wait for the adhan is running either.
     */
    private Runnable current;
    /**
     * Start time of the current wait for the adhan. 0 means no wait is running.
     */
    private long waitSince;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Keeps only the latest entry: each call overwrites "sayLog" with "millis|entry".
     */
    static void log(Context context, String entry) {
        AdhanAlarm.prefs(context).edit()
                .putString("sayLog", System.currentTimeMillis() + "|" + entry).apply();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent adds no card, but the call still goes foreground and, with an empty queue,
        // stops the service.
        String src = intent == null ? null : intent.getStringExtra("src");
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL, "تذكير صوتي", NotificationManager.IMPORTANCE_LOW));
            }
            Notification note = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_noor)
                    .setColor(0xFFE5B94F)
                    .setContentTitle("مقامات النور")
                    .setContentText("تذكير بالصوت")
                    .setOngoing(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(704, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(704, note);
            }
        } catch (RuntimeException e) {
            // The system refused the foreground start; playback still goes on.
            log(this, "service-not-foreground:" + e.getClass().getSimpleName());
        }
        if (src != null) {
            queue.add(src);
        }
        // A playing card, or a wait for the adhan, calls next() itself when done, so the chain is
        // started here only when idle.
        if (current == null && waitSince == 0) {
            next();
        }
        // The service is not restarted after being killed, and whatever is left in the queue is
        // lost then.
        return START_NOT_STICKY;
    }

    private void next() {
        // This peeks rather than polls, so during a wait the card stays at the head.
        String src = queue.peek();
        if (src == null) {
            waitSince = 0;
            stopSelf();
            return;
        }
        if (AdhanService.active) {
            // The adhan owns the speaker; wait it out, but never
            // indefinitely: after the wait the card is dropped.
            if (waitSince == 0) {
                waitSince = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - waitSince < CHANNEL_WAIT) {
                main.postDelayed(this::next, 2_000);
                return;
            }
            // The wait has run out, so the card is dropped. waitSince stays set, so cards behind
            // it are dropped one per loop while the adhan stays active.
            queue.poll();
            main.post(this::next);
            return;
        }
        // Reset here so the next wait gets its own full 90 s.
        waitSince = 0;
        queue.poll();
        // The same onDone runs whether the card completed, errored or timed out. A card that fails
        // at setup is over before play returns, and next() has moved on, so it is not kept.
        boolean[] over = new boolean[1];
        Runnable stop = play(this, src, () -> {
            over[0] = true;
            current = null;
            next();
        });
        if (!over[0]) current = stop;
    }

    /**
     * Queues a card on this service; false means the system refused to start
     * it and the caller has to handle the card itself.
     */
    static boolean enqueue(Context ctx, String src) {
        try {
            Intent si = new Intent(ctx, SayService.class).putExtra("src", src);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(si);
            else ctx.startService(si);
            return true;
        } catch (RuntimeException e) {
            log(ctx, "service-refused:" + e.getClass().getSimpleName());
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // The queue and pending retries are cleared first, so the onDone of the running card finds
        // an empty queue and only calls stopSelf().
        queue.clear();
        main.removeCallbacksAndMessages(null);
        if (current != null) current.run();
        super.onDestroy();
    }

    /**
     * Plays one card from a local file or a URL and returns a runner that stops
     * (or force-finishes) it, firing onDone at most once.
     */
    static Runnable play(Context ctx, String src, Runnable onDone) {
        // done lets finish run once, whichever comes first: completion, error, timeout or the
        // caller.
        AtomicBoolean done = new AtomicBoolean();
        MediaPlayer mp = new MediaPlayer();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // One-element arrays let the lambdas reach values that are set after they are built.
        final AudioFocusRequest[] focus = new AudioFocusRequest[1];
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        Handler main = new Handler(Looper.getMainLooper());
        final Runnable[] finish = new Runnable[1];
        finish[0] = () -> {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            // This handler is local to the call, so only this card's MAX_PLAY timeout is removed.
            main.removeCallbacksAndMessages(null);
            // A throw from release is ignored so that focus is still abandoned and onDone still
            // runs.
            try {
                mp.release();
            } catch (RuntimeException ignored) {
            }
            if (am != null) {
                if (Build.VERSION.SDK_INT >= 26 && focus[0] != null) {
                    am.abandonAudioFocusRequest(focus[0]);
                } else if (Build.VERSION.SDK_INT < 26) {
                    am.abandonAudioFocus(null);
                }
            }
            if (onDone != null) {
                onDone.run();
            }
        };
        try {
            if (am != null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // With may-duck focus, other audio is lowered rather than stopped. The result
                    // is not checked, so playback goes on even if focus is refused.
                    focus[0] = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(attrs).build();
                    am.requestAudioFocus(focus[0]);
                } else {
                    am.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                }
            }
            mp.setAudioAttributes(attrs);
            mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
            // A leading slash means a cached local path. Anything else is parsed as a URI.
            if (src.startsWith("/")) {
                mp.setDataSource(src);
            } else {
                mp.setDataSource(ctx, Uri.parse(src));
            }
            mp.setOnPreparedListener(m -> {
                log(ctx, "playing:" + (src.startsWith("/") ? "cached" : "stream"));
                m.start();
            });
            mp.setOnCompletionListener(m -> finish[0].run());
            mp.setOnErrorListener((m, what, extra) -> {
                log(ctx, "error:" + what + "/" + extra);
                finish[0].run();
                return true;
            });
            mp.prepareAsync();
            // The timeout also covers streams that never prepare or never complete.
            main.postDelayed(finish[0], MAX_PLAY);
        } catch (Exception e) {
            log(ctx, "failed:" + e.getClass().getSimpleName());
            // A setup failure ends the card at once, so onDone runs before play returns.
            finish[0].run();
        }
        // Running the returned runner stops playback early. Once the card has finished, it does
        // nothing.
        return finish[0];
    }
}
