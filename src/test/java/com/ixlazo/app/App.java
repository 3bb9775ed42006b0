/*
 * Drives the Cordova app under Robolectric the way cordova.js would. The constructor locates the
 * WebView, marks the launch page finished and obtains the bridge secret. call sends an exec prompt
 * with a new callback id, and results polls the bridge, decoding each returned message into a
 * per-callback list kept in results. Tests wait on the main looper through idle, advance and
 * waitFor, reach Cordova internals by reflection, and serve content from a loopback HttpServer.
 * start keeps one current app, so the previous one is torn down first.
 */
package com.ixlazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts MainActivity in Robolectric and talks to the plugins through Cordova's
 * bridge as cordova.js does (prompt "gap_init", "gap:" calls, "gap_poll").
 */
public class App {
    public static final String ORIGIN = "file:///android_asset/www/index.html";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    /**
     * Returned by gap_init and sent with each later exec and poll prompt.
     */
    private final int secret;
    /**
     * Maps each callback id to its results in arrival order; the lists persist across polls, so
     * earlier results are not lost.
     */
    private final Map<String, List<String>> results = new HashMap<>();
    /**
     * Appended to the feature name, giving ids such as QRCode0 and QRCode1 that are unique within
     * one App.
     */
    private int nextCallbackId;

    public App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        webView = findWebView(activity.getWindow().getDecorView());
        // Reports the launch page as loaded, as a real WebView would, before the bridge is
        // initialised.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ORIGIN);
        // The answer to gap_init is the secret as decimal text.
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    private static App current;

    /** Starts the app; the one that an earlier test started stops first, so its plugins leave the bus. */
    public static App start() {
        if (current != null) {
            try {
                current.controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // It belonged to an earlier test's application.
            }
        }
        // setup drives the new activity through create, start and resume before the bridge is
        // used.
        current = new App(Robolectric.buildActivity(MainActivity.class).setup());
        return current;
    }

    private static WebView findWebView(View view) {
        // Depth-first search of the view tree: the first WebView found wins, and null means there
        // is none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String prompt(String message, String defaultValue) {
        // The no-op receiver ignores confirm and cancel; the answer is read back through
        // getStringResult once the chrome client has set it.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, ORIGIN, message, defaultValue, result);
        return result.getStringResult();
    }

    /** Calls cordova.exec(feature, action, args) and answers the callback id. */
    public String call(String feature, String action, Object... args) {
        String callbackId = feature + nextCallbackId++;
        // For secret 5 and the first QRCode scan this is [5,"QRCode","scan","QRCode0"], and the
        // arguments go as the prompt message.
        JSONArray exec = new JSONArray().put(secret).put(feature).put(action).put(callbackId);
        // Results the plugin returns during the call come back in the prompt's answer and are
        // recorded too.
        read(prompt(new JSONArray(java.util.Arrays.asList(args)).toString(), "gap:" + exec));
        return callbackId;
    }

    /** Polls the bridge; answers the results the callback got, each as "OK:payload" or "ERROR:payload". */
    public List<String> results(String callbackId) {
        // Pending main-thread work runs first, so results posted there are queued before the poll.
        idle();
        read(prompt("", "gap_poll:" + secret));
        // Returns the live list, which is empty if nothing has arrived yet.
        return results.computeIfAbsent(callbackId, k -> new ArrayList<>());
    }

    /** Waits until the callback has a result and answers the first one. */
    public String await(String callbackId) {
        // Polls through results until a first result arrives, or until waitFor times out after 10
        // seconds.
        waitFor(() -> !results(callbackId).isEmpty());
        return results(callbackId).get(0);
    }

    /** Messages as NativeToJsMessageQueue encodes them: "<length> <message>" each. */
    private void read(String encoded) {
        int pos = 0;
        // Decoding stops at the end of the answer, at a null answer, or at a '*'.
        while (encoded != null && pos < encoded.length() && encoded.charAt(pos) != '*') {
            int space = encoded.indexOf(' ', pos);
            int length = Integer.parseInt(encoded.substring(pos, space));
            // For "18 S01 QRCode1 shello" the length is 18, the message is "S01 QRCode1 shello",
            // and pos moves past it to the next entry.
            String message = encoded.substring(space + 1, space + 1 + length);
            pos = space + 1 + length;
            char kind = message.charAt(0);
            // Only success (S) and failure (F) callback messages are recorded; other kinds are
            // skipped.
            if (kind == 'S' || kind == 'F') {
                // S|F, keepCallback, status, space, callback id, space, payload
                int idStart = message.indexOf(' ') + 1;
                int idEnd = message.indexOf(' ', idStart);
                String payload = message.substring(idEnd + 1);
                // A leading 's' marks a string payload, so "shello" becomes "OK:hello" for an S
                // message; other payloads keep their type letter.
                if (payload.startsWith("s")) {
                    payload = payload.substring(1);
                }
                results.computeIfAbsent(message.substring(idStart, idEnd), k -> new ArrayList<>())
                        .add((kind == 'S' ? "OK:" : "ERROR:") + payload);
            }
        }
    }

    public CordovaWebView cordovaWebView() {
        try {
            // appView is private in CordovaActivity, hence reflection; a missing field fails the
            // test with an AssertionError.
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The plugins that Cordova has created so far, by feature name. */
    @SuppressWarnings("unchecked")
    public Map<String, CordovaPlugin> plugins() {
        try {
            Field pluginMap = org.apache.cordova.PluginManager.class.getDeclaredField("pluginMap");
            pluginMap.setAccessible(true);
            return (Map<String, CordovaPlugin>) pluginMap.get(cordovaWebView().getPluginManager());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        // Runs every task on the paused main looper that is already due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds; each round idles the main looper and then sleeps 20 ms so
        // that background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void advance(long millis) {
        // Moves the main looper's clock forward, running delayed tasks as they become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A small HTTP server on the loopback address; handlers are added by the test. */
    public static HttpServer httpServer() throws IOException {
        // Port 0 picks a free port; the server is already running when the test adds its contexts.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
