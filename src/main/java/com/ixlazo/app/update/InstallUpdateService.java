/*
 * Installs a downloaded bundle. It unzips the archive into the files directory, keeps the zip
 * under a fixed archive name as a fallback, rewrites quoted "resources/ prefixes in
 * configuration.json to a content-provider URI, and restarts the app on the files-directory
 * configuration. If unpacking fails, it restarts itself once with the archived zip, and when that
 * is missing or has just failed, it restarts on the assets configuration. A failed rewrite also
 * falls back to assets. The steps must stay in this order: unpack, archive the zip, rewrite, then
 * restart.
 */
package com.ixlazo.app.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ixlazo.app.util.Stopwatch;
import com.ixlazo.app.util.Streams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Service for installing existing application bundle.
 */
public class InstallUpdateService extends IntentService {
    private static final String TAG = InstallUpdateService.class.getName();

    /**
     * Neither builder shown sets EXTRA_DELETE_AFTER_UNPACK, so it reads as false and the rename
     * branch runs.
     */
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_DESTINATION_PATH = "destination_path";
    public static final String EXTRA_DELETE_AFTER_UNPACK = "delete_after_unpack";
    public static final String EXTRA_NAME_AFTER_UNPACK = "name_after_unpack";

    public static final String CONFIGURATION_RELATIVE_PATH
            = "/resources/configuration.json";
    /**
     * Applied with replaceAll. Neither string holds a regex or replacement metacharacter, so a
     * quoted "resources/img.png becomes the quoted content URI prefix followed by img.png.
     */
    public static final String CONFIGURATION_REGEX = "\"resources/";
    public static final String CONFIGURATION_REPLACEMENT
            = "\"content://com.ixlazo.n38414.provider/files/resources/";

    private static final String ARCHIVED_BUNDLE_NAME = "bundle_archive.zip";

    public static Intent buildInstallUpdateIntent(Context context) {
        // Reads the path that DownloadUpdateService stored with setBundlePath.
        String filePath = UpdateUtils.getBundlePath(context);
        return buildInstallUpdateIntent(context, filePath);
    }

    private static Intent buildInstallUpdateIntent(Context context, String filePath) {
        Intent installUpdateIntent = new Intent(context, InstallUpdateService.class);
        installUpdateIntent.putExtra(InstallUpdateService.EXTRA_FILE_PATH, filePath);
        // Unpacking goes into the files directory, the same place the bundle was downloaded to and
        // where the catch block looks for the archive.
        String destinationPath = context.getFilesDir().getAbsolutePath();
        installUpdateIntent.putExtra(InstallUpdateService.EXTRA_DESTINATION_PATH, destinationPath);
        installUpdateIntent.putExtra(InstallUpdateService.EXTRA_NAME_AFTER_UNPACK,
                ARCHIVED_BUNDLE_NAME);

        return installUpdateIntent;
    }

