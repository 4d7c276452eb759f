package com.utils;

import java.util.concurrent.TimeUnit;

public class TimeInterval {
    /** How long a signed-in server list is kept before it is refreshed. */
    public static final long REFRESH_INTERVAL = TimeUnit.HOURS.toMillis(12);

    public static long getNextRefreshTime() {
        // The current time plus 12 hours, in epoch milliseconds.
        return System.currentTimeMillis() + REFRESH_INTERVAL;
    }
}
