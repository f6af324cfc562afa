/*
 * Links the page to PlayerService. load puts a callback in the service's static presses field, so
 * notification button presses come back to the page as "action" events. show starts the service in
 * the foreground with the track details as extras. hide stops the service.
 */
package com.torletra.maqamat;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Shows and clears the media notification the Quran player posts. */
@CapacitorPlugin(name = "MaqamatPlayer")
public class PlayerPlugin extends Plugin {

    @Override
    public void load() {
        // The notification's buttons report back through the service.
        PlayerService.presses = action -> {
            JSObject data = new JSObject();
            data.put("action", action);
            notifyListeners("action", data);
        };
    }

    @PluginMethod
    public void show(PluginCall call) {
        // Missing fields become empty strings, and playing defaults to true.
        Intent i = new Intent(getContext(), PlayerService.class)
            .putExtra("title", call.getString("title", ""))
            .putExtra("artist", call.getString("artist", ""))
            .putExtra("art", call.getString("art", ""))
            .putExtra("playing", call.getBoolean("playing", true));
        try {
            ContextCompat.startForegroundService(getContext(), i);
            call.resolve();
        } catch (RuntimeException e) {
            // Android can refuse a foreground-service start from the background.
            call.reject("not allowed now", e);
        }
    }

    @PluginMethod
    public void hide(PluginCall call) {
        // This resolves even when the service was not running.
        getContext().stopService(new Intent(getContext(), PlayerService.class));
        call.resolve();
    }
}
