package com.ixlazo.cordova.parse;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Parse push plugin's application class (a push service that can't be had
 * here): it sets up no push.
 */
public class ParseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ParseApplication", "Stand-in: no push service");
    }
}
