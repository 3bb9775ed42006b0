/*
 * Retrofit endpoint that fetches the latest configuration synchronously as a raw Response; the
 * device type and aspect ratio are fixed, and the rest are query parameters.
 */
package com.ixlazo.app.update.api;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface IxlazoService {

    @GET("/applications/configuration/latest-version.json?device_type=android&aspect_ratio=wide")
    Response getLatestVersion(
            @Query("nid") long applicationId,
            @Query("version") int systemVersion,
            @Query("screen_density") String density,
            @Query("baseConfigurationId") long baseConfigurationId,
            @Query("bundleType") String bundleType);
}
