/*
 * Robolectric tests of the Storage plugin's downloadResource, statusForResource and urlForResource
 * actions against a local JDK HttpServer, and of reads through the app's content provider. setUp
 * starts the server before App.start. Each test calls the plugin through app.call and blocks on
 * app.await, whose answer is a status and a message joined by a colon. Cached files are named by
 * the SHA-1 of the full URL plus the URL's extension, and the tests rebuild these names with
 * Hashing to find the files on disk.
 */
package com.ixlazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.ixlazo.app.util.Hashing;
import com.ixlazo.app.util.Streams;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Storage downloads resources into the cache and hands out content URIs, which the app's content
 * provider opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Two different bodies, so a test can tell which one the server sent for a given path.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
    private static final byte[] PAGE = "<p>page</p>".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private App app;

    @Before
    public void setUp() throws IOException {
        server = App.httpServer();
        server.createContext("/", exchange -> {
            // Any path ending in .jpg gets PHOTO; every other path gets PAGE.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".jpg") ? PHOTO : PAGE;
            // The exact body length is sent as the content length, so the client knows where the
            // body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        app = App.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Reads a content URI to its end through the application's ContentResolver, which routes it to
     * the app's provider; try-with-resources closes the stream even when the copy throws.
     */
    private static byte[] open(String uri) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(uri))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Streams.copy(in, out);
            return out.toByteArray();
        }
    }

    @Test
    public void downloadsIntoTheCacheAndAnswersContentUris() throws Exception {
        String photoUrl = App.url(server, "/a/photo.jpg");
        String pageUrl = App.url(server, "/b/page");
        // Expected cache names: the SHA-1 of the full URL as Hashing computes it, with .jpg kept
        // for the photo and nothing added for the page, whose path has no extension.
        String photoName = Hashing.sha1(photoUrl, "UTF-8") + ".jpg";
        String pageName = Hashing.sha1(pageUrl, "UTF-8");

        // downloadResource answers OK with a content URI under the provider's cache path, not with
        // a file path.
        assertEquals("OK:content://com.ixlazo.n38414.provider/cache/" + photoName,
                app.await(app.call("Storage", "downloadResource", photoUrl)));
        assertEquals("OK:content://com.ixlazo.n38414.provider/cache/" + pageName,
                app.await(app.call("Storage", "downloadResource", pageUrl)));

        File cache = app.activity.getCacheDir();
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(cache, photoName).toPath()));
        assertArrayEquals(PAGE, Files.readAllBytes(new File(cache, pageName).toPath()));

        assertEquals("OK:STATE_DOWNLOADED", app.await(app.call("Storage", "statusForResource", photoUrl)));
        // substring(3) strips the leading "OK:" and leaves the bare URI.
        String uri = app.await(app.call("Storage", "urlForResource", photoUrl)).substring(3);
        assertEquals("content://com.ixlazo.n38414.provider/cache/" + photoName, uri);
        assertArrayEquals(PHOTO, open(uri));
    }

    @Test
    public void unknownResourcesAndFailedDownloads() throws Exception {
        String unknown = App.url(server, "/never.png");
        // A URL that was never downloaded reports STATE_UNKNOWN, and urlForResource then answers
        // with the remote URL itself.
        assertEquals("OK:STATE_UNKNOWN", app.await(app.call("Storage", "statusForResource", unknown)));
        assertEquals("OK:" + unknown, app.await(app.call("Storage", "urlForResource", unknown)));

        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so the download fails when it connects.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String result = app.await(app.call("Storage", "downloadResource",
                "http://localhost:" + closedPort + "/x.jpg"));
        // The whole result is the assertion message, so a failure shows what came back.
        assertTrue(result, result.startsWith("ERROR:"));
    }

    @Test
    public void contentProviderOpensAssetsButNotMissingFiles() throws Exception {
        Ixlazo seDevice = (Ixlazo) app.plugins().get("Ixlazo");
        // Robolectric's pipe is a file that a reader may find empty, so its writer runs first.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The packaged configuration, read through the path that seDevice reports, must contain a
        // configurationId key.
        String packaged = new String(open(seDevice.getConfigurationPath()), StandardCharsets.UTF_8);
        assertTrue(packaged, packaged.contains("\"configurationId\""));

        // A files URI for a file that does not exist must throw FileNotFoundException rather than
        // give an empty stream.
        try {
            open("content://com.ixlazo.n38414.provider/files/missing.json");
            fail("opened a missing file");
        } catch (FileNotFoundException expected) {
            // not found
        }
    }
}
