/*
 * Every purchase lives in owned as a row of type, sku, JSON purchase data and signature, and the
 * billing calls answer from those rows and from products. Tests register products as sku to type,
 * then add rows through own or pay; getPurchases pages through the rows and consumePurchase
 * deletes one. The key pair made in the constructor signs each row's data, and publicKeyData hands
 * its public half to the code under test.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * For tests only: the Play Store's billing service for a player who pays. It signs its purchase
 * data with a key pair made here, hands its purchases out a page at a time, and lets a test make
 * its purchases, cancelled ones and ones with a bad signature among them.
 */
public class PaidBillingService extends IInAppBillingService.Stub {
  /**
   * Returned as is by isBillingSupported whatever version, package or type is asked; tests may
   * change it.
   */
  public int billingSupported = 0;
  /**
   * Known products as sku to product type, in insertion order.
   */
  public final Map<String, String> products = new LinkedHashMap<>();
  /**
   * Each sku asked for in getSkuDetails as "type sku", including skus that got no details.
   */
  public final List<String> detailsAsked = new ArrayList<>();
  /**
   * Rows in creation order as {type, sku, data, signature}; a row's position feeds its order id,
   * time and token.
   */
  private final List<String[]> owned = new ArrayList<>();
  private final KeyPair keys;

  /**
   * A new RSA key pair per instance, so signatures from one instance do not verify against another
   * instance's public key.
   */
  public PaidBillingService() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    keys = generator.generateKeyPair();
  }

  /** The public key in UnityHost's chunked form: parts of at most 99 characters, stored last first. */
  public String publicKeyData() {
    String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    List<String> parts = new ArrayList<>();
    // Two-digit fields cap both part count and part length at 99. A 250-character key splits into
    // 99, 99 and 52 and yields "03", then "0252", "0199", "0099", then the texts of parts 2, 1 and
    // 0.
    for (int i = 0; i < key.length(); i += 99) {
      parts.add(key.substring(i, Math.min(key.length(), i + 99)));
    }
    StringBuilder header = new StringBuilder(String.format("%02d", parts.size()));
    StringBuilder texts = new StringBuilder();
    for (int i = parts.size() - 1; i >= 0; --i) {
      header.append(String.format("%02d%02d", i, parts.get(i).length()));
      texts.append(parts.get(i));
    }
    return header.append(texts).toString();
  }

  /**
   * SHA1withRSA over the data's bytes in the platform default charset, returned Base64 encoded.
   */
  private String sign(String data) throws Exception {
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initSign(keys.getPrivate());
    signature.update(data.getBytes());
    return Base64.getEncoder().encodeToString(signature.sign());
  }

  /** Adds a purchase of the player's; a null signature is replaced by a valid one. */
  public String[] own(String sku, String type, int state, String signature) throws Exception {
    // The row count at creation makes order id, time and token distinct: the first purchase of sku
    // gold gets GPA.0 and token-gold-0.
    String data = new JSONObject().put("orderId", "GPA." + owned.size()).put("packageName", "ru.rendano.splash")
        .put("productId", sku).put("purchaseTime", 1700000000000L + owned.size()).put("purchaseState", state)
        .put("purchaseToken", "token-" + sku + "-" + owned.size()).toString();
    // Any non-null signature is stored as given, which is how a test plants a purchase whose
    // signature does not match.
    String[] purchase = {type, sku, data, signature != null ? signature : sign(data)};
    owned.add(purchase);
    return purchase;
  }

  /** The purchase activity's answer when the player pays for sku. */
  public Intent pay(String sku) throws Exception {
    // The type is looked up in products and the purchase state is 0; the intent carries response
    // code 0 with the new row's data and signature.
    String[] purchase = own(sku, products.get(sku), 0, null);
    return new Intent().putExtra("RESPONSE_CODE", 0)
        .putExtra("INAPP_PURCHASE_DATA", purchase[2]).putExtra("INAPP_DATA_SIGNATURE", purchase[3]);
  }

  /**
   * True for any row with this sku, whatever its type or purchase state.
   */
  public boolean owns(String sku) {
    for (String[] purchase : owned) {
      if (purchase[1].equals(sku)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return billingSupported;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<>();
    // A sku gets details only when registered with the requested type; the price fields are the
    // same fixed values for every product.
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      detailsAsked.add(type + " " + sku);
      if (type.equals(products.get(sku))) {
        details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"" + sku + "\"}");
      }
    }
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", 0);
    bundle.putStringArrayList("DETAILS_LIST", details);
    return bundle;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Bundle bundle = new Bundle();
    // Checked in this order: an unregistered sku gives 4, an owned one 7, otherwise 0 with a
    // pending intent for the purchase action carrying the sku.
    if (!products.containsKey(sku)) {
      bundle.putInt("RESPONSE_CODE", 4);
    } else if (owns(sku)) {
      bundle.putInt("RESPONSE_CODE", 7);
    } else {
      bundle.putInt("RESPONSE_CODE", 0);
      bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
          new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
    }
    return bundle;
  }

  /** One purchase a page; the continuation token is the next page's index. */
  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    List<String[]> ofType = new ArrayList<>();
    for (String[] purchase : owned) {
      if (purchase[0].equals(type)) {
        ofType.add(purchase);
      }
    }
    // With three rows of the type: no token returns row 0 and token "1"; "1" returns row 1 and
    // "2"; "2" returns row 2 and no token. A token past the end gives empty lists.
    int index = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    ArrayList<String> skus = new ArrayList<>();
    ArrayList<String> data = new ArrayList<>();
    ArrayList<String> signatures = new ArrayList<>();
    if (index < ofType.size()) {
      skus.add(ofType.get(index)[1]);
      data.add(ofType.get(index)[2]);
      signatures.add(ofType.get(index)[3]);
    }
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", 0);
    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    // The token is left out on the last page, which ends the paging.
    if (index + 1 < ofType.size()) {
      bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(index + 1));
    }
    return bundle;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    for (String[] purchase : owned) {
      // Matches the token as written inside the JSON data and removes only the first matching row.
      if (purchase[2].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
        // Returning right after the removal leaves the loop before the list is iterated again.
        owned.remove(purchase);
        return 0;
      }
    }
    // 8 when no row holds this token, as for one already consumed.
    return 8;
  }
}
