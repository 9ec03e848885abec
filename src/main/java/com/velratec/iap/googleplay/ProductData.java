/*
 * Parses one product-details JSON string into fields. It can render a three-key summary of id,
 * price and type, or hand back the parsed object itself.
 */
package com.velratec.iap.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductData {

    public static final String TAG = "uxProductData";

    public static final String JSON_KEY_PRODUCT_ID          = "productId";
    public static final String JSON_KEY_PRODUCT_PRICE       = "price";
    public static final String JSON_KEY_PRODUCT_TYPE        = "type";

    private String sku = null;
    private String type = null;
    private String price = null;
    private String title = null;
    private String description = null;
    private String priceCurrencyCode = null;
    private Double priceAmount = 0.0;
    private JSONObject json = null;

    public ProductData(String jsonString) {
        try {
            JSONObject detailJson = new JSONObject(jsonString);

            // productId and price are required. If either is missing, the JSONException handler
            // runs, every field not yet assigned keeps its initial value, and json stays null.
            sku = detailJson.getString(JSON_KEY_PRODUCT_ID);
            price = detailJson.getString(JSON_KEY_PRODUCT_PRICE);
            title = detailJson.optString("title");
            description = detailJson.optString("description");
            priceCurrencyCode = detailJson.optString("price_currency_code");
            // The amount arrives in millionths of the currency unit, so 990000 becomes 0.99.
            priceAmount = detailJson.optDouble("price_amount_micros") / 1000000.0;
            type = detailJson.optString("type");
            if (type == null) {
                type = IapService.ITEM_TYPE_INAPP;
            }
            json = detailJson;
        } catch (JSONException e) {
            IapDebug.logError(TAG, "an error has occurred when parsing the product data. " + jsonString);

            e.printStackTrace();
        }
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Returns the object parsed in the constructor, or null if parsing failed.
     */
    public JSONObject toJson() throws JSONException {
        return json;
    }

    public JSONObject toShortJson() throws JSONException {
        JSONObject shortDetails = new JSONObject();

        // In org.json, put with a null value removes the key, so after a failed parse the summary
        // may lack entries.
        shortDetails.put(JSON_KEY_PRODUCT_ID, sku);
        shortDetails.put(JSON_KEY_PRODUCT_PRICE, price);
        shortDetails.put(JSON_KEY_PRODUCT_TYPE, type);

        return shortDetails;
    }
}
