package com.torletra.maqamat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps on disk exactly the recordings the schedule still asks for and
 * deletes everything else.
 */
final class SayCache {

    /**
     * At most this many distinct files are kept.
     */
    static final int KEEP = 60;
    /**
     * 3 MiB, 3,145,728 bytes.
     */
    static final long MAX_BYTES = 3L << 20;

    /**
     * The distinct files for the given paths, in the order they were asked
     * for. Numbered files stand alone; each "dalail" path takes the next
     * number from the counter passed in.
     */
    static List<String> names(String[] paths, int dalail, int limit) {
        // Insertion order is kept and repeats are stored once; the limit counts distinct names
        // only.
        Set<String> out = new LinkedHashSet<>();
        for (String path : paths) {
            if (out.size() >= limit) break;
            if (!SayAlarm.valid(path)) continue;
            // Every dalail path takes the next number even if its name is already in the set:
            // counter 5 and dalail, say/001, dalail give d006, say/001, d007.
            String name = "dalail".equals(path)
                ? SayAlarm.file(path, dalail++) : SayAlarm.file(path, 0);
            out.add(name);
        }
        return new ArrayList<>(out);
    }

    static File file(Context c, String name) {
        File dir = new File(c.getFilesDir(), "say");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // "say/089" becomes "say_089.mp3"; SayAlarm.speak finds cached files through this same
        // mapping.
        return new File(dir, name.replace('/', '_') + ".mp3");
    }

    /**
     * Downloads every recording still to come that is not on disk yet, then
     * deletes the files no longer needed.
     */
    static synchronized void prefetch(Context c, long now) {
        // Any throwable is swallowed; this runs on a bare thread, where an uncaught one would end
        // the process.
        try {
            SharedPreferences sp = AdhanAlarm.prefs(c);
            String site = sp.getString("site", "");
            if (!site.startsWith("https://")) return;
            JSONArray list = new JSONArray(sp.getString("says", "[]"));
            List<String> wanted = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                // Beats older than LATE will never play, so their files are not kept.
                if (o == null || o.optLong("at") <= now - SayAlarm.LATE) continue;
                wanted.add(o.optString("path"));
            }
            Set<String> keep = new HashSet<>();
            for (String name : names(wanted.toArray(new String[0]),
                    sp.getInt("sayDalail", 0), KEEP)) {
                File f = file(c, name);
                keep.add(f.getName());
                // A non-empty file on disk is taken as complete and not fetched again.
                if (f.isFile() && f.length() != 0) continue;
                download(site + "/uploads/azkar/" + name + ".mp3", f);
            }
            File[] all = new File(c.getFilesDir(), "say").listFiles();
            if (all == null) return;
            // Anything not kept is deleted, leftover ".part" files included.
            for (File f : all) if (!keep.contains(f.getName())) f.delete();
        } catch (Exception | Error ignored) {}
    }

    /**
     * Downloads into a part file and moves it into place only when it is
     * complete and within the size cap.
     */
    private static void download(String href, File dest) {
        File part = new File(dest.getPath() + ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(href).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            String kind = c.getContentType();
            // Only a 200 answer with an audio type is written.
            if (c.getResponseCode() != 200 || kind == null || !kind.startsWith("audio/")) return;
            long total;
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                long n = 0;
                int read;
                while ((read = in.read(buf)) != -1) {
                    // Returning here leaves the part file to the finally, which deletes it.
                    if (n + read > MAX_BYTES) return;
                    out.write(buf, 0, read);
                    n += read;
                }
                total = n;
            }
            // A body shorter than announced is a broken transfer.
            if (c.getContentLength() > 0 && total != c.getContentLength()) return;
            if (total > 0) part.renameTo(dest);
        } catch (Exception ignored) {
        } finally {
            // After a successful rename the part file no longer exists, so only failures are
            // cleaned up here.
            if (part.exists()) part.delete();
        }
    }
}
