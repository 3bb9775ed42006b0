/*
 * Relays a remote audio stream to a local player through a loopback HTTP server. init binds a free
 * port, start runs the accept loop on its own thread, and getProxyUrl wraps a stream address as a
 * URL pointing at the proxy. Each accepted connection is served on a new thread that fetches the
 * address with an HTTP client that also parses ICY status lines. When the server announces a
 * metadata interval, audio is copied block by block and each metadata block is parsed into
 * name/value pairs for the callback. stop clears running and closes the socket, which ends the
 * accept loop, and relays that strip metadata stop after their current block.
 */
package com.ixlazo.app.audio.stream;

import android.net.Uri;
import android.util.Log;

import com.ixlazo.app.util.Streams;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.DefaultHttpResponseParserFactory;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

/**
 * Local proxy on the loopback address through which the player reads a stream. It asks the
 * server for in-band (ICY) metadata, passes the audio on without the metadata blocks and hands
 * each field of a block to the {@link MetadataCallback}.
 */
public class StreamProxy implements Runnable {

    private static final String TAG = StreamProxy.class.getName();
    private static final String ICY_STATUS_PREFIX = "ICY ";
    private static final String HEADER_ICY_METADATA = "Icy-MetaData";
    private static final String HEADER_ICY_METAINT = "icy-metaint";
    private static final String HEADER_CONTENT_TYPE = "content-type";
    private static final String PARAM_URL = "url";
    /**
     * The length byte counts units of 16 bytes, so a byte of 3 means 48 bytes of metadata.
     */
    private static final int METADATA_BLOCK_UNIT = 16;
    /**
     * Pairs are matched non-greedily, so "StreamTitle='A';StreamUrl='';" yields StreamTitle/A and
     * then StreamUrl with an empty value, while trailing zero padding matches nothing.
     */
    private static final Pattern METADATA_FIELD = Pattern.compile("(\\w+)='(.*?)';");

    private ServerSocket serverSocket;
    /**
     * Volatile because stop runs on a different thread from the accept loop and the relay threads
     * that read it.
     */
    private volatile boolean running;
    private MetadataCallback metadataCallback;

    public void setMetadataCallback(MetadataCallback metadataCallback) {
        this.metadataCallback = metadataCallback;
    }

    public void init() {
        try {
            // Port 0 lets the system pick a free port, and binding to loopback limits connections
            // to this device. If binding fails, serverSocket stays null and start throws.
            serverSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.e(TAG, "Proxy could not be created", e);
        }
    }

    public void start() {
        if (serverSocket == null) {
            throw new IllegalStateException("Proxy has not been initialized");
        }
        // It is set before the thread starts, so the loop's first check sees true.
        running = true;
        new Thread(this, "StreamProxy").start();
    }

    public void stop() {
        running = false;
        // Closing the socket ends the accept loop.
        Streams.closeQuietly(serverSocket);
    }

