/*
 * Static helpers behind the adhan screen. fill lays out the card: a headline from the title, the
 * time in Arabic digits, the Umm al-Qura Hijri date, the muezzin's name, a per-prayer picture and
 * two rotating stars. A "voice" is a notification channel id, and its name, sound, importance and
 * length are read from NotificationManager, with a bundled raw sound as fallback. wire connects
 * the stop, later and hold-to-escape controls. later arms a snooze through RemindAlarm and then
 * stops the sound. film plays a muted looping video chosen by theme or prayer, which pauseFilm and
 * resumeFilm control.
 */
package com.torletra.maqamat;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.icu.util.IslamicCalendar;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Shared helpers for the adhan screen: the card, its voice and its film. */
final class AdhanScreen {

    private AdhanScreen() {}

    /**
     * The escape control is shown only when showEscape is true. The stars start 45° apart and each
     * turns once a minute.
     */
    static void fill(Context c, View v, String title, String voice, boolean showEscape) {
        ((TextView) v.findViewById(R.id.adhan_title)).setText(AdhanFocus.headline(title));
        ((TextView) v.findViewById(R.id.adhan_time))
                .setText(Widgets.ar(new SimpleDateFormat("h:mm",
                        Locale.US).format(new Date())));
        // Umm al-Qura Hijri date.
        IslamicCalendar h =
                new IslamicCalendar();
        h.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        // ICU months are zero-based, so one is added before Pinned.hijri.
        h.setTimeInMillis(System.currentTimeMillis());
        ((TextView) v.findViewById(R.id.adhan_hijri)).setText(Pinned.hijri(
                h.get(IslamicCalendar.DAY_OF_MONTH),
                h.get(IslamicCalendar.MONTH) + 1,
                h.get(IslamicCalendar.YEAR)));
        // An empty name leaves the label blank instead of showing the prefix alone.
        String who = muezzin(c, voice);
        ((TextView) v.findViewById(R.id.adhan_muezzin))
                .setText(who.isEmpty() ? "" : "بصوت: " + who);
        ((ImageView) v.findViewById(R.id.adhan_picture)).setImageResource(picture(title));
        v.findViewById(R.id.adhan_escape).setVisibility(showEscape ? View.VISIBLE : View.GONE);
        turn(v.findViewById(R.id.adhan_star_a), 0f);
        turn(v.findViewById(R.id.adhan_star_b), 45f);
    }

    /** The voice's channel name; empty when there is none. */
    static String muezzin(Context c, String voice) {
        // Channels exist only from API 26. A null voice or an unknown channel id yields "".
        if (Build.VERSION.SDK_INT < 26 || voice == null) return "";
        NotificationChannel ch = ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(voice);
        if (ch == null) return "";
        // getName returns a CharSequence, so it is converted to a String.
        return String.valueOf(ch.getName());
    }

