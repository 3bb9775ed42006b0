/*
 * Shows a banner from the ad unit returned by getUnitId in a view created with the fragment's
 * view. A listener records in loaded whether the latest request filled, each load call sends a
 * fresh request, and the view is destroyed with the fragment.
 */
package com.ixlazo.app.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * DoubleClick for Publishers advertisement fragment.
 *
 */
public class DfpAdsFragment extends AdvertisementFragment {

    public static final String TAG = DfpAdsFragment.class.getName();

    private PublisherAdView publisherAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        publisherAdView = new PublisherAdView(getActivity());
        publisherAdView.setAdUnitId(getUnitId());
        publisherAdView.setAdSizes(AdSize.BANNER);
        // The listener keeps loaded in step with the latest request: true after a fill, false
        // after any failure code, which is logged.
        publisherAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "Ad loaded");
                loaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.w(TAG, "Ad failed to load: " + errorCode);
                loaded = false;
            }
        });

        return publisherAdView;
    }

    @Override
    public void onDestroy() {
        // The view exists only once onCreateView has run, so a fragment destroyed before then has
        // nothing to release.
        if (publisherAdView != null) {
            publisherAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void load() {
        // Posting to the UI thread lets callers on other threads start a request; each call builds
        // a new, empty request.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                publisherAdView.loadAd(new PublisherAdRequest.Builder().build());
            }
        });
    }
}
