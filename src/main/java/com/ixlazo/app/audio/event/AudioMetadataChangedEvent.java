/*
 * Bus event carrying a player metadata Bundle; AudioPlugin reads its StreamTitle entry.
 */
package com.ixlazo.app.audio.event;

import android.os.Bundle;

public class AudioMetadataChangedEvent {

    private final Bundle metadata;

    public AudioMetadataChangedEvent(Bundle metadata) {
        this.metadata = metadata;
    }

    public Bundle getMetadata() {
        return metadata;
    }
}
