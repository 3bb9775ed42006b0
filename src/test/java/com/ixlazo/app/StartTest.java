/*
 * Robolectric tests that start the app through the App helper and check what the launched activity
 * ended up with. The first test reads the URL the WebView last loaded and the names of the plugins
 * Cordova actually created, then takes the activity controller through pause, stop and destroy.
 * The second test takes the object registered on the WebView as the JavaScript interface
 * "seDevice" and checks the JSON config and the content URI that it hands to the page.
 */
package com.ixlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (also the README's start command): MainActivity runs through its lifecycle and
 * Cordova loads the launch page with the onload plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsAndLoadsTheLaunchPageWithTheOnloadPlugins() throws Exception {
        // Checks first that Robolectric built the manifest's IxlazoApplication, so the rest runs
        // against the app's own Application subclass.
        assertTrue(RuntimeEnvironment.getApplication() instanceof IxlazoApplication);

        App app = App.start();
        String page = shadowOf(app.webView).getLastLoadedUrl();
        // A TreeSet keeps the printed plugin names sorted, so the output reads the same way on
        // every run.
        TreeSet<String> plugins = new TreeSet<>();
        // Cordova keeps a null entry for each plugin that it has not created yet.
        app.plugins().forEach((name, plugin) -> {
            if (plugin != null) {
                plugins.add(name);
            }
        });
        System.out.println("Loaded page: " + page);
        System.out.println("Plugins created: " + plugins);

        // The launch page must equal App.ORIGIN exactly; a prefix match would not pass.
        assertEquals(App.ORIGIN, page);
        // Only a subset of names is required, so other plugins may also be created at start, but
        // Storage must not be among them.
        assertTrue(plugins.containsAll(Arrays.asList("Appirater", "Audio", "Ixlazo", "SplashScreen", "Update")));
        assertFalse(plugins.contains("Storage"));

        // Ends the lifecycle, so the onPause, onStop and onDestroy paths of the activity and its
        // plugins run within the test as well.
        app.controller.pause().stop().destroy();
    }

    @Test
    public void seDeviceAnswersTheConfigAndTheConfigurationPath() throws Exception {
        App app = App.start();
        // The interface is looked up under the name the page uses and cast to Ixlazo, so the
        // plugin object itself must be registered there.
        Ixlazo seDevice = (Ixlazo) shadowOf(app.webView).getJavascriptInterface("seDevice");

        JSONObject config = new JSONObject(seDevice.getConfig());
        assertEquals("http://localhost:8417", config.getString("ixlazoApi"));
        assertEquals(38414, config.getInt("networkId"));
        assertTrue(config.getBoolean("loadLocalResources"));
        assertEquals(false, config.getBoolean("debug"));
        // With no update installed, the configuration path is a content URI into the packaged
        // assets, not into the files directory.
        assertEquals("content://com.ixlazo.n38414.provider/assets/www/resources/configuration.json",
                seDevice.getConfigurationPath());
    }
}
