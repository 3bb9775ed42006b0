/*
 * Robolectric tests of the radio path: the Audio plugin is called through the bridge, the bound
 * AudioPlayerService plays through its StreamProxy, and a raw socket server on loopback answers
 * each connection with an HTTP or ICY header and 200 blocks of 16 bytes. setUp starts the server,
 * gives every media source a 1000 ms duration, starts the app and then registers the created
 * service's binder, so that binding reaches that same service instance. Tests change the status
 * line, the content type and the media info to drive the playing and error states. Playback runs
 * on other threads, so results read through registered callbacks are polled with App.waitFor.
 */
package com.ixlazo.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import com.ixlazo.app.App;
import com.ixlazo.app.Ixlazo;
import com.ixlazo.app.audio.stream.StreamProxy;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The radio: AudioPlugin plays a stream through AudioPlayerService and its StreamProxy, against a
 * small ICY stream server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Two 16-byte blocks sent in turn, so a read of 48 bytes has a known content.
     */
    private static final byte[] BLOCK_1 = "audio-block-0001".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BLOCK_2 = "audio-block-0002".getBytes(StandardCharsets.US_ASCII);

    private ServerSocket icyServer;
    /**
     * A test may change this field or the content type below before the next play, and serve reads
     * both afresh for each connection.
     */
    private String statusLine = "HTTP/1.0 200 OK";
    private String contentType = "audio/mpeg";
    /**
     * Counts connections that ended in an exception, which happens when the reader closes its end.
     */
    private final AtomicInteger dropped = new AtomicInteger();
    private App app;
    private ServiceController<AudioPlayerService> service;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks any free port, and binding to the loopback address keeps the server local.
        icyServer = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        // Accepts clients in a loop, one thread each, until tearDown closes the socket and accept
        // throws.
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = icyServer.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
                // test over
            }
        }).start();

        // Gives every data source media info with a 1000 ms duration, so the shadow player can
        // prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = App.start();
        service = Robolectric.buildService(AudioPlayerService.class).create();
        // Binding to AudioPlayerService returns this controller's binder, so the plugin and the
        // test share one service.
        shadowOf(app.activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app.activity, AudioPlayerService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() throws IOException {
        service.destroy();
        icyServer.close();
    }

    /** Answers audio; asked for metadata, a block after every 16 bytes: two titles, 0.4 s apart. */
    private void serve(Socket client) {
        // try-with-resources closes the accepted socket on every way out, including the exception
        // path.
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            boolean metadata = false;
            // Reads the request headers up to the blank line; only the header "Icy-MetaData: 1",
            // in any case, turns metadata on.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                metadata |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            OutputStream out = socket.getOutputStream();
            // icy-metaint: 16 is sent only when metadata was asked for, telling the reader that a
            // metadata block follows every 16 bytes of audio.
            out.write((statusLine + "\r\nContent-Type: " + contentType + "\r\nicy-name: Test radio\r\n"
                    + (metadata ? "icy-metaint: 16\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (int i = 0; i < 200; i++) {
                out.write(i % 2 == 0 ? BLOCK_1 : BLOCK_2);
                if (metadata) {
                    // Block 0 carries the first title and block 20 the second, which with the 20
                    // ms sleep is 0.4 s later; every other block carries an empty title.
                    String title = i == 0 ? "StreamTitle='First';" : i == 20 ? "StreamTitle='Second';" : "";
                    // Rounds the title up to a multiple of 16 bytes: "StreamTitle='First';" has 20
                    // characters, so (20 + 15) / 16 * 16 gives 32, and an empty title gives 0.
                    byte[] block = new byte[(title.length() + 15) / 16 * 16];
                    System.arraycopy(title.getBytes(StandardCharsets.ISO_8859_1), 0, block, 0, title.length());
                    // The length byte counts 16-byte units, 2 for a 32-byte block and 0 for an
                    // empty one, and the padded bytes follow it.
                    out.write(block.length / 16);
                    out.write(block);
                }
                out.flush();
                // At 20 ms per block the 200 blocks last about 4 seconds.
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the reader went away
            dropped.incrementAndGet();
        }
    }

    private String streamUrl() {
        return "http://localhost:" + icyServer.getLocalPort() + "/stream";
    }

    private void play() {
        // The stream URL is set before play; both actions answer OK:OK.
        assertEquals("OK:OK", app.await(app.call("Audio", "setStreamUrl", streamUrl())));
        assertEquals("OK:OK", app.await(app.call("Audio", "play")));
    }

    /**
     * The last state sent to the callback, or null if none has arrived yet.
     */
    private String lastState(String callbackId) {
        List<String> states = app.results(callbackId);
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    @Test
    public void playsThroughTheProxyWithoutMetadataAndReportsTitles() throws Exception {
        String metadataCallback = app.call("Audio", "registerStreamMetadataCallback");
        String stateCallback = app.call("Audio", "registerStreamStateCallback");
        play();
        // Playback starts on other threads, so the test polls instead of idling once.
        App.waitFor(() -> "OK:STATE_PLAYING".equals(lastState(stateCallback)));
        assertEquals("OK:STATE_PLAYING", app.await(app.call("Audio", "getStreamState", streamUrl())));

        // Read the proxy's stream as the player would.
        Field proxyField = AudioPlayerService.class.getDeclaredField("proxy");
        proxyField.setAccessible(true);
        String proxyUrl = ((StreamProxy) proxyField.get(service.get())).getProxyUrl(streamUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(proxyUrl).openConnection();
        byte[] audio = new byte[48];
        // readFully blocks until 48 bytes, three blocks, arrive; the expected text is the three
        // blocks back to back, so the proxy passes on no metadata bytes between them.
        new DataInputStream(connection.getInputStream()).readFully(audio);
        assertEquals("audio-block-0001audio-block-0002audio-block-0001",
                new String(audio, StandardCharsets.US_ASCII));

        // Waits for both titles, which needs block 20, about 0.4 s into the stream, before closing
        // the connection.
        App.waitFor(() -> app.results(metadataCallback).size() >= 2);
        connection.disconnect();
        assertEquals("OK:{\"StreamTitle\":\"First\"}", app.results(metadataCallback).get(0));
        // getStreamMetadata answers with the latest title, Second.
        assertEquals("OK:{\"StreamTitle\":\"Second\"}",
                app.await(app.call("Audio", "getStreamMetadata", streamUrl())));

        assertEquals("OK:OK", app.await(app.call("Audio", "stop")));
        assertEquals("OK:STATE_STOPPED", lastState(stateCallback));

        // Stopped before the service has connected, the stream does not start.
        app.call("Audio", "play");
        app.call("Audio", "stop");
        App.idle();
        // Play and stop were queued before a single idle, and the service is left in STATE_STOP.
        assertEquals(AudioPlayerService.STATE_STOP, service.get().getState());
    }

    @Test
    public void playingAnotherStreamReleasesThePlayerOfTheFirst() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each MediaPlayer in the order they are created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        play();
        App.waitFor(() -> service.get().getState() == AudioPlayerService.STATE_PLAY);

        // Plays the same URL directly on the service, not through the plugin, which creates a
        // second player.
        service.get().play(streamUrl());
        App.waitFor(() -> players.size() == 2 && service.get().getState() == AudioPlayerService.STATE_PLAY);
        // The first player must have been released, which its shadow reports as State.END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void pausesWithoutNetworkOrAudioFocusAndPlaysAgainWhenBack() {
        String stateCallback = app.call("Audio", "registerStreamStateCallback");
        play();
        App.waitFor(() -> "OK:STATE_PLAYING".equals(lastState(stateCallback)));

        // A connectivity broadcast flagged as having no connectivity pauses playback.
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        App.idle();
        assertEquals(AudioPlayerService.STATE_PAUSE, service.get().getState());

        // The same broadcast without that flag counts as the network coming back, and playback
        // resumes.
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.waitFor(() -> service.get().getState() == AudioPlayerService.STATE_PLAY);

        // The listener of the most recent audio focus request lets the test send focus changes
        // directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.activity
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The loss of focus pauses playback within the call itself, so no wait is needed here.
        assertEquals(AudioPlayerService.STATE_PAUSE, service.get().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        App.waitFor(() -> service.get().getState() == AudioPlayerService.STATE_PLAY);
    }

    @Test
    public void probesIcyAnswersAsAudioAndRefusesOtherContent() {
        String stateCallback = app.call("Audio", "registerStreamStateCallback");
        // The spaces make the URL invalid, so play ends in STATE_ERROR.
        app.call("Audio", "setStreamUrl", "http://localhost/no spaces in a URI");
        app.call("Audio", "play");
        App.waitFor(() -> "OK:STATE_ERROR".equals(lastState(stateCallback)));

        // An ICY status line in place of HTTP must still be taken as audio.
        statusLine = "ICY 200 OK";
        play();
        App.waitFor(() -> "OK:STATE_PLAYING".equals(lastState(stateCallback)));
        // The probe reads the headers only and closes its connection to the endless stream.
        App.waitFor(() -> dropped.get() > 0);
        app.call("Audio", "stop");

        // The player cannot open the stream.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        play();
        App.waitFor(() -> "OK:STATE_ERROR".equals(lastState(stateCallback)));

        // A plain HTTP answer with a text/html content type must also end in STATE_ERROR.
        statusLine = "HTTP/1.0 200 OK";
        contentType = "text/html";
        play();
        App.waitFor(() -> "OK:STATE_ERROR".equals(lastState(stateCallback)));
    }

    @Test
    public void playsAacStreamsThroughTheAacPlayerWhenEnabled() {
        // With the aac_enabled preference set and an audio/aacp stream, the service must pick
        // AACPlayerContainer.
        Ixlazo.getPreferences(app.activity).set("com.ixlazo.aac_enabled", true);
        contentType = "audio/aacp";
        String stateCallback = app.call("Audio", "registerStreamStateCallback");
        play();
        App.waitFor(() -> "OK:STATE_PLAYING".equals(lastState(stateCallback)));
        assertTrue(getContainer() instanceof com.ixlazo.app.audio.stream.AACPlayerContainer);
    }

    /**
     * Reads the service's private container field by reflection; a missing field fails the test as
     * an AssertionError.
     */
    private Object getContainer() {
        try {
            Field container = AudioPlayerService.class.getDeclaredField("container");
            container.setAccessible(true);
            return container.get(service.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
