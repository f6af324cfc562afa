/*
 * Bridges the web layer to the app's native adhan, reminder and recitation scheduling. Setter
 * calls validate a list from JavaScript, store it and related settings in the shared preferences
 * of AdhanAlarm or RemindAlarm, then ask that alarm class to schedule from the current time. The
 * recitation calls also store the Capacitor server URL as "site", which later downloads are
 * resolved against. Test calls fire ten seconds out. The rest report permission state, open system
 * settings pages, or download a site recording into the notification sounds and build a
 * high-importance channel around it.
 */
package com.torletra.maqamat;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered under "MaqamatAdhan", the name the JavaScript side calls it by.
 */
@CapacitorPlugin(name = "MaqamatAdhan")
public class AdhanPlugin extends Plugin {

    /**
     * A missing "focus" object stores all three focus flags as false, and a missing "opts" or
     * "recipe" is stored as "{}". "synced" records when the web layer last pushed a schedule.
     */
    @PluginMethod
    public void set(PluginCall call) {
        JSArray it = call.getArray("items");
        // Over 100 items, or no list at all, rejects the call before anything is stored.
        if (it == null || it.length() > 100) {
            call.reject("items: a list of at most 100");
            return;
        }
        JSObject f = call.getObject("focus");
        AdhanAlarm.prefs(getContext()).edit()
                .putBoolean("focus", f != null && f.optBoolean("on"))
                .putBoolean("focusPin", f != null && f.optBoolean("pin"))
                .putBoolean("focusOverlay", f != null && f.optBoolean("overlay"))
                .commit();
        JSObject opts = call.getObject("opts");
        AdhanAlarm.prefs(getContext()).edit()
                .putString("opts", opts == null ? "{}" : opts.toString())
                .commit();
        JSObject recipe = call.getObject("recipe");
        AdhanAlarm.prefs(getContext()).edit()
                .putString("items", it.toString())
                .putString("recipe", recipe == null ? "{}" : recipe.toString())
                .putBoolean("any", recipe != null && recipe.optBoolean("any"))
                .putLong("synced", System.currentTimeMillis()).commit();
        // Runs only after every commit has finished, so the scheduler reads the new items, recipe
        // and options.
        AdhanAlarm.run(getContext(), System.currentTimeMillis());
        call.resolve();
    }

    /**
     * Replaces the whole stored reminder list, with at most 450 entries, and reschedules from now.
     */
    @PluginMethod
    public void remind(PluginCall call) {
        JSArray it = call.getArray("items");
        if (it == null || it.length() > 450) {
            call.reject("items: a list of at most 450");
            return;
        }
        RemindAlarm.prefs(getContext()).edit().putString("items", it.toString()).commit();
        RemindAlarm.run(getContext(), System.currentTimeMillis());
        call.resolve();
    }

    @PluginMethod
    public void remindTest(PluginCall call) {
        try {
            // Each field falls back to a default when the caller omits it. A JSONException can
            // only come from building this object, and it rejects the call.
            RemindAlarm.test(getContext(),
                    new JSONObject()
                            .put("title", call.getString("title", "إشعار تجريبي"))
                            .put("body", call.getString("body", ""))
                            .put("url", call.getString("url", "/settings"))
                            .put("channel", call.getString("channel", "rem_event_sound")),
                    System.currentTimeMillis());
            call.resolve();
        } catch (JSONException e) {
            call.reject("test failed");
        }
    }

    @PluginMethod
    public void health(PluginCall call) {
        call.resolve(Health.read(getContext()));
    }

    @PluginMethod
    public void open(PluginCall call) {
        // "what" defaults to "notifications". Health.screen chooses the Intent, and the activity
        // opens it.
        getActivity().startActivity(Health.screen(getContext(),
                call.getString("what", "notifications")));
        call.resolve();
    }

    @PluginMethod
    public void say(PluginCall call) {
        JSArray it = call.getArray("items");
        // A null server URL gets the same rejection as a bad list, because recitations are later
        // fetched relative to it.
        String site = getBridge().getConfig().getServerUrl();
        if (it == null || it.length() > 300 || site == null) {
            call.reject("items: a list of at most 300");
            return;
        }
        JSONArray clean = new JSONArray();
        try {
            for (int i = 0; i < it.length(); i++) {
                JSONObject o = it.getJSONObject(i);
                // One bad item rejects the whole call with nothing stored. An item needs a path
                // accepted by SayAlarm.valid and a positive "at".
                if (!SayAlarm.valid(o.optString("path")) || o.optLong("at") <= 0) {
                    call.reject("items: {at, path}");
                    return;
                }
                // Keeps only "at" and "path", so any other keys the caller sent are dropped.
                clean.put(new JSONObject().put("at", o.getLong("at")).put("path", o.getString("path")));
            }
        } catch (JSONException e) {
            call.reject("items: {at, path}");
            return;
        }
        AdhanAlarm.prefs(getContext()).edit()
                .putString("says", clean.toString()).putString("site", site).commit();
        // Scheduling is done synchronously, before the prefetch thread starts.
        SayAlarm.run(getContext(), System.currentTimeMillis(), null, false);
        // Prefetch off-thread so that we can return immediately.
        Context c = getContext().getApplicationContext();
        new Thread(() -> SayCache.prefetch(c, System.currentTimeMillis())).start();
        call.resolve();
    }

