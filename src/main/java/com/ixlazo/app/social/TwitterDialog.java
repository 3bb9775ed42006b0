/*
 * Runs a Twitter sign-in flow in a full-screen WebView. createForNetworkHost builds the sign-in
 * address with the return address encoded into it, and onCreate loads that address. The
 * WebViewClient then checks each navigation against the return address. On reaching it, the dialog
 * dismisses itself and calls onComplete with the token and verifier, or onCancel when no verifier
 * is present. A failed page load dismisses the dialog and calls onError, and cancelling the dialog
 * calls onCancel.
 */
package com.ixlazo.app.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Dialog with a WebView on the network host's Twitter sign-in page. When the page sends the
 * WebView to the return address, the dialog closes and hands on its oauth_token and
 * oauth_verifier.
 */
public class TwitterDialog extends Dialog {

    private static final String SIGN_IN_PATH = "/twitter/sign-in?return_url=";
    private static final String RETURN_PATH = "/twitter/return";
    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String OAUTH_VERIFIER = "oauth_verifier";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();

        void onError();
    }

    /**
     * Both URLs are fixed at creation, and returnUrl is matched as a prefix of each navigation.
     */
    private final String signInUrl;
    private final String returnUrl;
    private final DialogListener listener;

    private TwitterDialog(Activity activity, String signInUrl, String returnUrl,
            DialogListener listener) {
        super(activity, android.R.style.Theme_Black_NoTitleBar);
        this.signInUrl = signInUrl;
        this.returnUrl = returnUrl;
        this.listener = listener;
    }

    public static TwitterDialog createForNetworkHost(String networkHost, Activity activity,
            DialogListener listener) throws UnsupportedEncodingException {
        String returnUrl = "https://" + networkHost + RETURN_PATH;
        String signInUrl = "https://" + networkHost + SIGN_IN_PATH
                + URLEncoder.encode(returnUrl, "UTF-8");
        return new TwitterDialog(activity, signInUrl, returnUrl, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other address, including the sign-in pages themselves, loads normally in the
                // WebView.
                if (!url.startsWith(returnUrl)) {
                    return false;
                }
                // dismiss, unlike cancel, does not fire the cancel listener set below, so the
                // listener hears only the result reported next.
                dismiss();
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter(OAUTH_VERIFIER);
                if (verifier == null) {
                    // Twitter returns without a verifier when the user denies access.
                    listener.onCancel();
                } else {
                    Bundle values = new Bundle();
                    // The token is passed on as found, which is null if the return address lacks
                    // it.
                    values.putString(OAUTH_TOKEN, uri.getQueryParameter(OAUTH_TOKEN));
                    values.putString(OAUTH_VERIFIER, verifier);
                    listener.onComplete(values);
                }
                // Returning true keeps the WebView from loading the return page itself.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // A failed page load closes the dialog and is reported as an error rather than
                // left on screen.
                dismiss();
                listener.onError();
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Cancelling the dialog, for example with the back key, reports onCancel.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });

        // Loading starts only after the client is set, so redirects from the first page are
        // already checked.
        webView.loadUrl(signInUrl);
    }
}
