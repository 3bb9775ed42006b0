/*
 * Event whose only data is a silent flag, fixed at construction.
 */
package com.ixlazo.app.update.event;

public class UpdateReadyEvent {

    private final boolean silent;

    public UpdateReadyEvent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }
}
