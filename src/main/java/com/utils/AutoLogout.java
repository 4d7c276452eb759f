package com.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Runs 12 hours after sign-in: flags the session for logout, which Splash and the main screen carry out. */
public class AutoLogout extends Worker {
    public AutoLogout(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Only sets the flag. The actual logout happens wherever the flag is read.
        defaults.setShouldAutoLogout(true);
        defaults.save();
        return Result.success();
    }
}
