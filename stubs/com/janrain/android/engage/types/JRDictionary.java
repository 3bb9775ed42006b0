package com.janrain.android.engage.types;

import java.util.HashMap;

/**
 * Stand-in for JanRain Engage's dictionary (a sign-in service, not served by any registry here).
 */
public class JRDictionary extends HashMap<String, Object> {

    public String getAsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
