/*
 * Downloads resources into the app cache and answers, per URL, whether they are downloaded and
 * where. Each download runs as an AsyncTask kept in downloadsMap while it is in flight; on success
 * the URL's local path is saved in private preferences, so later queries survive restarts. Paths
 * under the cache folder are returned as content URIs of the app's provider. execute and the
 * completion callback lock on the plugin, so map changes happen one at a time.
 */
package com.ixlazo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ixlazo.app.util.DownloadTask;
import com.ixlazo.app.util.Files;
import com.ixlazo.app.util.Hashing;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class StoragePlugin extends CordovaPlugin {
    public static final String TAG = StoragePlugin.class.getName();
    /**
     * Maps a URL to its latest download task; the entry is removed when a download for that URL
     * completes, failed or not.
     */
    private final Map<String, AsyncTask> downloadsMap = new HashMap<>();
    private static final String DOWNLOAD_PREFS = "download_prefs";
    private static final String STATE_DOWNLOADED = "STATE_DOWNLOADED";
    private static final String STATE_DOWNLOADING = "STATE_DOWNLOADING";
    private static final String STATE_UNKNOWN = "STATE_UNKNOWN";

    private SharedPreferences prefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        prefs = cordova.getActivity().getSharedPreferences(DOWNLOAD_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean success = false;
        // Every action takes the URL as its first argument; without one, JSONException is thrown
        // before the action is matched.
        final String url = args.getString(0);

        if (action.equals("downloadResource")) {
            // generateHashName makes the same URL always map to the same file name in the cache
            // folder.
            final String dest = new File(cordova.getActivity().getCacheDir(), generateHashName(url)).getAbsolutePath();

            AsyncTask<String, Integer, Exception> task = DownloadTask.run(url, dest, new DownloadTask.OnCompleteCallback() {
                @Override
                public void onComplete(Exception exception) {
                    synchronized (StoragePlugin.this) {
                        downloadsMap.remove(url);
                    }

                    if (exception != null) {
                        Log.e(TAG, "Download failed for " + url, exception);
                        callbackContext.error(exception.getMessage());
                    } else {
                        
                        prefs.edit()
                                .putString(url, dest)
                                .apply();

                        String contentUrl = getContentUri(dest);
                        callbackContext.success(contentUrl);
                    }
                }
            });
            
            // The task is registered after it starts; execute holds the lock that its callback
            // waits for, so the entry is removed only after this put.
            downloadsMap.put(url, task);
            
            success = true;
        } else if (action.equals("statusForResource")) {
            AsyncTask.Status status = getStatus(url);
            callbackContext.success(getDownloadStatus(status));
            success = true;
        } else if (action.equals("urlForResource")) {
            String path = getPath(url);
            // With nothing downloaded the remote URL itself is returned, so script can use the
            // result either way.
            callbackContext.success(TextUtils.isEmpty(path) ? url : getContentUri(path));
            success = true;
        }
        
        return success;
    }

    /**
     * PENDING and RUNNING both map to STATE_DOWNLOADING; null, meaning no task and no saved file,
     * maps to STATE_UNKNOWN.
     */
    private String getDownloadStatus(AsyncTask.Status status) {
        if (status == null) {
            return STATE_UNKNOWN;
        }

        switch (status) {
            case FINISHED:
                return STATE_DOWNLOADED;
            default:
                return STATE_DOWNLOADING;
        }
    }

    private String getContentUri(String path) {
        int cachePos;

        // For /data/data/p/cache/ab.jpg the text from the first /cache/ on is appended to the
        // provider authority, giving the authority plus /cache/ab.jpg; a path without /cache/ is
        // returned as is.
        if (!TextUtils.isEmpty(path) && (cachePos = path.indexOf("/cache/")) >= 0) {
            return Ixlazo.CONTENT_PROVIDER_AUTHORITY + path.substring(cachePos);

        }

        return path;
    }

    private String generateHashName(String url) {
        if (!TextUtils.isEmpty(url)) {
            // The name is the SHA-1 of the URL plus any extension Files.getFileExtension finds; an
            // empty or null URL is returned unchanged.
            String hash = Hashing.sha1(url, "UTF-8");

            String extension = Files.getFileExtension(url);
            if (!TextUtils.isEmpty(extension)) {
                hash += '.' + extension;
            }

            url = hash;
        }
        
        return url;
    }
    
    public String getPath(String url) {
        String filePath = prefs.getString(url, "");
        if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
            // The cached file is gone, forget it
            prefs.edit().remove(url).apply();
            filePath = "";
        }
        
        return filePath;
    }
    
    public AsyncTask.Status getStatus(String url) {
        // A tracked task reports its own status; otherwise a saved, still existing file counts as
        // FINISHED, and getPath may drop a stale entry on the way.
        return downloadsMap.containsKey(url)
                ? downloadsMap.get(url).getStatus()
                : TextUtils.isEmpty(getPath(url)) ? null : AsyncTask.Status.FINISHED;
    }
}
