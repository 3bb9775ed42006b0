/*
 * Runs the parent application's start-up and then sets up the Facebook SDK with this application
 * when the process starts.
 */
package com.ixlazo.app;

import com.ixlazo.cordova.parse.ParseApplication;

import org.apache.cordova.facebook.ConnectPlugin;

public class IxlazoApplication extends ParseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Facebook SDK integration
        ConnectPlugin.initializeFacebookSdkWithApplication(this);
    }
}
