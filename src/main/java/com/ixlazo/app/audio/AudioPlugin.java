/*
 * Bridges JavaScript actions to a bound AudioPlayerService. execute dispatches each action by
 * name. setStreamUrl only stages a URL; startPlayback promotes it to the current URL, stops any
 * running stream and binds the service, and the actual play call happens in onServiceConnected
 * once playRequestPending says it is wanted. State and metadata events arrive on an Otto bus only
 * between onResume and onPause, and are pushed to the registered callbacks, which are kept open.
 * State and metadata queries report real values only when the asked URL is the current one and a
 * service is bound.
 */
package com.ixlazo.app.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.ixlazo.app.audio.event.AudioMetadataChangedEvent;
import com.ixlazo.app.audio.event.AudioStateChangedEvent;
import com.ixlazo.app.util.BusProvider;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlugin extends CordovaPlugin {

    public static final String TAG = AudioPlugin.class.getName();

    /**
     * Returned for any state code that has no entry in stateNames.
     */
    public static final String STATE_UNKNOWN = "STATE_UNKNOWN";

    // maps player service state codes to the names reported to JavaScript
    private static final SparseArray<String> stateNames = new SparseArray<String>();
    static {
        // Idle and preparing both report STATE_IDLE, so JavaScript cannot tell them apart; states
        // not listed here, such as STATE_PAUSE, come back as STATE_UNKNOWN.
        stateNames.put(AudioPlayerService.STATE_IDLE, "STATE_IDLE");
        stateNames.put(AudioPlayerService.STATE_PREPARING, "STATE_IDLE");
        stateNames.put(AudioPlayerService.STATE_PLAY, "STATE_PLAYING");
        stateNames.put(AudioPlayerService.STATE_STOP, "STATE_STOPPED");
        stateNames.put(AudioPlayerService.STATE_ERROR, "STATE_ERROR");
    }

    /**
     * Null until onServiceConnected and again after unbind or disconnect; isActive, and through it
     * the state and metadata queries, depend on it being set.
     */
    private AudioPlayerService apService;

    /**
     * Both callbacks stay open for many results, and each register action simply replaces the
     * previous context.
     */
    private CallbackContext stateCallback;
    private CallbackContext metadataCallback;

    /**
     * URL of the stream last started; only startPlayback changes it.
     */
    private String streamUrl;
    /**
     * Staged by setStreamUrl and used only on the next startPlayback: after setStreamUrl("b")
     * while "a" plays, getStreamState("b") stays STATE_IDLE until play is called.
     */
    private String nextStreamUrl;

    /**
     * Set by startPlayback and cleared by stopPlayback or on connect; tells onServiceConnected
     * whether it should start the stream.
     */
    private boolean playRequestPending = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only drops the reference; playRequestPending is left as it is.
            apService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            apService = ((AudioPlayerService.LocalBinder) service).getService();
            // Clearing the flag first means a later reconnect does not replay the stream unless
            // startPlayback asks again.
            if (playRequestPending) {
                playRequestPending = false;
                if (!TextUtils.isEmpty(streamUrl)) {
                    apService.play(streamUrl);
                }
            }
        }
    };

    /**
     * One object reused for every result, holding only the StreamTitle key; getStreamMetadata
     * returns this same instance.
     */
    private final JSONObject metadata = new JSONObject();

    private final Bus bus = BusProvider.MAIN_THREAD_BUS;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false makes Cordova report the action as unknown.
        boolean successfull = false;

        if (action.equals("setStreamUrl")) {
            // getString throws JSONException when the argument is missing, and execute passes it
            // on to Cordova.
            String streamUrl = args.getString(0);

            setStreamUrl(streamUrl);

            // Success only confirms the URL was staged; nothing plays until the play action.
            callbackContext.success();
            successfull = true;
        } else if (action.equals("play")) {
            boolean streamStarted = startPlayback();

            if (streamStarted) {
                callbackContext.success();
            } else {
                // Reached only when neither a staged nor a current URL exists.
                callbackContext.error("Stream could not be started");
            }

            successfull = true;
        } else if (action.equals("stop")) {
            stopPlayback();
            callbackContext.success();
            successfull = true;
        } else if (action.equals("getStreamState")) {
            String streamUrl = args.getString(0);
            int streamState = getStreamState(streamUrl);
            // A URL that is not current yields STATE_IDLE from getStreamState, so it reports
            // "STATE_IDLE", not STATE_UNKNOWN.
            String streamStateName = stateNames.get(streamState, STATE_UNKNOWN);
            callbackContext.success(streamStateName);
            successfull = true;
        } else if (action.equals("getStreamMetadata")) {
            String streamUrl = args.getString(0);
            // When the stream is not active, no result is sent to this callback.
            if (isActive(streamUrl)) {
                callbackContext.success(metadata);
            }
            successfull = true;
        } else if (action.equals("registerStreamStateCallback")) {
            // No result is sent now; results come later from onStateChange.
            this.stateCallback = callbackContext;
            successfull = true;
        } else if (action.equals("unregisterStreamStateCallback")) {
            // Nothing is sent to the dropped callback, so JavaScript is not told it ended.
            this.stateCallback = null;
            successfull = true;
        } else if (action.equals("registerStreamMetadataCallback")) {
            this.metadataCallback = callbackContext;
            successfull = true;
        }

        return successfull;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Subscribes only while the activity is resumed; events posted while paused never reach
        // the callbacks.
        bus.register(this);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        bus.unregister(this);
    }

    @Subscribe
    public void onStateChange(AudioStateChangedEvent event) {
        if (stateCallback != null) {
            // The state code comes from the event itself, whatever URL the caller asked about.
            String newState = stateNames.get(event.getState(), STATE_UNKNOWN);
            // Kept, so that the callback gets every later state too.
            PluginResult result = new PluginResult(PluginResult.Status.OK, newState);
            result.setKeepCallback(true);
            stateCallback.sendPluginResult(result);
        }
    }

    @Subscribe
    public void onMetadataChange(AudioMetadataChangedEvent event) {
        // Bundle.getString gives null for an absent key, which isEmpty below also filters out.
        if (metadataCallback != null && event.getMetadata() != null) {
            String streamTitle = event.getMetadata().getString("StreamTitle");
            if (!TextUtils.isEmpty(streamTitle)) {
                try {
                    // The title is written into the shared metadata before sending, so a later
                    // getStreamMetadata sees the same value.
                    metadata.put("StreamTitle", streamTitle);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, metadata);
                    result.setKeepCallback(true);
                    metadataCallback.sendPluginResult(result);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops and unbinds so the binding does not outlive the plugin.
        stopPlayback();
    }

    public boolean startPlayback() {
        // A null or empty staged URL keeps the current one, so play restarts the last stream.
        if (!TextUtils.isEmpty(nextStreamUrl)) {
            streamUrl = nextStreamUrl;
            nextStreamUrl = null;
        }

        boolean streamStarted = true;
        if (TextUtils.isEmpty(streamUrl)) {
            streamStarted = false;
        } else {
            // Unbinding and clearing the flag first means the new bind always starts from no
            // service.
            stopPlayback();
            // Set before the bind, which may connect on the main thread at once.
            playRequestPending = true;
            bindService();
        }

        return streamStarted;
    }

    public void stopPlayback() {
        if (apService != null) {
            apService.stop();
        }
        unbindService();
        playRequestPending = false;
    }

    private void bindService() {
        // After stopPlayback apService is null, so a call from startPlayback always binds.
        if (apService == null) {
            Activity activity = cordova.getActivity();
            // BIND_AUTO_CREATE creates the service if it is not already running.
            activity.bindService(
                new Intent(activity, AudioPlayerService.class),
                connection,
                Context.BIND_AUTO_CREATE
            );
        }
    }

    private void unbindService() {
        // Also cancels a bind that is still pending, so that a stream stopped before the service
        // connected does not start.
        if (apService != null || playRequestPending) {
            cordova.getActivity().unbindService(connection);
            apService = null;
        }
    }

    public int getStreamState() {
        return getStreamState(streamUrl);
    }

    /**
     * Returns STATE_IDLE for any URL other than the current one, or while no service is bound.
     */
    public int getStreamState(String url) {
        // idle unless the requested stream is the one bound to the service
        int state = AudioPlayerService.STATE_IDLE;

        if (isActive(url)) {
            // Safe to dereference because isActive has just checked apService for null.
            state = apService.getState();
        }

        return state;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.nextStreamUrl = streamUrl;
    }

    public boolean isActive(String streamUrl) {
        // The null check comes first, and equals is called on the stored URL, so a null argument
        // simply gives false.
        return this.streamUrl != null && this.streamUrl.equals(streamUrl) && apService != null;
    }
}
