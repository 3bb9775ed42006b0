/*
 * Bridges script calls to the Appirater rating prompt. One action turns prompting on, two store
 * prompt thresholds in a private preferences file, and the others record a significant event or a
 * launch. Launches are counted when script asks and on each onStart, but only once the enabled
 * flag is set, and always on the UI thread.
 */
package com.ixlazo.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sbstrm.appirater.Appirater;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class AppiraterPlugin extends CordovaPlugin {

    /**
     * Stays false until setMarketApplicationId runs, so launches counted from onStart before that
     * call are skipped.
     */
    private boolean enabled = false;

    private SharedPreferences prefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Retrieve the 'appirater' SharedPreferences
        Activity activity = cordova.getActivity();
        String preferencesName = activity.getPackageName() + ".appirater";
        prefs = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean success = false;

        // The id sent with this action is not read; the action only sets the enabled flag.
        if (action.equals("setMarketApplicationId")) {
            enabled = true;

            success = true;
        }
        else if (action.equals("setNumberOfDaysBeforePrompt")) {
            SharedPreferences.Editor editor = prefs.edit();
            // args.getInt(0) throws JSONException when the first argument is missing or not a
            // number, so nothing is stored; with [3] the key holds 3.
            editor.putInt("days_until_prompt", args.getInt(0));
            editor.apply();

            success = true;
        }
        else if (action.equals("setNumberOfStartsBeforePrompt")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("launches_until_prompt", args.getInt(0));
            editor.apply();

            success = true;
        }
        else if (action.equals("significantEvent")) {
            Appirater.significantEvent(cordova.getActivity());

            success = true;
        }
        else if (action.equals("startEvent")) {
            appLaunched();

            success = true;
        }

        // Any other action returns false, which Cordova reports to script as an invalid action.
        return success;
    }

    @Override
    public void onStart() {
        super.onStart();
        appLaunched();
    }

    private void appLaunched() {
        // Get the activity
        Activity activity = cordova.getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the runnable runs, not when it is posted.
                if (enabled) {
                    Appirater.appLaunched(cordova.getActivity());
                }
            }
        });
    }
}
