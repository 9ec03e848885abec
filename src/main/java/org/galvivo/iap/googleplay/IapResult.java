package org.galvivo.iap.googleplay;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getCode()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IapResult {

    // code == response (success)
    public final static int IAP_OK = 0;
    // code == response (failure)
    public final static int IAP_USER_CANCELED = 1;
    // code == response (failure)
    public final static int IAP_BILLING_UNAVAILABLE = 3;
    // code == response (failure)
    public final static int IAP_ITEM_UNAVAILABLE = 4;

    //
    // * --------------------- Errors (failures) --------------------------------*
    //

    /*
     *                                          -- IAP RESULT --
     * code (success)                           message (success)
     * -------------                            ----------------
     * IapResult.IAP_OK                         Ok
     *
     * code (error)                             message (error)
     * ------------                             ---------------
     * IapResult.IAP_USER_CANCELED              User canceled
     * IapResult.IAP_ITEM_ALREADY_OWNED         Item already owned
     * IapResult.IAP_ITEM_NOT_OWNED             Item not owned
     * IapResult.IAP_DEVELOPER_ERROR            Developer error
     * IapResult.IAP_BILLING_UNAVAILABLE        Billing is unavailable
     * IapResult.IAP_ITEM_UNAVAILABLE           Item unavailable
     * IapResult.IAP_ERROR                      Error
     * IapResult.IAP_BUSY                       Service is busy
     * IapResult.IAP_VERIFICATION_FAILED        Verification failed
     * IapResult.IAP_NOT_SUPPORTED_EXCEPTION    An operation is not supported
     * IapResult.IAP_OBJECT_DISPOSED_EXCEPTION  An operation is performed on a disposed object
     * IapResult.IAP_INVALID_OPERATION_EXCEPTION An operation is invalid for the object's current state
     * IapResult.IAP_REMOTE_EXCEPTION           Remote exception occurred
     * IapResult.IAP_UNKNOWN_EXCEPTION          Unknown exception occurred
     * IapResult.IAP_BAD_RESPONSE_EXCEPTION     Bad response received
     *
     */

    // code == response (failure)
    public final static int IAP_ITEM_ALREADY_OWNED = 7;
    // code == response (failure)
    public final static int IAP_ITEM_NOT_OWNED = 8;
    // code == response (failure)
    public final static int IAP_DEVELOPER_ERROR = 5;
    // code == response (failure)
    public final static int IAP_ERROR = 6;
    // "Service is busy"
    public final static int IAP_BUSY = -1100;
    // "Verification failed"
    public final static int IAP_VERIFICATION_FAILED = -1101;

    // "An operation is not supported";
    public final static int IAP_NOT_SUPPORTED_EXCEPTION = -1005;
    // "An operation is performed on a disposed object";
    public final static int IAP_OBJECT_DISPOSED_EXCEPTION = -1003;
    // "An operation is invalid for the object's current state";
    public final static int IAP_INVALID_OPERATION_EXCEPTION = -1002;
    // "Remote exception occurred";
    public final static int IAP_REMOTE_EXCEPTION = -1001;
    // "Unknown exception occurred"
    public final static int IAP_UNKNOWN_EXCEPTION = -1000;
    // "Bad response received"
    public final static int IAP_BAD_RESPONSE_EXCEPTION = -1004;

    private Bundle extras = new Bundle();
    private int code;
    private String message;

    public IapResult(int code) {
        this(code, null);
    }

    public IapResult(int code, @Nullable String message) {
        this.code = code;
        if (message != null)
            this.message = message.trim();
        if (this.message != null && this.message.length() == 0)
            this.message = null;
        if (this.message == null)
            this.message = getDefaultMessage(code);
    }

    @Nullable
    public static String getDefaultMessage(int code) {
        String message = null;
        switch (code) {
            // SUCCESS
            case IAP_OK:
                message = "Ok";
                break;
            // FAILURE
            case IAP_USER_CANCELED:
                message = "User canceled";
                break;
            case IAP_ITEM_ALREADY_OWNED:
                message = "Item already owned";
                break;
            case IAP_ITEM_NOT_OWNED:
                message = "Item not owned";
                break;
            case IAP_BILLING_UNAVAILABLE:
                message = "Billing is unavailable";
                break;
            case IAP_ITEM_UNAVAILABLE:
                message = "Item unavailable";
                break;
            case IAP_DEVELOPER_ERROR:
                message = "Developer error";
                break;
            case IAP_ERROR:
                message = "Error";
                break;
            case IAP_VERIFICATION_FAILED:
                message = "Verification failed";
                break;
            case IAP_BUSY:
                message = "Service is busy";
                break;
            case IAP_NOT_SUPPORTED_EXCEPTION:
                message = "An operation is not supported";
                break;
            case IAP_OBJECT_DISPOSED_EXCEPTION:
                message = "An operation is performed on a disposed object";
                break;
            case IAP_INVALID_OPERATION_EXCEPTION:
                message = "An operation is invalid for the object's current state";
                break;
            case IAP_REMOTE_EXCEPTION:
                message = "Remote exception occurred";
                break;
            case IAP_UNKNOWN_EXCEPTION:
                message = "Unknown exception occurred";
                break;
            case IAP_BAD_RESPONSE_EXCEPTION:
                message = "Bad response received";
                break;
            default:
                break;
        }
        return message;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public Bundle getExtras() {
        return extras;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        return code == IAP_OK;
    }

    @Override
    @NonNull
    public String toString() {
        return String.format(Locale.ENGLISH, "IapResult: (%d) %s", getCode(), getMessage());
    }
}
