package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for Google DFP's ad request (an ad service, not served by any registry here).
 */
public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
