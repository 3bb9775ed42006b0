package com.ixlazo.app.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * File name helpers.
 */
public final class Files {

    private Files() {
    }

    /**
     * Returns the extension of the URL's file name, without the dot, or "" when it has none.
     */
    public static String getFileExtension(String url) {
        // Query and fragment are not part of the last segment, so "a/b.mp3?x=1" gives "mp3".
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", and a trailing dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
