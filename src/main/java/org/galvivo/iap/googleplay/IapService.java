/*
 * Wraps a bound in-app billing service (API version 3) for one app. start binds the service and
 * probes in-app and subscription support; after that, consumePurchase, requestProductsDetails and
 * requestPurchasedItems call the service synchronously and return an IapResult whose extras carry
 * the data. Each public operation first checks that the object is not disposed, is in STATE_READY
 * and has billing support, so calls must come after setup has finished. A purchase is
 * asynchronous: purchaseProduct claims a single static active slot and launches IapActivity with a
 * buy PendingIntent. handleActivityResult later verifies the returned data, frees the slot and
 * reports through the stored callback, and dispose unbinds the service and makes the object
 * unusable.
 */
package org.galvivo.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.Log;

/**
 * The lifecycle runs from STATE_NOT_STARTED to STATE_STARTING (start), then to STATE_READY
 * (service connected, or no billing service found), and finally to STATE_DISPOSED. READY does not
 * imply that billing works; billingSupported records that separately.
 */
public class IapService {

    public static final String TAG = "HiveIapService";

    /**
     * These product type strings are passed to the billing service, and purchaseProduct compares
     * the subscription type case-insensitively.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * These keys are read from service replies, and requestPurchasedItems and
     * requestProductsDetails reuse them when filling IapResult extras, so callers read results
     * under these same names.
     */
    public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String KEY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String KEY_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String KEY_DETAILS_LIST = "DETAILS_LIST";
    public static final String KEY_BUY_INTENT = "BUY_INTENT";
    public static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * These keys are for the query Bundle sent to getSkuDetails; only ITEM_ID_LIST is written in
     * this class.
     */
    public static final String KEY_ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String KEY_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

    /**
     * These are the values of state, which only move forward: start is accepted solely from
     * STATE_NOT_STARTED, and nothing leaves STATE_DISPOSED.
     */
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_DISPOSED = 3;

    /**
     * The billing API version is sent with every service call and is checked by isBillingSupported
     * during start.
     */
    public static final int API_VERSION = 3;

    /**
     * This process-wide slot holds the instance with a purchase in flight and is null when none is
     * pending, so at most one purchase runs at a time across all instances.
     */
    private static IapService activeService;

    private int state = STATE_NOT_STARTED;
    /**
     * Set only once the service confirms in-app support. While it is false, every operation
     * returns IAP_BILLING_UNAVAILABLE even though state may be READY.
     */
    private boolean billingSupported = false;
    /**
     * Set when the service accepts the subscription type; purchaseProduct checks it only for
     * subscription purchases.
     */
    private boolean subscriptionsSupported = false;
    /**
     * Created by start and kept so that dispose can unbind it.
     */
    private ServiceConnection serviceConnection;
    /**
     * The service proxy is set in onServiceConnected and cleared on disconnect or by dispose.
     */
    private IInAppBillingService billingService;
    /**
     * Holds the product ids passed to start as not in-app; partitionSkus and isSubscription use it
     * to route ids to the subscription type. It is null until start runs.
     */
    private HashSet<String> subscriptionSkus;

    /**
     * Request code of the last launched purchase; handleActivityResult ignores results whose code
     * differs. It stays 0 until purchaseProduct reaches the launch step.
     */
    private int requestCode = 0;
    /**
     * Callback of the purchase in flight, which handleActivityResult invokes when the result
     * matches.
     */
    private IapActionCallback actionCallback;

