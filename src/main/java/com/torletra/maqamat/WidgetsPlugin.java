package com.torletra.maqamat;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The web side of the widget contract: the app pulls the tap ledger, pushes
 * sebha and prayer settings down, and acknowledges a batch it has taken.
 * Every read and write of the ledger is synchronized on Widgets.class.
 */
@CapacitorPlugin(name = "MaqamatWidgets")
public class WidgetsPlugin extends Plugin {

    @PluginMethod
    public void pull(PluginCall call) {
        JSObject out = new JSObject();
        JSArray items = new JSArray();
        // Same lock as the static synchronized Widgets.tap, so no tap can land between load and
        // commit.
        synchronized (Widgets.class) {
            SharedPreferences p = Widgets.prefs(getContext());
            Ledger l = Widgets.load(p);
            l.pull(System.currentTimeMillis());
            // The pulled state is committed before its inflight rows are reported.
            Widgets.save(p.edit(), l).commit();
            // The batch id is sent only when rows are in flight. Its absence means there is
            // nothing to acknowledge.
            if (!l.inflight.isEmpty()) out.put("batch", String.valueOf(l.batch));
            for (String[] e : Ledger.rows(l.inflight)) {
                JSObject o = new JSObject();
                // Each row is day, count, dhikr, in that order.
                o.put("day", e[0]); o.put("n", Integer.parseInt(e[1])); o.put("dhikr", e[2]);
                items.put(o);
            }
        }
        out.put("items", items);
        out.put("pinOff", Widgets.prefs(getContext()).getBoolean("pinOff", false));
        call.resolve(out);
    }

    @PluginMethod
    public void push(PluginCall call) {
        JSObject s = call.getObject("sebha"), prayer = call.getObject("prayer");
        // A rejected call changes no preferences.
        if (s == null || prayer == null) { call.reject("sebha and prayer are required"); return; }
        Context c = getContext();
        synchronized (Widgets.class) {
            SharedPreferences p = Widgets.prefs(c);
            Ledger l = Widgets.load(p);
            // Only a well-formed numeric batch id is acknowledged.
            String bs = call.getString("ack");
            // At most 18 digits always fits in a long, so parseLong cannot overflow. Values such
            // as "-1" and "" are ignored.
            if (bs != null && bs.matches("\\d{1,18}")) l.ack(Long.parseLong(bs));
            SharedPreferences.Editor e = Widgets.save(p.edit(), l)
                .putString("dhikr", s.optString("dhikr", "سبحان الله"))
                .putInt("target", s.optInt("target", 33))
                .putInt("count", s.optInt("count"))
                .putInt("today", s.optInt("today"))
                .putString("day", s.optString("day"))
                .putBoolean("vib", s.optBoolean("vib", true))
                // A pin request is honoured unless pinning was switched off
                // and not yet acknowledged.
                .putBoolean("pin", call.getBoolean("pin", false)
                    && (!p.getBoolean("pinOff", false) || call.getBoolean("pinAck", false)))
                // An acknowledgement clears the switched-off flag.
                .putBoolean("pinOff", p.getBoolean("pinOff", false) && !call.getBoolean("pinAck", false))
                .putBoolean("upd", call.getBoolean("update", false));
            // Location is only replaced when the coordinates are in range.
            double lat = prayer.optDouble("lat"), lng = prayer.optDouble("lng");
            // optDouble gives NaN for a missing value, and NaN fails both tests. Absent
            // coordinates therefore keep the stored location and city.
            if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180)
                e.putString("lat", String.valueOf(lat)).putString("lng", String.valueOf(lng))
                 .putString("city", prayer.optString("city"));
            e.putString("method", prayer.optString("method", "egypt"))
                .putInt("asr", prayer.optInt("asr", 1))
                .putString("fix", String.valueOf(prayer.optJSONObject("fix"))).commit();
        }
        // Rendering runs after the lock is released. Each render reloads the committed
        // preferences.
        Widgets.renderSebha(c); Widgets.renderPrayer(c);
        Pinned.render(c);
        call.resolve();
    }
}
