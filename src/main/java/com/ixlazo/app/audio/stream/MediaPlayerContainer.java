package com.ixlazo.app.audio.stream;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.ixlazo.app.audio.AudioPlayerService;

import java.io.IOException;

/**
 * Class responsible for audio stream playing (MP3 audio format  support).
 */
public class MediaPlayerContainer extends PlayerContainer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = MediaPlayerContainer.class.getName();

    private MediaPlayer mediaPlayer;

    public MediaPlayerContainer(AudioPlayerService service) {
        super(service);
    }

    @Override
    public boolean play(String url) {
        boolean started = true;

        if (!super.play(url)) {
            started = false;
        } else {
            // prepareAsync returns at once; playback starts in onPrepared. A player whose data
            // source could not be set cannot prepare, so play fails.
            started = initMediaPlayer(url);
            if (started) {
                mediaPlayer.prepareAsync();
            }
        }

        return started;
    }

    private boolean initMediaPlayer(String url) {
        // Releases the old player before creating a new one, so two players never hold the stream
        // at once.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            service.setState(AudioPlayerService.STATE_IDLE);
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while streaming with the screen off.
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            mediaPlayer.setDataSource(service, Uri.parse(url));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

    @Override
    public void stop() {
        stop(AudioPlayerService.STATE_STOP);
    }

    @Override
    public void stop(int newState) {
        service.setState(newState);

        // stop playback & reset internal player
        if (mediaPlayer != null) {
            // Calling stop on a player that never prepared is an invalid state; the error listener
            // handles it.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // keep audio focus and foreground state while paused
        if (newState != AudioPlayerService.STATE_PAUSE) {
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Volume is reset to full because a duck earlier may have lowered it to 0.3.
        mediaPlayer.start();
        mediaPlayer.setVolume(1.0f, 1.0f);

        service.startForeground();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Error while streaming " + url + " (what[" + what + "], extra[" + extra + "])");

        if(service.getState() == AudioPlayerService.STATE_PREPARING) {
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
        }

        if (mediaPlayer != null) {
            // Reset makes the player usable again; otherwise it stays in the error state.
            mediaPlayer.reset();
        }

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                // the server dropped the connection, try to reconnect
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED - try to play stream again");

                // Rebuilds the player and prepares again; the retries have no limit, so if the
                // server keeps dropping the connection this repeats.
                initMediaPlayer(url);
                mediaPlayer.prepareAsync();
                service.setState(AudioPlayerService.STATE_PREPARING);
                break;

            default:
                stop(AudioPlayerService.STATE_ERROR);
        }

        // true if the method handled the error, false if it didn't, triggers OnComplete upon return of onError if false
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (service.getState() == AudioPlayerService.STATE_PREPARING) {
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");

            stop();
        } else {
            Log.i(TAG, "Stream " + url + "completed - try to play stream again");

            // No OnCompletionListener is set, so this runs only if onError returns false, which it
            // never does.
            mediaPlayer.prepareAsync();
            service.setState(AudioPlayerService.STATE_PREPARING);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.i(TAG, "Received info for stream " + url + " (what[" + what + "], extra[" + extra + "])");

        // true if the method handled the info, false if it didn't, no additional action apart from logging
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Player resuming playback after loss of focus.
                // We have focus back (temporary loss), revert volume to normal
                // and resume if necessary.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    } else {
                        // resume playback
                        onPrepared(mediaPlayer);
                    }
                } else {
                    initMediaPlayer(url);
                    mediaPlayer.prepareAsync();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for short time. Pause playback
                service.setState(AudioPlayerService.STATE_PAUSE);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                /*
                 * Release the player but keep the paused state,
                 * so playback restarts when audio focus is regained.
                 */
                stop(AudioPlayerService.STATE_PAUSE);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }
}
