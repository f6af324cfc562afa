package com.torletra.maqamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start and the web shell. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class LaunchTest {

    @Test
    public void launchRegistersPluginsLoadsTheSiteAndRunsTheTopUp() {
        App app = new App();
        Bridge bridge = app.launch(new Intent(Intent.ACTION_MAIN)).getBridge();
        for (String p : new String[]{"MaqamatWidgets", "MaqamatAdhan", "MaqamatPlayer", "MaqamatBrowser"})
            assertNotNull(p, bridge.getPlugin(p));
        assertEquals("https://site.example", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(app.toppedUp());
        assertEquals("https://site.example", Widgets.prefs(app.context).getString("site", ""));
    }
}
