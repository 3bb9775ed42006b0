package com.janrain.android.engage;

import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;

/**
 * Stand-in for JanRain Engage's delegate (a sign-in service, not served by any registry here).
 */
public interface JREngageDelegate {
    void jrAuthenticationDidSucceedForUser(JRDictionary authInfo, String provider);

    void jrAuthenticationDidNotComplete();

    void jrAuthenticationDidFailWithError(JREngageError error, String provider);

    void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error,
            String provider);

    void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response,
            String tokenUrlPayload, String provider);

    void jrEngageDialogDidFailToShowWithError(JREngageError error);

    void jrSocialDidNotCompletePublishing();

    void jrSocialDidCompletePublishing();

    void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider);

    void jrSocialPublishJRActivityDidFail(JRActivityObject activity, JREngageError error,
            String provider);
}
