/*
 * Keeps the top-up running: schedule() re-stamps the alarms at once, then enqueues unique
 * twelve-hour periodic work, and WorkManager calls doWork to run Topup.run on the application
 * context.
 */
package com.torletra.maqamat;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Runs the top-up every twelve hours. */
public class TopupWorker extends Worker {

    public TopupWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Topup.run(getApplicationContext());
        return Result.success();
    }

    /** Re-stamps the alarms now and keeps the periodic top-up scheduled. */
    static void schedule(Context context) {
        Topup.rearm(context, System.currentTimeMillis());
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(TopupWorker.class, 12, TimeUnit.HOURS)
                .build();
        // KEEP leaves an already queued "topup" untouched, so repeated schedule() calls do not
        // restart its period.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("topup", ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
