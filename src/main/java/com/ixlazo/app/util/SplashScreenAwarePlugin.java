/*
 * Cordova plugin base that tracks splash screen visibility from "splashscreen" messages.
 * Subclasses may override the hooks, but must call super to keep the flag correct.
 */
package com.ixlazo.app.util;

import org.apache.cordova.CordovaPlugin;

public abstract class SplashScreenAwarePlugin extends CordovaPlugin {
    /**
     * Starts true, assuming the splash screen is shown at launch.
     */
    private boolean splashScreenVisible = true;

    @Override
    public Object onMessage(String id, Object data) {
        super.onMessage(id, data);
        if ("splashscreen".equals(id)) {
            // Any data other than "hide" counts as show.
            if ("hide".equals(data.toString())) {
                onSplashScreenHide();
            } else {
                onSplashScreenShow();
            }
        }

        return null;
    }

    public boolean isSplashScreenVisible() {
        return splashScreenVisible;
    }

    public void onSplashScreenHide() {
        this.splashScreenVisible = false;
    }

    public void onSplashScreenShow() {
        this.splashScreenVisible = true;
    }
}
