/*
 * Forwards in-app billing requests from the Unity side to an IapService and reports each outcome
 * back as a JSON string through sendUnityMessage. Each public request method takes a fresh request
 * id and returns it at once. Later it sends a message whose JSON holds that id, a result code and
 * message, and on success a data field, so the caller can match replies to requests. Product
 * details, purchased items and consumption are fetched on new background threads. Consume
 * callbacks are posted back through a MainThreadHandler. One lazily created instance owns the
 * service and a host listener that disposes the service when the host is destroyed.
 */
package com.velratec.iap.googleplay;

import android.content.Intent;
import android.os.Bundle;

import com.velratec.base.MainThreadHandler;
import com.velratec.base.UnityBridge;
import com.velratec.base.UnityHost;
import com.velratec.base.UnityHostListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapHelper extends UnityBridge
{
    public static final String TAG = "uxIapHelper";
    
    public static final String ON_STARTED = "OnStarted";
    public static final String ON_PRODUCTS_DETAILS_RESPONSE = "OnProductsDetailsResponse";
    public static final String ON_PURCHASED_ITEMS_RESPONSE = "OnPurchasedItemsResponse";
    public static final String ON_PURCHASING_RESPONSE = "OnPurchasingResponse";

    public static final String JSON_KEY_REQUEST_ID = "requestId";
    public static final String JSON_KEY_RESULT_CODE = "resultCode";
    public static final String JSON_KEY_RESULT_MESSAGE = "resultMessage";
    
    /**
     * The first call builds the helper, whose constructor creates the service and registers the
     * host listener. After dispose, the next call builds a fresh helper.
     */
    public static IapHelper getInstance() {
        if (instance == null)
            instance = new IapHelper();
        return instance;
    }

    /**
     * Clears the static instance first, so a later getInstance builds a new helper. Calling
     * dispose again finds instance null and does nothing.
     */
    public void dispose() {
        if (instance != null) {
            instance = null;

            UnityHost.getInstance().removeListener(listener);
            listener = null;

            service.dispose();
            service = null;
        }
    }

    /**
     * Buys an in-app item and then consumes it. The reply to Unity is sent only after the consume
     * attempt has finished, and it carries the id returned here.
     */
    public int purchaseConsumable(String productId, String developerPayload) {
        final int requestId = nextRequestId();
        UnityHost host = UnityHost.getInstance();
        service.purchaseProduct(IapService.ITEM_TYPE_INAPP, productId, developerPayload,
                host.getRootActivity(), host.getNextRequestCode(),
                new IapService.PurchaseProductCallback() {            
            @Override public void onResult(IapResult result) {
                JSONObject json;

                switch (result.getCode()) {
                // On success, the purchase token from the result extras is consumed on a
                // background thread, and the reply waits for that to complete.
                case IapResult.IAP_OK:
                    {
                        final PurchaseData data = new PurchaseData(result.getExtras());
                        consumePurchaseAsync(data.getPurchaseToken(),
                                new IapService.ActionCallback() {
                            @Override public void onResult(IapResult consumeResult) {
                                // the response reports the purchase result, not the consumption result
                                JSONObject json = null;
                                try {
                                    json = createResponseJson(requestId, result);
                                    json.put("data", data.toJson());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                sendUnityMessage(
                                        ON_PURCHASING_RESPONSE,
                                        json == null ? null : json.toString());
                            }
                        });
                    }
                    break;

                // An already-owned item is looked up among the purchased items and consumed. The
                // reply carries the original already-owned code and message, with no data field.
                case IapResult.IAP_ITEM_ALREADY_OWNED:
                    consumeByProductId(productId, new IapService.ActionCallback() {
                        @Override public void onResult(IapResult consumeResult) {
                            JSONObject json;
                            try {
                                json = createResponseJson(requestId, result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                json = null;
                            }
                            sendUnityMessage(
                                    ON_PURCHASING_RESPONSE,
                                    json == null ? null : json.toString());
                        }
                    });
                    break;

                // Every other code, cancellation included, is reported as it is, at once and
                // without data.
                default:
                    json = null;
                    try {
                        json = createResponseJson(requestId, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendUnityMessage(
                            ON_PURCHASING_RESPONSE,
                            json == null ? null : json.toString());
                    break;
                }
            }
        });

        return requestId;
    }

    /**
     * Uses the same item type as purchaseConsumable but never consumes. The data field is added
     * only when the result is IAP_OK.
     */
    public int purchaseNonConsumable(String productId, String developerPayload) {
        final int requestId = nextRequestId();
        UnityHost host = UnityHost.getInstance();
        service.purchaseProduct(IapService.ITEM_TYPE_INAPP, productId, developerPayload,
                host.getRootActivity(), host.getNextRequestCode(),
                new IapService.PurchaseProductCallback() {
            @Override public void onResult(IapResult result) {
                JSONObject json = null;
                try {
                    json = createResponseJson(requestId, result);
                    if (result.isSuccess()) {
                        PurchaseData data = new PurchaseData(result.getExtras());
                        json.put("data", data.toJson());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendUnityMessage(
                        ON_PURCHASING_RESPONSE,
                        json == null ? null : json.toString());
            }
        });

        return requestId;
    }

    public int requestProductsDetails(String[] productIds) {
        final int requestId = nextRequestId();
        final ArrayList<String> productIdList = new ArrayList<>();
        // The ids are copied into a new list before the thread starts, so the worker reads its own
        // list and not the caller's array.
        Collections.addAll(productIdList, productIds);

        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject json;
                // The blocking service call runs on this worker thread, and the reply is sent from
                // this thread as well.
                IapResult result = service.requestProductsDetails(productIdList);
                try {
                    json = createProductsDetailsJson(requestId, result);
                    sendUnityMessage(ON_PRODUCTS_DETAILS_RESPONSE, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If building the JSON fails, the message still goes out, through the overload
                    // without a JSON payload, so a reply for the request is still sent.
                    sendUnityMessage(ON_PRODUCTS_DETAILS_RESPONSE);
                }
            }
        }).start();
        return requestId;
    }

    public int requestPurchasedItems() {
        final int requestId = nextRequestId();
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject json;

                IapResult result = service.requestPurchasedItems();
                try {
                    json = createPurchasedItemsJson(requestId, result);
                    sendUnityMessage(ON_PURCHASED_ITEMS_RESPONSE, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendUnityMessage(ON_PURCHASED_ITEMS_RESPONSE);
                }
            }
        }).start();
        return requestId;
    }

    /**
     * Replies with the bare numeric result code as text, not JSON, and with no request id.
     */
    public void start() {
        service.start(new IapService.ActionCallback() {
            @Override public void onResult(IapResult result) {
                sendUnityMessage(ON_STARTED, String.valueOf(result.getCode()));
            }
        });
    }

    /**
     * Ids start at 0 and rise by one per request. The counter is static, so it keeps counting
     * across helper instances.
     */
    private int nextRequestId() {
        return requestIdCounter++;
    }

    private JSONObject createPurchasedItemsJson(int requestId, IapResult result)
            throws JSONException
    {
        JSONObject rootJson = createResponseJson(requestId, result);
        // Only the list under KEY_INAPP_PURCHASE_ITEM_LIST is sent, as plain strings in a JSON
        // array under data.
        if (result.isSuccess()) {
            Bundle extras = result.getExtras();
            ArrayList<String> dataList = extras.getStringArrayList(
                    IapService.KEY_INAPP_PURCHASE_ITEM_LIST);

            JSONArray json = new JSONArray();
            rootJson.put("data", json);
            for (int i = 0; i < dataList.size(); i++) {
                json.put(dataList.get(i));
            }
        }
        return rootJson;
    }

    private JSONObject createProductsDetailsJson(int requestId, IapResult result)
            throws JSONException
    {
        JSONObject rootJson = createResponseJson(requestId, result);
        if (result.isSuccess()) {
            Bundle extras = result.getExtras();
            ArrayList<String> productsDataList =
                    extras.getStringArrayList(IapService.KEY_DETAILS_LIST);

            JSONArray json = new JSONArray();
            rootJson.put("data", json);
            // A missing details list still gives an empty data array. Each entry is parsed into
            // ProductData and reduced with toShortJson.
            if (productsDataList != null) {
                for (String productDataString : productsDataList) {
                    ProductData productData = new ProductData(productDataString);
                    json.put(productData.toShortJson());
                }
            }
        }
        return rootJson;
    }

    /**
     * The common head of every JSON reply. For a code with no default text the message is null,
     * and JSONObject.put with a null value leaves that key out.
     */
    private JSONObject createResponseJson(int requestId, IapResult result)
            throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY_REQUEST_ID, requestId);
        json.put(JSON_KEY_RESULT_CODE, result.getCode());
        json.put(JSON_KEY_RESULT_MESSAGE, result.getMessage());

        return json;
    }

    /**
     * Runs the blocking consume on a new thread and posts the result through a handler created
     * here, on the calling thread. With a null callback the post is skipped.
     */
    private void consumePurchaseAsync(final String purchaseToken, IapService.ActionCallback callback)
    {
        final MainThreadHandler handler = new MainThreadHandler();
        new Thread(new Runnable() {
            @Override public void run() {
                final IapResult result = service.consumePurchase(purchaseToken);
                if (callback != null) {
                    handler.execute(new Runnable() {
                        @Override public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Finds the purchase token for productId and consumes it. The id is matched case-insensitively
     * in the item list, and the entry at the same index of the data list gives the token. Example:
     * for items [a, b] and productId "B", index 1 matches and purchaseDataList entry 1 supplies
     * the token. With no match, or if either list is missing, nothing is consumed and the callback
     * gets IAP_ITEM_NOT_OWNED.
     */
    private void consumeByProductId(final String productId, IapService.ActionCallback callback) {
        final MainThreadHandler handler = new MainThreadHandler();
        new Thread(new Runnable() {
            @Override public void run() {
                String purchaseToken = null;

                IapResult result = service.requestPurchasedItems();
                // The extras are read whatever the result code is. A result without the lists
                // falls through to the not-owned reply.
                Bundle extras = result.getExtras();
                ArrayList<String> productIds = extras.getStringArrayList(
                        IapService.KEY_INAPP_PURCHASE_ITEM_LIST);
                ArrayList<String> purchaseDataList = extras.getStringArrayList(
                        IapService.KEY_INAPP_PURCHASE_DATA_LIST);
                if (productIds != null && purchaseDataList != null) {
                    for (int i = 0; i < productIds.size(); i++) {
                        if (productId.equalsIgnoreCase(productIds.get(i)))
                        {
                            PurchaseData data = new PurchaseData(purchaseDataList.get(i));
                            purchaseToken = data.getPurchaseToken();
                            break;
                        }
                    }
                }

                if (purchaseToken != null) {
                    result = service.consumePurchase(purchaseToken);
                    if (callback != null) {
                        // A final copy is needed because result is reassigned, and the anonymous
                        // Runnable can only capture effectively final locals.
                        final IapResult finalResult = result;
                        handler.execute(new Runnable() {
                            @Override public void run() {
                                callback.onResult(finalResult);
                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        handler.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(
                                        new IapResult(IapResult.IAP_ITEM_NOT_OWNED));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * listener is already set here, because field initializers run before the constructor body.
     * The service gets the host's application context before any request can reach it.
     */
    private IapHelper() {
        UnityHost host = UnityHost.getInstance();
        service = new IapService();
        service.setApplicationContext(host.getApplicationContext());
        host.addListener(listener);
    }

    private UnityHostListener listener = new UnityHostListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

        }

        // Only host destruction is acted on. It disposes the service and leaves the helper and its
        // static instance in place.
        @Override
        public void onDestroy() {
            if (service != null)
                service.dispose();
        }
    };

    private static IapHelper instance;

    private IapService service;
    private static int requestIdCounter = 0;
}
