/*
 * Bus event carrying one player state code, which AudioPlugin maps to a name.
 */
package com.ixlazo.app.audio.event;

public class AudioStateChangedEvent {

    private final int state;

    public AudioStateChangedEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
