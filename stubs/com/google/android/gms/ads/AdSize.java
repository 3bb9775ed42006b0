package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad sizes (an ad service, not served by any registry here).
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
