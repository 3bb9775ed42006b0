package com.crashlytics.android.core;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Crashlytics' core (a crash reporting service, not served by any registry here): it
 * keeps the keys and logs the exceptions, and sends nothing.
 */
public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";
    private static final CrashlyticsCore INSTANCE = new CrashlyticsCore();

    private final Map<String, Object> keys = new ConcurrentHashMap<>();

    public static CrashlyticsCore getInstance() {
        return INSTANCE;
    }

    public void setString(String key, String value) {
        set(key, value);
    }

    public void setLong(String key, long value) {
        set(key, value);
    }

    public void setBool(String key, boolean value) {
        set(key, value);
    }

    public void setInt(String key, int value) {
        set(key, value);
    }

    /**
     * Only logs; Crashlytics records it as a non-fatal report.
     */
    public void logException(Throwable throwable) {
        Log.w(TAG, "Exception reported with keys " + keys, throwable);
    }

    private void set(String key, Object value) {
        if (value == null) {
            keys.remove(key);
        } else {
            keys.put(key, value);
        }
    }
}
