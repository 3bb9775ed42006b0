/*
 * Robolectric test of the Ads plugin: it calls show, hide and reload through the bridge and then
 * inspects the fragments and views that those calls left in the activity. The plugin's work only
 * runs once App.idle drains the main looper, so every check follows an idle. Fragments are found
 * by their provider name as tag, and each one exposes the unit ID it was shown with and whether
 * its ad has loaded. Clearing a fragment's loaded field by hand lets the test see that a later
 * show or reload loads it again.
 */
package com.ixlazo.app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.ixlazo.app.App;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ads: show, hide and reload banners of each provider through Cordova's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void showsHidesAndReloadsBannersOfEachProvider() {
        App app = App.start();
        FragmentManager fragments = app.activity.getFragmentManager();

        // All three providers are shown before a single idle, so their fragments are all added in
        // that one pass.
        app.call("Ads", "show", "MoPub", "u1");
        app.call("Ads", "show", "DoubleClickForPublishers", "u2");
        app.call("Ads", "show", "Flurry", "u3");
        App.idle();

        ViewGroup adFrame = (ViewGroup) app.activity.findViewById(AdsPlugin.RES_ID_AD_FRAME);
        // The ad frame sits in the same parent as the WebView and holds one child for each
        // provider shown.
        assertSame(app.webView.getParent(), adFrame.getParent());
        assertEquals(3, adFrame.getChildCount());
        AdvertisementFragment moPub = (AdvertisementFragment) fragments.findFragmentByTag("MoPub");
        assertTrue(moPub.getView() instanceof MoPubView);
        assertSame(adFrame, moPub.getView().getParent());
        assertEquals("u1", moPub.getUnitId());
        AdvertisementFragment dfp = (AdvertisementFragment) fragments.findFragmentByTag("DoubleClickForPublishers");
        assertTrue(dfp instanceof DfpAdsFragment);
        assertEquals("u2", dfp.getUnitId());
        assertTrue(moPub.isLoaded() && dfp.isLoaded());
        AdvertisementFragment flurry = (AdvertisementFragment) fragments.findFragmentByTag("Flurry");
        assertTrue(flurry.isLoaded());

        app.call("Ads", "hide", "MoPub");
        App.idle();
        assertTrue(moPub.isHidden());

        // Reset by hand, so the checks below prove that showing the same unit again reuses and
        // reloads the existing fragment instead of replacing it.
        moPub.loaded = false;
        app.call("Ads", "show", "MoPub", "u1");
        App.idle();
        assertSame(moPub, fragments.findFragmentByTag("MoPub"));
        assertFalse(moPub.isHidden());
        assertTrue(moPub.isLoaded());

        flurry.loaded = false;
        app.call("Ads", "reload", "Flurry");
        App.idle();
        assertTrue(flurry.isLoaded());

        // An unknown provider name adds nothing: the frame still holds three children.
        app.call("Ads", "show", "Nobody", "x");
        App.idle();
        assertEquals(3, adFrame.getChildCount());

        // Another unit replaces the provider's banner, also once the activity has saved its state.
        app.controller.saveInstanceState(new Bundle());
        app.call("Ads", "show", "Flurry", "u5");
        App.idle();
        // Still three children, so the old Flurry banner was removed rather than kept beside the
        // new one.
        assertEquals(3, adFrame.getChildCount());
        // Looked up again by tag because the Flurry fragment for u5 is a new instance.
        flurry = (AdvertisementFragment) fragments.findFragmentByTag("Flurry");
        assertEquals("u5", flurry.getUnitId());
        assertTrue(flurry.isLoaded());

        // An ad that arrives after the banner is gone reaches no fragment.
        app.controller.pause().stop().destroy();
        // An ad fetched straight after destroy; the test only needs this call to return without
        // throwing.
        FlurryAds.fetchAd(app.activity, "u5", new FrameLayout(app.activity), FlurryAdSize.BANNER_BOTTOM);
    }
}
