/*
 * Holds the outcome of a billing operation: an integer code, a message and a Bundle of extra data.
 * Only IAP_OK counts as success. The constructor trims the given message, and when it is missing
 * or blank it uses the default text for the code instead.
 */
package com.velratec.iap.googleplay;

import android.os.Bundle;

public class IapResult
{
    public static final int IAP_OK = 0;
    public static final int IAP_USER_CANCELED = 1;
    public static final int IAP_BILLING_UNAVAILABLE = 3;
    public static final int IAP_ITEM_UNAVAILABLE = 4;
    public static final int IAP_DEVELOPER_ERROR = 5;
    public static final int IAP_ERROR = 6;
    public static final int IAP_ITEM_ALREADY_OWNED = 7;
    public static final int IAP_ITEM_NOT_OWNED = 8;

    public static final int IAP_UNKNOWN_EXCEPTION = -1000;
    public static final int IAP_REMOTE_EXCEPTION = -1001;
    public static final int IAP_INVALID_OPERATION_EXCEPTION = -1002;
    public static final int IAP_OBJECT_DISPOSED_EXCEPTION = -1003;
    public static final int IAP_BAD_RESPONSE_EXCEPTION = -1004;
    public static final int IAP_NOT_SUPPORTED_EXCEPTION = -1005;

    public static final int IAP_BUSY = -1100;
    public static final int IAP_VERIFICATION_FAILED = -1101;

    public IapResult(int code) {
        this(code, null);
    }

    /**
     * Example: message "  " trims to empty and becomes null. For code 7 it is then replaced with
     * "Item already owned". A code with no default text keeps a null message.
     */
    public IapResult(int code, String message) {
        this.code = code;
        this.message = message == null ? null : message.trim();
        if (this.message != null && this.message.length() == 0)
            this.message = null;
        if (this.message == null)
            this.message = getDefaultMessage(code);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the instance's own Bundle, not a copy, so callers fill it and read it in place.
     */
    public Bundle getExtras() {
        return extras;
    }

    public boolean isSuccess() {
        return code == IAP_OK;
    }

    /**
     * Any code other than IAP_OK is a failure, IAP_ITEM_ALREADY_OWNED included.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override public String toString() {
        return String.format("IapResult: (%d) %s",
                getCode(), getMessage());
    }

    /**
     * Returns null for any code not listed here, for example 2.
     */
    public static String getDefaultMessage(int code) {
        String msg = null;
        switch (code) {
        case IAP_OK:
            msg = "Ok";
            break;
        case IAP_USER_CANCELED:
            msg = "User canceled";
            break;
        case IAP_BILLING_UNAVAILABLE:
            msg = "Billing is unavailable";
            break;
        case IAP_ITEM_UNAVAILABLE:
            msg = "Item unavailable";
            break;
        case IAP_DEVELOPER_ERROR:
            msg = "Developer error";
            break;
        case IAP_ERROR:
            msg = "Error";
            break;
        case IAP_ITEM_ALREADY_OWNED:
            msg = "Item already owned";
            break;
        case IAP_ITEM_NOT_OWNED:
            msg = "Item not owned";
            break;
        case IAP_UNKNOWN_EXCEPTION:
            msg = "Unknown exception occurred";
            break;
        case IAP_REMOTE_EXCEPTION:
            msg = "Remote exception occurred";
            break;
        case IAP_INVALID_OPERATION_EXCEPTION:
            msg = "An operation is invalid for the object's current state";
            break;
        case IAP_OBJECT_DISPOSED_EXCEPTION:
            msg = "An operation is performed on a disposed object";
            break;
        case IAP_BAD_RESPONSE_EXCEPTION:
            msg = "Bad response received";
            break;
        case IAP_NOT_SUPPORTED_EXCEPTION:
            msg = "An operation is not supported";
            break;
        case IAP_BUSY:
            msg = "Service is busy";
            break;
        case IAP_VERIFICATION_FAILED:
            msg = "Verification failed";
            break;
        }
        return msg;
    }

    private int code;
    private String message;
    /**
     * Never null: the instance initializer below assigns a new Bundle for every object, whichever
     * constructor runs.
     */
    private Bundle extras;

    {
        extras = new Bundle();
    }
}
