package com.janrain.android.engage;

/**
 * Stand-in for JanRain Engage's error type (a sign-in service, not served by any registry here).
 */
public class JREngageError {
}
