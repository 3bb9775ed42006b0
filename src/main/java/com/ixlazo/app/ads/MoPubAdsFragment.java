/*
 * Shows MoPub banners through a MoPubView. The view is created in onCreateView with this fragment
 * as its listener, the unit id and autorefresh. load asks the view to load on the UI thread, the
 * banner callbacks set loaded, and onDestroy releases the view.
 */
package com.ixlazo.app.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
  * MoPub advertisement fragment.
  *
  */
public class MoPubAdsFragment extends AdvertisementFragment implements MoPubView.BannerAdListener {

    public static final String TAG = MoPubAdsFragment.class.getName();

    private MoPubView moPubView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moPubView = new MoPubView(getActivity());
        moPubView.setBannerAdListener(this);
        moPubView.setAdUnitId(getUnitId());
        // Once loaded, the view keeps fetching new ads itself, so load is needed only for an
        // explicit reload.
        moPubView.setAutorefreshEnabled(true);

        return moPubView;
    }

    @Override
    public void onDestroy() {
        // Null if the fragment is destroyed before its view was ever created.
        if (moPubView != null) {
            moPubView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void load() {
        // Posted to the UI thread because execute may call load from a Cordova worker thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requires onCreateView to have run; before that moPubView is null.
                moPubView.loadAd();
            }
        });
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Log.w(TAG, "Ad failed to load: " + errorCode);
        loaded = false;
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        Log.d(TAG, "Ad loaded");
        loaded = true;
    }
}
