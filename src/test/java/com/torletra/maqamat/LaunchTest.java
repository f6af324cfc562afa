/*
 * Drives the app's start through App and the shared AppTest helpers, then reads what the main
 * activity's Capacitor bridge ended up with: the registered plugins, the URL loaded into its
 * WebView, the top-up run and the saved site. Each test reads its results from Robolectric
 * shadows, so the last loaded URL or the last evaluated JavaScript is the only sign of what
 * reached the page.
 */
package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;

/** The start, the web shell and MaqamatBrowser. */
public class LaunchTest extends AppTest {

    @Test
    public void launchRegistersPluginsLoadsTheSiteAndRunsTheTopUp() {
        launch();
        Bridge bridge = app.main.get().getBridge();
        for (String p : new String[]{"MaqamatWidgets", "MaqamatAdhan", "MaqamatPlayer", "MaqamatBrowser"})
            assertNotNull(p, bridge.getPlugin(p));
        assertEquals("https://site.example", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(app.toppedUp());
        // The saved "site" preference must match the loaded base URL, and it is read with an empty
        // default, so a missing save also fails here.
        assertEquals("https://site.example", Widgets.prefs(c).getString("site", ""));
    }

    @Test
    public void aNotificationsPageLoadsOnceAndOtherUrlsNot() {
        app = new App();
        Intent open = new Intent().putExtra("url", "/azkar/morning");
        app.launch(open);
        String loaded = "https://site.example/azkar/morning";
        assertEquals(loaded, shadowOf(app.main.get().getBridge().getWebView()).getLastLoadedUrl());
        // The "url" extra must be removed once used, which is what makes the page load only once
        // for that intent.
        assertFalse(open.hasExtra("url"));
        // A protocol-relative URL to another host comes in through a new intent, and then a pause
        // and resume; the last loaded URL must stay the notification's page.
        app.main.newIntent(new Intent().putExtra("url", "//evil.example/x"));
        app.main.pause().resume();
        assertEquals(loaded, shadowOf(app.main.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void browserOpensOnlyTheSignInAndUpdatePages() {
        launch();
        String signIn = "https://site.example/account/google?app=1";
        assertTrue(call("MaqamatBrowser", "open", "{\"url\":\"" + signIn + "\"}").contains("\"success\":true"));
        assertEquals(Uri.parse(signIn), started().getData());
        call("MaqamatBrowser", "open", "{\"url\":\"https://site.example/update\"}");
        assertEquals("https://site.example/update", started().getDataString());
        // The same path on a host other than the site's is refused, and the call's result carries
        // a "bad url" error instead of success.
        assertTrue(call("MaqamatBrowser", "open", "{\"url\":\"https://evil.example/update\"}").contains("bad url"));
    }

    @Test
    public void theSignInLinkReachesThePageOnColdStartAndNewIntent() {
        app = new App();
        c = app.context;
        // Cold start: the auth link comes with the launching intent before the page adds a
        // listener, so the code must be held until addListener, whose result already carries it.
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("maqamat://auth?code=cold")));
        String event = call("MaqamatBrowser", "addListener", "{\"eventName\":\"auth\"}");
        assertTrue(event, event.contains("{\"code\":\"cold\"}"));
        // Warm start: the link comes through a new intent and reaches the page as JavaScript
        // evaluated in the WebView once pending work settles.
        app.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("maqamat://auth?code=warm")));
        app.settle();
        event = shadowOf(app.main.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(event, event.contains("{\"code\":\"warm\"}"));
    }
}
