package com.ixlazo.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the update API server (the maker's own server, which can't be had here). It serves
 * one folder as the latest bundle, on the loopback address:
 * GET /applications/configuration/latest-version.json answers the configuration id (the folder's
 * newest modification time in milliseconds, so it grows when the folder changes), the bundle's
 * url on this server, the zip's SHA-1 as hash and the modification time;
 * GET /bundles/&lt;configuration id&gt;.zip answers the zip of the folder.
 *
 * Start: java stubs/com/ixlazo/api/UpdateServer.java &lt;folder&gt; [port, 8417 by default]
 */
public class UpdateServer {

    public static final int DEFAULT_PORT = 8417;
    private static final String LATEST_VERSION_PATH = "/applications/configuration/latest-version.json";
    private static final String BUNDLES_PATH = "/bundles/";

    private final File folder;
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " on port " + port);
    }

    public static UpdateServer start(File folder, int port) throws IOException {
        return new UpdateServer(folder, port);
    }

    private UpdateServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(LATEST_VERSION_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerLatestVersion(exchange);
            }
        });
        server.createContext(BUNDLES_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerBundle(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerLatestVersion(HttpExchange exchange) throws IOException {
        long configurationId = newestModification(folder);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        String json = "{\"configurationId\":" + configurationId
                + ",\"url\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
                + BUNDLES_PATH + configurationId + ".zip\""
                + ",\"hash\":\"" + sha1(zip(folder)) + "\""
                + ",\"critical\":false"
                + ",\"modificationTime\":\"" + rfc822.format(new Date(configurationId)) + "\"}";
        answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void answerBundle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(BUNDLES_PATH.length());
        if (name.equals(newestModification(folder) + ".zip")) {
            answer(exchange, 200, "application/zip", zip(folder));
        } else {
            answer(exchange, 404, "text/plain", "No such bundle".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static long newestModification(File file) {
        long newest = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                newest = Math.max(newest, newestModification(child));
            }
        }
        return newest;
    }

    /**
     * Zips the folder's contents in name order with their own times, so the same folder always
     * gives the same bytes.
     */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "");
        zip.close();
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String name = prefix + child.getName();
            ZipEntry entry = new ZipEntry(child.isDirectory() ? name + "/" : name);
            entry.setTime(child.lastModified());
            zip.putNextEntry(entry);
            if (child.isFile()) {
                zip.write(Files.readAllBytes(child.toPath()));
            }
            zip.closeEntry();
            if (child.isDirectory()) {
                addToZip(zip, child, name + "/");
            }
        }
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
