/*
 * Checks through the bridge that launches before the market id is set do not count toward the
 * prompt, and that with a zero-day wait the prompt appears on the second counted relaunch. It also
 * checks that accepting opens the store and that the next relaunch shows no prompt.
 */
package com.ixlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rating prompt: launches count once setMarketApplicationId has been called, and the prompt
 * shows when the launches and days reach the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppiraterTest {

    /**
     * Resetting first makes getLatestAlertDialog null unless this relaunch shows a dialog; the
     * pause, stop, restart and resume cycle counts as a new launch.
     */
    private static AlertDialog relaunch(App app) {
        ShadowAlertDialog.reset();
        app.controller.pause().stop().restart().resume();
        App.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void promptsAtTheSecondCountedLaunchAndOpensTheStore() {
        App app = App.start();
        // Not counted: the market id is not set yet.
        app.call("Appirater", "startEvent");
        app.call("Appirater", "startEvent");
        app.call("Appirater", "setMarketApplicationId", "com.ixlazo.n38414");
        // With starts set to 2 and days to 0, only the launch count decides when the prompt shows.
        app.call("Appirater", "setNumberOfStartsBeforePrompt", 2);
        app.call("Appirater", "setNumberOfDaysBeforePrompt", 0);
        app.call("Appirater", "significantEvent");
        App.idle();

        // This is the first counted relaunch, one start short, so no dialog shows.
        assertNull(relaunch(app));
        AlertDialog prompt = relaunch(app);
        assertTrue(prompt.isShowing());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        // The store intent carries the app's own package name, not the id set above.
        assertEquals("market://details?id=com.ixlazo.app",
                shadowOf(app.activity.getApplication()).getNextStartedActivity().getDataString());
        // After rating, the next launch shows no prompt.
        assertNull(relaunch(app));
    }
}
