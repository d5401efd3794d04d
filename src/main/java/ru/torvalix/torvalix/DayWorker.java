package ru.torvalix.torvalix;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Each run calls init on a new TorvalixNotif and always reports success, so WorkManager never
 * retries it.
 */
public class DayWorker extends Worker {
    public DayWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        new TorvalixNotif(getApplicationContext(), null).init();
        return Result.success();
    }
}
