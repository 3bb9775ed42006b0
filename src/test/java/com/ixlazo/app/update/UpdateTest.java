/*
 * Robolectric tests of the Update plugin's download, install and retry paths, against an update
 * server on the port taken from the api_endpoint preference. The platform does not run the
 * services here: nextService pops the next intent the code asked to start, and check and install
 * build the service and call onHandleIntent on the test thread. The first test goes through
 * download, the listener's answer after the splash screen hides, install into the files directory,
 * a second download that finds nothing new, and the fallbacks when bundles are corrupt. The second
 * test checks that failed downloads are retried by AlarmManager and that no alarm is set once no
 * retries remain.
 */
package com.ixlazo.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.ixlazo.api.UpdateServer;
import com.ixlazo.app.App;
import com.ixlazo.app.util.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Bundle updates against the update server stand-in on the port that config.xml names.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The new bundle's configuration uses a relative logo path, which install rewrites into a
     * content URI.
     */
    private static final String CONFIGURATION = "{\"logo\":\"resources/logo.png\"}";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private App app;
    private Context context;

    @Before
    public void setUp() {
        app = App.start();
        context = app.activity;
    }

    private Intent nextService() {
        return shadowOf(app.activity.getApplication()).getNextStartedService();
    }

    private void check(Intent intent) {
        Robolectric.buildService(DownloadUpdateService.class, intent).create().get().onHandleIntent(intent);
    }

    private void install(Intent intent) {
        Robolectric.buildService(InstallUpdateService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * The port is whatever follows the last colon of the api_endpoint preference: for a value
     * ending in ":8417", replaceAll leaves "8417".
     */
    private int port() {
        return Integer.parseInt(com.ixlazo.app.Ixlazo.getPreferences(context)
                .getString("com.ixlazo.api_endpoint", "").replaceAll(".*:", ""));
    }

    @Test
    public void downloadsAndInstallsANewerBundleOnceThePageHidesTheSplashScreen() throws Exception {
        // The packaged bundle starts at configurationId 1.
        assertEquals(1L, UpdateUtils.getPreferences(context).getLong("bundle.configurationId", -1));
        File folder = temp.newFolder();
        new File(folder, "resources").mkdirs();
        Files.write(new File(folder, "index.html").toPath(), "<p>new</p>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "resources/configuration.json").toPath(),
                CONFIGURATION.getBytes(StandardCharsets.UTF_8));
        UpdateServer server = UpdateServer.start(folder, port());
        try {
            String listener = app.call("Update", "registerUpdateListener");
            // The first service the app asked to start must be the download service, which is then
            // run by hand.
            Intent download = nextService();
            assertEquals(DownloadUpdateService.class.getName(), download.getComponent().getClassName());
            check(download);
            File bundle = new File(UpdateUtils.getBundlePath(context));
            // The downloaded bundle sits directly in the files directory.
            assertEquals(context.getFilesDir(), bundle.getParentFile());
            assertTrue(bundle.exists());

            // After a second the listener still has no result; it is answered only once the page
            // hides the splash screen.
            App.advance(1000);
            assertTrue(app.results(listener).isEmpty());
            app.call("SplashScreen", "hide");
            App.advance(1000);
            assertEquals("OK:OK", app.await(listener));

            // Moves the WebView off the origin, so the later check proves that install loaded
            // App.ORIGIN again.
            app.webView.loadUrl("about:blank");
            // install only asks for InstallUpdateService to start; the test runs it by hand.
            app.call("Update", "install");
            install(nextService());
            File files = context.getFilesDir();
            assertEquals("<p>new</p>", new String(Files.readAllBytes(new File(files, "index.html").toPath()),
                    StandardCharsets.UTF_8));
            String configurationPath = UpdateUtils.getConfigurationPath(context);
            assertEquals(UpdateUtils.FILES_DIR_CONFIGURATION_PATH, configurationPath);
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(configurationPath))) {
                // The relative logo path now points into the provider's files path.
                assertEquals("{\"logo\":\"content://com.ixlazo.n38414.provider/files/resources/logo.png\"}",
                        Streams.readFully(in, "UTF-8"));
            }
            assertEquals(App.ORIGIN, shadowOf(app.webView).getLastLoadedUrl());
            // The installed bundle is kept as bundle_archive.zip, which the fallback below relies
            // on.
            assertTrue(new File(files, "bundle_archive.zip").exists());

            // The same folder again: nothing new to download.
            check(DownloadUpdateService.buildDownloadUpdateIntent(context, 0, 3));
            // Serving the same folder again, the check leaves no bundle file behind.
            assertFalse(bundle.exists());
        } finally {
            server.stop();
        }

        // A broken bundle falls back to the archived one, and a broken archive to the assets.
        File archive = new File(context.getFilesDir(), "bundle_archive.zip");
        byte[] zip = Files.readAllBytes(archive.toPath());
        File broken = new File(context.getFilesDir(), "broken.zip");
        // Keeping only the first half of the archive's bytes makes a truncated zip.
        Files.write(broken.toPath(), Arrays.copyOf(zip, zip.length / 2));
        UpdateUtils.setBundlePath(context, broken.getAbsolutePath());
        install(InstallUpdateService.buildInstallUpdateIntent(context));
        Intent fallback = nextService();
        // A broken bundle makes install ask for itself again, now with the archive's path.
        assertEquals(archive.getAbsolutePath(), fallback.getStringExtra(InstallUpdateService.EXTRA_FILE_PATH));

        Files.write(archive.toPath(), Arrays.copyOf(zip, zip.length / 2));
        install(fallback);
        // With the archive broken as well, no further service is started and the configuration
        // path falls back to the assets.
        assertNull(nextService());
        assertEquals(UpdateUtils.ASSETS_CONFIGURATION_PATH, UpdateUtils.getConfigurationPath(context));
    }

    @Test
    public void retriesByAlarmAfterRetryAfterOrErrorsWhileRetriesRemain() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // A raw server: the JDK's HttpServer would send the header as "Retry-after".
        try (ServerSocket accepted = new ServerSocket(port(), 0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = accepted.accept()) {
                    // Reads once to consume the request before answering.
                    client.getInputStream().read(new byte[8192]);
                    // A 202 answer with Retry-After: 5 asks the client to try again in 5 seconds.
                    client.getOutputStream().write(("HTTP/1.1 202 Accepted\r\nRetry-After: 5\r\n"
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }).start();
            check(DownloadUpdateService.buildDownloadUpdateIntent(context, 0, 3));
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due 5000 ms from now, the Retry-After value in milliseconds.
        assertEquals(5000, alarm.triggerAtTime - SystemClock.elapsedRealtime());

        // The alarm starts the next attempt, which finds the port closed.
        nextService();
        // Firing the alarm's PendingIntent queues a new start of the download service, which is
        // popped and run next; the intent queued before it was discarded just above.
        alarms.getNextScheduledAlarm().operation.send(context, 0, null);
        App.idle();
        Intent retry = nextService();
        check(retry);
        alarm = alarms.getNextScheduledAlarm();
        // After the connection error the next attempt is scheduled 10000 ms ahead.
        assertEquals(10000, alarm.triggerAtTime - SystemClock.elapsedRealtime());

        // With the arguments 2 and 3 the port is still closed, and this failure schedules no alarm
        // because no retries remain.
        check(DownloadUpdateService.buildDownloadUpdateIntent(context, 2, 3));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
