/*
 * Robolectric tests of the Social plugin's Twitter and JanRain sign-in actions, called through the
 * bridge. For Twitter, the twitter helper opens the dialog, checks the sign-in URL its WebView
 * loaded and then drives the WebViewClient either to a return URL or to a load error. After that
 * it reads the callback's result, once the dialog has closed. The JanRain test only compares the
 * callback results for an app ID and a provider.
 */
package com.ixlazo.app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlazo.app.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Social sign-in: the Twitter dialog and the JanRain stand-in, through Cordova's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * The return URL built from the domain "net.example"; it appears URL-encoded as return_url in
     * the sign-in URL checked below.
     */
    private static final String RETURN = "https://net.example/twitter/return";

    private App app;

    @Before
    public void setUp() {
        app = App.start();
    }

    private String twitter(String returnUrl) {
        String callback = app.call("Social", "showTwitterDialog", "net.example");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view holds the WebView as its first child.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://net.example/twitter/sign-in?return_url="
                + "https%3A%2F%2Fnet.example%2Ftwitter%2Freturn", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With no return URL, the helper reports a host lookup failure for the return page instead
        // of navigating to it.
        if (returnUrl == null) {
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", RETURN);
        } else {
            // Navigating to the return URL is what ends the sign-in and closes the dialog.
            client.shouldOverrideUrlLoading(webView, returnUrl);
        }
        assertFalse(dialog.isShowing());
        return app.await(callback);
    }

    @Test
    public void twitterSignInAnswersTokenAndVerifier() {
        // The oauth_token and oauth_verifier query parameters become the JSON answer.
        assertEquals("OK:{\"oauth_token\":\"t1\",\"oauth_verifier\":\"v1\"}",
                twitter(RETURN + "?oauth_token=t1&oauth_verifier=v1"));
    }

    @Test
    public void twitterDenialAndLoadErrorsAreReported() {
        // A denied parameter is reported as a cancel, and a load error as a Twitter error.
        assertEquals("ERROR:Twitter cancel", twitter(RETURN + "?denied=t1"));
        assertEquals("ERROR:Twitter error", twitter(null));
    }

    @Test
    public void janRainSignInAnswersTheToken() {
        // The answer joins the app ID and the lower-cased provider with a hyphen.
        assertEquals("OK:app1-twitter", app.await(app.call("Social", "showJanRainDialog", "app1", "Twitter")));
        // Without a provider the stand-in's sign-in does not complete.
        assertEquals("ERROR:JanRain cancel", app.await(app.call("Social", "showJanRainDialog", "app1", "")));
    }
}