    /** How long this voice sings, in ms; 0 when it cannot be read. */
    static long duration(Context c, String voice) {
        // Reads the channel sound's length from its metadata. No channel, a channel without sound,
        // or API below 26 gives 0.
        if (Build.VERSION.SDK_INT < 26 || voice == null) return 0L;
        NotificationChannel ch = ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(voice);
        Uri u = ch == null ? null : ch.getSound();
        if (u == null) return 0L;
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        try {
            m.setDataSource(c, u);
            // Missing duration metadata makes parseLong throw a NumberFormatException, which is a
            // RuntimeException, so it returns 0.
            return Long.parseLong(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // The retriever is always released, and a failure while releasing is ignored so it
            // cannot hide the result.
            try { m.release(); } catch (Exception ignored) {}
        }
    }

    /** Is the announcement still on, tray-wise. */
    static boolean playing(Context c) {
        // Looks only for the id AdhanAlarm.NOTE, whatever its tag. True as long as that
        // notification is still posted.
        for (StatusBarNotification a : ((NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            if (a.getId() == AdhanAlarm.NOTE) return true;
        return false;
    }

    /** Muted channels say nothing, and neither should we say anything. */
    static Uri sound(Context c, String voice) {
        // When the channel exists, its settings decide alone: blocked (IMPORTANCE_NONE) gives
        // null, otherwise its sound, which may itself be null.
        if (Build.VERSION.SDK_INT >= 26 && voice != null) {
            NotificationChannel ch = ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotificationChannel(voice);
            if (ch != null)
                return ch.getImportance() == NotificationManager.IMPORTANCE_NONE ? null : ch.getSound();
        }
        // Otherwise the bundled raw sound, if there is one.
        String raw = AdhanFocus.rawOf(voice);
        return raw == null ? null
                : Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + raw);
    }

    /** Stops the adhan sound and its notification. */
    static void stopSound(Context c) {
        // The service stops first, then the notification is cancelled, after which playing reports
        // false.
        AdhanService.stop(c);
        NotificationManagerCompat.from(c).cancel(AdhanAlarm.NOTE);
    }

    /** Snooze: schedule a reminder for this prayer and stop the adhan. */
    static void later(Context c, String title) {
        // The snooze id is 9100 plus the prayer name's length. "الفجر" has 5 characters → 9105,
        // and an unknown prayer → 9100.
        String p = AdhanFocus.prayer(title);
        RemindAlarm.snooze(c, new Intent()
                .putExtra("id", 9100 + (p == null ? 0 : p.length()))
                .putExtra("title", "تذكير بصلاة " + (p == null ? "" : p))
                .putExtra("body", "ذكّرتك بعد الأذان.")
                .putExtra("url", "/prayer")
                .putExtra("channel", "prayer_tone"),
                System.currentTimeMillis());
        // Scheduling runs before the sound stops, so the snooze is already armed when the adhan
        // ends.
        RemindAlarm.run(c, System.currentTimeMillis());
        stopSound(c);
    }

    /**
     * True when AdhanFocus.callActive treats the current audio mode as a call.
     */
    static boolean call(Context c) {
        return AdhanFocus.callActive(((AudioManager) c.getSystemService(
                Context.AUDIO_SERVICE)).getMode());
    }

    /**
     * held lives in a one-element array so the touch lambda can update it. fire checks the elapsed
     * uptime against AdhanFocus.held, so changes to the wall clock do not affect the hold.
     */
    static void wire(View v, Runnable stop, Runnable later, Runnable escape) {
        v.findViewById(R.id.adhan_stop).setOnClickListener(x -> stop.run());
        v.findViewById(R.id.adhan_later).setOnClickListener(x -> later.run());
        // Press-and-hold for two seconds to escape, so a stray tap does not.
        TextView esc = v.findViewById(R.id.adhan_escape);
        Handler h = new Handler(Looper.getMainLooper());
        final long[] held = {0};
        Runnable fire = () -> { if (AdhanFocus.held(held[0], SystemClock.uptimeMillis())) escape.run(); };
        // Every event is consumed by returning true, so the escape control gets no ordinary click
        // handling.
        esc.setOnTouchListener((x, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    held[0] = SystemClock.uptimeMillis();
                    esc.setText(R.string.adhan_escape_hold);
                    h.postDelayed(fire, AdhanFocus.HOLD);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting or cancelling removes the pending check and restores the label, so a
                    // short press never escapes.
                    h.removeCallbacks(fire);
                    esc.setText(R.string.adhan_escape);
                    return true;
            }
            return true;
        });
    }

    /**
     * Titles without a recognised prayer, as well as Isha itself, get the Isha background.
     */
    private static int picture(String title) {
        String p = AdhanFocus.prayer(title);
        if ("الفجر".equals(p)) return R.drawable.adhan_bg_fajr;
        if ("الظهر".equals(p)) return R.drawable.adhan_bg_dhuhr;
        if ("العصر".equals(p)) return R.drawable.adhan_bg_asr;
        if ("المغرب".equals(p)) return R.drawable.adhan_bg_maghrib;
        return R.drawable.adhan_bg_isha; // العشاء and anything else
    }

    /** The chosen theme's film if it is bundled, else the prayer's own. */
    private static int filmOf(Context c, String title) {
        // Only themes "1" to "99" with no leading zero are tried. Example: "7" looks up
        // raw/theme_7. When getIdentifier finds nothing it returns 0, and the prayer's film is
        // used.
        String theme = AdhanAlarm.opts(c).optString("theme", "");
        if (theme.matches("[1-9][0-9]?")) {
            int id = c.getResources().getIdentifier("theme_" + theme, "raw", c.getPackageName());
            if (id != 0) return id;
        }
        return filmOf(title);
    }

    private static int filmOf(String title) {
        String p = AdhanFocus.prayer(title);
        // Titles with that leading word also take the Fajr film, even when no prayer name is
        // found.
        if ("الفجر".equals(p) || (title != null && title.startsWith("منبه")))
            return R.raw.film_fajr;
        if ("الظهر".equals(p)) return R.raw.film_dhuhr;
        if ("العصر".equals(p)) return R.raw.film_asr;
        if ("المغرب".equals(p)) return R.raw.film_maghrib;
        return R.raw.film_isha;
    }

    /** A muted, looping film behind the card. Off when Android is told to
     * stay still, and hidden on any error. */
    static void film(Context c, View v, String title) {
        // areAnimatorsEnabled is false when system animations are turned off, and then no film is
        // set up at all.
        if (Build.VERSION.SDK_INT >= 26
                && !ValueAnimator.areAnimatorsEnabled()) return;
        CoverVideo video = v.findViewById(R.id.adhan_film);
        // Silent, so it takes no audio focus.
        if (Build.VERSION.SDK_INT >= 26) video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        // The player is muted and set to loop once prepared. Its frame size goes to CoverVideo for
        // layout.
        video.setOnPreparedListener(p -> {
            p.setVolume(0f, 0f);
            p.setLooping(true);
            video.size(p.getVideoWidth(), p.getVideoHeight()); // width first
        });
        // Returning true marks the error as handled. The video is hidden and the card stays on
        // screen.
        video.setOnErrorListener((p, what, extra) -> { video.setVisibility(View.GONE); return true; });
        // Set visible before loading, so a film hidden by an earlier error can show again.
        video.setVisibility(View.VISIBLE);
        video.setVideoURI(Uri.parse("android.resource://" + c.getPackageName()
                + "/" + filmOf(c, title)));
        video.start();
    }

    static void pauseFilm(View v) {
        CoverVideo video = v.findViewById(R.id.adhan_film);
        // Only a visible film that is playing is paused. A hidden film is left alone.
        if (video.getVisibility() == View.VISIBLE && video.isPlaying()) video.pause();
    }

    static void resumeFilm(View v) {
        CoverVideo video = v.findViewById(R.id.adhan_film);
        // An error set it gone, so an error stays gone.
        if (video.getVisibility() == View.VISIBLE && !video.isPlaying()) video.start();
    }

    /**
     * Turns from the start angle to 360° past it at constant speed, taking 60 s per turn and
     * repeating forever, so there is no easing jump when each turn restarts.
     */
    private static void turn(View v, float from) {
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ROTATION, from, from + 360f);
        a.setDuration(60_000);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new LinearInterpolator());
        a.start();
    }

}
