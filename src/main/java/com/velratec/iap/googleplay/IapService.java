/*
 * Wraps the Play billing service (IInAppBillingService, API version 3) behind a small state
 * machine. start() binds to the store service and, once it connects, checks inapp and subs support
 * and moves the object to ready. consumePurchase, requestProductsDetails and requestPurchasedItems
 * then make synchronous remote calls and pack each reply into an IapResult. purchaseProduct
 * fetches a buy PendingIntent, claims a static slot so only one purchase runs at a time, and
 * launches IapActivity. handleActivityResult later checks the activity reply, verifies the
 * signature through IapSecurity, frees the slot and reports to the stored callback.
 * setApplicationContext must be called before start, and dispose unbinds and ends the object's
 * use.
 */
package com.velratec.iap.googleplay;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

public class IapService {

    public static final String TAG = "IAPService-v3";

    // The version of Google Play Billing API
    public static final int API_VERSION = 3;

    // Bundle keys used by the billing service
    public static final String KEY_BUY_INTENT                   = "BUY_INTENT";
    public static final String KEY_DETAILS_LIST                 = "DETAILS_LIST";
    public static final String KEY_INAPP_CONTINUATION_TOKEN     = "INAPP_CONTINUATION_TOKEN";
    public static final String KEY_INAPP_DATA_SIGNATURE         = "INAPP_DATA_SIGNATURE";
    public static final String KEY_INAPP_DATA_SIGNATURE_LIST    = "INAPP_DATA_SIGNATURE_LIST";
    public static final String KEY_INAPP_PURCHASE_DATA          = "INAPP_PURCHASE_DATA";
    public static final String KEY_INAPP_PURCHASE_DATA_LIST     = "INAPP_PURCHASE_DATA_LIST";
    public static final String KEY_INAPP_PURCHASE_ITEM_LIST     = "INAPP_PURCHASE_ITEM_LIST";
    public static final String KEY_ITEM_ID_LIST                 = "ITEM_ID_LIST";
    public static final String KEY_ITEM_TYPE_LIST               = "ITEM_TYPE_LIST";
    public static final String KEY_RESPONSE_CODE                = "RESPONSE_CODE";

    // Item types
    public static final String ITEM_TYPE_INAPP  = "inapp";
    public static final String ITEM_TYPE_SUBS   = "subs";

    /**
     * Defines the state of the current instance.
     */
    private int state = STATE_NOT_STARTED;

    /**
     * States only move forward: NOT_STARTED to STARTING in start(), STARTING to READY once the
     * service connects or no billing service resolves, and any state to DISPOSED in dispose().
     * start() rejects every state except NOT_STARTED and READY.
     */
    public static final int STATE_NOT_STARTED   = 0;
    public static final int STATE_STARTING      = 1;
    public static final int STATE_READY         = 2;
    public static final int STATE_DISPOSED      = 3;

    /**
     * Holds an application context, not an activity, so binding and unbinding do not depend on an
     * activity's lifetime. It is null until setApplicationContext is called.
     */
    private Context context;
    /**
     * Remote billing interface, set in onServiceConnected and cleared on disconnect or dispose.
     * The public operations call it without a null check and rely on the ready state instead.
     */
    private IInAppBillingService billingService;
    /**
     * Kept so dispose() can unbind the same connection object that start() bound.
     */
    private ServiceConnection serviceConnection;

    //Whenever true then purchase flow of regular products via Google Play supported in current environment.
    private boolean billingSupported = false;
    //Whenever true then subscriptions functionality is supported in current environment.
    private boolean subscriptionsSupported = false;

    /**
     * Request code of the purchase in flight. handleActivityResult ignores any result whose code
     * differs. It is set only after a buy intent has been obtained.
     */
    private int requestCode = 0;
    /**
     * Receives the purchase outcome in handleActivityResult. It is assigned together with
     * requestCode just before IapActivity starts.
     */
    private PurchaseProductCallback purchaseCallback;
    /**
     * Static slot shared by every IapService object. It is non-null from a successful claim in
     * purchaseProduct until handleActivityResult or a failure path releases it, so it works as a
     * process-wide busy flag.
     */
    private static IapService instance;

