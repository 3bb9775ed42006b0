package com.ixlazo.app.util;

import android.os.SystemClock;

/**
 * Measures how long a step takes, for log lines.
 */
public final class Stopwatch {
    private final long startMillis;

    private Stopwatch() {
        // elapsedRealtime is monotonic and counts deep sleep, so changing the wall clock does not
        // skew it.
        startMillis = SystemClock.elapsedRealtime();
    }

    public static Stopwatch createStarted() {
        return new Stopwatch();
    }

    /**
     * Returns the time since the start, such as "120 ms".
     */
    public String stop() {
        // Nothing is reset: each call measures from the same start.
        return (SystemClock.elapsedRealtime() - startMillis) + " ms";
    }
}
