package com.flurry.android;

/**
 * Stand-in for Flurry's ad types (an ad service, not served by any registry here).
 */
public enum FlurryAdType {
}
