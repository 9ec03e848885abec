/*
 * Receives the IapResult of an action through its single onResult method.
 */
package org.galvivo.iap.googleplay;

public interface IapActionCallback {
    void onResult(IapResult result);
}
