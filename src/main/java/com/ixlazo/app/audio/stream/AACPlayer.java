/*
 * Overrides the library player's URL entry point. A string with a colon after its first character
 * is opened as a URL connection; anything else is opened as a local file. The resulting stream
 * goes to the inherited play(InputStream, int), and the stream and connection are closed
 * afterwards.
 */
package com.ixlazo.app.audio.stream;

import com.spoledge.aacdecoder.PlayerCallback;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AACPlayer extends com.spoledge.aacdecoder.AACPlayer {

    public AACPlayer(PlayerCallback playerCallback) {
        super(playerCallback);
    }

    /**
     * Starts to play given stream or file.
     *
     * @param urlString the url to open
     * @param expectedKBitsecRate the expected kBit/sec rate
     */
    @Override
    public void play( String urlString, int expectedKBitsecRate ) throws Exception {
        InputStream is = null;

        if( urlString.indexOf(':') > 0 ) {
            URLConnection c = new URL(urlString).openConnection();
            // Inherited hooks: prepareConnection runs before connect, and processHeaders runs
            // after it but before the body is read.
            prepareConnection( c );
            c.connect();

            try {
                processHeaders( c );
                is = getInputStream( c );
                play( is,expectedKBitsecRate );
            }
            finally {
                // Close and disconnect errors are swallowed, so any exception from play is the one
                // that propagates.
                try { is.close(); } catch( Throwable t ) {}

                if( c instanceof HttpURLConnection ) {
                    try { ((HttpURLConnection)c).disconnect(); } catch( Throwable t ) {}
                }
            }
        } else {
            is = new FileInputStream(urlString);

            try {
                play(is, expectedKBitsecRate);
            } finally {
                try {
                    is.close();
                } catch(Throwable t) {}
            }
        }
    }
}
