package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play Games services (they can't be had here): why a connection failed, with the activity that can resolve it where there is one.
 */
public class ConnectionResult implements Parcelable {
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        // Builds a text from the code itself, whereas the library returns the message given at
        // construction, which can be null.
        return errorCode == SERVICE_MISSING ? "SERVICE_MISSING" : errorCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "ERROR " + errorCode;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        PendingIntent.writePendingIntentOrNullToParcel(resolution, dest);
    }

    public static final Creator<ConnectionResult> CREATOR = new Creator<ConnectionResult>() {
        @Override
        public ConnectionResult createFromParcel(Parcel source) {
            return new ConnectionResult(source.readInt(), PendingIntent.readPendingIntentOrNullFromParcel(source));
        }

        @Override
        public ConnectionResult[] newArray(int size) {
            return new ConnectionResult[size];
        }
    };
}
