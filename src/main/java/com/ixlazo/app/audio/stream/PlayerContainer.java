/*
 * Base for stream players that holds the service, its AudioManager and the last requested URL.
 * play stores the URL and asks for transient, duckable focus on the music stream, returning false
 * if focus is not granted. Subclasses start their player only after it returns true, and they
 * receive focus changes as the registered listener.
 */
package com.ixlazo.app.audio.stream;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.ixlazo.app.audio.AudioPlayerService;

/**
 * Base class for stream players; requests audio focus before playing the selected audio stream
 */
public abstract class PlayerContainer implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = PlayerContainer.class.getName();

    protected final AudioPlayerService service;
    protected final AudioManager audioManager;

    protected String url;

    public PlayerContainer(AudioPlayerService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean play(String url) {
        boolean success = true;

        // Stored even when focus is refused, so later focus callbacks reuse it.
        this.url = url;

        int focusResult = audioManager.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        );
        // Any result other than granted is logged with its numeric code and makes play return
        // false.
        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "Could not get audio focus: " + focusResult);
            success = false;
        }

        return success;
    }

    public abstract void stop();
    public abstract void stop(int newState);
    public abstract void onDestroy();
}