    public InstallUpdateService() { super("InstallUpdateService" + "Thread"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        String destinationPath = intent.getStringExtra(EXTRA_DESTINATION_PATH);

        try {
            unpack(filePath, destinationPath);

            boolean deleteAfterUnpack = intent.getBooleanExtra(EXTRA_DELETE_AFTER_UNPACK, false);
            String fileNameAfterUnpack = intent.getStringExtra(EXTRA_NAME_AFTER_UNPACK);
            File zipFile = new File(filePath);

            if (deleteAfterUnpack) {
                zipFile.delete();
            }
            else if (!TextUtils.isEmpty(fileNameAfterUnpack)) {
                // The zip is renamed inside its own directory, so a bundle downloaded into the
                // files directory becomes files/bundle_archive.zip for the next fallback.
                File archivedZipFile = new File(zipFile.getParentFile(), fileNameAfterUnpack);
                boolean success = zipFile.renameTo(archivedZipFile);

                Log.d(TAG, "File " + zipFile + " renamed to " + archivedZipFile
                        + " with succes=" + success);
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Error while unpacking zip: ", e);

            Crashlytics.getInstance().core.logException(e);
            File archivedZip = new File(getFilesDir(), ARCHIVED_BUNDLE_NAME);
            // Matching paths mean this run was already the fallback, which stops an endless loop
            // of reinstalls.
            boolean currentBundleIsArchivedBundleFile
                    = archivedZip.getAbsolutePath().equals(filePath);

            if (!currentBundleIsArchivedBundleFile && archivedZip.exists()) {
                // Try to install previous bundle if one exists.
                Intent installUpdateIntent = buildInstallUpdateIntent(this, archivedZip.getAbsolutePath());
                startService(installUpdateIntent);
                return;
            }

            // Archived bundle does not exist on the file system or
            // we are executing this code after archived bundle failed as well,
            // so load the application again taking files from assets.
            UpdateUtils.restartAppWith(this, UpdateUtils.ASSETS_CONFIGURATION_PATH);
            return;
        }

        try {
            // The leading "/" in the relative path still resolves under the parent directory,
            // giving files/resources/configuration.json.
            File configurationJsonFile = new File(getFilesDir(), CONFIGURATION_RELATIVE_PATH);
            rewrite(configurationJsonFile, CONFIGURATION_REGEX, CONFIGURATION_REPLACEMENT);

            // Reload the application if installing was successful
            UpdateUtils.restartAppWith(this, UpdateUtils.FILES_DIR_CONFIGURATION_PATH);
        }
        catch (Exception e) {
            // Any Exception from reading or writing the configuration falls back to the assets
            // configuration.
            Log.e(TAG, "Error while rewriting configuration: ", e);
            Crashlytics.getInstance().core.logException(e);

            UpdateUtils.restartAppWith(this, UpdateUtils.ASSETS_CONFIGURATION_PATH);
        }
    }

    private void unpack(String zipFile, String destinationFolder) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        InputStream is = new FileInputStream(zipFile);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;
        // The canonical path ends with a separator, so a sibling such as /files2 does not pass the
        // prefix check for /files. A null destination is canonicalised from an empty path.
        String destinationRoot = new File(destinationFolder != null ? destinationFolder : "")
                .getCanonicalPath() + File.separator;

        while ((ze = zis.getNextEntry()) != null) {
            File outputFile = new File(destinationFolder, ze.getName());

            // Skip entries that would be written outside of the destination folder.
            if (!outputFile.getCanonicalPath().startsWith(destinationRoot)) {
                zis.closeEntry();
                continue;
            }

            if (!ze.isDirectory()) {
                // If zip file entry is a file, make sure its parent directory
                // exists.
                File parent = outputFile.getParentFile();
                // File entries may arrive before their directory entries, so the parent folders
                // are created on demand.
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                OutputStream out = new FileOutputStream(outputFile);
                try {
                    // Copies only the current entry's bytes; out is closed, but zis stays open for
                    // the next entry.
                    Streams.copy(zis, out);
                } finally {
                    Streams.closeQuietly(out);
                }
                zis.closeEntry();
            }
            else {
                // If zip file entry is a directory, make sure it exists.
                outputFile.mkdirs();
            }
        }

        zis.close();

        Log.d(TAG, "Unzipping to " + destinationFolder + " in " + stopwatch.stop());
    }

    private void rewrite(File configurationJsonFile, String regex, String replacement)
            throws IOException, OutOfMemoryError {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String configurationJsonData = Streams.readFully(
                new FileInputStream(configurationJsonFile),
                "UTF-8");
        // The whole file is read into memory as UTF-8, every match is replaced, and the result is
        // written back over the same file.
        configurationJsonData = configurationJsonData.replaceAll(regex, replacement);
        InputStream is = new ByteArrayInputStream(configurationJsonData.getBytes());
        OutputStream out = new FileOutputStream(configurationJsonFile);
        try {
            Streams.copy(is, out);
        } finally {
            Streams.closeQuietly(out);
        }

        Log.d(TAG, "Rewriting configuration in " + stopwatch.stop());
    }
}
