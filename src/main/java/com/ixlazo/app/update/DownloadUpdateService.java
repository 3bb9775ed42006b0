/*
 * Asks the REST API for the latest bundle version. When the server has a newer bundle or the
 * device density differs from the stored one, it downloads the bundle into the files directory,
 * records it in the update preferences, and posts an UpdateReadyEvent on the main-thread bus. An
 * exception or a 202 response schedules a retry through AlarmManager. The alarm fires
 * AlarmReceiver, which starts this service again with the same attempt counters. onHandleIntent
 * sets retryAttempt and maxNumOfRetries from each intent before processResponse or
 * scheduleRetryTask reads them, and the REST adapter is built once in onCreate and reused for
 * every intent.
 */
package com.ixlazo.app.update;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.URLUtil;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlazo.app.Ixlazo;
import com.ixlazo.app.update.api.LatestVersion;
import com.ixlazo.app.update.api.IxlazoService;
import com.ixlazo.app.update.event.UpdateReadyEvent;
import com.ixlazo.app.util.BusProvider;
import com.ixlazo.app.util.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * Service for downloading new application
 * bundle.
 *
 */
public class DownloadUpdateService extends IntentService {
    private static final String TAG = DownloadUpdateService.class.getName();

    /**
     * Every retry alarm uses this request code. With FLAG_UPDATE_CURRENT, a new retry updates the
     * extras of the existing PendingIntent, so at most one retry alarm is pending.
     */
    private static final int ALARM_REQUEST_CODE = 3003;
    private static final int SECONDS_IN_MILLIS = 1000;
    /**
     * HTTP 202 means the server accepted the request but has no finished bundle yet, so the client
     * must ask again later.
     */
    private static final int STATUS_ACCEPTED_BUT_NOT_COMPLETED = 202;

    /**
     * 10 × 1000 = 10000 ms, used when the request throws or a 202 reply lacks a usable Retry-After
     * header.
     */
    private static final long DEFAULT_UPDATE_RETRY_DELAY = 10 * SECONDS_IN_MILLIS;
    private static final String EXTRA_MAX_NUMBER_OF_RETRIES = "max_number_of_retries";
    private static final String EXTRA_RETRY_ATTEMPT = "retry_attempt";
    private static final String HEADER_RETRY_AFTER = "Retry-After";

    private RestAdapter restAdapter;
    /**
     * Per-request state, written at the start of each onHandleIntent. IntentService handles
     * intents one at a time on its worker thread.
     */
    private int retryAttempt;
    private int maxNumOfRetries;

    /**
     * retryAttempt is the number of attempts already made; onHandleIntent adds one to it.
     */
    static public Intent buildDownloadUpdateIntent(Context context, int retryAttempt,
            int maxNumOfRetries) {
        Intent downloadUpdateIntent = new Intent(context, DownloadUpdateService.class);
        downloadUpdateIntent.putExtra(EXTRA_RETRY_ATTEMPT, retryAttempt);
        downloadUpdateIntent.putExtra(EXTRA_MAX_NUMBER_OF_RETRIES, maxNumOfRetries);

        return downloadUpdateIntent;
    }

    /**
     * Targets AlarmReceiver rather than the service itself, because the alarm delivers a
     * broadcast.
     */
    static private Intent buildDownloadUpdateAlarmIntent(Context context, int retryAttempt,
            int maxNumOfRetries) {
        Intent downloadUpdateAlarmIntent = new Intent(context,
                DownloadUpdateService.AlarmReceiver.class);
        downloadUpdateAlarmIntent.putExtra(EXTRA_RETRY_ATTEMPT, retryAttempt);
        downloadUpdateAlarmIntent.putExtra(EXTRA_MAX_NUMBER_OF_RETRIES, maxNumOfRetries);

        return downloadUpdateAlarmIntent;
    }

    public DownloadUpdateService() {
        super("DownloadUpdateService" + "Thread");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String apiEndpoint = Ixlazo.getPreferences(this)
                .getString("com.ixlazo.api_endpoint", "");
        // Built once per service instance with full request and response logging, against the
        // endpoint stored in the app preferences.
        restAdapter = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(apiEndpoint).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //Set the thread priority to background
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Counts the current attempt. UpdatePlugin sends 0, so the first run is attempt 1; with a
        // maximum of 3, retries are scheduled after attempts 1 and 2, and attempt 3 schedules
        // none, giving at most three requests. A missing maximum reads as 0, so no retry is ever
        // scheduled.
        retryAttempt = intent.getIntExtra(EXTRA_RETRY_ATTEMPT, 0) + 1;
        maxNumOfRetries = intent.getIntExtra(EXTRA_MAX_NUMBER_OF_RETRIES, 0);

        // -1 is sent to the server unchanged when these preferences are absent.
        int appId = Ixlazo.getPreferences(this).getInteger("com.ixlazo.app_id", -1);
        int version = Ixlazo.getPreferences(this).getInteger("com.ixlazo.api_version", -1);
        String screenDensity = UpdateUtils.getDensityName(this);
        long baseConfigurationId = UpdateUtils.getPreferences(this)
                .getLong(UpdateUtils.BUNDLE_CONFIGURATION_ID, -1L);
        String bundleType = UpdateUtils.getBundleType(this);

        // Any exception, whether from the request, JSON parsing, or the download inside
        // processResponse, lands in the catch block and schedules a retry with the default delay.
        try {
            IxlazoService ixlazoService = restAdapter.create(IxlazoService.class);
            Response response = ixlazoService
                    .getLatestVersion(appId, version, screenDensity, baseConfigurationId,
                            bundleType);

            // Add updated response url to crash reports
            Crashlytics.getInstance().core.setString("latest-version_url", response.getUrl());
            processResponse(response);
        }
        catch (Exception e) {
            // Add exception to crash reports
            Crashlytics.getInstance().core.logException(e);

            Log.e(TAG, "Error while downloading update: " + e.toString());
            scheduleRetryTask(DEFAULT_UPDATE_RETRY_DELAY);
        }
    }

