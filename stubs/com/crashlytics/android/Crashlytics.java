package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Stand-in for the Crashlytics kit (a crash reporting service, not served by any registry here).
 * getInstance answers whether or not Fabric has started it.
 */
public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = CrashlyticsCore.getInstance();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }
}
