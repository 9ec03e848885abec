package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

/**
 * Stand-in for Google Play Games services (they can't be had here): receives a PendingResult.
 */
public interface ResultCallback<R extends Result> {
    void onResult(@NonNull R result);
}
