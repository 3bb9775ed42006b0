/*
 * Base for provider banner fragments. It keeps the ad unit id, read from the arguments on first
 * creation and from saved state after recreation, and calls load each time its view is created.
 * Subclasses build the view, implement load and set loaded from their provider callbacks. The
 * nested Factory maps a provider name to a subclass name and instantiates it with the unit id in
 * the argument Bundle that onCreate reads.
 */
package com.ixlazo.app.ads;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
  * Basic ad support fragment for different advertisement providers.
  *
  */
public abstract class AdvertisementFragment extends Fragment {

    /**
     * The same key is used in the arguments Bundle and in the saved state.
     */
    public static final String EXTRA_UNIT_ID = "unitId";
    
    protected String unitId;
    /**
     * Set to true by a subclass on success and back to false on failure.
     */
    protected boolean loaded = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A first creation expects arguments from Factory.create; without them getArguments
        // returns null and this line throws NullPointerException.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            unitId = arguments.getString(EXTRA_UNIT_ID);
        } else {
            unitId = savedInstanceState.getString(EXTRA_UNIT_ID);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the subclass view exists, so load can use it, including after recreation.
        load();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the unit id after recreation.
        outState.putString(EXTRA_UNIT_ID, unitId);
    }
    
    /**
     * Returns advertisement unit identifier.
     */
    public String getUnitId() {
        return unitId;
    }

    /**
     * Returns {@code true} if the ad has been loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Load advertisement from {@link AdvertisementFragment#unitId}.
     */
    public abstract void load();
    
    /**
     * Advertisement fragment factory.
     * 
     */
    public static class Factory {

        private static final String TAG = Factory.class.getName();

        public static final String PROVIDER_MOPUB = "MoPub";
        public static final String PROVIDER_DFP = "DoubleClickForPublishers";
        public static final String PROVIDER_FLURRY = "Flurry";

        /**
         * Keys must match provider names exactly; for example "mopub" is not found and create
         * returns null.
         */
        private static final Map<String, String> PROVIDER_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {{
            put(PROVIDER_MOPUB, MoPubAdsFragment.class.getName());
            put(PROVIDER_DFP, DfpAdsFragment.class.getName());
            put(PROVIDER_FLURRY, FlurryAdsFragment.class.getName());
        }});

        /**
         * Create new fragment instance for given provider and unit identifier.
         *
         * @return new fragment instance, or {@code null} for an unknown provider
         */
        public static Fragment create(Context ctx, String provider, String unitId) {
            String fname = PROVIDER_MAP.get(provider);
            if (fname == null) {
                Log.d(TAG, "Unknown advertisement provider: " + provider);
                return null;
            }

            Bundle bundle = new Bundle();
            bundle.putString(AdvertisementFragment.EXTRA_UNIT_ID, unitId);
            // The class is instantiated by name, so each mapped subclass needs a public
            // no-argument constructor.
            return Fragment.instantiate(ctx, fname, bundle);
        }
    }
}
