package com.flurry.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Flurry's ads SDK (an ad service, not served by any registry here): every fetch
 * receives an ad at once, and displaying it puts a plain placeholder into the given view.
 */
public class FlurryAds {

    private static FlurryAdListener adListener;

    public static void setAdListener(FlurryAdListener listener) {
        adListener = listener;
    }

    /**
     * Reports success at once; real Flurry fetches first and can fail.
     */
    public static void fetchAd(Context context, String adSpace, ViewGroup viewGroup,
            FlurryAdSize size) {
        if (adListener != null) {
            adListener.spaceDidReceiveAd(adSpace);
        }
    }

    public static void displayAd(Context context, String adSpace, ViewGroup viewGroup) {
        View placeholder = new View(context);
        placeholder.setBackgroundColor(Color.rgb(255, 111, 0));
        viewGroup.removeAllViews();
        viewGroup.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (50 * context.getResources().getDisplayMetrics().density)));
    }
}
