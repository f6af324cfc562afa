package com.torletra.maqamat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the listener when a newer build of the app exists.
 *
 * <p>Reads {@code app-latest.json} from the remembered site and compares its
 * version code with this build's. Opt-in through the "upd" preference.
 */
final class UpdateCheck {

    /** Twenty hours. */
    static final long EVERY = 20 * 60 * 60 * 1000L;

    /**
     * At most nine digits, so parseInt stays below Integer.MAX_VALUE: 999,999,999 < 2,147,483,647.
     */
    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*(\\d{1,9})");

    private UpdateCheck() {
    }

    /** Reads the version code out of the beacon, whatever else it carries. */
    static int codeOf(String beacon) {
        Matcher m = CODE.matcher(beacon == null ? "" : beacon);
        // Returns 0 when no code is found, which worthTelling never reports as newer than a
        // positive current.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    static void remember(Context context, String site) {
        Widgets.prefs(context).edit().putString("site", site).apply();
    }

    /** True when at least {@link #EVERY} has passed since the last check. */
    static boolean due(long last, long now) {
        // Example: with last 0, the check is due at once.
        return now - last >= EVERY;
    }

    /** True when this notice has something the listener has not been offered. */
    static boolean worthTelling(int current, int latest, int told) {
        // Example: current 5, latest 7, told 7 gives false; with told 6 it gives true.
        return latest > current && latest != told;
    }

    /** Checks the remembered site for a newer version code and notifies once per code. */
    static void run(Context context) {
        SharedPreferences prefs = Widgets.prefs(context);
        String origin = prefs.getString("site", "");
        long now = System.currentTimeMillis();
        if (origin.isEmpty() || !prefs.getBoolean("upd", false)
                || !due(prefs.getLong("updLast", 0), now)) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, updLast is left as is, so the next run tries again.
        if (cm.getActiveNetwork() == null) {
            return;
        }
        int latest;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(origin + "/app-latest.json").openConnection();
            c.setConnectTimeout(15_000);
            c.setReadTimeout(15_000);
            if (c.getResponseCode() != 200) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                // The loop stops once 4096 bytes are held. The final read can add up to 1023 more,
                // so at most 5119 bytes are parsed.
                while ((n = in.read(buf)) != -1 && out.size() < 4096) {
                    out.write(buf, 0, n);
                }
            }
            latest = codeOf(out.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return; // offline or unreadable: the next run asks again
        }
        // Marked done once a check succeeds; the failures above leave the
        // mark where it stands, so the next run asks again.
        prefs.edit().putLong("updLast", now).apply();
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // updTold is stored only after notifying, so each code is announced once.
        if (!worthTelling(BuildConfig.VERSION_CODE, latest, prefs.getInt("updTold", 0))
                || !nm.areNotificationsEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel("app_update",
                    "تحديث التطبيق", NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        Intent go = new Intent(Intent.ACTION_VIEW, Uri.parse(origin + "/update"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification n = new NotificationCompat.Builder(context, "app_update")
                .setSmallIcon(R.drawable.ic_stat_noor)
                .setColor(0xFFE5B94F)
                .setContentTitle("يوجد تحديث جديد للتطبيق")
                .setContentText("افتح الموقع لتحديثه.")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 6,
                        go, PendingIntent.FLAG_IMMUTABLE))
                .build();
        nm.notify(704, n);
        prefs.edit().putInt("updTold", latest).apply();
    }
}
