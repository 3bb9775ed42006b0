package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric's SDK set-up (a crash reporting service, not served by any registry here):
 * it only logs which kits were started.
 */
public class Fabric {

    /**
     * Fabric would start each kit; this only logs.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Stand-in started " + kit.getClass().getSimpleName());
        }
    }
}
