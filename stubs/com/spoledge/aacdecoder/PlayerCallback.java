package com.spoledge.aacdecoder;

/**
 * Stand-in for aacdecoder's player callback (an AAC decoder, not served by any registry here).
 */
public interface PlayerCallback {
    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int bufferSizeMs, int bufferCapacityMs);

    void playerStopped(int performance);

    void playerException(Throwable throwable);

    void playerMetadata(String key, String value);
}
