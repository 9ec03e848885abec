/*
 * Checks a purchase's signed data against its signature, using the RSA public key supplied by the
 * application host. verifyPurchase first deals with the cases where there is nothing to verify. It
 * then decodes the Base64 X.509 key through decodePublicKey and passes it to verifySignature,
 * which checks a SHA1withRSA signature over the data. Every decoding or crypto exception is logged
 * and turned into a false result instead of being thrown.
 */
package com.velratec.iap.googleplay;

import android.text.TextUtils;
import android.util.Base64;

import com.velratec.base.UnityHost;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-based method to verify a purchase.
 */
public class IapSecurity
{
    /*
     * The first argument is not used; the key is taken from the application's host.
     */
    public static boolean verifyPurchase(
            String base64PublicKey,
            String signedData,
            String signature)
    {
        // The key is read from the host on every call, so a key set on the host later takes effect
        // for the next verification.
        String publicKey = UnityHost.getInstance().getApplicationPublicKey();
        if (TextUtils.isEmpty(publicKey)) {
            IapDebug.logWarning("uxIapSecurity",
                    "Purchase verification skipped because application public key is not present");
            return true;
        } else {
            // With a key present, empty signed data or an empty signature fails at once, before
            // any decoding.
            if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
                IapDebug.logError("uxIapSecurity",
                        "Purchase verification failed: missing data.");
                return false;
            } else {
                PublicKey rsaPublicKey = decodePublicKey(publicKey);
                if (rsaPublicKey == null) {
                    IapDebug.logError("uxIapSecurity",
                            "Purchase verification failed: public key is missing.");
                    return false;
                }
                return verifySignature(rsaPublicKey, signedData, signature);
            }
        }
    }

    private static PublicKey decodePublicKey(String encodedPublicKey) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input. The decoded bytes
            // must form an X.509 SubjectPublicKeyInfo, or generatePublic throws
            // InvalidKeySpecException. Both are caught below.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            IapDebug.logError("uxIapSecurity", e.getLocalizedMessage());
        } catch (InvalidKeySpecException e) {
            IapDebug.logError("uxIapSecurity", "Invalid key specification.");
        } catch (IllegalArgumentException e) {
            IapDebug.logError("uxIapSecurity", "Base64 decoding failed.");
        }
        // null tells verifyPurchase that the key could not be turned into a PublicKey.
        return null;
    }

    /*
     * Verifies that the signature from the server matches the computed signature
     * on the data.  Returns true if the signature matches, false otherwise.
     */
    private static boolean verifySignature(PublicKey publicKey,
                                           String signedData,
                                           String signature)
    {
        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android, so the signed
            // text must arrive byte for byte as it was signed.
            signatureAlgorithm.update(signedData.getBytes());
            // The signature string is Base64 decoded only here. A malformed one ends in the
            // IllegalArgumentException branch and gives false.
            if (!signatureAlgorithm.verify(Base64.decode(signature, Base64.DEFAULT))) {
                IapDebug.logError("uxIapSecurity", "Signature verification failed.");
                return false;
            }
            IapDebug.logDebug("uxIapSecurity", "Signature successfully verified.");
            return true;
        } catch (NoSuchAlgorithmException e) {
            IapDebug.logError("uxIapSecurity", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            IapDebug.logError("uxIapSecurity", "Invalid key specification.");
        } catch (SignatureException e) {
            IapDebug.logError("uxIapSecurity", "Signature exception.");
        } catch (IllegalArgumentException e) {
            IapDebug.logError("uxIapSecurity", "Base64 decoding failed.");
        }
        // Every exception branch falls through to this false.
        return false;
    }
}
