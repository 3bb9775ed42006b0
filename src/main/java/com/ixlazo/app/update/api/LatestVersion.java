/*
 * Serializable metadata for one bundle, filled from a server response or from packaged properties,
 * and stored by UpdateUtils.
 */
package com.ixlazo.app.update.api;

import java.io.Serializable;
import java.util.Date;

public class LatestVersion implements Serializable {
    private static final long serialVersionUID = 3992025728741756733L;

    public long configurationId;
    public String url;
    public String hash;
    public boolean critical;
    public String screenDensity;
    public int apiVersion;
    public Date modificationTime;
}
