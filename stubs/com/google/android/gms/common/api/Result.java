package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play Games services (they can't be had here): the result of a call.
 */
public interface Result {
    Status getStatus();
}
