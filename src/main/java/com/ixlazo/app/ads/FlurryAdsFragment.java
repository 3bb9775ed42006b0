/*
 * Shows Flurry banners in an empty FrameLayout that Flurry fills. The fragment registers itself as
 * the Flurry ad listener on create and clears it on destroy. load fetches an ad for the unit id
 * into that frame. When spaceDidReceiveAd fires, the ad is displayed in the same frame and loaded
 * becomes true, while either failure callback sets it back to false.
 */
package com.ixlazo.app.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

/**
 * Ads using Flurry Ads.
 *
 */
public class FlurryAdsFragment extends AdvertisementFragment implements FlurryAdListener {

    public static final String TAG = FlurryAdsFragment.class.getName();

    /**
     * Created in onCreateView and passed to both fetchAd and displayAd.
     */
    private FrameLayout mBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate, before onViewCreated first calls load, so the fetch callbacks
        // reach this fragment.
        FlurryAds.setAdListener(this);
    }

    @Override
    public void onDestroy() {
        // Cleared so that the global listener lets go of this fragment and its activity.
        FlurryAds.setAdListener(null);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBanner = new FrameLayout(getActivity());
        return mBanner;
    }

    @Override
    public void load() {
        // Posted to the UI thread because execute may call load from a Cordova worker thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAds.fetchAd(getActivity(), getUnitId(), mBanner, FlurryAdSize.BANNER_BOTTOM);
            }
        });
    }

    @Override
    public void onAdClicked(String adSpace) {
    }

    @Override
    public void onAdClosed(String adSpace) {
    }

    @Override
    public void onAdOpened(String adSpace) {
    }

    @Override
    public void onApplicationExit(String adSpace) {
    }

    @Override
    public void onRenderFailed(String adSpace) {
        Log.w(TAG, "Ad render failed: " + adSpace);
        loaded = false;
    }

    @Override
    public void onRendered(String adSpace) {
    }

    @Override
    public void onVideoCompleted(String adSpace) {
    }

    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
        // Accepts every ad type for every space.
        return true;
    }

    @Override
    public void spaceDidFailToReceiveAd(String adSpace) {
        Log.w(TAG, "Ad failed to load: " + adSpace);
        loaded = false;
    }

    @Override
    public void spaceDidReceiveAd(String adSpace) {
        Log.d(TAG, "Ad received: " + adSpace);
        // Displays the ad for the space named in the callback, into the same frame used for the
        // fetch.
        FlurryAds.displayAd(getActivity(), adSpace, mBanner);
        loaded = true;
    }
}
