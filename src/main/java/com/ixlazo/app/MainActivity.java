package com.ixlazo.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: loads the launch page of config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // launchUrl is read from config.xml in super.onCreate, so this call must follow it.
        loadUrl(launchUrl);
    }
}
