/*
 * Plays a stream through AACPlayer only when the com.ixlazo.aac_enabled preference is true and the
 * base class gets audio focus. The player runs asynchronously, and its callbacks drive the
 * service: start promotes the service to foreground, stop releases focus and foreground unless the
 * state is STATE_PAUSE, and an exception sets STATE_ERROR. Focus loss stops the player with
 * STATE_PAUSE, and regaining focus builds a new player for the saved URL.
 */
package com.ixlazo.app.audio.stream;

import android.media.AudioManager;

import com.ixlazo.app.Ixlazo;
import com.ixlazo.app.audio.AudioPlayerService;
import com.spoledge.aacdecoder.PlayerCallback;

import org.apache.cordova.CordovaPreferences;

/**
 * Class responsible for audio stream playing (AAC audio format  support).
 */
public class AACPlayerContainer extends PlayerContainer implements PlayerCallback {

    private static final String TAG = AACPlayerContainer.class.getName();

    private AACPlayer aacPlayer;

    public AACPlayerContainer(AudioPlayerService service) {
        super(service);
    }

    @Override
    public boolean play(String url) {
        boolean started = false;

        CordovaPreferences preferences = Ixlazo.getPreferences(service);
        boolean aacEnabled = preferences.getBoolean("com.ixlazo.aac_enabled", false);
        // With the preference off, && skips super.play, so no URL is stored and no focus is
        // requested.
        if (aacEnabled && super.play(url)) {
            initAACPlayer(url);
            aacPlayer.playAsync(url);
            started = true;
        }

        return started;
    }

    private void initAACPlayer(String url){
        aacPlayer = new AACPlayer(this);
        // Metadata parsing is turned off in the library player.
        aacPlayer.setMetadataEnabled(false);
    }

    @Override
    public void stop() {
        stop(AudioPlayerService.STATE_STOP);
    }

    @Override
    public void stop(int newState) {
        // The state is set before stopping, so a later playerStopped reads the new state, and
        // STATE_PAUSE keeps focus and foreground.
        service.setState(newState);

        // stop playback & reset internal player
        if (aacPlayer != null) {
            aacPlayer.stop();
            // A null player tells onAudioFocusChange that playback must be rebuilt.
            aacPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public void playerException(Throwable throwable) {
        // Any player exception ends playback with STATE_ERROR.
        stop(AudioPlayerService.STATE_ERROR);
    }

    @Override
    public void playerMetadata(String key, String value) {
        // not implemented
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int bufferSizeMs, int bufferCapacityMs) {
        // not implemented
    }

    @Override
    public void playerStarted() {
        service.startForeground();
    }

    @Override
    public void playerStopped(int performance) {
        // keep audio focus and foreground state while paused
        if (service.getState() != AudioPlayerService.STATE_PAUSE) {
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Guard against a second player when focus returns while one exists; the URL saved
                // by the last play is reused, and focus is not requested again.
                if (aacPlayer == null) {
                    initAACPlayer(url);
                    aacPlayer.playAsync(url);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                stop(AudioPlayerService.STATE_PAUSE);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // stop the player but keep the paused state so playback resumes on focus gain
                stop(AudioPlayerService.STATE_PAUSE);
                break;
        }
    }
}
