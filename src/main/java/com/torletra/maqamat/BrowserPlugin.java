package com.torletra.maqamat;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens the sign-in page and the update page in the person's own browser, and
 * hands the sign-in code from the maqamat://auth deep link back to the page.
 *
 * Both routes are pinned: anything else would hand a login or an install
 * prompt to whatever the page asked for.
 */
@CapacitorPlugin(name = "MaqamatBrowser")
public class BrowserPlugin extends Plugin {

    /**
     * A cold start through the deep link never reaches handleOnNewIntent, so the launch intent is
     * read here.
     */
    @Override
    public void load() {
        // A deep link that launched the app arrives as the activity's own intent.
        if (getActivity() != null) handle(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) { handle(intent); }

    /** Forwards the code of a maqamat://auth link to the page, once. */
    private void handle(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"maqamat".equals(uri.getScheme())
            || !"auth".equals(uri.getHost())) return;
        String code = uri.getQueryParameter("code");
        if (code != null) {
            JSObject r = new JSObject();
            r.put("code", code);
            // Retained, so a page that registers its listener after launch still receives the
            // code.
            notifyListeners("auth", r, true);
            // Clearing the data stops a second read of the same intent from sending the code
            // again.
            intent.setData(null);
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        // Only the sign-in page and the server's update page may be opened.
        String server = getBridge().getConfig().getServerUrl();
        // Prefix only, because the query tail varies from call to call.
        boolean account = url.startsWith("https://site.example/account/google?app=");
        boolean update = url.equals(server + "/update");
        if (!account && !update) { call.reject("bad url"); return; }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }
}
