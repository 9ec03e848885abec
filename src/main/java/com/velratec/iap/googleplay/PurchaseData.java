/*
 * Wraps one purchase record as the raw JSON string plus its signature, and reads fields from it
 * lazily. toJson parses the string once, adds the signature under KEY_SIGNATURE, and caches the
 * object that the getters then query. The getters catch JSON errors and fall back to null or 0.
 */
package com.velratec.iap.googleplay;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {

    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_PRODUCT_ID = "productId";
    public static final String KEY_PURCHASE_TIME = "purchaseTime";
    public static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    public static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String KEY_PURCHASE_STATE = "purchaseState";
    public static final String KEY_AUTO_RENEWING = "autoRenewing";
    public static final String KEY_SIGNATURE = "signature";

    // Purchase states
    public static final int STATE_PURCHASED = 0;
    public static final int STATE_CANCELLED = 1;
    public static final int STATE_REFUNDED  = 2;

    private final String purchaseData;

    private final String signature;

    /**
     * Built on the first toJson call. purchaseData and signature are final, so the cache never
     * goes stale.
     */
    private JSONObject cachedJson;

    /**
     * Reads the data and signature from the bundle under IapService's KEY_INAPP_PURCHASE_DATA and
     * KEY_INAPP_DATA_SIGNATURE keys. Either may come back null.
     */
    public PurchaseData(Bundle bundle) {
        purchaseData = bundle.getString(IapService.KEY_INAPP_PURCHASE_DATA);
        signature = bundle.getString(IapService.KEY_INAPP_DATA_SIGNATURE);
    }

    /**
     * Without a signature, toJson adds no signature key.
     */
    public PurchaseData(String purchaseData) {
        this(purchaseData, null);
    }

    public PurchaseData(String purchaseData, String signature) {
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    private String getJsonString(String key) {
        String valueStr = null;

        try {
            // A missing key or unparsable purchaseData is caught here and yields null.
            valueStr = toJson().getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return valueStr;
    }

    private int getJsonInt(String key) {
        int value = 0;

        try {
            // Any JSON error, including a missing key, yields 0.
            value = toJson().getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getProductId() {
        return getJsonString(KEY_PRODUCT_ID);
    }

    public int getPurchaseState() {
        return getJsonInt(KEY_PURCHASE_STATE);
    }

    public String getPurchaseToken() {
        return getJsonString(KEY_PURCHASE_TOKEN);
    }

    public String getSignature() {
        return signature;
    }

    public JSONObject toJson() throws JSONException {
        if (null == cachedJson) {
            // If purchaseData does not parse, the exception propagates and cachedJson stays null,
            // so the next call parses again.
            cachedJson = new JSONObject(purchaseData);
            if (null != signature) {
                // The signature is written into the cached object, so the toJson output holds both
                // the purchase fields and the signature.
                cachedJson.put(KEY_SIGNATURE, signature);
            }
        }

        return cachedJson;
    }
}