    private void processResponse(Response response) throws IOException {
        // Only status 202 leads to a retry; every other status returned here is parsed as a
        // LatestVersion body.
        if (response.getStatus() == STATUS_ACCEPTED_BUT_NOT_COMPLETED) {
            long retryAfterInMillis = DEFAULT_UPDATE_RETRY_DELAY;
            List<Header> headers = response.getHeaders();

            for (Header header : headers) {
                // The header name must match with exact case. Its value is in seconds: "30" gives
                // 30000 ms. A non-numeric value is logged and leaves the previous delay, and if
                // the header repeats, the last valid value wins.
                if (HEADER_RETRY_AFTER.equals(header.getName())) {
                    try {
                        int retryAfter = Integer.valueOf(header.getValue());
                        retryAfterInMillis = retryAfter * SECONDS_IN_MILLIS;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }

            scheduleRetryTask(retryAfterInMillis);
        }
        else {
            Reader reader = new InputStreamReader(response.getBody().in(),"UTF-8");
            // Date fields in the reply are parsed with the RFC 822 pattern from UpdateUtils.
            Gson gson = new GsonBuilder().setDateFormat(UpdateUtils.DATE_FORMAT_RFC_822)
                    .create();
            LatestVersion latestVersion = gson.fromJson(reader, LatestVersion.class);

            boolean updateIsAvailable = UpdateUtils.isUpdateAvailable(this, latestVersion);
            boolean deviceScreenDensityDifferentThanInBundle =
                    !UpdateUtils.isDeviceScreenDensitySameAsBundle(this);

            // The density check covers devices whose density no longer matches the bundle's, even
            // when the server has nothing newer.
            if (updateIsAvailable || deviceScreenDensityDifferentThanInBundle) {
                // Update available on server or application screen density changed
                // therefore we need to download the latest version.
                String url = latestVersion.url;

                // The file name is guessed from the URL, so a URL ending in "bundle-12.zip" is
                // saved as files/bundle-12.zip.
                File outputFile = new File(getFilesDir(),
                        URLUtil.guessFileName(url, null, "application/octet-stream"));
                DownloadTask.run(url, outputFile.getAbsolutePath());

                // The log reports whether the output file exists after DownloadTask.run returns.
                Log.d(TAG, "Bundle downloaded: " + outputFile.exists() + " from " + url);

                // Stores the path that InstallUpdateService.buildInstallUpdateIntent later reads
                // through getBundlePath.
                UpdateUtils.setBundlePath(this, outputFile.getAbsolutePath());

                // We need to add current screen density to the LatestVersion before we
                // store it to preferences. We need to store current screen density here
                // because after user updated to the application with different screen
                // density, we need for next update check to update only cause of new
                // bundle being available instead of a new screen density change.
                latestVersion.screenDensity = UpdateUtils.getDensityName(this);
                latestVersion.apiVersion = Ixlazo.getPreferences(this)
                        .getInteger("com.ixlazo.api_version", -1);

                // Update information about the bundle
                UpdateUtils.updateBundlePreferences(this, latestVersion);

                // silent is true when only the density differed, so UpdatePlugin does not notify
                // its JavaScript listener; a new server version produces a non-silent event.
                UpdateReadyEvent event = new UpdateReadyEvent(!updateIsAvailable);
                BusProvider.MAIN_THREAD_BUS.post(event);
            }
        }
    }

    private void scheduleRetryTask(long delayInMillis) {
        // When the attempt limit is reached, nothing is scheduled and the update check ends for
        // now.
        if (retryAttempt < maxNumOfRetries) {
            Intent downloadUpdateAlarmIntent = buildDownloadUpdateAlarmIntent(this,
                    retryAttempt, maxNumOfRetries);
            PendingIntent pendingDownloadUpdateAlarmIntent = PendingIntent
                    .getBroadcast(this, ALARM_REQUEST_CODE, downloadUpdateAlarmIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Uses the elapsed-realtime clock, which keeps counting during sleep and wakes the
            // device; a 10000 ms delay fires ten seconds after this call.
            long alarmTriggerAtTime = SystemClock.elapsedRealtime() + delayInMillis;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTriggerAtTime,
                    pendingDownloadUpdateAlarmIntent);

            Log.d(TAG, "Scheduling latest-version retry alarm in " + delayInMillis + "ms");
        }
    }


    /**
     * Passes the counters on unchanged; the service itself adds one to the attempt when it handles
     * the intent.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int retryAttempt = intent.getIntExtra(EXTRA_RETRY_ATTEMPT, 0);
            int maxNumOfRetries = intent.getIntExtra(EXTRA_MAX_NUMBER_OF_RETRIES, 0);
            Intent downloadUpdateIntent = DownloadUpdateService
                    .buildDownloadUpdateIntent(context, retryAttempt, maxNumOfRetries);

            // Start DownloadUpdateService
            context.startService(downloadUpdateIntent);
        }
    }
}
