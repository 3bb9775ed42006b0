/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.ixlazo.app;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.ixlazo.n38414.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.ixlazo.n38414.permission.UA_DATA";
    }
}
