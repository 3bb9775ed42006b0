package com.janrain.android.engage;

import android.app.Activity;

import com.janrain.android.engage.types.JRDictionary;

/**
 * Stand-in for JanRain Engage (a sign-in service, not served by any registry here). Its
 * "dialog" signs in at once, calling no service: the delegate gets auth info whose token is made
 * from the app id and the provider.
 */
public class JREngage {

    private final String appId;
    private final JREngageDelegate delegate;

    private JREngage(String appId, JREngageDelegate delegate) {
        this.appId = appId;
        this.delegate = delegate;
    }

    /**
     * tokenUrl is ignored; Engage posts the token there after sign-in.
     */
    public static JREngage initInstance(Activity activity, String appId, String tokenUrl,
            JREngageDelegate delegate) {
        return new JREngage(appId, delegate);
    }

    public void setAlwaysForceReauthentication(boolean force) {
    }

    /**
     * The stand-in has no list of providers to choose from, so sign-in does not complete.
     */
    public void showAuthenticationDialog() {
        delegate.jrAuthenticationDidNotComplete();
    }

    public void showAuthenticationDialog(String provider) {
        JRDictionary authInfo = new JRDictionary();
        authInfo.put("token", appId + "-" + provider);
        delegate.jrAuthenticationDidSucceedForUser(authInfo, provider);
    }
}
