package com.ixlazo.app.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for file names.
 */
public final class Hashing {

    private Hashing() {
    }

    /**
     * Returns the SHA-1 of the text's bytes in the given charset, as lower-case hex.
     */
    public static String sha1(String text, String charsetName) {
        try {
            // The digest is always 20 bytes, so the result is 40 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(charsetName));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a"; negative bytes also give
                // two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // A charset the platform lacks also ends here, as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
