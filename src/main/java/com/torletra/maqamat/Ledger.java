package com.torletra.maqamat;

import java.util.ArrayList;
import java.util.List;

/**
 * What the person tapped, kept until the site admits it was told.
 *
 * Two buckets: taps land in `pending`; a batch moves into `inflight` and stays
 * there until the echo names that batch, so a tap made while a batch is being
 * sent is not lost, and a tap survives a failed send by living in EXACTLY ONE
 * bucket.
 *
 * Plain lines of key|count|text instead of JSON.
 */
final class Ledger {

    String pending = "";
    String inflight = "";
    long batch;

    /** Count a tap. Identical taps share one row with a running count. */
    void tap(String sticker, String thumb) {
        // Newlines are replaced so that a row always stays on one line.
        String k = thumb.replace('\n', ' ');
        StringBuilder out = new StringBuilder();
        boolean found = false;
        for (String[] r : rows(pending)) {
            // Rows that do not match are copied through with their count unchanged.
            int n = Integer.parseInt(r[1]);
            if (r[0].equals(sticker) && r[2].equals(k)) {
                n += 1;
                found = true;
            }
            out.append(r[0]).append('|').append(n).append('|').append(r[2]).append('\n');
        }
        if (!found) {
            out.append(sticker).append("|1|").append(k).append('\n');
        }
        pending = out.toString();
    }

    /**
     * Promote the pending taps to a new batch. Does nothing while one is in
     * flight or when nothing is pending.
     */
    void pull(long now) {
        if (inflight.isEmpty() && !pending.isEmpty()) {
            inflight = pending;
            pending = "";
            // Strictly rising even when the clock steps back: batch 1000 with now 900 gives 1001.
            batch = Math.max(now, batch + 1);
        }
    }

    /**
     * The server heard the batch by this id.
     */
    void ack(long heard) {
        // A stale or unknown id leaves the batch in flight, to be sent again under the same id.
        if (heard == batch) inflight = "";
    }

    /**
     * What is still owed, counting only rows whose parts match where given;
     * a null part matches anything.
     */
    int sum(String sticker, String thumb) {
        int n = 0;
        // Joining the buckets is safe because every row ends in a newline.
        for (String[] r : rows(pending + inflight)) {
            if (sticker != null && !r[0].equals(sticker)) continue;
            if (thumb != null && !r[2].equals(thumb)) continue;
            n += Integer.parseInt(r[1]);
        }
        return n;
    }

    static List<String[]> rows(String raw) {
        List<String[]> out = new ArrayList<>();
        for (String line : raw.split("\n")) {
            // Three parts at most: the last one may hold | itself
            String[] p = line.split("\\|", 3);
            // Empty or malformed lines, including the single line an empty string splits into, are
            // dropped.
            if (p.length == 3) out.add(p);
        }
        return out;
    }
}