    public interface ActionCallback
    {
        void onResult(IapResult result);
    }

    public interface PurchaseProductCallback
    {
        void onResult(IapResult result);
    }

    /**
     * Extracts the response code from extras bundle in intent.
     * @param extrasIntent
     * @return
     */
    private int extractResponseCode(Intent extrasIntent) {
        // Billing replies may carry the code boxed as Integer or Long, and a Long is narrowed to
        // int by a cast. A missing code is read as IAP_OK, and any other type is read as
        // IAP_BAD_RESPONSE_EXCEPTION.
        Object code = extrasIntent.getExtras().get(KEY_RESPONSE_CODE);

        if (null == code) {
            IapDebug.logWarning(TAG, "Intent with no response code, assuming OK (known issue)");

            return IapResult.IAP_OK;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            IapDebug.logError(TAG, "Unexpected type for bundle response code: " + code.getClass().getName());

            return IapResult.IAP_BAD_RESPONSE_EXCEPTION;
        }
    }

    /**
     * Extracts the response code from extras bundle that has been returned by billing service.
     * @param extrasBundle
     * @return
     */
    private int extractBundleResponseCode(Bundle extrasBundle) {
        // Same decoding as extractResponseCode, but a null bundle maps to
        // IAP_BAD_RESPONSE_EXCEPTION first, so callers can pass a remote reply straight in without
        // checking it.
        if (null == extrasBundle) {
            return IapResult.IAP_BAD_RESPONSE_EXCEPTION;
        }

        Object code = extrasBundle.get(KEY_RESPONSE_CODE);

        if (null == code) {
            IapDebug.logWarning(TAG, "Bundle with null response code, assuming OK (known issue)");

            return IapResult.IAP_OK;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            IapDebug.logError(TAG, "Unexpected type for bundle response code: " + code.getClass().getName());

            return IapResult.IAP_BAD_RESPONSE_EXCEPTION;
        }
    }

    /**
     * The check helpers only log and return a flag. Each caller turns a false into its own
     * IapResult code.
     */
    private boolean checkNotDisposed() {
        if (isDisposed()) {
            IapDebug.logError(TAG, "Object was disposed of, so it cannot be used.");

            return false;
        }

        return true;
    }

    /**
     * Check the ready state.
     * @return
     */
    private boolean checkReady() {
        if (!isReady()) {
            IapDebug.logError(TAG, "Object is not ready.");

            return false;
        }

        return true;
    }

    /**
     * Checks whether version of IAB supported on current environment.
     * @return       true if supported.
     */
    private boolean checkSupported() {
        if (!isSupported()) {
            IapDebug.logError(TAG, String.format("In-app billing v%d is NOT supported on the device", API_VERSION));

            return false;
        }

        return true;
    }

    /**
     * Checks whether subscriptions supported on current environment.
     * @return       true if supported.
     */
    private boolean checkSubscriptionsSupported() {
        if (!isSubscriptionsSupported()) {
            IapDebug.logError(TAG, "Subscriptions is NOT supported on the device");

            return false;
        }

        return true;
    }

    /**
     * Succeeds only when no IapService holds the slot, this one included. A second purchaseProduct
     * on the same object while one is pending therefore also gets IAP_BUSY.
     */
    private boolean claimActiveService() {
        if (null != instance) {
            return false;
        }

        instance = this;

        return true;
    }

    /**
     * Frees the slot only if this object holds it, so a failing flow on one object cannot release
     * another object's pending purchase.
     */
    private boolean releaseActiveService() {
        if (instance != this) {
            return false;
        }

        instance = null;

        return true;
    }

    /**
     * Returns the object whose purchase flow is pending, or null when none is, so a caller can
     * route the activity result to it.
     */
    public static IapService getActiveService() {
        return instance;
    }

