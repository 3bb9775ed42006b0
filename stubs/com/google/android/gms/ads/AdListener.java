package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener (an ad service, not served by any registry here).
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
