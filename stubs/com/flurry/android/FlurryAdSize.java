package com.flurry.android;

/**
 * Stand-in for Flurry's ad sizes (an ad service, not served by any registry here).
 */
public enum FlurryAdSize {
    BANNER_BOTTOM
}
