/*
 * Lets JavaScript open a JanRain Engage sign-in dialog or a Twitter dialog, and reports the
 * outcome back through the callback context saved by the latest execute call. Both dialogs are
 * built inside runOnUiThread. execute returns true at once, and the result arrives later through
 * one of the two listener fields. Both listeners write to the same shared callbackContext field,
 * so a second execute call before a dialog finishes sends that dialog's result to the newer
 * callback. On success JanRain reports a token string and Twitter reports a JSON object;
 * cancellations and failures call error with a short message.
 */
package com.ixlazo.app.social;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.janrain.android.engage.JREngage;
import com.janrain.android.engage.JREngageDelegate;
import com.janrain.android.engage.JREngageError;
import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;

import java.io.UnsupportedEncodingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialPlugin extends CordovaPlugin {

    private static final String TAG = SocialPlugin.class.getName();

    /** The most recent callback context from execute() */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        // Saved before the action is checked, so the listeners answer this call; it is overwritten
        // even when the action turns out to be unknown.
        this.callbackContext = callbackContext;
        final Activity activity = cordova.getActivity();

        if (action.equals("showJanRainDialog")) {
            // args[0] is the app id and args[1] the provider name; a missing index throws
            // JSONException out of execute before any dialog is queued.
            final String appId = args.getString(0);
            final String provider = args.getString(1);
            final String tokenUrl = null;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // initInstance runs on every call with the shared delegate field, and forced
                    // reauthentication is switched on for every dialog opened here.
                    JREngage jrEngage = JREngage.initInstance(activity, appId, tokenUrl,
                            jrEngageDelegate);
                    jrEngage.setAlwaysForceReauthentication(true);

                    // A null or empty provider opens the no-argument dialog; otherwise the name is
                    // lowercased first, so "Twitter" is passed as "twitter".
                    if (!TextUtils.isEmpty(provider)) {
                        jrEngage.showAuthenticationDialog(provider.toLowerCase());
                    }
                    else {
                        jrEngage.showAuthenticationDialog();
                    }
                }
            });
        } else if (action.equals("showTwitterDialog")) {
            // args[0] is the network host passed to the Twitter dialog factory.
            final String networkHost = args.getString(0);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TwitterDialog twitterDlg = TwitterDialog
                                .createForNetworkHost(networkHost, activity, twitterDialogListener);
                        twitterDlg.show();
                    }
                    catch (UnsupportedEncodingException e) {
                        // The encoding failure is only logged; neither success nor error is sent
                        // to the callback in this case.
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } else {
            // Returning false tells Cordova the action is not handled here.
            return false;
        }

        return true;
    }

    private TwitterDialog.DialogListener twitterDialogListener = new TwitterDialog.DialogListener() {
        @Override
        public void onError() {
            Log.e(TAG, "Twitter error!");
            callbackContext.error("Twitter error");
        }

        @Override
        public void onComplete(Bundle values) {
            try {
                JSONObject result = new JSONObject();
                // Missing keys become empty strings, e.g. a bundle holding only oauth_token "abc"
                // yields {"oauth_token":"abc","oauth_verifier":""}.
                result.put("oauth_token", values.getString("oauth_token", ""));
                result.put("oauth_verifier", values.getString("oauth_verifier", ""));
                callbackContext.success(result);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                callbackContext.error(e.getMessage());
            }
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Twitter cancel");
            // Cancellation goes through the error callback, so JavaScript can tell it from a
            // failure only by the message text.
            callbackContext.error("Twitter cancel");
        }
    };

    private JREngageDelegate jrEngageDelegate = new JREngageDelegate() {
        @Override
        public void jrAuthenticationDidSucceedForUser(JRDictionary auth_info, String provider) {
            // Only the "token" entry of auth_info reaches JavaScript; the provider argument is not
            // passed on.
            String token = auth_info.getAsString("token");
            callbackContext.success(token);
        }

        @Override
        public void jrAuthenticationDidNotComplete() {
            Log.e(TAG, "engage fail");
            // An incomplete sign-in is reported as "JanRain cancel", while the three failure
            // callbacks below report "JanRain error".
            callbackContext.error("JanRain cancel");
        }

        @Override
        public void jrAuthenticationDidFailWithError(JREngageError error, String provider) {
            Log.e(TAG, "engage fail");
            callbackContext.error("JanRain error");
        }

        @Override
        public void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error,
                String provider) {
            Log.e(TAG, "engage fail");
            callbackContext.error("JanRain error");
        }

        @Override
        public void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response,
                String tokenUrlPayload, String provider) {
            // Reaching the token URL is only logged and does not answer the callback.
            Log.d(TAG, "JR did publish");
        }

        @Override
        public void jrEngageDialogDidFailToShowWithError(JREngageError error) {
            Log.e(TAG, "engage fail");
            callbackContext.error("JanRain error");
        }

        @Override
        public void jrSocialDidNotCompletePublishing() {
            // The four publishing callbacks from here down only write to the log and never call
            // the callback context.
            Log.e(TAG, "JR fail");
        }

        @Override
        public void jrSocialDidCompletePublishing() {
            Log.d(TAG, "JR did publish");
        }

        @Override
        public void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider) {
            Log.d(TAG, "JR did publish");
        }

        @Override
        public void jrSocialPublishJRActivityDidFail(JRActivityObject activity, JREngageError error,
                String provider) {
            Log.e(TAG, "JR fail");
        }
    };
}
