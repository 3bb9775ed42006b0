/*
 * Downloads a URL to a local file through one OkHttp client shared by all calls, following
 * redirects, including those between HTTP and HTTPS. One run overload blocks the caller and throws
 * any failure. The other performs the same download in an AsyncTask and passes the exception, or
 * null on success, to a callback on the UI thread. Both reject an empty source or destination
 * before any network work.
 */
package com.ixlazo.app.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {

    /**
     * Created once in the static block and reused by every download, so all downloads share its
     * settings.
     */
    private static OkHttpClient client;
    private static OkUrlFactory urlFactory;

    static {
        client = new OkHttpClient();
        client.setFollowRedirects(true);
        // Without this, a redirect from HTTPS to HTTP or the reverse would not be followed.
        client.setFollowSslRedirects(true);
        urlFactory = new OkUrlFactory(client);
    }

    public static interface OnCompleteCallback {
        void onComplete(Exception e);
    }

    /**
     * Blocks until the whole body is written; Android rejects network calls on the main thread, so
     * call this from a background thread.
     */
    public static void run(String source, String destination) throws IOException {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(destination)) {
            throw new IllegalArgumentException("Download source and/or destination parameter can not be empty");
        }
        download(source, destination);
    }

    /**
     * Returns the started task so the caller can cancel it or wait for it.
     */
    public static AsyncTask<String, Integer, Exception> run(String source, String destination, OnCompleteCallback callback) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(destination)) {
            throw new IllegalArgumentException("Download source and/or destination parameter can not be empty");
        }
        return new DownloadAsyncTask(callback).execute(source, destination);
    }

    private static void download(String source, String destination) throws IOException {
        URL sourceUrl = new URL(source);
        HttpURLConnection connection = urlFactory.open(sourceUrl);
        // If the connection or copy throws, a partial file may remain at destination.
        OutputStream os = new FileOutputStream(destination);
        try {
            // The finally block closes the file and disconnects on both success and failure.
            Streams.copy(connection.getInputStream(), os);
        } finally {
            Streams.closeQuietly(os);
            connection.disconnect();
        }
    }

    private static class DownloadAsyncTask extends AsyncTask<String, Integer, Exception> {

        private final OnCompleteCallback callback;

        public DownloadAsyncTask(OnCompleteCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Exception doInBackground(String... params) {
            // Any exception is returned as the result instead of thrown, so it reaches
            // onPostExecute.
            try {
                download(params[0], params[1]);
            } catch (Exception e) {
                return e;
            }

            return null;
        }

        /**
         * Runs on the UI thread; a null exception means the download succeeded.
         */
        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);
            callback.onComplete(exception);
        }
    }
}
