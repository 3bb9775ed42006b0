package com.mopub.mobileads;

/**
 * Stand-in for MoPub's banner error codes (an ad service, not served by any registry here).
 */
public enum MoPubErrorCode {
}