    /**
     *Consumes the purchase with provided token.
     * @param purchaseToken
     * @return
     */
    public IapResult consumePurchase(String purchaseToken) {
        // The guards run in a fixed order: disposed, then ready, then billing support. A disposed
        // object therefore reports IAP_OBJECT_DISPOSED_EXCEPTION even though it is also not ready.
        IapResult result;

        if (!checkNotDisposed()) {
            result = new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
        } else if (!checkReady()) {
            result = new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
        } else if (!checkSupported()) {
            result = new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
        } else {
            int responseCode;
            String packageName = getApplicationContext().getPackageName();

            IapDebug.logDebug(TAG, "consumePurchase(): consuming the purchase with token: " + purchaseToken);

            try {
                // Synchronous binder call. The store's response code is passed through unchanged
                // as the IapResult code.
                responseCode = billingService.consumePurchase(API_VERSION, packageName, purchaseToken);

                result = new IapResult(responseCode);
                if (responseCode == IapResult.IAP_OK) {
                    IapDebug.logDebug(TAG, "consumePurchase(): succeeded");
                } else {
                    IapDebug.logError(TAG, "consumePurchase(): consuming the purchase (" + purchaseToken + ") was failed. " + result.toString());
                }
            } catch (RemoteException e) {
                // A RemoteException means the binder call itself failed. It is reported as
                // IAP_REMOTE_EXCEPTION rather than as a store response code.
                result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION);

                IapDebug.logError(TAG, "consumePurchase: consuming the purchase (" + purchaseToken + ") was failed. " + result.toString());

                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Disposes of object, releasing all resources. It's very important to call this
     * method when you are done with this object. It will release any resources
     * used by it such as service connections. Naturally, once the object is
     * disposed of, it can't be used again.
     */
    public void dispose() {
        // Setting DISPOSED first makes a connection callback that arrives after this point return
        // early in onServiceConnected. Repeated calls do nothing.
        if (state != STATE_DISPOSED) {
            state = STATE_DISPOSED;

            IapDebug.logDebug(TAG, "Disposing.");

            if (serviceConnection != null) {
                IapDebug.logDebug(TAG, "Unbinding from service.");

                Context appContext = getApplicationContext();

                // Guards against setApplicationContext never having been called.
                if (appContext != null) {
                    appContext.unbindService(serviceConnection);
                }
            }

            // Clearing the support flags makes isSupported() and isSubscriptionsSupported() false
            // afterwards.
            billingService = null;
            serviceConnection = null;
            billingSupported = false;
            subscriptionsSupported = false;
        }
    }

    /**
     * Returns an Android Context instance.
     * @return
     */
    public Context getApplicationContext() {
        return context;
    }

    /**
     * The method has to be called from 'onActivityResult(int, int, Intent)' method
     * of the Activity class where 'IapActivity' was launched.
     *
     * The result of the purchase is delivered to the purchaseCallback field.
     * @param requestCode  The requestCode value was passed with IapActivity intent.
     * @param resultCode   The resultCode value taken from activity result.
     * @param data         The data value taken from activity result.
     * @return             Whenever true then the activity result were processed. False is vice versa.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A request code that differs from the one stored by purchaseProduct is left to other
        // handlers: the method returns false and the busy slot stays held.
        if (requestCode != this.requestCode) {
            return false;
        }

        if (null == data) {
            // Every outcome from here on releases the busy slot before invoking the callback, so
            // the callback can start a new purchase right away.
            releaseActiveService();
            IapDebug.logError(TAG, "Null data in IAB activity result.");
            IapResult result = new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION, "Null data in IAB result");
            purchaseCallback.onResult(result);

            return true;
        }

        // Success needs both RESULT_OK and a store code of IAP_OK. For example, RESULT_OK with a
        // nonzero code goes to the second branch, which reports that code as is.
        int responseCode = extractResponseCode(data);
        String purchaseData = data.getStringExtra(IapService.KEY_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(IapService.KEY_INAPP_DATA_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == IapResult.IAP_OK) {
            IapDebug.logDebug(TAG, "Successful result code from purchase activity.");
            IapDebug.logDebug(TAG, "Purchase data: " + purchaseData);
            IapDebug.logDebug(TAG, "Data signature: " + dataSignature);

            if (purchaseData == null || dataSignature == null) {
                releaseActiveService();
                IapDebug.logError(TAG, "BUG: either purchaseData or dataSignature is null.");
                IapResult result = new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "IAB returned null purchaseData or dataSignature");
                purchaseCallback.onResult(result);

                return true;
            }

            // The product id is read from the purchase JSON. If that JSON cannot be parsed,
            // getProductId returns null, and that null is what verifyPurchase receives.
            PurchaseData purchase = new PurchaseData(purchaseData, dataSignature);
            String productId = purchase.getProductId();

            // A false from IapSecurity.verifyPurchase turns the purchase into
            // IAP_VERIFICATION_FAILED, and the purchase data is not put into the result.
            if (!IapSecurity.verifyPurchase(productId, purchaseData, dataSignature)) {
                releaseActiveService();
                IapDebug.logError(TAG, "Purchase signature verification FAILED for sku " + productId);
                IapResult result = new IapResult(IapResult.IAP_VERIFICATION_FAILED, "Signature verification failed for sku " + productId);
                purchaseCallback.onResult(result);

                return true;
            }

            releaseActiveService();
            IapResult result = new IapResult(IapResult.IAP_OK, "Purchase successfully completed");
            // On success all intent extras are copied into the result, including the purchase data
            // and signature under the KEY_INAPP_* keys, so the callback can read them.
            result.getExtras().putAll(data.getExtras());
            purchaseCallback.onResult(result);

            return true;
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            releaseActiveService();
            IapDebug.logDebug(TAG, "Result code was OK but in-app billing response was not OK: " + IapResult.getDefaultMessage(responseCode));
            purchaseCallback.onResult(new IapResult(responseCode));

            return true;
        } else if (resultCode == Activity.RESULT_CANCELED) {
            releaseActiveService();
            IapDebug.logDebug(TAG, "Purchase canceled - Response: " + IapResult.getDefaultMessage(responseCode));
            // A cancel is reported as IAP_USER_CANCELED whatever response code the intent carried.
            // That code is only logged.
            IapResult result = new IapResult(IapResult.IAP_USER_CANCELED, "User canceled.");
            purchaseCallback.onResult(result);

            return true;
        } else {
            releaseActiveService();
            IapDebug.logError(TAG, "Purchase failed. Response: " + IapResult.getDefaultMessage(responseCode));
            // Any activity result other than OK or CANCELED becomes IAP_UNKNOWN_EXCEPTION, and the
            // store code is only logged.
            IapResult result = new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "Unknown purchase response.");
            purchaseCallback.onResult(result);

            return true;
        }
    }

    /**
     * Returns the current state.
     * @return
     */
    public boolean isDisposed() {
        return state == STATE_DISPOSED;
    }

    /**
     * Returns the current state.
     * @return
     */
    public boolean isReady() {
        return state == STATE_READY;
    }

    /**
     * The method returns whether subscriptions functionality is supported in current environment.
     * @return
     */
    public boolean isSubscriptionsSupported() {
        return subscriptionsSupported;
    }

    /**
     * The method returns whether purchase of regular items is supported for the current state.
     * @return
     */
    public boolean isSupported() {
        return billingSupported;
    }

    /**
     * Starts purchase flow for product described by parameters.
     *
     * @param itemType               Value has to be one of IapService.ITEM_TYPE_INAPP or
     *                               IapService.ITEM_TYPE_SUBS.
     * @param productId              Product identifier.
     * @param developerPayload       Specific string which identifies purchase operation.
     * @param activity
     * @param requestCode            Request's code for running purchase flow.
     * @param callback
     */
    public void purchaseProduct(String itemType, String productId, String developerPayload, Activity activity, int requestCode, PurchaseProductCallback callback) {
        // Without a callback nothing can be reported, so the method returns before any check and
        // before claiming the slot.
        if (null == callback) {
            IapDebug.logWarning(TAG, "quit from purchaseProduct because operation callback is not present");
            return;
        }

        if (!checkNotDisposed()) {
            IapResult result = new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);

            callback.onResult(result);

            return;
        }

        if (!checkReady()) {
            IapResult result = new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);

            callback.onResult(result);

            return;
        }

        if (!checkSupported()) {
            IapResult result = new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);

            callback.onResult(result);

            return;
        }