    /**
     * Reads the service response code from an activity result Intent's extras, using the same
     * rules as getResponseCodeFromBundle.
     */
    private int getResponseCode(Intent data) {
        Bundle bundle = data.getExtras();
        Object responseCode = bundle.get(KEY_RESPONSE_CODE);
        
        // A missing code is treated as success rather than as an error.
        if (responseCode == null) {
            Log.w(TAG, "Intent with no response code, assuming OK (known issue)");
            return IapResult.IAP_OK;
        } 
        else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } 
        else if (responseCode instanceof Long) {
            // Long values are narrowed by cast, which keeps the low 32 bits: 0L gives 0, and
            // 4294967296L also gives 0.
            return (int) ((Long) responseCode).longValue();
        } 
        else {
            Log.e(TAG, "Unexpected type for bundle response code: " + responseCode.getClass().getName());
            return IapResult.IAP_BAD_RESPONSE_EXCEPTION;
        }
    }
    
    /**
     * Extracts RESPONSE_CODE from a service reply. A null Bundle is a bad response, a missing code
     * counts as IAP_OK, Integer and Long values are returned as int, and any other type is a bad
     * response.
     */
    private int getResponseCodeFromBundle(Bundle bundle) {
        if (bundle == null) {
            return IapResult.IAP_BAD_RESPONSE_EXCEPTION;
        }
        
        Object responseCode = bundle.get(KEY_RESPONSE_CODE);
        if (responseCode == null) {
            Log.w(TAG, "Bundle with null response code, assuming OK (known issue)");
            return IapResult.IAP_OK;
        } 
        else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } 
        else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } 
        else {
            Log.e(TAG, "Unexpected type for bundle response code: " + responseCode.getClass().getName());
            return IapResult.IAP_BAD_RESPONSE_EXCEPTION;
        }
    }

    /**
     * Asks the service for details of the given ids under one product type and appends the
     * returned detail strings to out_stores_product_details. A null or empty id list makes no call
     * and returns IAP_OK, which lets requestProductsDetails run both of its partitions even when
     * one is empty. On failure nothing is appended, and the method returns the service code,
     * IAP_BAD_RESPONSE_EXCEPTION or IAP_REMOTE_EXCEPTION.
     */
    private int fetchSkuDetails(@Nullable ArrayList<String> in_stores_product_ids, String in_billing_product_type, ArrayList<String> out_stores_product_details) {
        int response = IapResult.IAP_OK;

        if (in_stores_product_ids != null && !in_stores_product_ids.isEmpty()) {
            final Context context = Foundation.getApplicationContext();
            final Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(KEY_ITEM_ID_LIST, in_stores_product_ids);
            
            try {
                final Bundle prod_details = billingService.getSkuDetails(API_VERSION, context.getPackageName(), in_billing_product_type, querySkus);
                
                response = getResponseCodeFromBundle(prod_details);
                if (response != IapResult.IAP_OK || prod_details == null) {
                    Log.e(TAG, "failed to request %s-products details", in_billing_product_type);
                    return response;
                }
                
                final ArrayList<String> responseList = prod_details.getStringArrayList(IapService.KEY_DETAILS_LIST);
                if (responseList == null) {
                    Log.e(TAG, "failed to request %s-products details: Bad response", in_billing_product_type);
                    response = IapResult.IAP_BAD_RESPONSE_EXCEPTION;
                    return response;
                }

                // Appending, rather than replacing, lets the in-app call and the subscription call
                // fill the same list.
                out_stores_product_details.addAll(responseList);
                Log.d(IapService.TAG, "%s-products details have been successfully received", in_billing_product_type);
            } 
            catch (RemoteException e) {
                Log.e(TAG, "failed to get %s-products details: %s", in_billing_product_type, e.getLocalizedMessage());
                e.printStackTrace();
                response = IapResult.IAP_REMOTE_EXCEPTION;
            }
        }
        
        return response;
    }
    
    /**
     * Collects all purchases of one type page by page, following continuation tokens until a reply
     * carries none. It returns null on success and an IapResult describing the failure otherwise.
     * Pages gathered before a failure stay in the output lists, and the three lists stay
     * index-aligned, so entry i of each describes the same purchase.
     */
    @Nullable
    private IapResult fetchPurchases(@NonNull String in_purchases_type, @NonNull ArrayList<String> out_prods_ids_list, @NonNull ArrayList<String> out_purchases_data_list, @NonNull ArrayList<String> out_purchases_sigs_list) {
        String packageName = Foundation.getPackageName();
        
        String continuation_token = null;
        do {
            final Bundle prods_list;
            try {
                prods_list = billingService.getPurchases(API_VERSION, packageName, in_purchases_type, continuation_token);
            } 
            catch (RemoteException e) {
                final String msg = String.format(Locale.ENGLISH, "requestPurchasedItems(): failed to get %s purchases. %s", in_purchases_type, e.getLocalizedMessage());
                final IapResult result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, msg);
                Log.e(TAG, result.toString());
                e.printStackTrace();
                return result;
            }
            
            int response = getResponseCodeFromBundle(prods_list);
            if (response != IapResult.IAP_OK) {
                final IapResult result = new IapResult(response);
                Log.e(TAG, "requestPurchasedItems(): failed to get %s response. %s", in_purchases_type, result.toString());
                return result;
            }
            
            final ArrayList<String> stores_items_ids = prods_list.getStringArrayList(IapService.KEY_INAPP_PURCHASE_ITEM_LIST);
            final ArrayList<String> stores_purchases_data = prods_list.getStringArrayList(IapService.KEY_INAPP_PURCHASE_DATA_LIST);
            final ArrayList<String> stores_purchases_data_sigs = prods_list.getStringArrayList(IapService.KEY_INAPP_DATA_SIGNATURE_LIST);
            
            // The token is read before the page is validated, but a bad page returns immediately,
            // so the token is never used in that case.
            continuation_token = prods_list.getString(IapService.KEY_INAPP_CONTINUATION_TOKEN);
            if (stores_items_ids == null || stores_purchases_data == null || stores_purchases_data_sigs == null) {
                final String msg = String.format(Locale.ENGLISH, "requestPurchasedItems(): failed to get %s purchases. Bad response.", in_purchases_type);
                Log.e(TAG, msg);
                return new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION);
            }
            
            // keep only purchased items with a valid signature
            int i = 0;
            // Rejected entries are removed in place from all three lists at the same index, so i
            // advances only when an entry is kept. For entries kept, dropped, kept: i goes from 0
            // to 1, removing entry 1 shifts the third entry down to index 1, that entry is kept,
            // and i reaches 2, which ends the loop.
            while (i < stores_purchases_data.size()) {
                final PurchaseData purchase_data = new PurchaseData(stores_purchases_data.get(i), stores_purchases_data_sigs.get(i));
                // An entry is kept only if its purchase state is purchased and its signature
                // verifies for its own product id.
                if (purchase_data.getPurchaseState() == PurchaseData.STATE_PURCHASED
                        && IapSecurity.verifyPurchase(purchase_data.getProductId(), purchase_data.getPurchaseData(), purchase_data.getSignature())) {
                    ++i;
                    continue;
                }
                
                Log.d(IapService.TAG, "requestPurchasedItems(): %s removed from result.", in_purchases_type);
                stores_items_ids.remove(i);
                stores_purchases_data.remove(i);
                stores_purchases_data_sigs.remove(i);
            }
            
            out_prods_ids_list.addAll(stores_items_ids);
            out_purchases_data_list.addAll(stores_purchases_data);
            out_purchases_sigs_list.addAll(stores_purchases_data_sigs);
        } 
        while (continuation_token != null);
        
        Log.d(IapService.TAG, "requestPurchasedItems(): succeeded to get %s purchases.", in_purchases_type);
        return null;
    }
    
    /**
     * Splits ids into in-app and subscription lists by their membership in subscriptionSkus. When
     * no subscription ids are known, every id goes to in-app, and a null or empty input adds
     * nothing.
     */
    private void partitionSkus(@Nullable ArrayList<String> in_skus, @NonNull ArrayList<String> out_inapp_skus, @NonNull ArrayList<String> out_subscription_skus) {
        if (in_skus == null || in_skus.size() == 0) {
            return;
        }
        
        if (subscriptionSkus == null || subscriptionSkus.size() == 0) {
            out_inapp_skus.addAll(in_skus);
            return;
        }
        
        for(final String sku : in_skus) {
            if (subscriptionSkus.contains(sku)) {
                out_subscription_skus.add(sku);
            } 
            else {
                out_inapp_skus.add(sku);
            }
        }
    }
    
    /**
     * Claims the static purchase slot if it is free, and returns false whenever any instance,
     * including this one, already holds it.
     */
    private boolean tryRegisterActive() {
        if (activeService == null) {
            activeService = this;
            return true;
        }
        return false;
    }
    
    /**
     * Frees the slot only if this instance holds it, so a call from another instance cannot
     * release a purchase it does not own.
     */
    private boolean releaseActive() {
        if (activeService != this) {
            return false;
        }
        activeService = null;
        return true;
    }
    
    /**
     * Each check helper logs and returns false on failure; public operations run them in the order
     * disposed, ready, supported, and map each failure to its own result code.
     */
    private boolean checkNotDisposed() {
        if (isDisposed()) {
            Log.e(TAG, "Object was disposed of, so it cannot be used.");
            return false;
        }
        return true;
    }
    
    private boolean checkReady() {
        if (!isReady()) {
            Log.e(TAG, "Object is not ready.");
            return false;
        }
        return true;
    }
    
    private boolean checkSupported() {
        if (!isSupported()) {
            Log.e(TAG, "In-app billing v%d is NOT supported on the device", API_VERSION);
            return false;
        }
        return true;
    }
    
    private boolean checkSubscriptionsSupported() {
        if (!isSubscriptionsSupported()) {
            Log.e(IapService.TAG, "Subscriptions is NOT supported on the device");
            return false;
        }
        return true;
    }

    /**
     * Returns the instance holding the purchase slot, or null when no purchase is in flight.
     */
    public static IapService getActiveService() {
        return activeService;
    }
    
    /**
     * Consumes a purchase by token synchronously after the standard state checks; a
     * RemoteException becomes IAP_REMOTE_EXCEPTION carrying the exception message.
     */
    public IapResult consumePurchase(String purchaseToken) {
        if (!checkNotDisposed()) {
            return new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
        }
        
        if (!checkReady()) {
            return new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
        }

        if (!checkSupported()) {
            return new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
        }

        String packageName = Foundation.getPackageName();

        Log.d(TAG, "consuming the purchase with token: " + purchaseToken);

        try {
            // The service's response code is returned unchanged.
            final int response = billingService.consumePurchase(API_VERSION, packageName, purchaseToken);
            final IapResult result = new IapResult(response);
            
            if (response == IapResult.IAP_OK) {
                Log.d(TAG, "the purchase with token '$s' has been successfully consumed");
            }
            else{
                Log.e(TAG, "failed to consume the purchase (%s): %s", purchaseToken, result.toString());
            }
            
            return result;
        } 
        catch (RemoteException e) {
            String msg = String.format(Locale.ENGLISH, "failed to consume the purchase (%s): %s", purchaseToken, e.getLocalizedMessage());
            IapResult result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, msg);
            Log.e(TAG, result.toString());
            e.printStackTrace();
            return result;
        }
    }
    
    /**
     * Marks the object disposed and releases the connection, and repeated calls return at once.
     * Setting STATE_DISPOSED first makes a later onServiceConnected return without touching
     * billingService. subscriptionSkus and the static purchase slot are left as they are.
     */
    public void dispose() {
      if (state == STATE_DISPOSED) {
        return;
      }
      
      state = STATE_DISPOSED;
      Log.d(TAG, "Disposing.");
      
      // release connection stuff
      
      if (serviceConnection != null) {
        Log.d(TAG, "Unbinding from service.");
        Context context = Foundation.getApplicationContext();
        // Unbinding needs the application context; if none is available, the connection reference
        // is still dropped below.
        if (context != null) {
          context.unbindService(serviceConnection);
        }
      }
      
      billingService = null;
      serviceConnection = null;
      
      billingSupported = false;
      subscriptionsSupported = false;
    }
    
    /**
     * Returns a copy of the subscription id set as a list, in the set's iteration order, or null
     * before start; changing the list does not affect this object.
     */
    @Nullable
    public ArrayList<String> getSubscriptionIds() {
      if (subscriptionSkus == null) {
        return null;
      }
      return new ArrayList<String>(subscriptionSkus);
    }
    
    /**
     * Handles the result of the purchase activity launched by purchaseProduct. It returns false
     * and touches nothing when the request code is not the pending one. Otherwise it frees the
     * purchase slot, reports exactly one IapResult to the stored callback and returns true.
     */
    public boolean handleActivityResult(int in_request_code, int resultCode, @Nullable Intent data) {
      if (in_request_code != requestCode) {
        return false;
      }
      
      if (data == null) {
        releaseActive();
        IapResult result = new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION, "IapActivity did not return data");
        Log.e(IapService.TAG, result.toString());
        actionCallback.onResult(result);
        return true;
      }
      
      int responseCode = getResponseCode(data);
      String purchaseData = data.getStringExtra(IapService.KEY_INAPP_PURCHASE_DATA);
      String dataSignature = data.getStringExtra(IapService.KEY_INAPP_DATA_SIGNATURE);
      
      // Success needs both Activity.RESULT_OK and an OK billing code, and a missing code in the
      // Intent counts as OK through getResponseCode.
      if (resultCode == Activity.RESULT_OK && responseCode == IapResult.IAP_OK) {
        Log.d(IapService.TAG, "IapActivity returns successful purchase. Purchase data: %s Signature: %s", purchaseData, dataSignature);
        
        if (purchaseData == null || dataSignature == null) {
          releaseActive();
          IapResult result = new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION, "failed to purchase, because purchaseData and/or dataSignature is null");
          Log.e(IapService.TAG, result.toString());
          actionCallback.onResult(result);
          return true;
        }
        
        // The product id is taken from the returned purchase data, so the signature is checked
        // against the product that was actually returned.
        PurchaseData pd = new PurchaseData(purchaseData, dataSignature);
        String sku = pd.getProductId();
        
        if (!IapSecurity.verifyPurchase(sku, purchaseData, dataSignature)) {
          releaseActive();
          IapResult result = new IapResult(IapResult.IAP_VERIFICATION_FAILED, "failed to purchase. signature verification FAILED!");
          Log.e(IapService.TAG, result.toString());
          actionCallback.onResult(result);
          return true;
        }
        
        releaseActive();
        IapResult result = new IapResult(IapResult.IAP_OK, "Purchase successfully completed");
        // All returned extras are copied into the result, including the purchase data and
        // signature under KEY_INAPP_PURCHASE_DATA and KEY_INAPP_DATA_SIGNATURE.
        result.getExtras().putAll(data.getExtras());
        actionCallback.onResult(result);
      } 
      else if (resultCode == Activity.RESULT_OK) {
        releaseActive();
        IapResult result = new IapResult(responseCode);
        Log.d(IapService.TAG, "Result code was OK but in-app billing response was not OK: " + result.toString());
        actionCallback.onResult(result);
      } 
      else if (resultCode == Activity.RESULT_CANCELED) {
        releaseActive();
        IapResult result = new IapResult(IapResult.IAP_USER_CANCELED, "Cancelled by user");
        Log.d(IapService.TAG, result.toString());
        actionCallback.onResult(result);
      } 
      else {
        releaseActive();
        IapResult result = new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "Unknown response.");
        Log.e(IapService.TAG, result.toString());
        actionCallback.onResult(result);
      }
      
      return true;
    }
    
    public boolean isDisposed() {
        return state == STATE_DISPOSED;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }
    
    /**
     * True only for ids given to start as subscriptions; it is false before start.
     */
    public boolean isSubscription(String billing_product_id) {
      return subscriptionSkus != null && subscriptionSkus.contains(billing_product_id);
    }
    
    public boolean isSubscriptionsSupported() {
        return subscriptionsSupported;
    }
    
    public boolean isSupported() {
      return billingSupported;
    }
    
    /**
     * Starts an asynchronous purchase, and without a callback it returns at once after only a log.
     * Every other failure before launch is reported to the callback synchronously, and once the
     * slot is claimed each such failure releases it first. On success it stores the request code
     * and callback and launches IapActivity, whose result must come back through
     * handleActivityResult.
     */
    public void purchaseProduct(@NonNull String in_billing_product_type, @NonNull String in_billing_product_id, @Nullable String in_payload, @Nullable IapActionCallback in_callback) {
      if (in_callback == null) {
        Log.w(IapService.TAG, "quit from purchaseProduct because operation callback is not present");
        return;
      }
      
      if (!checkNotDisposed()) {
        in_callback.onResult(new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION));
        return;
      }
      
      if (!checkReady()) {
        in_callback.onResult(new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION));
        return;
      }
      
      if (!checkSupported()) {
        in_callback.onResult(new IapResult(IapResult.IAP_BILLING_UNAVAILABLE));
        return;
      }
      
      // Subscription support is checked only for the subscription type; other types need only
      // in-app support.
      if (in_billing_product_type.equalsIgnoreCase(ITEM_TYPE_SUBS)) {
        if (!checkSubscriptionsSupported()) {
          in_callback.onResult(new IapResult(IapResult.IAP_NOT_SUPPORTED_EXCEPTION, "Subscriptions is NOT available"));
          return;
        }
      }
      
      // The slot is claimed only after the state checks, so those rejections never hold it.
      if (!tryRegisterActive()) {
        in_callback.onResult(new IapResult(IapResult.IAP_BUSY, "Billing service is busy"));
        return;
      }
      
      final Context context = Foundation.getApplicationContext();
      Bundle purchase_intent_bundle;
      
      try {
        purchase_intent_bundle = billingService.getBuyIntent(API_VERSION, context.getPackageName(), in_billing_product_id, in_billing_product_type, in_payload);
      } 
      catch (RemoteException e) {
        releaseActive();
        String msg = "RemoteException while getting buy intent: " + e.getLocalizedMessage();
        IapResult result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, msg);
        Log.e(IapService.TAG, result.toString());
        e.printStackTrace();
        in_callback.onResult(result);
        return;
      }
      
      if (purchase_intent_bundle == null) {
        releaseActive();
        IapResult result = new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "Failed to make intent bundle");
        Log.e(IapService.TAG, result.toString());
        in_callback.onResult(result);
        return;
      }
      
      int responseCode = getResponseCodeFromBundle(purchase_intent_bundle);
      if (responseCode != IapResult.IAP_OK) {
        releaseActive();
        IapResult result = new IapResult(responseCode);
        Log.e(IapService.TAG, result.toString());
        in_callback.onResult(result);
        return;
      }
      
      // The buy PendingIntent is handed to IapActivity rather than started here.
      PendingIntent purchase_intent = purchase_intent_bundle.getParcelable(IapService.KEY_BUY_INTENT);
      if (purchase_intent == null) {
        releaseActive();
        IapResult result = new IapResult(IapResult.IAP_UNKNOWN_EXCEPTION, "failed to create Intent for purchasing");
        Log.e(IapService.TAG, result.toString());
        in_callback.onResult(result);
        return;
      }
      
      // requestCode and actionCallback are set only at this point, so a purchase that failed
      // earlier leaves the previous values in place.
      requestCode = Foundation.getNextRequestCode();
      actionCallback = in_callback;
      
      Intent intent = new Intent(context, IapActivity.class);
      intent.putExtra(IapActivity.KEY_REQUEST_CODE, requestCode);
      intent.putExtra(IapActivity.KEY_PENDING_INTENT, purchase_intent);
      
      Foundation.startActivity(intent);
    }

    /**
     * Fetches details for a mixed id list by splitting it with partitionSkus and querying each
     * type in turn into one list. The result code is the in-app call's code, and it is IAP_OK when
     * there are no in-app ids. Details are attached if either call succeeded: if the in-app call
     * fails but the subscription call is OK, the result carries the in-app error code along with a
     * DETAILS_LIST holding only the subscription details.
     */
    public IapResult requestProductsDetails(ArrayList<String> in_stores_product_ids) {
      if (!checkNotDisposed()) {
        return new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
      }
      
      if (!checkReady()) {
        return new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
      }
       
      if (!checkSupported()) {
        return new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
      }
      
      ArrayList<String> inapp_skus = new ArrayList<String>();
      ArrayList<String> subscription_skus = new ArrayList<String>();
      partitionSkus(in_stores_product_ids, inapp_skus, subscription_skus);
      
      // The initial capacity is only a size hint, since both fetchSkuDetails calls append to this
      // list.
      ArrayList<String> stores_products_details = new ArrayList<String>(in_stores_product_ids.size());
      int inapp_response = fetchSkuDetails(inapp_skus, ITEM_TYPE_INAPP, stores_products_details);
      int sub_response = fetchSkuDetails(subscription_skus, ITEM_TYPE_SUBS, stores_products_details);
      
      IapResult result = new IapResult(inapp_response);
      if (inapp_response == IapResult.IAP_OK || sub_response == IapResult.IAP_OK) {
        result.getExtras().putStringArrayList(KEY_DETAILS_LIST, stores_products_details);
      }
      
      return result;
    }
    
    /**
     * This single-type variant sends every id under the given type in one call without
     * partitioning, and attaches DETAILS_LIST only when the reply is OK and contains the list.
     */
    public IapResult requestProductsDetails(ArrayList<String> in_stores_product_ids, String in_billing_product_type) {
      if (!checkNotDisposed()) {
        return new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
      }
      
      if (!checkReady()) {
        return new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
      }
       
      if (!checkSupported()) {
        return new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
      }
      
      IapResult result;
      final Bundle querySkus = new Bundle();
      final Context context = Foundation.getApplicationContext();
      
      querySkus.putStringArrayList(KEY_ITEM_ID_LIST, in_stores_product_ids);
      
      try {
        final Bundle prod_details = billingService.getSkuDetails(API_VERSION, context.getPackageName(), in_billing_product_type, querySkus);
        
        int response = getResponseCodeFromBundle(prod_details);
        result = new IapResult(response);
        
        if (response == IapResult.IAP_OK && prod_details != null) {
          final ArrayList<String> responseList = prod_details.getStringArrayList(IapService.KEY_DETAILS_LIST);
          
          if (responseList == null) {
            result = new IapResult(IapResult.IAP_BAD_RESPONSE_EXCEPTION);
            Log.e(TAG, "failed to request products details: Bad response");
          } 
          else {
            result.getExtras().putStringArrayList(IapService.KEY_DETAILS_LIST, responseList);
            Log.d(IapService.TAG, "products details have been successfully received");
          }
        } 
        else {
          Log.e(TAG, "failed to request products details: " + result.toString());
        }
      } 
      catch (RemoteException e) {
        String msg = String.format(Locale.ENGLISH, "failed to get products details: %s", e.getLocalizedMessage());
        result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, msg);
        Log.e(TAG, result.toString());
        e.printStackTrace();
      }
      
      return result;
    }

    /**
     * Queries in-app purchases first and then subscription purchases.
     */
    public IapResult requestPurchasedItems() {
      return requestPurchasedItems(new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS});
    }
    
    /**
     * Gathers verified purchases for each requested type into three index-aligned lists and
     * attaches them to the result under the service's own keys. Types are queried in array order,
     * and the loop stops at the first failure. That failure's result is returned, with the lists
     * holding whatever the earlier types and pages produced.
     */
    public IapResult requestPurchasedItems(@Nullable String[] in_items_types) {
      if (!checkNotDisposed()) {
        return new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION);
      }
      
      if (!checkReady()) {
        return new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION);
      }

      if(!checkSupported()) {
        return new IapResult(IapResult.IAP_BILLING_UNAVAILABLE);
      }
      
      IapResult result = null;
      
      ArrayList<String> inapp_purchase_items = new ArrayList<String>();
      ArrayList<String> inapp_purchase_data_list = new ArrayList<String>();
      ArrayList<String> inapp_data_signature_list = new ArrayList<String>();
      
      
      for (String in_items_type : in_items_types) {
        result = fetchPurchases(in_items_type, inapp_purchase_items, inapp_purchase_data_list, inapp_data_signature_list);
        if (result != null)
          break;
      }
      
      // fetchPurchases returns null on success, so a null here means every type succeeded.
      if (result == null) {
        result = new IapResult(IapResult.IAP_OK);
      }
      
      Bundle extras = result.getExtras();
      extras.putStringArrayList(KEY_INAPP_PURCHASE_ITEM_LIST, inapp_purchase_items);
      extras.putStringArrayList(KEY_INAPP_PURCHASE_DATA_LIST, inapp_purchase_data_list);
      extras.putStringArrayList(KEY_INAPP_DATA_SIGNATURE_LIST, inapp_data_signature_list);
      
      return result;
    }
    
    /**
     * Binds to the billing service and reports setup through the callback, recording the ids in
     * notInApp as subscription products. Calls after disposal or during setup are rejected. A call
     * made when the object is already READY reports IAP_OK without binding again.
     */
    public void start(String[] notInApp, @Nullable IapActionCallback callback) {
      
      if (!checkNotDisposed()) {
        if (callback != null) {
          callback.onResult(new IapResult(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION));
        }
        return;
      }
      
      if (state == STATE_READY) {
        if (callback != null) {
          callback.onResult(new IapResult(IapResult.IAP_OK, "service already initialized"));
        }
        return;
      }
      
      if (state != STATE_NOT_STARTED) {
        Log.e(IapService.TAG, "start() method call is invalid for the object's current state");
        if (callback != null) {
          callback.onResult(new IapResult(IapResult.IAP_INVALID_OPERATION_EXCEPTION));
        }
        return;
      }
      
      final Context context = Foundation.getApplicationContext();
      serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
          Log.d(TAG, "Billing service disconnected.");
          billingService = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          // A connection that arrives after dispose is ignored, so it cannot revive a disposed
          // object.
          if (state == STATE_DISPOSED) {
            return;
          }
          
          Log.d(TAG, "Billing service connected.");
          billingService = IInAppBillingService.Stub.asInterface(service);
          String packageName = context.getPackageName();
          IapResult result = null;
          
          try {
            Log.d(TAG, "Checking for in-app billing v%d support.", API_VERSION);
            
            //check for in-app billing v.3 support
            int response = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != IapResult.IAP_OK) {
              String message = String.format(Locale.ENGLISH, "Error checking for billing v%d support.", API_VERSION);
              Log.e(TAG, message);
              result = new IapResult(response, message);
            } 
            else {
              
              // Subscription support is probed only after in-app support is confirmed, and a
              // failed probe still counts as a successful setup.
              billingSupported = true;
              Log.d(TAG, "In-app billing v%d supported for %s", API_VERSION, packageName);
              
              response = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
              if (response == IapResult.IAP_OK) {
                Log.d(TAG, "Subscriptions AVAILABLE.");
                subscriptionsSupported = true;

              } else {
                  Log.w(TAG, "Subscriptions is NOT AVAILABLE. Response code: " + response);
              }
              
              Log.d(TAG, "Setup successful");
              result = new IapResult(IapResult.IAP_OK, "Setup successful.");
            }
          }
          catch (RemoteException e) {
            String msg = String.format(Locale.ENGLISH, "RemoteException while setting up in-app billing: %s", e.getLocalizedMessage());
            Log.e(TAG, msg);
            e.printStackTrace();
            result = new IapResult(IapResult.IAP_REMOTE_EXCEPTION, msg);
          }
          
          // READY is set even when billing is unsupported or the call threw; callers tell these
          // cases apart through the result code and isSupported. The STATE_STARTING test keeps a
          // later reconnect from changing state.
          if (state == STATE_STARTING) {
            state = STATE_READY;
          }
            
          if (callback != null) {
              callback.onResult(result);
          }
        }
      };
      
      Log.d(TAG, "Starting in-app billing setup.");
      // STATE_STARTING is set before binding so that onServiceConnected can move the object to
      // READY.
      state = STATE_STARTING;
      billingSupported = false;
      subscriptionsSupported = false;
      
      // Duplicate ids collapse in the set, and notInApp must not be null because it is iterated.
      subscriptionSkus = new HashSet<String>();
      for (String notInAppSku : notInApp) {
        subscriptionSkus.add(notInAppSku);
      }

      // The bind Intent is limited to one package, so only that package's service can match it.
      Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      serviceIntent.setPackage("com.android.vending");
       
      
      // When nothing resolves, setup ends at once in READY with billing unsupported, so later
      // operations return IAP_BILLING_UNAVAILABLE instead of IAP_INVALID_OPERATION_EXCEPTION.
      List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
      if (!intentServices.isEmpty()) {
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        Log.e(TAG, "Billing service unavailable on the device.");
        state = STATE_READY;
        if (callback != null) {
          callback.onResult(new IapResult(IapResult.IAP_BILLING_UNAVAILABLE, "Billing service unavailable on the device."));
        }
      }
      
    }
}
