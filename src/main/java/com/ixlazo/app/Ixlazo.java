/*
 * Exposes build-time settings to page script through a JavaScript interface named seDevice and
 * keeps a static copy of the Cordova preferences for code that has only a Context. getConfig turns
 * selected preference keys into a JSON string, with defaults for missing keys, and
 * getConfigurationPath forwards to UpdateUtils. initialize registers the interface on the
 * underlying WebView and starts Crashlytics.
 */
package com.ixlazo.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.ixlazo.app.update.UpdateUtils;

import io.fabric.sdk.android.Fabric;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;

public class Ixlazo extends CordovaPlugin {

    // Keys of the configuration object returned by getConfig()
    private static final String IXLAZO_API = "ixlazoApi";
    private static final String LOAD_LOCAL_RESOURCES = "loadLocalResources";
    private static final String LOAD_LOCAL_STYLESHEET = "loadLocalStylesheet";
    private static final String DESIGN_MODE = "designMode";
    private static final String NETWORK_ID = "networkId";
    private static final String DEBUG = "debug";
    private static final String MOBILIZER = "mobilizer";

    private static final String TAG = Ixlazo.class.getName();
    /**
     * Filled by initialize or, before any plugin has started, lazily by getPreferences from the
     * app's config.xml.
     */
    private static CordovaPreferences PREFERENCES;
    public static final String CONTENT_PROVIDER_AUTHORITY = "content://com.ixlazo.n38414.provider";

    @JavascriptInterface
    public String getConfig() {
        JsonObject config = new JsonObject();

        config.addProperty(
                IXLAZO_API,
                preferences.getString("com.ixlazo.api_endpoint", ""));
        config.addProperty(
                NETWORK_ID,
                preferences.getInteger("com.ixlazo.app_id", -1));
        config.addProperty(
                LOAD_LOCAL_RESOURCES,
                preferences.getBoolean("com.ixlazo.load_local_resources", true));
        config.addProperty(
                LOAD_LOCAL_STYLESHEET,
                preferences.getBoolean("com.ixlazo.load_local_stylesheet", false));
        config.addProperty(
                DESIGN_MODE,
                preferences.getBoolean("com.ixlazo.design_mode", false));
        config.addProperty(
                MOBILIZER,
                preferences.getBoolean("com.ixlazo.mobilizer", false));

        // The debug flag is always reported as false on the device
        config.addProperty(
                DEBUG,
                false);

        return config.toString();
    }

    @JavascriptInterface
    public String getConfigurationPath() {
        return UpdateUtils.getConfigurationPath(cordova.getActivity());
    }

    /**
     * Parses config.xml only when the cache is empty; later calls, including those after
     * initialize, return the stored instance.
     */
    public static CordovaPreferences getPreferences(Context context) {
        if (PREFERENCES == null) {
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(context);
            PREFERENCES = parser.getPreferences();
        }

        return PREFERENCES;
    }

    public static String toAbsoluteUri(String uri) {
        if (!TextUtils.isEmpty(uri) && Uri.parse(uri).isRelative()) {
            // Convert to absolute path
            return "file:///android_asset/www/" + uri;
        }

        return uri;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView cordovaWebView) {
        super.initialize(cordova, webView);
        PREFERENCES = preferences;
        WebView actualView = ((WebView)cordovaWebView.getView());
        // Script reaches getConfig and getConfigurationPath through the global window.seDevice
        // object.
        actualView.addJavascriptInterface(this, "seDevice");

        // Start Crashlytics
        Fabric.with(cordova.getActivity(), new Crashlytics());
        Crashlytics.getInstance().core.setString("git_sha", "05a9c4f");
    }
}