        // Only the subs type needs the extra subscription check. The comparison ignores case, so
        // "SUBS" also triggers it.
        if (itemType.equalsIgnoreCase(IapService.ITEM_TYPE_SUBS) && !checkSubscriptionsSupported()) {
            IapResult result = new IapResult(IapResult.IAP_NOT_SUPPORTED_EXCEPTION, "Subscriptions is NOT available");

            callback.onResult(result);

            return;
        }

        // The slot is claimed before the remote call. Every failure path after this point releases
        // it before calling back, so the slot stays held only once IapActivity has been started.
        if (!claimActiveService()) {
            IapResult result = new IapResult(IapResult.IAP_BUSY, "Billing service is busy");

            callback.onResult(result);

            return;
        }

        int responseCode;
        Context appContext = getApplicationContext();
        Bundle intentBundle;

        try {
            // developerPayload is sent to the store with the request. The reply bundle carries the
            // response code and, on success, the PendingIntent under KEY_BUY_INTENT.
            intentBundle = billingService.getBuyIntent(API_VERSION, appContext.getPackageName(), productId, itemType, developerPayload);
        } catch (RemoteException e) {
            releaseActiveService();

            IapDebug.logError(TAG, "Remote exception while getting buy intent: " + e.getLocalizedMessage());

            e.printStackTrace();

            IapResult result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, "Remote exception while getting buy intent");

