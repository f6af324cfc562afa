package com.torletra.maqamat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate() builds the bridge.
        registerPlugin(WidgetsPlugin.class);
        registerPlugin(AdhanPlugin.class);
        registerPlugin(PlayerPlugin.class);
        registerPlugin(BrowserPlugin.class);
        super.onCreate(savedInstanceState);
        // Called on every create, not only on first launch.
        TopupWorker.schedule(getApplicationContext());
        // API 33 made notifications opt in, so ask for them once.
        if (Build.VERSION.SDK_INT >= 33
            && checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED
            && !Widgets.prefs(this).getBoolean("askedNotif", false)) {
            // Asked once. A second ask is denied without showing anything.
            Widgets.prefs(this).edit().putBoolean("askedNotif", true).apply();
            // The answer arrives in onRequestPermissionsResult, which does not check this code.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7301);
        }
        // Runs whether or not the permission is granted yet.
        Pinned.render(getApplicationContext());
        // Remember which server to check for updates, from the same place the
        // webview loads from, then run the check off the main thread.
        UpdateCheck.remember(this, getBridge().getConfig().getServerUrl());
        // The update check may block on the network, so it must stay off the main thread.
        new Thread(() -> UpdateCheck.run(getApplicationContext())).start();
    }

    /**
     * The answer to the permission ask. Re-rendering here, not waiting for the
     * next resume, so the pinned notification follows the answer at once.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        // Re-renders for any request code, not just the notification ask.
        Pinned.render(getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Uses the new intent directly. onResume then reads getIntent(), whose url extra has
        // already been removed if it was opened.
        open(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The launch intent may carry a page to open as well.
        open(getIntent());
    }

    /**
     * Loads the page path carried in the intent's "url" extra into the webview,
     * if it is a page the app accepts.
     */
    private void open(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra("url");
        String server = getBridge() == null ? null : getBridge().getConfig().getServerUrl();
        // Before the bridge exists there is no server, and the extra stays in place for a later
        // call.
        if (path == null || server == null || !RemindQueue.pageOk(path)) return;
        // Once only: resume fires for every return to the app, and re-loading
        // would drop whatever the person was reading.
        intent.removeExtra("url");
        // The path is appended to the server base, so pageOk decides everything that can load
        // here.
        getBridge().getWebView().loadUrl(server + path);
    }
}
