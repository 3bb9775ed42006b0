/*
 * Serves read-only file contents for content URIs. The first path segment picks the source and the
 * remaining segments form the relative path. openFile opens entries from the cache and files
 * directories directly as read-only descriptors. For assets it opens an InputStream that
 * openPipeHelper hands to writeDataToPipe, which copies it into a pipe and then closes both ends.
 * getType guesses the MIME type from the last segment's extension, query answers null and every
 * write operation throws.
 */
package com.ixlazo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.ixlazo.app.util.Streams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;

/**
 * Read-only provider of {@link Ixlazo#CONTENT_PROVIDER_AUTHORITY}: /cache/&lt;path&gt; opens from
 * the cache dir, /files/&lt;path&gt; from the files dir and /assets/&lt;path&gt; from the assets.
 */
public class ContentFileProvider extends ContentProvider
        implements ContentProvider.PipeDataWriter<InputStream> {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            throw new FileNotFoundException(uri.toString());
        }
        String root = segments.get(0);
        // For /files/a/b.txt the root is "files" and the path is "a/b.txt"; the segments come back
        // decoded and are rejoined with slashes.
        String path = TextUtils.join("/", segments.subList(1, segments.size()));
        Context context = getContext();

        if ("assets".equals(root)) {
            // Assets may be compressed, so they are streamed through a pipe.
            try {
                // The caller gets the read end of a pipe. On another thread, writeDataToPipe fills
                // the write end with the asset stream, and the MIME type comes from getType.
                return openPipeHelper(uri, getType(uri), null, context.getAssets().open(path), this);
            } catch (IOException e) {
                // A missing or unreadable asset is reported as FileNotFoundException, the only
                // checked exception openFile may throw.
                throw new FileNotFoundException(uri.toString());
            }
        }

        // Any root other than cache or files leaves dir null and is reported as not found.
        File dir = "cache".equals(root) ? context.getCacheDir()
                : "files".equals(root) ? context.getFilesDir() : null;
        if (dir == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The file is opened read-only whatever mode was asked for, and a missing file makes open
        // throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(dir, path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts,
            InputStream in) {
        FileOutputStream out = new FileOutputStream(output.getFileDescriptor());
        try {
            Streams.copy(in, out);
        } catch (IOException ignored) {
            // The reader closed the pipe.
        } finally {
            // Both ends are closed however copying ends; closing the write end gives the reader
            // end of file.
            Streams.closeQuietly(in);
            Streams.closeQuietly(out);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The guess goes by extension, so "index.html" gives "text/html"; names with no known
        // extension give null.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // No rows are offered, since the provider only serves file contents.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
