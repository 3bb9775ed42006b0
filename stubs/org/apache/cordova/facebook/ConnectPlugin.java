package org.apache.cordova.facebook;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Facebook Connect plugin's SDK set-up (a sign-in service, not served by any
 * registry here): it initializes nothing.
 */
public class ConnectPlugin {

    public static void initializeFacebookSdkWithApplication(Application application) {
        Log.i("ConnectPlugin", "Stand-in: Facebook SDK not initialized for "
                + application.getPackageName());
    }
}
