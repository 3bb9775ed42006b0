/*
 * Callback that receives stream metadata as key and value strings.
 */
package com.ixlazo.app.audio.stream;

public interface MetadataCallback {
    public abstract void playerMetadata(String key, String value);
}
