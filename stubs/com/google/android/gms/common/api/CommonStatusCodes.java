package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Games services (they can't be had here): status codes.
 */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;
}
