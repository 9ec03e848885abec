package org.galvivo.iap.googleplay;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {

    public static final String KEY_AUTO_RENEWING = "autoRenewing";
    public static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_PRODUCT_ID = "productId";
    public static final String KEY_PURCHASE_DATA = "purchaseData";
    public static final String KEY_PURCHASE_STATE = "purchaseState";
    public static final String KEY_PURCHASE_TIME = "purchaseTime";
    public static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    public static final String KEY_SIGNATURE = "signature";
    public static final int STATE_PURCHASED = 0;
    public static final int STATE_CANCELLED = 1;
    public static final int STATE_REFUNDED = 2;
    private JSONObject purchaseDataJson;
    private final String purchaseDataString;
    private final String purchaseSignature;

    public PurchaseData(@NonNull Bundle bundle) {
        this.purchaseDataString = bundle.getString(IapService.KEY_INAPP_PURCHASE_DATA);
        this.purchaseSignature = bundle.getString(IapService.KEY_INAPP_DATA_SIGNATURE);
    }

    public PurchaseData(@NonNull String purchaseDataStr) {
        this(purchaseDataStr, null);
    }

    public PurchaseData(@NonNull String purchaseDataStr, @Nullable String purchaseSgn) {
        this.purchaseDataString = purchaseDataStr;
        this.purchaseSignature = purchaseSgn;
    }

    public static PurchaseData CreateInactiveSubscriptionData(String productId, String purchaseTime) {
        PurchaseData data = new PurchaseData("{\"productId\":\"" + productId + "\"," +
                "\"orderId\":\"\"," +
                "\"purchaseTime\":\"" + purchaseTime + "\"," +
                "\"purchaseState\":" + STATE_CANCELLED + "," +
                "\"purchaseToken\":\"\"," +
                "\"autoRenewing\":false}");
        return data;
    }

    private String getPurchaseDataString(String name) {
        try {
            return getPurchaseDataJson().getString(name);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private int getPurchaseDataInt(String name) {
        try {
            return getPurchaseDataJson().getInt(name);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    @NonNull
    public String getProductId() {
        return getPurchaseDataString(KEY_PRODUCT_ID);
    }

    @NonNull
    public String getPurchaseData() {
        return this.purchaseDataString;
    }

    @NonNull
    public JSONObject getPurchaseDataJson() throws JSONException {
        if (this.purchaseDataJson == null) {
            this.purchaseDataJson = new JSONObject(this.purchaseDataString);
            if (this.purchaseSignature != null) {
                this.purchaseDataJson.put(KEY_SIGNATURE, this.purchaseSignature);
            }
        }
        return this.purchaseDataJson;
    }

    public int getPurchaseState() {
        return getPurchaseDataInt(KEY_PURCHASE_STATE);
    }

    public String getPurchaseTime() {
        return getPurchaseDataString(KEY_PURCHASE_TIME);
    }

    @NonNull
    public String getPurchaseToken() {
        return getPurchaseDataString(KEY_PURCHASE_TOKEN);
    }

    @Nullable
    public String getSignature() {
        return this.purchaseSignature;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (this.purchaseDataString != null) {
            json.put(KEY_PURCHASE_DATA, this.purchaseDataString);
        }
        if (this.purchaseSignature != null) {
            json.put(KEY_SIGNATURE, this.purchaseSignature);
        }

        json.put(KEY_ORDER_ID, getPurchaseDataJson().getString(KEY_ORDER_ID));

        return json;
    }

    @NonNull
    public JSONObject toShortJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject purchaseJson = getPurchaseDataJson();

        json.put(KEY_PRODUCT_ID, purchaseJson.getString(KEY_PRODUCT_ID));
        json.put(KEY_ORDER_ID, purchaseJson.getString(KEY_ORDER_ID));
        json.put(KEY_PURCHASE_TIME, purchaseJson.getLong(KEY_PURCHASE_TIME));
        json.put(KEY_PURCHASE_STATE, purchaseJson.getInt(KEY_PURCHASE_STATE));
        json.put(KEY_PURCHASE_TOKEN, purchaseJson.getString(KEY_PURCHASE_TOKEN));
        json.put(KEY_AUTO_RENEWING, purchaseJson.optBoolean(KEY_AUTO_RENEWING, false));

        return json;
    }
}
