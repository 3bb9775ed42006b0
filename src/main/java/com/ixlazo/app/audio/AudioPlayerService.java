package com.ixlazo.app.audio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.ixlazo.app.MainActivity;
import com.ixlazo.app.R;
import com.ixlazo.app.audio.event.AudioMetadataChangedEvent;
import com.ixlazo.app.audio.event.AudioStateChangedEvent;
import com.ixlazo.app.audio.stream.AACPlayerContainer;
import com.ixlazo.app.audio.stream.MediaPlayerContainer;
import com.ixlazo.app.audio.stream.MetadataCallback;
import com.ixlazo.app.audio.stream.PlayerContainer;
import com.ixlazo.app.audio.stream.StreamProxy;
import com.ixlazo.app.util.BusProvider;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Service playing an audio stream through a local stream proxy.
 * Other components bind to this service and call its public methods;
 * state and metadata changes are posted on the event bus.
 *
 * State of the service is {@link #STATE_IDLE} after service is created,
 * changes to {@link #STATE_PREPARING} when {@link #play(String)} is called
 * and to {@link #STATE_PLAY} when {@link #startForeground()} is called.
 *
 * <p/>
 * If connection to network is lost, stream is stopped with {@link #STATE_PAUSE}
 * and played again once the network is connected.
 */
public class AudioPlayerService extends Service implements MetadataCallback {

    private static final int NOTIFICATION_ID = 1;

    public static final int STATE_STOP      = 0;
    public static final int STATE_PLAY      = 1;
    public static final int STATE_PREPARING = 2;    // audio is preparing
    public static final int STATE_IDLE      = 3;
    public static final int STATE_ERROR     = 4;
    public static final int STATE_PAUSE     = 5;    // paused due to network outage

    private static final String TAG = AudioPlayerService.class.getName();

    // these constants indicate what kind of metadata is being delivered in AudioMetadataChangedEvent
    public static final String METADATA_STREAM_TITLE = "StreamTitle";
    public static final String METADATA_STREAM_URL = "StreamUrl";

    private int state = STATE_IDLE;
    private String url;
    private PlayerContainer container;
    // hold metadata here to be able to deliver it to late subscribers through bus producer
    private final Bundle metadata = new Bundle();
    /**
     * Posts from this bus must come from the main thread; setState is called on the main thread by
     * play, onPostExecute and the receiver.
     */
    private final Bus bus = BusProvider.MAIN_THREAD_BUS;
    private final IBinder binder = new LocalBinder();
    private StreamProxy proxy;
    private ConnectivityManager connectivityManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public void setState(int state) {
        this.state = state;
        // notify others that state has changed
        bus.post(new AudioStateChangedEvent(state));
    }

    // might be needed if client registers himself when state has already changed
    public int getState() {
        return this.state;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky so the system restarts the service after it is killed; the intent is ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration makes the @Produce methods deliver current state and metadata to new
        // subscribers immediately.
        bus.register(this);
        connectivityManager =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        registerReceiver(
                networkStateReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        notificationBuilder = new NotificationCompat.Builder(this);
        // The proxy starts with the service, so play can route streams through it; stopProxy sets
        // it to null, which the play task checks.
        startProxy();
    }

    @Override
    public void onDestroy() {
        // Container and proxy are torn down here. A task still running finds proxy null and
        // reports an error.
        super.onDestroy();
        bus.unregister(this);
        if (container != null) {
            container.onDestroy();
        }
        unregisterReceiver(networkStateReceiver);
        stopProxy();
    }

    private void startProxy() {
        proxy = new StreamProxy();
        proxy.setMetadataCallback(this);
        proxy.init();
        proxy.start();
    }
    private void stopProxy() {
        proxy.stop();
        proxy = null;
    }

    /**
     * Start playing audio stream from given URL.
     *
     * @param url url of the audio stream
     */
    public void play(String url) {
        // The URL is kept so the network receiver can resume the same stream after an outage.
        this.url = url;
        setState(STATE_PREPARING);

        CheckStreamTypeAndPlayTask checkAndPlay = new CheckStreamTypeAndPlayTask();
        checkAndPlay.execute(url);
    }

    /**
     * Stop playing audio stream.
     */
    public void stop() {
        if (container != null) {
            container.stop();
        }
    }

    public void startForeground() {
        setState(STATE_PLAY);
        // Foreground status with an ongoing notification keeps playback alive while the app is in
        // the background; the builder has been filled in by the play task.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    @Produce
    public AudioMetadataChangedEvent produceMetadata() {
        return new AudioMetadataChangedEvent(metadata);
    }
    @Produce
    public AudioStateChangedEvent produceState() {
        return new AudioStateChangedEvent(state);
    }

    @Override
    public synchronized void playerMetadata(String key, String value) {
        if (METADATA_STREAM_TITLE.equalsIgnoreCase(key)) {
            notificationBuilder.setContentText(value);
            // The notification is refreshed only while in the foreground; otherwise the new text
            // shows at the next startForeground.
            if (state == STATE_PLAY) {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }
        // cache metadata here in order to be able to deliver it to late subscribers
        // through bus producer
        metadata.putString(key, value);
        bus.post(new AudioMetadataChangedEvent(metadata));
    }

    /**
     * Task used to check given URL before actual streaming starts.
     *
     * It checks if given URL actually represents an audio stream, then sets up
     * the notification and starts playback through the proxy.
     */
    private class CheckStreamTypeAndPlayTask extends AsyncTask<String, Integer, Header[]> {

        private static final String EXTRA_URL = "url";
        private static final String ENCODING_AAC = "aac";
        private static final String AUDIO_CONTENT_TYPE_PREFIX = "audio/";
        private static final String HEADER_CONTENT_TYPE = "content-type";
        private static final String HEADER_ICY_NAME = "icy-name";
        private String streamUrl;

        @Override
        protected Header[] doInBackground(String... params) {
            this.streamUrl = params[0];
            Header[] headers = null;

            // Only http and https are probed; other schemes leave headers null, which ends in
            // STATE_ERROR.
            if (isStreamProtocolSupported()) {
                try {
                    HttpGet request = new HttpGet(streamUrl);

                    HttpClient client = StreamProxy.buildIcyHttpClient(request.getURI().getScheme());
                    HttpResponse response = client.execute(request);
                    dump(response.getAllHeaders());
                    // Index 0 holds the content type and index 1 the icy-name; onPostExecute
                    // relies on this order, and either may be null.
                    headers = new Header[]{
                            response.getFirstHeader(HEADER_CONTENT_TYPE),
                            response.getFirstHeader(HEADER_ICY_NAME)
                    };
                    // Only the headers are needed; this closes the connection to the endless stream.
                    client.getConnectionManager().shutdown();
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(AudioPlayerService.TAG, "Could not open connection to url: " +
                            streamUrl, e);
                }
            }

            return headers;
        }

        private boolean isStreamProtocolSupported() {
            return URLUtil.isHttpUrl(streamUrl) || URLUtil.isHttpsUrl(streamUrl);
        }

        private void dump(Header[] headers) {
            if (headers != null && headers.length > 0) {
                Log.i(AudioPlayerService.TAG, "Dumping headers for " + streamUrl);
                for (Header h : headers) {
                    Log.i(AudioPlayerService.TAG, h.getName() + ": " + h.getValue());
                }
            }
        }

        @Override
        protected void onPostExecute(Header[] headers) {
            // A null array means the connection failed or the scheme was unsupported.
            String contentType =
                    headers != null && headers[0] != null ? headers[0].getValue() : null;
            if (!TextUtils.isEmpty(contentType) && contentType.startsWith(AUDIO_CONTENT_TYPE_PREFIX)) {

                if (proxy == null) {
                    Log.w(AudioPlayerService.TAG, "Proxy is shutdown");
                    setState(STATE_ERROR);
                    return;
                }

                Log.i(AudioPlayerService.TAG, "Audio stream recognised: " + contentType);
                // A previous container is destroyed first, so that its stream stops.
                if (AudioPlayerService.this.container != null) {
                    AudioPlayerService.this.container.onDestroy();
                }
                // A content type containing "aac", such as "audio/aacp", selects the AAC player;
                // any other audio type uses MediaPlayer.
                if (contentType.contains(ENCODING_AAC)) {
                    AudioPlayerService.this.container = new AACPlayerContainer(AudioPlayerService.this);
                } else {
                    AudioPlayerService.this.container = new MediaPlayerContainer(AudioPlayerService.this);
                }
                String defaultTitle = getString(R.string.app_name) + " radio player";

                Context context = AudioPlayerService.this;
                Intent intent = new Intent(AudioPlayerService.this, MainActivity.class)
                        .putExtra(EXTRA_URL, streamUrl);

                // FLAG_UPDATE_CURRENT replaces the URL extra on the existing pending intent, so
                // tapping the notification opens the latest stream.
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // icy-name (stream name) is delivered in ICY protocol only
                String title = headers[1] != null ? headers[1].getValue() : null;
                title = !TextUtils.isEmpty(title) ? title : defaultTitle;
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

                notificationBuilder.setContentTitle(title)
                        .setContentIntent(pi)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(R.drawable.ic_play_circle_fill_white)
                        .setOngoing(true);

                String proxyUrl = proxy.getProxyUrl(streamUrl);
                // A failed start becomes STATE_ERROR; on success the state is moved on elsewhere,
                // through startForeground.
                boolean success = AudioPlayerService.this.container.play(proxyUrl);

                if (!success) {
                    setState(STATE_ERROR);
                }
            } else {
                Log.w(AudioPlayerService.TAG, "Content type not audio: " + contentType);
                setState(STATE_ERROR);
            }
        }
    }

    /**
     * Binder used to return current service instance to the client.
     * Thus, Service's methods and properties can be accessed.
     *
     */
    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * Receiver for network connectivity update - network is active and available
     * or unreachable.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // if player container is ready
            if (container != null) {
                boolean noConnectivity =
                        intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                String reason =
                        intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

                // if connectivity is lost, stop the stream
                if (noConnectivity || "dataDisabled".equals(reason)) {
                    Log.i(AudioPlayerService.TAG, "No connectivity or data was disabled - stopping stream");
                    // PAUSE marks the stop as network-caused, so playback resumes later only from
                    // this state.
                    container.stop(STATE_PAUSE);
                } else {
                    NetworkInfo activeNetInfo =
                            connectivityManager.getActiveNetworkInfo();
                    if (activeNetInfo == null || !activeNetInfo.isConnectedOrConnecting()) {
                        Log.i(AudioPlayerService.TAG, "No active network - stopping stream");
                        container.stop(STATE_PAUSE);
                        return;
                    }

                    // check if active network is actually connected, not just connecting
                    if (activeNetInfo.isConnected()) {
                        // stream was paused due to network outage, so play it again through the proxy
                        if (state == AudioPlayerService.STATE_PAUSE) {
                            Log.i(AudioPlayerService.TAG, "Network type changed - try to play stream again");
                            // Assumes the proxy is still running; it becomes null only in
                            // onDestroy, which also unregisters this receiver.
                            String proxyUrl = proxy.getProxyUrl(url);
                            container.play(proxyUrl);
                        }
                    } else {
                        Log.i(AudioPlayerService.TAG, "No network connection - stopping stream");
                        container.stop(STATE_PAUSE);
                    }
                }
            }
        }
    };
}
