package com.torletra.maqamat;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules for reminders: which of them have come due, whether a stored
 * page is something we would open, and how to pick a notification channel
 * from a stored name. The timer itself lives in RemindAlarm.
 */
final class RemindQueue {

    /**
     * Ten minutes, 600,000 ms; also the snooze delay.
     */
    static final long SNOOZE = 10 * 60_000L;

    /**
     * Reminders to ring this beat: those that have come due since the last
     * one rung, none older than ten minutes.
     */
    static List<Integer> due(long[] times, long rung, long now) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            long age = now - times[i];
            // Example: with now at 12:10:02 including slack, a reminder at 12:00:00 is 602 s old
            // and is skipped, so one missed by more than ten minutes never rings.
            if (times[i] <= now && times[i] > rung && age <= SNOOZE) out.add(i);
        }
        return out;
    }

    /**
     * Accepts a page only when it is one same-origin path.
     */
    static boolean pageOk(String url) {
        return url != null && url.matches("/[^/\\\\:][^:]{0,199}|/");
    }

    /**
     * Channels a reminder is allowed to name; anything else falls back to the
     * event sound channel.
     */
    static String channel(String name) {
        // rem_ with 3 to 12 lowercase letters and a mode suffix, or one of the two prayer
        // channels; null falls back too.
        return name != null && name.matches(
            "rem_[a-z]{3,12}_(sound|vibrate|silent)"
            + "|prayer_tone|prayer_vibrate")
            ? name : "rem_event_sound";
    }

    /**
     * Channels that carry a sound.
     */
    static boolean audible(String channel) {
        return channel != null && (channel.endsWith("_sound")
            || channel.equals("prayer_tone"));
    }

    /**
     * Whether the app should play the tone: the channel is audible and has a
     * sound, the ringer is normal, Do Not Disturb lets everything through and
     * the volume is above zero.
     */
    static boolean tonePlays(String channel, boolean hasSound,
            boolean ringerNormal, boolean unfiltered, int volume) {
        return audible(channel) && hasSound && ringerNormal
            && unfiltered
            && volume > 0;
    }

    /**
     * The absolute time a snoozed reminder rings again.
     */
    static long snoozeAt(long now) {
        return now + SNOOZE;
    }
}
