/*
 * Connects Unity-facing calls to one shared IapService. Each public request takes a fresh id and
 * calls the service, often on a new worker thread. The IapResult becomes a JSON object with
 * requestId, resultCode, resultMessage and, where present, data, and the string is posted through
 * UnityThreadHandler to the listener or the subscriptions callback. start must run first, because
 * the other calls use service without a null check. Subscription purchase times are kept in a
 * SharedPreferences file named after the package plus ".subscriptions", so notifySubscriptions can
 * still list subscriptions the store no longer reports.
 */
package org.galvivo.iap.googleplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;

import org.galvivo.foundation.ActivityLifecycleListener;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.Log;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IapHelper {

    public static final String TAG = "HiveIapHelper";

    /**
     * Null until start and again after dispose. Worker threads started by the request methods read
     * it.
     */
    private static IapService service;

    /**
     * Ids begin at 1, so the -1 that refreshSubscriptionPurchases sends never matches a caller's
     * request.
     */
    private static int requestCounter = 0;
    private static IapHelperListener listener = null;
    /**
     * Receives (requestId, json) from notifySubscriptions, both for explicit updates and for the
     * -1 refreshes.
     */
    private static AndroidCallbackProxy2<Integer, String> subscriptionsChangedCallback = null;

    /**
     * Only onDestroy acts. It disposes the service but leaves the field set, and start later sees
     * isDisposed and replaces it.
     */
    private static ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
        @Override
        public void onCreate() {
        }
        @Override
        public void onDestroy() {
            if (service != null)
                service.dispose();
        }
        @Override
        public void onPause() {
        }
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        }
        @Override
        public void onResume() {
        }
        @Override
        public void onStart() {
        }
        @Override
        public void onStop() {
        }
    };

    public final static String JSON_KEY_REQUEST_ID = "requestId";
    public final static String JSON_KEY_RESULT_CODE = "resultCode";
    public final static String JSON_KEY_RESULT_MESSAGE = "resultMessage";
    public final static String JSON_KEY_DATA = "data";

    private IapHelper() {
    }

    /**
     * Pre-increment, so the first call returns 1 and each later call returns one more than the
     * last.
     */
    private static int nextRequestId() {
        return ++requestCounter;
    }

    @NonNull
    private static JSONObject createResponseJson(int requestId, @NonNull IapResult result) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY_REQUEST_ID, requestId);
        json.put(JSON_KEY_RESULT_CODE, result.getCode());
        json.put(JSON_KEY_RESULT_MESSAGE, result.getMessage());
        return json;
    }

    /**
     * If createResponseJson throws, j stays null and the listener receives a null string. If only
     * adding the data throws, the object goes out without a data key.
     */
    private static void notifyPurchaseItemResult(final int requestId, @NonNull final IapResult result, @Nullable final PurchaseData purchaseData) {
        JSONObject j = null;
        try {
            j = createResponseJson(requestId, result);
            if (purchaseData != null)
                j.put(JSON_KEY_DATA, purchaseData.toJson());
        } catch (JSONException exception) {
            Log.e(TAG, "failed to send purchased consumable item to Unity: " + result.toString());
            exception.printStackTrace();
        }
        if (listener != null) {
            final String json = j != null ? j.toString() : null;
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseItemResult(requestId, json);
                }
            });
        }
    }

    /**
     * Runs on the caller's thread and sends requestId -1, marking an update that no caller
     * requested.
     */
    private static void refreshSubscriptionPurchases() {
        notifySubscriptions(-1, service.requestPurchasedItems(new String[]{ IapService.ITEM_TYPE_SUBS }));
    }

    /**
     * On success, data holds the item list strings and is an empty array when the bundle has no
     * list. On failure there is no data key.
     */
    private static void notifyPurchasedItems(final int requestId, @NonNull IapResult result) {
        JSONObject j = null;
        try {
            j = createResponseJson(requestId, result);
            if (result.isSuccess()) {
                ArrayList<String> items = result.getExtras().getStringArrayList(IapService.KEY_INAPP_PURCHASE_ITEM_LIST);
                JSONArray data = new JSONArray();
                j.put(JSON_KEY_DATA, data);
                if (items != null)
                    for (String i : items)
                        data.put(i);
                // This runs on the same thread before the item list is posted, so the
                // subscriptions callback is queued ahead of onPurchasedItemsReceived.
                refreshSubscriptionPurchases();
            }
        } catch (JSONException exception) {
            Log.e(TAG, "failed to send purchased items to Unity: " + result.toString());
            exception.printStackTrace();
        }
        if (listener != null) {
            final String json = j != null ? j.toString() : null;
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasedItemsReceived(requestId, json);
                }
            });
        }
    }

    /**
     * Merges the subscriptions the store reports with ones recorded locally, and posts to
     * subscriptionsChangedCallback rather than to the listener.
     */
    private static void notifySubscriptions(final int requestId, @NonNull IapResult result) {
        JSONObject j = null;
        try {
            j = createResponseJson(requestId, result);
            JSONArray data = new JSONArray();
            j.put(JSON_KEY_DATA, data);
            // Each id found among the reported purchases is removed from this list, so whatever is
            // left are configured ids the store did not report.
            ArrayList<String> issuedSkus = service.getSubscriptionIds();
            if (result.isSuccess()) {
                Bundle extras = result.getExtras();
                ArrayList<String> purchaseDataList = extras.getStringArrayList(IapService.KEY_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = extras.getStringArrayList(IapService.KEY_INAPP_DATA_SIGNATURE_LIST);
                // On success the purchase data list must be present. The signature list is read at
                // the same index, so the two lists run in parallel.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatures != null ? signatures.get(i) : null;
                    PurchaseData purchase = new PurchaseData(purchaseData, signature);
                    data.put(purchase.toShortJson());
                    issuedSkus.remove(purchase.getProductId());
                }
            }
            // Subscriptions no longer reported as purchased are listed as inactive using the stored purchase time
            if (issuedSkus.size() > 0) {
                // The same preferences file that purchaseSubscription writes to.
                SharedPreferences prefs = Foundation.getApplicationContext().getSharedPreferences(Foundation.getPackageName() + ".subscriptions", Context.MODE_PRIVATE);
                for (String s : issuedSkus) {
                    // The key is the id followed by "_purchaseTime", matching the key written
                    // after a successful subscription purchase.
                    String purchaseTime = prefs.getString(s + "_purchaseTime", null);
                    // Ids with no stored time were never bought here and are left out of the data
                    // array.
                    if (purchaseTime != null && !purchaseTime.isEmpty())
                        data.put(PurchaseData.CreateInactiveSubscriptionData(s, purchaseTime).toShortJson());
                }
            }
        } catch (JSONException exception) {
            Log.e(TAG, "failed to send subscriptions to Unity: " + result.toString());
            exception.printStackTrace();
        }
        // Posted whether or not a listener is set.
        final String json = j != null ? j.toString() : null;
        UnityThreadHandler.post(subscriptionsChangedCallback, requestId, json);
    }

    /**
     * Each details string is parsed by ProductData and reduced to its short JSON form. For the
     * "Empty request" result the extras hold no list, so data is an empty array.
     */
    private static void notifyProductsDetails(final int requestId, @NonNull IapResult result) {
        JSONObject j = null;
        try {
            j = createResponseJson(requestId, result);
            if (result.isSuccess()) {
                ArrayList<String> items = result.getExtras().getStringArrayList(IapService.KEY_DETAILS_LIST);
                JSONArray data = new JSONArray();
                j.put(JSON_KEY_DATA, data);
                if (items != null)
                    for (String json : items) {
                        data.put(new ProductData(json).toShortJson());
                    }
            }
        } catch (JSONException exception) {
            Log.e(TAG, "failed to send products details to Unity: " + result.toString());
            exception.printStackTrace();
        }
        if (listener != null) {
            final String json = j != null ? j.toString() : null;
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProductsDetailsReceived(requestId, json);
                }
            });
        }
    }

    /**
     * Consumes on a new thread and delivers the outcome on the Unity thread. With a null callback
     * the outcome is dropped.
     */
    private static void consumePurchaseAsync(@NonNull final String purchaseToken, @Nullable final IapActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IapResult result = service.consumePurchase(purchaseToken);
                if (callback != null)
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
            }
        }).start();
    }

    /**
     * Finds the purchase token by querying owned items and taking the first case-insensitive sku
     * match. When either list is missing or no sku matches, the callback gets IAP_ITEM_NOT_OWNED
     * without any consume call.
     */
    private static void consumePurchaseBySku(@NonNull final String sku, @Nullable final IapActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = service.requestPurchasedItems().getExtras();
                ArrayList<String> skuList = bundle.getStringArrayList(IapService.KEY_INAPP_PURCHASE_ITEM_LIST);
                ArrayList<String> dataList = bundle.getStringArrayList(IapService.KEY_INAPP_PURCHASE_DATA_LIST);
                String purchaseToken = null;
                if (skuList != null && dataList != null)
                    for (int i = 0; i < skuList.size(); ++i)
                        if (sku.equalsIgnoreCase(skuList.get(i))) {
                            purchaseToken = new PurchaseData(dataList.get(i)).getPurchaseToken();
                            break;
                        }
                if (purchaseToken != null) {
                    final IapResult result = service.consumePurchase(purchaseToken);
                    if (callback != null)
                        UnityThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(result);
                            }
                        });
                } else if (callback != null)
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new IapResult(IapResult.IAP_ITEM_NOT_OWNED));
                        }
                    });
            }
        }).start();
    }

    /**
     * Does nothing once service is null. The listener and subscriptions callback are kept for the
     * next start.
     */
    public static void dispose() {
        if (service != null) {
            Foundation.removeActivityLifecycleListener(lifecycleListener);
            service.dispose();
            service = null;
        }
    }

    @Nullable
    public static IapHelperListener getListener() {
        return listener;
    }

    /**
     * Returns the id at once, and the outcome arrives later through onPurchaseItemResult. On
     * IAP_OK the report waits until the consume has finished and carries the purchase result and
     * data; the consume outcome itself is not passed on.
     */
    public static int purchaseConsumable(@NonNull final String sku, @Nullable String developerPayload) {
        final int requestId = nextRequestId();
        service.purchaseProduct(IapService.ITEM_TYPE_INAPP, sku, developerPayload, new IapActionCallback() {
            @Override
            public void onResult(final IapResult result) {
                switch (result.getCode()) {
                    case IapResult.IAP_OK:
                        final PurchaseData purchase = new PurchaseData(result.getExtras());
                        consumePurchaseAsync(purchase.getPurchaseToken(), new IapActionCallback() {
                            @Override
                            public void onResult(IapResult consumeResult) {
                                notifyPurchaseItemResult(requestId, result, purchase);
                            }
                        });
                        break;
                    // An already owned item is consumed before the failure is reported
                    case IapResult.IAP_ITEM_ALREADY_OWNED:
                        // Whatever the consume outcome, the listener then gets the original
                        // IAP_ITEM_ALREADY_OWNED result with no data.
                        consumePurchaseBySku(sku, new IapActionCallback() {
                            @Override
                            public void onResult(IapResult consumeResult) {
                                notifyPurchaseItemResult(requestId, result, null);
                            }
                        });
                        break;
                    default:
                        notifyPurchaseItemResult(requestId, result, null);
                }
            }
        });
        return requestId;
    }

    /**
     * Uses the same in-app item type as purchaseConsumable but never consumes, so the item stays
     * owned.
     */
    public static int purchaseNonConsumable(@NonNull final String sku, @Nullable String developerPayload) {
        final int requestId = nextRequestId();
        service.purchaseProduct(IapService.ITEM_TYPE_INAPP, sku, developerPayload, new IapActionCallback() {
            @Override
            public void onResult(IapResult result) {
                JSONObject j = null;
                try {
                    j = createResponseJson(requestId, result);
                    if (result.isSuccess()) {
                        PurchaseData purchase = new PurchaseData(result.getExtras());
                        j.put(JSON_KEY_DATA, purchase.toJson());
                    }
                } catch (JSONException exception) {
                    Log.e(TAG, "failed to send purchased non-consumable item to Unity: " + result.toString());
                    exception.printStackTrace();
                }
                if (listener != null) {
                    final String json = j != null ? j.toString() : null;
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseItemResult(requestId, json);
                        }
                    });
                }
            }
        });
        return requestId;
    }

    /**
     * On success, records the purchase time before anything else. It then refreshes subscriptions
     * and only after that posts the purchase result.
     */
    public static int purchaseSubscription(@NonNull String sku, @Nullable String developerPayload) {
        final int requestId = nextRequestId();
        Log.d(TAG, "purchaseSubscription '%s', payload: '%s'", sku, developerPayload);
        service.purchaseProduct(IapService.ITEM_TYPE_SUBS, sku, developerPayload, new IapActionCallback() {
            @Override
            public void onResult(IapResult result) {
                JSONObject resp = null;
                try {
                    resp = createResponseJson(requestId, result);
                    if (result.isSuccess()) {
                        PurchaseData purchase = new PurchaseData(result.getExtras());
                        resp.put(JSON_KEY_DATA, purchase.toJson());

                        SharedPreferences prefs = Foundation.getApplicationContext().getSharedPreferences(Foundation.getPackageName() + ".subscriptions", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(purchase.getProductId() + "_purchaseTime", purchase.getPurchaseTime());
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the refresh below already sees the new time.
                        editor.apply();
                    }
                } catch (JSONException exception) {
                    Log.e(TAG, "failed to send purchased subscription item to Unity: " + result.toString());
                    exception.printStackTrace();
                }
                // Runs whether or not the purchase succeeded, so the subscriptions callback is
                // queued before onPurchaseItemResult.
                refreshSubscriptionPurchases();
                if (listener != null) {
                    final String json = resp != null ? resp.toString() : null;
                    UnityThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseItemResult(requestId, json);
                        }
                    });
                }
            }
        });
        return requestId;
    }

    /**
     * A null or empty array skips the service. It is answered on the caller's thread with IAP_OK
     * and the message "Empty request", still posted through UnityThreadHandler.
     */
    public static int requestProductsDetails(@Nullable String[] skus) {
        final int requestId = nextRequestId();
        if (skus != null && skus.length != 0) {
            final ArrayList<String> skuList = new ArrayList<String>();
            // The array is copied into a list before the worker thread starts, so the thread works
            // from that list.
            Collections.addAll(skuList, skus);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    IapResult result = service.requestProductsDetails(skuList);
                    notifyProductsDetails(requestId, result);
                }
            }).start();
        } else {
            IapResult result = new IapResult(IapResult.IAP_OK, "Empty request");
            Log.d(TAG, result.toString());
            notifyProductsDetails(requestId, result);
        }
        return requestId;
    }

    public static int requestPurchasedItems() {
        final int requestId = nextRequestId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Called with no type argument, unlike the subscription queries, and its result
                // goes to onPurchasedItemsReceived.
                IapResult result = service.requestPurchasedItems();
                notifyPurchasedItems(requestId, result);
            }
        }).start();
        return requestId;
    }

    public static void setListener(@Nullable IapHelperListener listener) {
        IapHelper.listener = listener;
    }

    public static void setSubscriptionsChangedCallback(@Nullable AndroidCallbackProxy2<Integer, String> callback) {
        IapHelper.subscriptionsChangedCallback = callback;
    }

    /**
     * Does nothing while a live service exists. onStarted is called directly in the service
     * callback rather than posted, and on success updateSubscriptions runs with an id the caller
     * never sees.
     */
    public static void start(String[] subscriptionIds) {
        // A service that the host's onDestroy disposed is let go, so the game can start anew
        if (service != null && service.isDisposed())
            dispose();
        if (service == null) {
            // Registered before the service is created, so a later onDestroy of the host reaches
            // the new service.
            Foundation.addActivityLifecycleListener(lifecycleListener);
            service = new IapService();
            service.start(subscriptionIds, new IapActionCallback() {
                @Override
                public void onResult(IapResult result) {
                    if (listener != null)
                        listener.onStarted(result.getCode());
                    if (result.isSuccess())
                        updateSubscriptions();
                }
            });
        }
    }

    /**
     * Queries only subscription purchases on a new thread and returns the id that the
     * subscriptions callback will carry.
     */
    public static int updateSubscriptions() {
        final int requestId = nextRequestId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IapResult result = service.requestPurchasedItems(new String[]{ IapService.ITEM_TYPE_SUBS });
                notifySubscriptions(requestId, result);
            }
        }).start();
        return requestId;
    }
}
