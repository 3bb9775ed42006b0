/*
 * Exercises the ImageGallery and QRCode plugins through App's bridge. One test serves the app icon
 * from a local HttpServer and checks that the viewer dialog shows it and then closes. The other
 * feeds cancelled and successful results to the scan activity and checks what each callback
 * answers.
 */
package com.ixlazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The image viewer and the QR code scanner, through Cordova's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryAndQRCodeTest {

    @Test
    public void opensAnImageFullScreenAndCloses() throws Exception {
        // The app's own icon supplies real PNG bytes, so decoding succeeds.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        HttpServer server = App.httpServer();
        server.createContext("/photo.png", exchange -> {
            // The content length is set to the exact byte count before the body is written.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        App app = App.start();

        app.call("ImageGallery", "open", App.url(server, "/photo.png"));
        // The viewer opens during the call, so it is already the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.toolbar));
        View spinner = dialog.findViewById(R.id.progress_bar);
        // Picasso hands on loaded images in batches, after 200 ms.
        App.waitFor(() -> {
            // Each round moves the clock 100 ms so the delayed batch becomes due; the spinner is
            // hidden once the image is set.
            App.advance(100);
            return spinner.getVisibility() == View.GONE;
        });
        assertNotNull(((ImageView) dialog.findViewById(R.id.image)).getDrawable());

        app.call("ImageGallery", "close");
        // Idling lets any main-thread work from close run before the check.
        App.idle();
        assertFalse(dialog.isShowing());
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    @Test
    public void scansQrCodesOnlyAndAnswersTheText() {
        App app = App.start();

        String cancelled = app.call("QRCode", "scan");
        Intent scan = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // A cancelled scan answers the callback with an error.
        shadowOf(app.activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("ERROR:Scan cancelled", app.await(cancelled));

        String callback = app.call("QRCode", "scan");
        scan = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is limited to QR codes.
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        shadowOf(app.activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "hello"));
        // The scanned text comes back as the success payload.
        assertEquals("OK:hello", app.await(callback));
    }
}
