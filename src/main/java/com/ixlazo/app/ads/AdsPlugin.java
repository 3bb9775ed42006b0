/*
 * Bridges Cordova JavaScript calls to native banner ads shown at the bottom of the screen.
 * initialize adds an empty frame with id RES_ID_AD_FRAME next to the web view and keeps the
 * activity's fragment manager. execute then handles "show", "hide" and "reload", looking up an ad
 * fragment by its tag, which is the provider name. "show" reuses a fragment whose unit id matches,
 * or replaces it with a new one from the factory inside the frame. "hide" and "reload" only act on
 * a fragment that already exists.
 */
package com.ixlazo.app.ads;

import android.animation.LayoutTransition;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Simple Cordova plugin used for interaction with advertisements.
 *
 */
public class AdsPlugin extends CordovaPlugin {

    private static final String TAG = AdsPlugin.class.getName();

    /**
     * Container id used by show's transaction to place ad fragments; it must not match any other
     * view id in the activity.
     */
    public static final int RES_ID_AD_FRAME = 14356; // arbitrary unique int

    /**
     * Set in initialize, so execute depends on initialize having run first.
     */
    private FragmentManager fragmentManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The frame must exist before any show call adds a fragment into RES_ID_AD_FRAME.
        initAdFrame(cordova, webView);
        fragmentManager = cordova.getActivity().getFragmentManager();
    }

    /**
     * Adds the advertisement frame container to the web view's parent,
     * aligned to the bottom.
     */
    @SuppressWarnings("deprecation")
    private void initAdFrame(CordovaInterface cordova, CordovaWebView cordovaWebView) {
        // Assumes the Cordova view is a WebView whose parent is a ViewGroup; otherwise these casts
        // throw ClassCastException.
        WebView webView = (WebView) cordovaWebView.getView();
        ViewGroup parentView = (ViewGroup) webView.getParent();

        FrameLayout adViewLayout = new FrameLayout(cordova.getActivity());
        adViewLayout.setId(RES_ID_AD_FRAME);

        // Animates the frame's children as ad views are added, hidden or removed.
        LayoutTransition transition = new LayoutTransition();
        adViewLayout.setLayoutTransition(transition);

        LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            );
        // Full width and only as tall as the ad, placed at the bottom of the parent.
        params.gravity = Gravity.BOTTOM;
        parentView.addView(adViewLayout, params);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only an unknown action returns false, which Cordova reports back to JavaScript as an
        // invalid action.
        boolean ret = true;
        
        if (action.equals("show")) {
            // A missing argument makes getString throw JSONException, which leaves execute.
            String provider = args.getString(0);
            String unitId = args.getString(1);
            Log.d(TAG, "show(provider=" + provider + ", unitId=" + unitId + ")");

            FragmentTransaction ft = fragmentManager.beginTransaction();

            AdvertisementFragment adFragment = (AdvertisementFragment) fragmentManager.findFragmentByTag(provider);
            if (adFragment != null) {
                String currentUnitId = adFragment.getUnitId();
                // Example: show("MoPub", "u1") while a "MoPub" fragment holds "u1" reloads that
                // fragment and creates none.
                if (unitId.equals(currentUnitId)) {
                    adFragment.load();

                    if (adFragment.isHidden()) {
                        ft.show(adFragment);
                        ft.commitAllowingStateLoss();
                    }

                    // When the fragment is already visible, ft is dropped without a commit, so
                    // nothing changes in the layout.
                    return ret;
                }
                // Another unit id: this fragment is removed first, in a transaction of its own, so
                // that it is gone before the new one is created under the provider's tag.
                fragmentManager.beginTransaction().remove(adFragment).commitAllowingStateLoss();
            }

            // Reached when no fragment has this tag or its unit id differs.
            AdvertisementFragment newAdFragment = (AdvertisementFragment) AdvertisementFragment.Factory.create(cordova.getActivity(), provider, unitId);
            // Null means the provider is unknown; nothing is added, yet execute still returns
            // true.
            if (newAdFragment != null) {
                // Tagged with the provider so later hide, reload and show calls can find this
                // fragment.
                ft.add(AdsPlugin.RES_ID_AD_FRAME, newAdFragment, provider);
                ft.commitAllowingStateLoss();
            }
        } else if (action.equals("hide")) {
            String provider = args.getString(0);
            Log.d(TAG, "hide(provider=" + provider + ")");

            FragmentTransaction ft = fragmentManager.beginTransaction();
            AdvertisementFragment adFragment = (AdvertisementFragment) fragmentManager.findFragmentByTag(provider);
            // isVisible is false for a fragment that is hidden or has no view yet, so no redundant
            // hide is committed.
            if (adFragment != null && adFragment.isVisible()) {
                ft.hide(adFragment);
                ft.commitAllowingStateLoss();
            }

        } else if (action.equals("reload")) {
            String provider = args.getString(0);
            Log.d(TAG, "reload(provider=" + provider + ")");

            // Reload needs no transaction; it only asks an existing fragment to fetch again and
            // does nothing when none is tagged.
            AdvertisementFragment adFragment = (AdvertisementFragment) fragmentManager.findFragmentByTag(provider);
            if (adFragment != null) {
                adFragment.load();
            }
        } else {
            ret = false;
        }

        return ret;
    }
}
