package org.galvivo.iap.googleplay;

/**
 * Implemented by the Unity side; gets IapHelper's answers as JSON with the request id.
 */
public interface IapHelperListener {
    void onStarted(int resultCode);

    void onProductsDetailsReceived(int requestId, String json);

    void onPurchasedItemsReceived(int requestId, String json);

    void onPurchaseItemResult(int requestId, String json);
}
