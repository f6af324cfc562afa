/*
 * Base for the app tests. launch builds a fresh App and starts MainActivity with the launcher's
 * intent. call, pass, note and started then read and drive the same app and c fields, so launch
 * must come first.
 */
package com.torletra.maqamat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A launched app, and the page's calls into it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public abstract class AppTest {

    App app;
    Context c;
    private int callbackId;

    void launch() {
        launch(new App());
    }

    void launch(App a) {
        app = a;
        c = a.context;
        app.launch(new Intent(Intent.ACTION_MAIN));
    }

    /** The page calls plugin.method(options); returns the bridge's answer. */
    String call(String plugin, String method, String options) {
        // Each call takes the next callbackId, so no two replies in one test share an id.
        return app.call("{\"type\":\"message\",\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\""
            + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    void pass(Duration d) {
        // idleFor moves the shadow clock on by d and runs the tasks that fall due; settle then
        // starts or stops the services they asked for.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        app.settle();
    }

    NotificationManager nm() {
        return c.getSystemService(NotificationManager.class);
    }

    Notification note(int id) {
        return shadowOf(nm()).getNotification(id);
    }

    /** The activity MainActivity started last. */
    Intent started() {
        return shadowOf(app.main.get()).getNextStartedActivity();
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
