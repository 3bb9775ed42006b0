package com.janrain.android.engage.types;

/**
 * Stand-in for JanRain Engage's social activity (a sign-in service, not served by any registry
 * here).
 */
public class JRActivityObject {
}
