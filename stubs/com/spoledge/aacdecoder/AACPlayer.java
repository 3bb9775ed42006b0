package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for aacdecoder's AACPlayer (an AAC decoder, not served by any registry here; a decoder
 * is not rebuilt). It reads the stream it is given until it is stopped or the stream ends,
 * decoding nothing, and reports start, stop and exceptions to the callback.
 */
public class AACPlayer {

    private static final int BUFFER_SIZE = 4096;

    private final PlayerCallback playerCallback;
    private volatile boolean stopped;
    private boolean metadataEnabled = true;

    public AACPlayer(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        this.metadataEnabled = metadataEnabled;
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    play(url, 0);
                } catch (Throwable t) {
                    playerCallback.playerException(t);
                }
            }
        }, "AACPlayer").start();
    }

    public void play(String url, int expectedKBitsecRate) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        prepareConnection(connection);
        connection.connect();
        processHeaders(connection);
        play(getInputStream(connection), expectedKBitsecRate);
    }

    /**
     * Reads and drops the bytes, so no sound, PCM feed or metadata callbacks, unlike the real
     * decoding player.
     */
    public void play(InputStream is, int expectedKBitsecRate) throws Exception {
        playerCallback.playerStarted();
        byte[] buffer = new byte[BUFFER_SIZE];
        while (!stopped && is.read(buffer) != -1) {
            // Nothing is decoded.
        }
        playerCallback.playerStopped(0);
    }

    public void stop() {
        stopped = true;
    }

    protected void prepareConnection(URLConnection connection) {
        if (metadataEnabled) {
            connection.setRequestProperty("Icy-MetaData", "1");
        }
    }

    protected void processHeaders(URLConnection connection) {
    }

    protected InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }
}
