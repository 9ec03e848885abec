package org.galvivo.iap.googleplay;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductData {

    public final static String JSON_KEY_CURRENCY_CODE = "price_currency_code";
    public final static String JSON_KEY_CURRENCY_SYMBOL = "price_currency_symbol";
    public final static String JSON_KEY_DESCRIPTION = "description";
    public final static String JSON_KEY_PRICE_VALUE = "price_amount_micros";
    public final static String JSON_KEY_PRODUCT_ID = "productId";
    public final static String JSON_KEY_PRODUCT_PRICE = "price";
    public final static String JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE = "introductoryPrice";
    public final static String JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";
    public final static String JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_PERIOD = "introductoryPricePeriod";
    public final static String JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_VALUE = "introductoryPriceAmountMicros";
    public final static String JSON_KEY_SUBSCRIPTION_PERIOD = "subscriptionPeriod";
    public final static String JSON_KEY_SUBSCRIPTION_TRIAL_PERIOD = "freeTrialPeriod";
    public final static String JSON_KEY_TITLE = "title";
    public final static String JSON_KEY_PRODUCT_TYPE = "type";

    public final static String TAG = "HiveProductData";

    private String currencyCode = null;
    private String currencySymbol = null;
    private String description = null;
    private String freeTrialPeriod = null;
    private String introductoryPrice = null;
    private String introductoryPriceAmountMicros = null;
    private String introductoryPriceCycles = null;
    private String introductoryPricePeriod = null;
    private JSONObject json;
    private String price = null;
    private Double priceValue = 0.0d;
    private String sku = null;
    private String subscriptionPeriod = null;
    private String title = null;
    private String type = null;

    public ProductData(@NonNull String productDataStr) {
        JSONObject data = null;
        try {

            data = new JSONObject(productDataStr);
            this.sku = data.getString(JSON_KEY_PRODUCT_ID);
            this.price = data.getString(JSON_KEY_PRODUCT_PRICE);
            this.title = data.optString(JSON_KEY_TITLE);
            this.description = data.optString(JSON_KEY_DESCRIPTION);
            this.currencyCode = data.getString(JSON_KEY_CURRENCY_CODE);
            // micros to currency units
            this.priceValue = data.getDouble(JSON_KEY_PRICE_VALUE) / 1000000.0d;

            if (this.currencyCode != null) {
                currencySymbol = Currency.getInstance(currencyCode).getSymbol();
                data.put(JSON_KEY_CURRENCY_SYMBOL, currencySymbol);
            }

            this.type = data.optString(JSON_KEY_PRODUCT_TYPE);
            if (this.type == null || this.type.isEmpty()) {
                this.type = IapService.ITEM_TYPE_INAPP;
                data.put(JSON_KEY_PRODUCT_TYPE, type);
            }

            if (isSubscription()) {
                this.subscriptionPeriod = data.optString(JSON_KEY_SUBSCRIPTION_PERIOD);
                this.freeTrialPeriod = data.optString(JSON_KEY_SUBSCRIPTION_TRIAL_PERIOD);

                this.introductoryPrice = data.optString(JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE);
                this.introductoryPriceAmountMicros = data.optString(JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_VALUE);
                this.introductoryPricePeriod = data.optString(JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_PERIOD);
                this.introductoryPriceCycles = data.optString(JSON_KEY_SUBSCRIPTION_INTRODUCTORY_PRICE_CYCLES);


            }

            this.json = data;
        } catch (JSONException ex) {
            Log.e(TAG, "an error has occurred when parsing the product data: " + productDataStr);
            ex.printStackTrace();
        }
    }

    @NonNull
    public String getCurrencyCode() {
        return this.currencyCode;
    }

    @NonNull
    public String getCurrencySymbol() {
        return this.currencySymbol;
    }

    @Nullable
    public String getDescription() {
        return this.description;
    }

    @NonNull
    public String getPrice() {
        return this.price;
    }

    public Double getPriceValue() {
        return this.priceValue;
    }

    @NonNull
    public String getSku() {
        return this.sku;
    }

    @Nullable
    public String getTitle() {
        return this.title;
    }

    public boolean isSubscription() {
        return IapService.ITEM_TYPE_SUBS.equals(this.type);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        return this.json;
    }

    @NonNull
    public JSONObject toShortJson() throws JSONException {
        JSONObject shortJson = new JSONObject();
        shortJson.put(JSON_KEY_PRODUCT_ID, this.sku);
        shortJson.put(JSON_KEY_PRODUCT_PRICE, this.price);
        shortJson.put(JSON_KEY_PRODUCT_TYPE, this.type);
        shortJson.put(JSON_KEY_PRICE_VALUE, this.priceValue);

        if (currencyCode != null) {
            shortJson.put(JSON_KEY_CURRENCY_CODE, this.currencyCode);
        }

        if (currencySymbol != null) {
            shortJson.put(JSON_KEY_CURRENCY_SYMBOL, this.currencySymbol);
        }

        return shortJson;
    }
}
