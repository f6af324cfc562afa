package com.torletra.maqamat;

import java.util.ArrayList;
import java.util.List;

/** Which prayer is currently being announced. */
final class AdhanQueue {

    /** How late a prayer may still be announced. */
    static final long LATE = 10 * 60_000L;

    /** The last time in (from, now] that is at most LATE old; -1 when none. */
    static int due(long[] at, long from, long now) {
        // A later index wins, so with times in ascending order this is the newest. "from" is
        // excluded and "now" included. LATE is 600000 ms: a time 10 min old still counts, and 10
        // min 1 ms does not.
        int pick = -1;
        for (int i = 0; i < at.length; i++)
            if (at[i] <= now && at[i] > from && now - at[i] <= LATE) pick = i;
        return pick;
    }

    /** First one after now; -1 when none. */
    static int next(long[] at, long now) {
        // Strictly after now, so a time equal to now is not returned.
        for (int i = 0; i < at.length; i++) if (at[i] > now) return i;
        return -1;
    }

    /** All the prayers that are due at the very same instant as the due one. */
    static List<Integer> dueTogether(long[] at, long from, long now) {
        int newest = due(at, from, now);
        List<Integer> out = new ArrayList<>();
        if (newest < 0) return out;
        // Includes the due one itself. Only exact millisecond ties count.
        for (int i = 0; i < at.length; i++) if (at[i] == at[newest]) out.add(i);
        return out;
    }
}
