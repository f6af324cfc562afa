package com.torletra.maqamat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's and the page's side of a run under Robolectric: launches MainActivity as the
 * launcher does, posts the page's messages into the bridge, delivers alarms and runs the services
 * the app starts. The start command and the tests drive the app through it.
 */
public final class App {

    public final Application context = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> main;
    /** The services now running, by class name. */
    public final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    /** A phone whose clock reads the real time. */
    public App() {
        this(Instant.now().toEpochMilli());
    }

    /** A phone whose clock reads this time, with the alarm volume up. */
    public App(long now) {
        SystemClock.setCurrentTimeMillis(now);
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Every recording the players are handed lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each App is a fresh process: the statics an earlier one left go.
        AdhanService.active = false;
        try {
            for (Field f : new Field[]{AppInitializer.class.getDeclaredField("sInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Android starts the manifest's providers, WorkManager's initializer among them.
        Robolectric.setupContentProvider(InitializationProvider.class,
            "com.torletra.maqamat.androidx-startup");
    }

    /**
     * The app's clock. Robolectric gives the app's classes (robolectric.properties instruments
     * them) SystemClock's time as System.currentTimeMillis(), so that alarms can fall due.
     */
    public static long now() {
        return SystemClock.uptimeMillis();
    }

    /** Starts MainActivity with this intent and waits for the top-up WorkManager runs at once. */
    public MainActivity launch(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class,
            intent.setClass(context, MainActivity.class)).setup();
        settle();
        waitFor(this::toppedUp);
        return main.get();
    }

    /** Whether WorkManager has run the top-up: its next run is then a period away. */
    public boolean toppedUp() {
        try {
            List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("topup").get();
            return !work.isEmpty() && work.get(0).getState() == WorkInfo.State.ENQUEUED
                && work.get(0).getNextScheduleTimeMillis() > now() + 3_600_000L;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts one message as the page's script does; returns the script the bridge ran last. */
    public String call(String message) {
        WebView web = main.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(message);
        settle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Moves the clock to the earliest alarm AlarmManager holds and delivers it; false if none. */
    public boolean alarm() {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        if (first == null) return false;
        long wait = first.getTriggerAtMs() - now();
        if (wait > 0) ShadowLooper.idleMainLooper(wait, java.util.concurrent.TimeUnit.MILLISECONDS);
        alarms.fireAlarm(first);
        settle();
        return true;
    }

    /** Runs what the plugin thread and the main looper hold, and the services started meanwhile. */
    public void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper l : ShadowLooper.getAllLoopers())
                if ("CapacitorPlugins".equals(l.getThread().getName())) shadowOf(l).idle();
            shadowOf(Looper.getMainLooper()).idle();
            services();
        }
    }

    /** Runs each service the app started as Android does: created once, then its start command. */
    private void services() {
        ShadowApplication app = shadowOf(context);
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> s = running.get(name);
            if (s == null) running.put(name, s = Robolectric.buildService(service(name), i).create());
            s.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> s = running.remove(i.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        running.values().removeIf(s -> {
            if (!shadowOf(s.get()).isStoppedBySelf()) return false;
            s.destroy();
            return true;
        });
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> service(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ten seconds for work on other threads, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