            callback.onResult(result);

            return;
        }

        if (null == intentBundle) {
            releaseActiveService();

            IapDebug.logError(TAG, "Failed fo make intent bundle");

            IapResult result = new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "Failed fo make intent bundle");

            callback.onResult(result);

            return;
        }

        // A nonzero store code is handed back unchanged as the IapResult code.
        responseCode = extractBundleResponseCode(intentBundle);
        if (responseCode != IapResult.IAP_OK) {
            releaseActiveService();

            IapResult result = new IapResult(responseCode);

            IapDebug.logDebug(TAG, "Purchasing aborted. " + result.toString());

            callback.onResult(result);

            return;
        }

        PendingIntent pendingIntent = intentBundle.getParcelable(IapService.KEY_BUY_INTENT);

        if (null == pendingIntent) {
            releaseActiveService();

            IapDebug.logError(TAG, "failed to create Intent for buying");

            IapResult result = new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "failed to create Intent for buying");

            callback.onResult(result);

            return;
        }

        //
        //INFO: Go to buy activity here to execute actual in-app product purchase.
        //
        this.requestCode = requestCode;
        // requestCode and the callback are stored only here, after every check has passed. A
        // failed attempt therefore leaves the stored values untouched.
        purchaseCallback = callback;

        // IapActivity receives the PendingIntent and the request code as extras named
        // "pendingIntent" and "requestCode". The outcome is expected back through
        // handleActivityResult with that same request code.
        Intent billingIntent = new Intent(appContext, IapActivity.class);

        billingIntent.putExtra("requestCode", requestCode);
        billingIntent.putExtra("pendingIntent", pendingIntent);
        activity.startActivity(billingIntent);
    }

    /**
     * Requests details of products described by product identifiers.
     * @param skuList
     * @return
     */
    public IapResult requestProductsDetails(ArrayList<String> skuList) {
        IapResult result;

        if (!checkNotDisposed()) {
            result = new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
        } else if (!checkReady()) {
            result = new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
        } else if (!checkSupported()) {
            result = new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
        } else {
            int responseCode;
            Bundle extras = null;
            Bundle skuDetails = new Bundle();
            Context appContext = getApplicationContext();

            // skuList is placed in the request bundle as is, under the key that getSkuDetails
            // reads.
            skuDetails.putStringArrayList(IapService.KEY_ITEM_ID_LIST, skuList);
            try {
                // Details are requested for the inapp item type only.
                extras = billingService.getSkuDetails(API_VERSION, appContext.getPackageName(), IapService.ITEM_TYPE_INAPP, skuDetails);

                responseCode = extractBundleResponseCode(extras);
                result = new IapResult(responseCode);
                // A zero code with no KEY_DETAILS_LIST still counts as a bad response. On success
                // the list is copied into the result extras under the same key.
                if (responseCode == IapResult.IAP_OK && extras != null) {
                    ArrayList<String> detailsList = extras.getStringArrayList(IapService.KEY_DETAILS_LIST);

                    if (null == detailsList) {
                        result = new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION);
                        IapDebug.logError(TAG, "product requesting failed. Bad response");
                    } else {
                        result.getExtras().putStringArrayList(IapService.KEY_DETAILS_LIST, detailsList);
                        IapDebug.logDebug(TAG, "product requesting was succeeded");
                    }
                } else {
                    IapDebug.logError(TAG, "product requesting failed. " + result.toString());
                }
            } catch (RemoteException e) {
                // Here the message is the exception text rather than the default message for the
                // code.
                result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, e.getLocalizedMessage());
                IapDebug.logError(TAG, result.toString());
            }
        }

        return result;
    }

    /**
     * Returns a list of purchased items.
     * @return
     */
    public IapResult requestPurchasedItems() {
        // Results from both item types are gathered into three parallel lists, with one purchase
        // per index in each list.
        IapResult result = null;
        Bundle extras = null;

        if (!checkNotDisposed()) {
            result = new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
        } else if (!checkReady()) {
            result = new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
        } else if (!checkSupported()) {
			result = new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
		} else {
            //Will query both regular and subscriptions items.
            int currentResponseCode;
            String packageName = getApplicationContext().getPackageName();
            ArrayList<String> productIds = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            ArrayList<String> purchaseDataList = new ArrayList<>();
            String continuationToken = null;
            // Each type is paged through with continuation tokens, and the lists keep growing
            // across pages and types.
            String[] itemTypes = {IapService.ITEM_TYPE_INAPP, IapService.ITEM_TYPE_SUBS};

            for (String itemType: itemTypes) {
                // Pages through one item type. Every exit is a break that first sets result, so
                // the value returned reflects the last pass, the subs pass.
                while (true) {
                    try {
                        extras = billingService.getPurchases(API_VERSION, packageName, itemType, continuationToken);
                    } catch (RemoteException e) {
                        IapDebug.logError(TAG, String.format("requestPurchasedItems(): failed to get %s purchases. %s", itemType, e.getLocalizedMessage()));

                        e.printStackTrace();

                        result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, String.format("requestPurchasedItems(): failed to get %s purchases. %s", itemType, e.getLocalizedMessage()));

                        break;
                    }

                    currentResponseCode = extractBundleResponseCode(extras);
                    if (currentResponseCode != IapResult.IAP_OK) {
                        result = new IapResult(currentResponseCode);
                        IapDebug.logError(TAG, String.format("requestPurchasedItems(): failed to get %s response. %s", itemType, result.toString()));

                        break;
                    }

                    ArrayList<String> resultProductIds = extras.getStringArrayList(IapService.KEY_INAPP_PURCHASE_ITEM_LIST);
                    ArrayList<String> resultPurchaseDataList = extras.getStringArrayList(IapService.KEY_INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> resultSignatures = extras.getStringArrayList(IapService.KEY_INAPP_DATA_SIGNATURE_LIST);
                    // A non-null token means more pages follow, and the next getPurchases call
                    // passes it back.
                    continuationToken = extras.getString(IapService.KEY_INAPP_CONTINUATION_TOKEN);

                    // All three lists must be present. If any is missing, the type is abandoned
                    // with IAP_BAD_RESPONSE_EXCEPTION and nothing from that page is added.
                    if (null == resultProductIds || null == resultPurchaseDataList || null == resultSignatures) {
                        IapDebug.logError(TAG, String.format("requestPurchasedItems(): failed to get %s purchases. Bad response.", itemType));

                        result = new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION);
                        break;
                    } else {
                        productIds.addAll(resultProductIds);
                        purchaseDataList.addAll(resultPurchaseDataList);
                        signatures.addAll(resultSignatures);

                        // Filtering runs once the last page of a type has arrived, over everything
                        // gathered so far.
                        if (null == continuationToken) {
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                // Entries are matched by index, so the purchase data and signature
                                // at i belong together.
                                String signature = signatures.get(i);
                                PurchaseData pd = new PurchaseData(purchaseData, signature);
                                String productId = pd.getProductId();

                                // An entry is kept only when its state is STATE_PURCHASED and it
                                // passes verifyPurchase, so cancelled or refunded purchases are
                                // dropped. Removing an entry shifts later entries down. For
                                // example, with [a, b, c] and b rejected at i = 1, the lists
                                // become [a, c], i drops to 0, and the loop then checks c at index
                                // 1.
                                if (pd.getPurchaseState() != PurchaseData.STATE_PURCHASED || !IapSecurity.verifyPurchase(productId, pd.getPurchaseData(), pd.getSignature())) {
                                    IapDebug.logDebug(TAG, String.format("requestPurchasedItems(): %s removed from result.", itemType));
                                    productIds.remove(i);
                                    purchaseDataList.remove(i);
                                    signatures.remove(i);
                                    // The next item has moved to index i, so check it again.
                                    --i;
                                }
                            }

                            IapDebug.logDebug(TAG, String.format("requestPurchasedItems(): succeeded to get %s purchases.", itemType));

                            result = new IapResult(IapResult.IAP_OK);
                            Bundle resultExtras = result.getExtras();

                            // The filtered lists replace the result extras on each successful
                            // type. When both types succeed, they hold the purchases of both.
                            resultExtras.putStringArrayList(IapService.KEY_INAPP_PURCHASE_ITEM_LIST, productIds);
                            resultExtras.putStringArrayList(IapService.KEY_INAPP_PURCHASE_DATA_LIST, purchaseDataList);
                            resultExtras.putStringArrayList(IapService.KEY_INAPP_DATA_SIGNATURE_LIST, signatures);

                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Assigns the Application Context to the field.
     * @param context
     */
    public void setApplicationContext(Context context) {
        // An Application already is the application context. Any other context is swapped for its
        // application context, so this long-lived object never keeps an activity.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Starts IAService that wraps up the Google Play service.
     * @param callback
     */
    public void start(final ActionCallback callback) {
        // A READY object answers OK again without rebinding. A STARTING object is rejected, so
        // start() must not be called again while the connection is pending.
        if (!checkNotDisposed()) {
            if (null != callback) {
                callback.onResult(new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION));
            }
        } else if (state == STATE_READY) {
            if (null != callback) {
                callback.onResult(new IapResult(IapResult.IAP_OK, "service already initialized"));
            }
        } else if (state != STATE_NOT_STARTED) {
            IapDebug.logError(TAG, "start() method call is invalid for the object's current state");
            if (null != callback) {
                callback.onResult(new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION));
            }
        } else {
            final Context appContext = getApplicationContext();

            // The connection callbacks run later on the main thread, after bindService returns.
            // The callback is reached only from there, or immediately in the early branches.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // dispose() may run between bindService and this callback. The early return
                    // keeps a disposed object from setting billingService and its flags.
                    if (state == STATE_DISPOSED) {
                        return;
                    }

                    IapDebug.logDebug(TAG, "Billing service connected.");

                    int responseCode;
                    String packageName;
                    IapResult result;

                    billingService = IInAppBillingService.Stub.asInterface(service);
                    packageName = appContext.getPackageName();

                    try {
                        IapDebug.logDebug(TAG, String.format("Checking for in-app billing v%d support.", API_VERSION));

                        // Subscriptions are checked only after inapp billing is confirmed, so a
                        // failed inapp check leaves both support flags false.
                        responseCode = billingService.isBillingSupported(IapService.API_VERSION, packageName, IapService.ITEM_TYPE_INAPP);

                        if (responseCode != IapResult.IAP_OK) {
                            String message = String.format("Error checking for billing v%d support.", API_VERSION);

                            IapDebug.logError(TAG, message);

                            result = new IapResult(responseCode, message);
                        } else {
                            billingSupported = true;

                            IapDebug.logDebug(TAG, String.format("In-app billing v%d supported for %s", API_VERSION, packageName));

                            // A failed subs check is only logged. Setup still succeeds with
                            // subscriptionsSupported false, and purchaseProduct later rejects subs
                            // items.
                            responseCode = billingService.isBillingSupported(IapService.API_VERSION, packageName, IapService.ITEM_TYPE_SUBS);

                            if (responseCode == IapResult.IAP_OK) {
                                IapDebug.logDebug(TAG, "Subscriptions AVAILABLE.");

                                subscriptionsSupported = true;
                            } else {
                                IapDebug.logWarning(TAG, "Subscriptions is NOT AVAILABLE. Response code: " + responseCode);
                            }

                            IapDebug.logDebug(TAG, "Setup successful");

                            result = new IapResult(IapResult.IAP_OK, "Setup successful.");
                        }
                    } catch (RemoteException e) {
                        // A RemoteException from either check is reported, but the object still
                        // becomes ready below. The flags keep whatever was set before the throw.
                        String message = String.format("RemoteException while setting up in-app billing: %s", e.getLocalizedMessage());

                        IapDebug.logError(TAG, message);

                        e.printStackTrace();

                        result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, message);
                    }

                    // The state moves to READY whatever the check outcome. When billing is
                    // unavailable, the public calls then fail through checkSupported rather than
                    // checkReady.
                    if (state == STATE_STARTING) {
                        state = STATE_READY;
                    }

                    if (null != callback) {
                        callback.onResult(result);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    IapDebug.logDebug(TAG, "Billing service disconnected.");

                    // Only the binder is dropped. The state stays READY and the support flags keep
                    // their values.
                    billingService = null;
                }
            };

            IapDebug.logDebug(TAG, "Starting in-app billing setup.");
            // Moving to STARTING before binding makes a second start() call fail until the
            // connection arrives.
            state = STATE_STARTING;
            billingSupported = false;
            subscriptionsSupported = false;

            // The explicit action plus setPackage limits the bind to the Play Store app's billing
            // service.
            Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            billingServiceIntent.setPackage("com.android.vending");

            // Resolving the intent first avoids a bind that could never connect.
            List<ResolveInfo> intentServices = appContext.getPackageManager().queryIntentServices(billingServiceIntent, 0);

            if (!intentServices.isEmpty()) {
                appContext.bindService(billingServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                IapDebug.logError(TAG, "Billing service unavailable on the device.");

                // With no matching service, the object is still marked READY with billing
                // unsupported, and the callback hears IAP_BILLING_UNAVAILABLE at once.
                state = STATE_READY;
                if (null != callback) {
                    callback.onResult(new IapResult(IapResult.IAP_BILLING_UNAVAILABLE, "Billing service unavailable on the device."));
                }
            }
        }
    }
}