    public String getProxyUrl(String streamUrl) {
        return "http://" + serverSocket.getInetAddress().getHostAddress() + ":"
                + serverSocket.getLocalPort() + "/?" + PARAM_URL + "=" + Uri.encode(streamUrl);
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Each client gets its own thread, so a long-lived stream does not block further
                // connections.
                final Socket client = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "StreamProxyClient").start();
            } catch (IOException e) {
                // After stop, accept fails because the socket was closed; running is already false
                // then, so only unexpected failures are logged.
                if (running) {
                    Log.e(TAG, "Proxy stopped accepting", e);
                }
                running = false;
            }
        }
    }

    private void serve(Socket client) {
        InputStream upstream = null;
        try {
            BufferedReader request = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String requestLine = request.readLine();
            if (requestLine == null) {
                return;
            }
            // "GET /?url=... HTTP/1.1"
            String path = requestLine.split(" ")[1];
            // A dummy scheme and host turn the request path into a parsable URI, so
            // getQueryParameter can extract and decode the url parameter.
            String streamUrl = Uri.parse("http://localhost" + path).getQueryParameter(PARAM_URL);

            HttpGet get = new HttpGet(streamUrl);
            // This asks the server to interleave ICY metadata; servers that do so answer with an
            // icy-metaint header.
            get.addHeader(HEADER_ICY_METADATA, "1");
            // A new client is built for each request, registered only for the stream's scheme.
            HttpResponse response = buildIcyHttpClient(get.getURI().getScheme()).execute(get);
            upstream = response.getEntity().getContent();
            Header contentType = response.getFirstHeader(HEADER_CONTENT_TYPE);
            Header metaInt = response.getFirstHeader(HEADER_ICY_METAINT);

            OutputStream out = client.getOutputStream();
            // The reply has no Content-Length, so the player reads until the socket closes. The
            // upstream content type is passed on, or audio/mpeg when it is absent.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: "
                    + (contentType != null ? contentType.getValue() : "audio/mpeg")
                    + "\r\n\r\n").getBytes("ISO-8859-1"));

            if (metaInt == null) {
                // Without an interval the body holds no metadata and is copied as it is.
                Streams.copy(upstream, out);
            } else {
                relayWithoutMetadata(new DataInputStream(upstream), out,
                        Integer.parseInt(metaInt.getValue().trim()));
            }
        } catch (IOException e) {
            // A disconnecting player, or readFully reaching the end of the upstream stream,
            // arrives here as an IOException and is logged as a normal end.
            Log.i(TAG, "Stream relay ended: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, "Stream could not be relayed", e);
        } finally {
            // Both sockets' streams are closed whichever way the relay ends.
            Streams.closeQuietly(upstream);
            Streams.closeQuietly(client);
        }
    }

    /**
     * After every metaInt audio bytes the server sends one length byte, then that many times 16
     * bytes of metadata, such as "StreamTitle='...';StreamUrl='...';" padded with zeros.
     */
    private void relayWithoutMetadata(DataInputStream in, OutputStream out, int metaInt)
            throws IOException {
        // One buffer of exactly metaInt bytes is reused, so each write passes one whole audio
        // block.
        byte[] audio = new byte[metaInt];
        while (running) {
            in.readFully(audio);
            out.write(audio);
            out.flush();

            // This byte follows every audio block. With metaInt 16000, bytes 0 to 15999 are audio
            // and byte 16000 is the length; a length byte of 2 means the next 32 bytes are
            // metadata before audio resumes.
            int length = in.readUnsignedByte() * METADATA_BLOCK_UNIT;
            // A length of 0 means there is no metadata this time and audio follows directly.
            if (length > 0) {
                byte[] block = new byte[length];
                in.readFully(block);
                Matcher field = METADATA_FIELD.matcher(new String(block, "UTF-8"));
                // Without a callback the block is still read, which keeps the stream aligned, but
                // its fields are dropped.
                while (field.find() && metadataCallback != null) {
                    metadataCallback.playerMetadata(field.group(1), field.group(2));
                }
            }
        }
    }

    /**
     * Builds a client for http or https that also accepts the "ICY 200 OK" status line of
     * SHOUTcast servers, reading it as HTTP/1.0.
     */
    public static HttpClient buildIcyHttpClient(String scheme) {
        // SHOUTcast replies start with "ICY 200 OK" instead of an HTTP version, which the stock
        // line parser does not accept as a status line.
        BasicLineParser icyLineParser = new BasicLineParser() {
            @Override
            public boolean hasProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {
                // A line beginning with "ICY " counts as carrying a protocol version; anything
                // else goes to the stock check.
                return buffer.substring(cursor.getPos(), buffer.length()).startsWith(ICY_STATUS_PREFIX)
                        || super.hasProtocolVersion(buffer, cursor);
            }

            @Override
            public StatusLine parseStatusLine(CharArrayBuffer buffer, ParserCursor cursor)
                    throws ParseException {
                String line = buffer.substring(cursor.getPos(), buffer.length());
                if (line.startsWith(ICY_STATUS_PREFIX)) {
                    // The capacity is the line length plus 5 because "HTTP/1.0 " (9 chars)
                    // replaces "ICY " (4 chars).
                    CharArrayBuffer http = new CharArrayBuffer(line.length() + 5);
                    http.append("HTTP/1.0 ");
                    http.append(line.substring(ICY_STATUS_PREFIX.length()));
                    // So "ICY 200 OK" is parsed as "HTTP/1.0 200 OK", starting at position 0 of
                    // the new buffer.
                    return super.parseStatusLine(http, new ParserCursor(0, http.length()));
                }
                return super.parseStatusLine(buffer, cursor);
            }
        };

        // Any scheme other than https gets plain sockets, and only the given scheme is registered,
        // so the client serves just that one scheme.
        ConnectionSocketFactory socketFactory = "https".equalsIgnoreCase(scheme)
                ? SSLConnectionSocketFactory.getSocketFactory()
                : PlainConnectionSocketFactory.getSocketFactory();
        // The connection factory receives the ICY-aware parser through the response parser
        // factory, and the basic manager holds a single connection.
        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register(scheme, socketFactory).build(),
                new ManagedHttpClientConnectionFactory(null,
                        new DefaultHttpResponseParserFactory(icyLineParser,
                                DefaultHttpResponseFactory.INSTANCE)));

        return HttpClients.custom().setConnectionManager(connectionManager).build();
    }
}
