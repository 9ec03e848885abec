/*
 * Checks a purchase's signed data against the application's public key. verifyPurchase picks the
 * path: it fails with no key, and when data or signature is missing it passes only skus beginning
 * "android.test.". Otherwise the Base64 key is decoded to an RSA PublicKey and the signature is
 * checked with SHA1withRSA. All failures are logged and return false or null instead of throwing.
 */
package org.galvivo.iap.googleplay;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.Log;

/**
 * Security-related methods for verifying purchase signatures against the
 * application public key.
 */
public class IapSecurity {

    @Nullable
    private static PublicKey decodePublicKey(@NonNull String base64PublicKey) {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException exception) {
            Log.e("HiveIapSecurity", exception.getLocalizedMessage());
            exception.printStackTrace();
        } catch (InvalidKeySpecException exception) {
            Log.e("HiveIapSecurity", "Invalid key specification.");
            exception.printStackTrace();
        } catch (IllegalArgumentException exception) {
            Log.e("HiveIapSecurity", "Base64 decoding failed.");
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Signs over the bytes of signedData, encoded with the platform default charset, and compares
     * them to the Base64-decoded signature. Any caught exception leaves verified false.
     */
    private static boolean verifySignature(@NonNull PublicKey publicKey,  @NonNull String signedData,  @NonNull String signature) {
        boolean verified = false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
                Log.e("HiveIapSecurity", "Signature verification failed.");
            else {
                Log.d("HiveIapSecurity", "Signature successfully verified.");
                verified = true;
            }
        } catch (NoSuchAlgorithmException exception) {
            Log.e("HiveIapSecurity", "NoSuchAlgorithmException.");
            exception.printStackTrace();
        } catch (InvalidKeyException exception) {
            Log.e("HiveIapSecurity", "Invalid key specification.");
            exception.printStackTrace();
        } catch (SignatureException exception) {
            Log.e("HiveIapSecurity", "Signature exception.");
            exception.printStackTrace();
        } catch (IllegalArgumentException exception) {
            Log.e("HiveIapSecurity", "Base64 decoding failed.");
            exception.printStackTrace();
        }
        return verified;
    }

    /**
     * The key check comes first, so even a test sku fails when no public key is configured. For
     * example, a sku beginning "android.test." with an empty signature returns true only when the
     * key is present.
     */
    public static boolean verifyPurchase(@Nullable String sku, @Nullable String signedData, @Nullable String signature) {
        String publicKey = Foundation.getApplicationPublicKey();
        boolean verified;
        if (TextUtils.isEmpty(publicKey)) {
            Log.e("HiveIapSecurity", "Purchase verification failed: application public key is not present.");
            verified = false;
        }
        else if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            if (!TextUtils.isEmpty(sku) && sku.startsWith("android.test.")) {
                Log.w("HiveIapSecurity", "Purchase verification skipped for android.test.* skus");
                verified = true;
            }
            else {
                Log.e("HiveIapSecurity", "Purchase verification failed: missing signature data.");
                verified = false;
            }
        else {
            // The key is decoded again on every call, and a key that fails to decode gives false
            // rather than an exception.
            PublicKey key = decodePublicKey(publicKey);
            if (key == null) {
                Log.e("HiveIapSecurity", "Purchase verification failed: public key is missing.");
                verified = false;
            }
            else
                verified = verifySignature(key, signedData, signature);
        }
        return verified;
    }
}
