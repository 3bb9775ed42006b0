package com.ixlazo.app.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for downloads and bundle installs.
 */
public final class Streams {
    private static final int BUFFER_SIZE = 8192;

    private Streams() {
    }

    /**
     * Copies everything from in to out, leaving both open.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // Only -1 ends the loop; read blocks until data arrives.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Flushed so a buffered out holds everything before the caller goes on.
        out.flush();
    }

    /**
     * Reads the stream to its end as text in the given charset, then closes it.
     */
    public static String readFully(InputStream in, String charsetName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            // in is closed even when the copy fails; a ByteArrayOutputStream needs no closing.
            closeQuietly(in);
        }
        return out.toString(charsetName);
    }

    public static void closeQuietly(Closeable closeable) {
        // null is accepted, so callers can close streams that were never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Nothing is left to do with a stream that failed to close.
            }
        }
    }
}
