package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Working replacement of the Appirater library (not served by any registry here). It keeps its
 * counts in the shared preferences "&lt;package name&gt;.appirater", beside the settings
 * days_until_prompt and launches_until_prompt, and asks for a rating once enough days have passed
 * since the first launch and enough launches were counted.
 */
public class Appirater {

    private static final String PREF_DAYS_UNTIL_PROMPT = "days_until_prompt";
    private static final String PREF_LAUNCHES_UNTIL_PROMPT = "launches_until_prompt";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_EVENT_COUNT = "event_count";
    private static final String PREF_FIRST_LAUNCH = "date_firstlaunch";
    private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    private static final int DEFAULT_DAYS_UNTIL_PROMPT = 3;
    private static final int DEFAULT_LAUNCHES_UNTIL_PROMPT = 7;
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".appirater", 0);
    }

    public static void appLaunched(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        long launches = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        prefs.edit().putLong(PREF_FIRST_LAUNCH, firstLaunch).putLong(PREF_LAUNCH_COUNT, launches).apply();

        int days = prefs.getInt(PREF_DAYS_UNTIL_PROMPT, DEFAULT_DAYS_UNTIL_PROMPT);
        int launchesUntilPrompt = prefs.getInt(PREF_LAUNCHES_UNTIL_PROMPT, DEFAULT_LAUNCHES_UNTIL_PROMPT);
        if (launches >= launchesUntilPrompt && now >= firstLaunch + days * DAY_IN_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    public static void significantEvent(Context context) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putLong(PREF_EVENT_COUNT, prefs.getLong(PREF_EVENT_COUNT, 0) + 1).apply();
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName
                        + ", would you mind taking a moment to rate it?")
                .setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store app: nothing to open.
                        }
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit()
                                .putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis())
                                .putLong(PREF_LAUNCH_COUNT, 0)
                                .apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
