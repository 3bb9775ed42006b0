/*
 * Tracks which content bundle the app runs from by storing its metadata in a private preferences
 * file, and mirrors the same keys as Crashlytics custom keys. Update checks compare a server
 * LatestVersion, or the properties packaged with the app, against the stored values.
 * copyPackagedBundlePropertiesToPreferences and server updates both end in
 * updateBundlePreferences, which writes preferences first and then Crashlytics. restartAppWith
 * records which configuration.json to load and posts UpdateFinishedEvent. getBundleType derives
 * "full" or "diff" from that stored path.
 */
package com.ixlazo.app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.ixlazo.app.Ixlazo;
import com.ixlazo.app.update.api.LatestVersion;
import com.ixlazo.app.update.event.UpdateFinishedEvent;
import com.ixlazo.app.util.BusProvider;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UpdateUtils {

    /**
     * Locale.US keeps day and month names in English, so parsing and formatting do not depend on
     * the device language.
     */
    public static final String DATE_FORMAT_RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";
    /**
     * Each BUNDLE_* key is used three ways: as a preference key, as a Crashlytics key name, and in
     * part as a property name in UpdatePlugin.BUNDLE_PROPERTIES.
     */
    public static final String BUNDLE_CONFIGURATION_ID = "bundle.configurationId";
    public static final String BUNDLE_URL = "bundle.url";
    public static final String BUNDLE_HASH = "bundle.hash";
    public static final String BUNDLE_CRITICAL = "bundle.critical";
    public static final String BUNDLE_SCREEN_DENSITY = "bundle.screenDensity";
    public static final String BUNDLE_API_VERSION = "bundle.apiVersion";
    public static final String BUNDLE_MODIFICATION_TIME = "bundle.modificationTime";
    public static final String BUNDLE_PATH = "bundle.path";
    /**
     * The stored value is a content URI of the configuration.json to load; when nothing is stored,
     * readers fall back to ASSETS_CONFIGURATION_PATH.
     */
    public static final String CONFIGURATION_PATH = "configuration_path";
    public static final String ASSETS_CONFIGURATION_PATH = "content://com.ixlazo.n38414.provider/assets/www/resources/configuration.json";
    public static final String FILES_DIR_CONFIGURATION_PATH = "content://com.ixlazo.n38414.provider/files/resources/configuration.json";

    private static final String BUNDLE_TYPE_FULL = "full";
    private static final String BUNDLE_TYPE_DIFF = "diff";
    private static final String PREFS_NAME = "config.properties";
    /**
     * One formatter instance serves every parse and format call in this class.
     */
    private static final SimpleDateFormat RFC_822 = new SimpleDateFormat(DATE_FORMAT_RFC_822, Locale.US);
    private static final String TAG = UpdateUtils.class.getName();

    public static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Checks only that a file exists at the stored path; the stored hash is not compared.
     */
    public static boolean isUpdateDownloaded(Context ctx) {
        File bundle = new File(getBundlePath(ctx));
        return bundle.exists();
    }

    public static String getBundlePath(Context ctx) {
        return getPreferences(ctx).getString(BUNDLE_PATH, "");
    }

    public static void setBundlePath(Context ctx, String path) {
        getPreferences(ctx).edit().putString(BUNDLE_PATH, path).apply();
    }

    /**
     * A missing stored id reads as -1, so any server id of 0 or more counts as newer. For example,
     * stored 41 and server 42 gives true, while equal ids give false.
     */
    public static boolean isUpdateAvailable(Context ctx, LatestVersion latestVersion) {
        long configurationId = getPreferences(ctx)
                .getLong(BUNDLE_CONFIGURATION_ID, -1);

        return latestVersion.configurationId > configurationId;
    }

    /**
     * Compares the current density bucket with the stored one, ignoring case; a device with no
     * stored density never matches.
     */
    public static boolean isDeviceScreenDensitySameAsBundle(Context ctx) {
        String bundledScreenDensity = getPreferences(ctx)
                .getString(BUNDLE_SCREEN_DENSITY, "");
        String currentScreenDensity = getDensityName(ctx);

        return currentScreenDensity.equalsIgnoreCase(bundledScreenDensity);
    }

    /**
     * This method returns true if the bundle packaged via assets is newer than the preferences
     */
    public static boolean isPackagedBundleNewerThanDownloadedBundle(Context ctx) {
        // The packaged API version comes from the app's own preferences, with -1 if absent.
        int version = Ixlazo.getPreferences(ctx).getInteger("com.ixlazo.api_version", -1);
        int downloadedVersion = -1;
        // getInt throws ClassCastException if the key holds another type; the error is logged and
        // the comparison goes on with -1.
        try {
            downloadedVersion = getPreferences(ctx).getInt(BUNDLE_API_VERSION, -1);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Crashlytics.getInstance().core.logException(e);
        }
        // The packaged configuration id is read from the bundle properties shipped with the app.
        long id = Long.parseLong(UpdatePlugin.BUNDLE_PROPERTIES.getProperty(BUNDLE_CONFIGURATION_ID));
        long downloadedId = -1;
        try {
            downloadedId = getPreferences(ctx).getLong(BUNDLE_CONFIGURATION_ID, -1);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Crashlytics.getInstance().core.logException(e);
        }

        // Either value being higher is enough. For example, packaged API 3 against downloaded 2
        // gives true even if the stored id is larger. With nothing stored, both stored values are
        // -1, so any non-negative packaged value wins.
        return version > downloadedVersion || id > downloadedId;
    }

    /**
     * This method copies properties of the packaged bundle to the preferences
     */
    public static void copyPackagedBundlePropertiesToPreferences(Context ctx) {
        // Builds the same LatestVersion shape a server check yields, so both sources are stored
        // through one path.
        LatestVersion version = new LatestVersion();
        version.configurationId = Long.parseLong(UpdatePlugin.BUNDLE_PROPERTIES.getProperty(BUNDLE_CONFIGURATION_ID));
        version.url = UpdatePlugin.BUNDLE_PROPERTIES.getProperty(BUNDLE_URL);
        version.hash = UpdatePlugin.BUNDLE_PROPERTIES.getProperty(BUNDLE_HASH);
        // Boolean.valueOf yields true only for "true" in any case; a missing property gives false.
        version.critical = Boolean.valueOf(UpdatePlugin.BUNDLE_PROPERTIES.getProperty(BUNDLE_CRITICAL));
        version.screenDensity = UpdatePlugin.BUNDLE_PROPERTIES.getProperty(BUNDLE_SCREEN_DENSITY);
        // apiVersion comes from the app preferences, not from the bundle properties.
        version.apiVersion = Ixlazo.getPreferences(ctx).getInteger("com.ixlazo.api_version", -1);
        try {
            // On a parse failure modificationTime stays null; the format calls in the next steps
            // sit in try blocks for such cases.
            version.modificationTime = RFC_822.parse(UpdatePlugin.BUNDLE_PROPERTIES.getProperty(BUNDLE_MODIFICATION_TIME));
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        updateBundlePreferences(ctx, version);
    }

    /*
        Persist update informations to shared preferences and copy same values to crashlytics.
     */
    public static void updateBundlePreferences(Context ctx, LatestVersion version) {
        // All keys go through one editor, so they are written together by the single apply()
        // below.
        SharedPreferences.Editor editor = getPreferences(ctx).edit();

        editor.putLong(BUNDLE_CONFIGURATION_ID, version.configurationId);
        editor.putString(BUNDLE_URL, version.url);
        editor.putString(BUNDLE_HASH, version.hash);
        editor.putBoolean(BUNDLE_CRITICAL, version.critical);
        editor.putString(BUNDLE_SCREEN_DENSITY, version.screenDensity);
        editor.putInt(BUNDLE_API_VERSION, version.apiVersion);
        // If formatting fails, the stored modification time keeps its old value while every other
        // key is updated.
        try {
            editor.putString(BUNDLE_MODIFICATION_TIME, RFC_822.format(version.modificationTime));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Crashlytics.getInstance().core.logException(e);
        }

        editor.apply();
        // Crashlytics is updated after the preferences, with the same values.
        sendBundlePreferencesToCrashlytics(version);
    }

    public static void sendBundlePreferencesToCrashlytics(LatestVersion version) {
        CrashlyticsCore core = Crashlytics.getInstance().core;
        core.setLong(BUNDLE_CONFIGURATION_ID, version.configurationId);
        core.setString(BUNDLE_URL, version.url);
        core.setString(BUNDLE_HASH, version.hash);
        core.setBool(BUNDLE_CRITICAL, version.critical);
        core.setString(BUNDLE_SCREEN_DENSITY, version.screenDensity);
        core.setInt(BUNDLE_API_VERSION, version.apiVersion);
        // A format failure is only logged; the keys set above remain.
        try {
            core.setString(BUNDLE_MODIFICATION_TIME, RFC_822.format(version.modificationTime));
        } catch (Exception e) {
            core.logException(e);
        }
    }

    /**
     * Buckets are lower bounds checked from high to low. For example, density 2.625 gives "xhdpi",
     * 4.0 gives "xxhdpi", and 0.75 gives "ldpi".
     */
    public static String getDensityName(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Stores the path before posting, so a handler of UpdateFinishedEvent that calls
     * getConfigurationPath already sees the new value.
     */
    public static void restartAppWith(Context ctx, String configurationPath) {
        getPreferences(ctx).edit().putString(CONFIGURATION_PATH, configurationPath).apply();
        // MAIN_THREAD_BUS delivers on the main thread even when called from a background thread.
        BusProvider.MAIN_THREAD_BUS.post(new UpdateFinishedEvent());
    }

    /**
     * Returns "full" only when the stored path equals the assets path, including when nothing is
     * stored. Any other path, such as FILES_DIR_CONFIGURATION_PATH, gives "diff".
     */
    protected static String getBundleType(Context ctx) {
        String configurationPath = getPreferences(ctx)
                .getString(CONFIGURATION_PATH,
                        ASSETS_CONFIGURATION_PATH);

        if(ASSETS_CONFIGURATION_PATH.equals(configurationPath)) {
            return BUNDLE_TYPE_FULL;
        } else {
            return BUNDLE_TYPE_DIFF;
        }
    }

    public static String getConfigurationPath(Context ctx) {
        return getPreferences(ctx)
                .getString(CONFIGURATION_PATH,
                        ASSETS_CONFIGURATION_PATH);
    }
}
