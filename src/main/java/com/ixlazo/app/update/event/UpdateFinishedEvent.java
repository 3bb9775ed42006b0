/*
 * Marker event with no data, posted by UpdateUtils.restartAppWith.
 */
package com.ixlazo.app.update.event;

public class UpdateFinishedEvent {
    
}