    @PluginMethod
    public void sayTest(PluginCall call) {
        String site = getBridge().getConfig().getServerUrl();
        if (site == null) { call.reject("no site"); return; }
        AdhanAlarm.prefs(getContext()).edit().putString("site", site).commit();
        Context c = getContext();
        // Request code 14 with FLAG_UPDATE_CURRENT means a repeated test replaces the pending one
        // instead of adding a second alarm.
        PendingIntent pi = PendingIntent.getBroadcast(c, 14,
                new Intent(c, SayAlarm.class).setAction(SayAlarm.TEST),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AdhanAlarm.set(c, (AlarmManager) c.getSystemService(Context.ALARM_SERVICE),
                System.currentTimeMillis() + 10000, pi, false);
        call.resolve();
    }

    // Pull one of the site's recitations down and make it a system sound.
    @PluginMethod
    public void fetch(PluginCall call) {
        String id = call.getString("id", "");
        String site = getBridge().getConfig().getServerUrl();
        // Example: "a107" passes the pattern. "a100" is refused because it would map to "00".
        if (!id.matches("a1\\d\\d") || id.equals("a100") || site == null) {
            call.reject("id: a101..a199"); return;
        }
        // RELATIVE_PATH and IS_PENDING in MediaStore exist only from API 29.
        if (Build.VERSION.SDK_INT < 29) {
            call.reject("needs Android 10"); return;
        }
        // "a107" → 107 − 100 = 7 → "07", fetched as /uploads/azkar/adhan/07.mp3. "a199" gives
        // "99".
        String num = String.format(Locale.US, "%02d", Integer.parseInt(id.substring(1)) - 100);
        ContentResolver cr = getContext().getContentResolver();
        Uri pub = null;
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(new URL(site), "/uploads/azkar/adhan/" + num + ".mp3").openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            var type = c.getContentType();
            if (c.getResponseCode() != 200 || type == null || !type.startsWith("audio/"))
                throw new IOException("not a recording");
            var v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, "maqamat-adhan-" + num + ".mp3");
            v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + "/Maqamat");
            v.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
            // IS_PENDING = 1 keeps the entry hidden from other apps until the copy finishes and it
            // is cleared below.
            v.put(MediaStore.Audio.AudioColumns.IS_PENDING, 1);
            pub = cr.insert(MediaStore.Audio.Media.getContentUri("external_primary"), v);
            if (pub == null) throw new IOException("no place for it");
            try (InputStream in = c.getInputStream(); OutputStream out = cr.openOutputStream(pub)) {
                byte[] b = new byte[16384];
                long n = 0;
                for (int r; (r = in.read(b)) != -1; n += r) out.write(b, 0, r);
                // With an unknown length (-1) the check is skipped. Otherwise a byte count that
                // differs from the header fails the download.
                if (c.getContentLength() > 0 && n != c.getContentLength()) throw new IOException("cut short");
            }
            v.clear();
            v.put(MediaStore.Audio.AudioColumns.IS_PENDING, 0);
            cr.update(pub, v, null, null);
            // The channel id is "adhan_" plus the id, and the name falls back to the id. If a
            // channel with this id already exists, Android keeps its original sound.
            var ch = new NotificationChannel("adhan_" + id,
                    call.getString("name", id), NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(pub, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            ch.enableVibration(true);
            ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) getContext().getSystemService(
                    Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
            call.resolve();
        } catch (IOException | RuntimeException e) {
            // Removes the half-written or pending MediaStore row, so a failed download leaves no
            // stray sound behind.
            if (pub != null) cr.delete(pub, null, null);
            call.reject("download failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void test(PluginCall call) {
        // Ten seconds out.
        AdhanAlarm.test(getContext(), System.currentTimeMillis() + 10_000,
                call.getString("channel"));
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        NotificationManager nm = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        JSObject o = new JSObject();
        // Before API 34, full-screen intents need no separate grant, so they are reported as
        // allowed. "overlayBuild" is always true.
        o.put("fullScreen", Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent());
        o.put("overlayBuild", true);
        o.put("overlay", Settings.canDrawOverlays(getContext()));
        call.resolve(o);
    }

    @PluginMethod
    public void allowOverlay(PluginCall call) {
        // Opens the overlay permission page for this package only.
        getActivity().startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName())));
        call.resolve();
    }

    @PluginMethod
    public void quietStatus(PluginCall call) {
        call.resolve(new JSObject().put("allowed", Quiet.allowed(getContext())));
    }

    @PluginMethod
    public void quietAllow(PluginCall call) {
        // Opens the system list of Do Not Disturb access, where the user grants the Quiet checks.
        getActivity().startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        call.resolve();
    }

    /**
     * Below API 34 that page does not exist, so nothing opens, but the call still resolves.
     */
    @PluginMethod
    public void allow(PluginCall call) {
        // Straight to this one app, not the general list.
        if (Build.VERSION.SDK_INT >= 34) {
            getActivity().startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName())));
        }
        call.resolve();
    }
}
