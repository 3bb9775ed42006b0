/*
 * Ties bundle updates to the activity lifecycle when local resources are enabled. initialize loads
 * the packaged www/bundle.properties and restarts on the assets if the packaged bundle is newer
 * than the downloaded one. onStart either installs an already downloaded bundle, once the app has
 * been stopped for more than two minutes, or starts DownloadUpdateService with up to three
 * attempts; onStop records the stop time that onStart compares against. While resumed, the plugin
 * is registered on the bus, so UpdateReadyEvent notifies the JavaScript listener after the splash
 * screen hides and UpdateFinishedEvent reloads index.html. install starts InstallUpdateService and
 * shows the splash screen plus a loader dialog, which is removed when the splash hides or the
 * plugin is destroyed.
 */
package com.ixlazo.app.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.ixlazo.app.R;
import com.ixlazo.app.Ixlazo;
import com.ixlazo.app.update.event.UpdateFinishedEvent;
import com.ixlazo.app.update.event.UpdateReadyEvent;
import com.ixlazo.app.util.BusProvider;
import com.ixlazo.app.util.SplashScreenAwarePlugin;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class UpdatePlugin extends SplashScreenAwarePlugin {
    private static final String TAG = UpdatePlugin.class.getName();

    private static final String ON_STOP_TIME_IN_MILLIS = "on_stop_time";
    private static final String BUNDLE_PROPERTIES_FILE_PATH = "www/bundle.properties";
    private static final int MAX_NUM_OF_RETRYS = 3;
    private static final long TWO_MINUTES_IN_MILLIS = 2 * 60 * 1000;
    /**
     * 2 × 60 × 1000 = 120000 ms.
     */
    private static final long ALLOWED_STOP_INTERVAL_BEFORE_UPDATE = TWO_MINUTES_IN_MILLIS;

    /**
     * Static, so each initialize call loads into the same shared Properties object.
     */
    public static final Properties BUNDLE_PROPERTIES = new Properties();

    /**
     * Must be registered through execute before a non-silent UpdateReadyEvent arrives, because
     * onUpdateReady calls success on it.
     */
    private CallbackContext updateListener;
    private boolean loadLocalResources;
    private Dialog loaderDialog;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Activity context = cordova.getActivity();

        // The flag defaults to true when the preference is absent, which turns on all update
        // handling in this plugin.
        loadLocalResources = Ixlazo.getPreferences(context)
                .getBoolean("com.ixlazo.load_local_resources", true);

        if (loadLocalResources) {
            try {
                InputStream inputStream = context.getAssets().open(BUNDLE_PROPERTIES_FILE_PATH);
                BUNDLE_PROPERTIES.load(inputStream);
                inputStream.close();
            } catch (IOException e) {
                // A missing or unreadable packaged properties file aborts plugin initialization
                // with an unchecked exception.
                throw new RuntimeException("Packaged bundle properties could not be loaded.", e);
            }

            if (UpdateUtils.isPackagedBundleNewerThanDownloadedBundle(context)) {
                // The packaged properties are copied into the preferences before the restart, so
                // the next startup treats the assets as the current bundle.
                UpdateUtils.copyPackagedBundlePropertiesToPreferences(context);
                UpdateUtils.restartAppWith(context, UpdateUtils.ASSETS_CONFIGURATION_PATH);
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if (action.equals("install")) {
            install();
        }
        else if (action.equals("registerUpdateListener")) {
            // The callback is kept and answered later from onUpdateReady. Neither action sends an
            // immediate result.
            this.updateListener = callbackContext;
        }
        else {
            return false;
        }

        return true;
    }

    private void install() {
        Activity activity = cordova.getActivity();
        Intent installUpdateIntent = InstallUpdateService.buildInstallUpdateIntent(activity);
        activity.startService(installUpdateIntent);

        // Asks the splash screen to show while the install runs; its hiding later triggers
        // removeLoaderDialog.
        webView.postMessage("splashscreen", "show");

        showLoaderDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (loadLocalResources) {
            Activity activity = cordova.getActivity();

            if (UpdateUtils.isUpdateDownloaded(activity)) {
                // If we already have a bundle downloaded we need to check the time period
                // between the last onStop call and this onStart call.
                // If the time period is too long the bundle is installed.
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(activity);
                // Defaults to 0 when no stop was recorded, as after onDestroy removes it, so the
                // difference is huge and install runs at once. A stop at t followed by a start at
                // t+90s gives 90000 ≤ 120000, so no install; a start at t+3min installs.
                long onStopTimeInMillis = sharedPreferences.getLong(ON_STOP_TIME_IN_MILLIS, 0);
                long currentTimeInMillis = System.currentTimeMillis();

                if (currentTimeInMillis - onStopTimeInMillis > ALLOWED_STOP_INTERVAL_BEFORE_UPDATE) {
                    install();
                }
            }
            else {
                // The service adds one, so this first run counts as attempt 1 of
                // MAX_NUM_OF_RETRYS.
                int retryAttempt = 0;
                Intent downloadUpdateIntent = DownloadUpdateService
                        .buildDownloadUpdateIntent(activity, retryAttempt, MAX_NUM_OF_RETRYS);

                // Start DownloadUpdateService if a bundle has not been downloaded yet.
                activity.startService(downloadUpdateIntent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (loadLocalResources) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
            // apply writes asynchronously, which is enough for onStart to read the value later.
            sharedPreferences.edit()
                    .putLong(ON_STOP_TIME_IN_MILLIS, System.currentTimeMillis()).apply();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Registered only between onResume and onPause, so bus events posted while paused are not
        // delivered to this plugin.
        BusProvider.BUS.register(this);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        BusProvider.BUS.unregister(this);
    }

    @Subscribe
    public void onUpdateReady(UpdateReadyEvent event) {
        // For an update that is not silent, notify the javascript update listener
        // once the splash screen is no longer visible.
        if (!event.isSilent()) {
            // The Handler is bound to the calling thread's looper, and the runnable reposts itself
            // every 500 ms until the splash screen is gone.
            final Handler handler = new Handler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSplashScreenVisible()) {
                        // The splash screen may still be shown, so check again later.
                        handler.postDelayed(this, 500);
                    }
                    else {
                        // Execute javascript success callback in order for the install logic
                        // to happen in javascript.
                        updateListener.success();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onUpdateFinished(UpdateFinishedEvent event) {
        // Reloads the launch page from its absolute URI so the installed files are used.
        String launchUrl = Ixlazo.toAbsoluteUri("index.html");
        webView.loadUrlIntoView(launchUrl, false);
    }

    @Override
    public void onSplashScreenHide() {
        super.onSplashScreenHide();

        removeLoaderDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed before the activity goes away.
        removeLoaderDialog();

        if (loadLocalResources) {
            // At this point we know the application will be unloaded therefore no need for
            // keeping record of onStop time.
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
            // commit writes synchronously, because the process may end soon after onDestroy.
            sharedPreferences.edit().remove(ON_STOP_TIME_IN_MILLIS).commit();
        }
    }

    private void showLoaderDialog() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // showLoaderDialog and removeLoaderDialog both run through runOnUiThread, so
                // loaderDialog is only touched on the UI thread. The dialog cannot be cancelled,
                // so it stays until removed in code.
                loaderDialog = new Dialog(cordova.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                loaderDialog.setContentView(R.layout.dialog_loader);
                loaderDialog.setCancelable(false);

                ImageView loader = loaderDialog.findViewById(R.id.loader);
                loader.setBackgroundResource(R.drawable.loader);

                AnimationDrawable loaderAnimation = (AnimationDrawable) loader.getBackground();
                loaderAnimation.start();

                loaderDialog.show();
            }
        });
    }

    private void removeLoaderDialog() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null and isShowing checks cover a splash hide or destroy when no install has
                // shown the dialog.
                if (loaderDialog != null && loaderDialog.isShowing()) {
                    loaderDialog.dismiss();
                    loaderDialog = null;
                }
            }
        });
    }
}
