package com.janrain.android.engage.net.async;

/**
 * Stand-in for JanRain Engage's token URL response headers (a sign-in service, not served by any
 * registry here).
 */
public class HttpResponseHeaders {
}
