/*
 * Drives IapHelper under Robolectric against binders installed as the Play Store's billing
 * service, and checks what reaches its listener and subscription callback. Every callback is
 * recorded as a string of its kind and payload. answer() waits for the first entry of a kind,
 * removes it and returns its JSON, so each test reads replies in the order it expects them.
 * paidStore() gives a started helper over a store with three products, and answerPurchase() plays
 * the purchase screen that a purchase opens. Static state of IapHelper and IapService is cleared
 * and the game is launched anew before each test.
 */
package org.galvivo.iap.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.android.vending.billing.PaidBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.velratec.base.UnityHost;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy2;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import ru.rendano.splash.GameHarness;
import ru.rendano.splash.StartGame;

@RunWith(RobolectricTestRunner.class)
public class IapHelperTest {
  /**
   * Callbacks may arrive from plug-in threads while the test scans and removes entries, so a
   * copy-on-write list lets them be added during iteration without failing.
   */
  private final List<String> heard = new CopyOnWriteArrayList<>();
  private UnityHost host;
  private Activity unity;

  @Before
  public void launch() {
    // These statics outlive a single test, so they are reset: no bound service, no active
    // IapService, and request ids counted from 0.
    GameHarness.setStatic(IapHelper.class, "service", null);
    GameHarness.setStatic(IapHelper.class, "requestCounter", 0);
    GameHarness.setStatic(IapService.class, "activeService", null);
    host = GameHarness.launch();
    unity = GameHarness.unity.get();
    // Each callback is stored as its kind, a space, then its payload; onStarted stores only the
    // result code, so tests match it with contains rather than answer().
    IapHelper.setListener(new IapHelperListener() {
      public void onStarted(int resultCode) { heard.add("started " + resultCode); }
      public void onProductsDetailsReceived(int requestId, String json) { heard.add("details " + json); }
      public void onPurchasedItemsReceived(int requestId, String json) { heard.add("items " + json); }
      public void onPurchaseItemResult(int requestId, String json) { heard.add("purchase " + json); }
    });
    IapHelper.setSubscriptionsChangedCallback(new AndroidCallbackProxy2<Integer, String>() {
      public void onComplete(Integer requestId, String json) { heard.add("subs " + json); }
    });
  }

  /** Waits for the next answer of the given kind and returns its JSON, taking it off the list. */
  private JSONObject answer(String kind) throws Exception {
    final String prefix = kind + " ";
    GameHarness.await(() -> heard.stream().anyMatch(s -> s.startsWith(prefix)));
    // The loop walks a snapshot of the list, so removing the matched entry inside it is allowed;
    // only the first match is taken, and later ones of the same kind stay for the next call.
    for (String answer : heard) {
      if (answer.startsWith(prefix)) {
        heard.remove(answer);
        return new JSONObject(answer.substring(prefix.length()));
      }
    }
    throw new AssertionError();
  }

  private PaidBillingService paidStore() throws Exception {
    PaidBillingService store = new PaidBillingService();
    store.products.put("coins", "inapp");
    store.products.put("sword", "inapp");
    store.products.put("premium", "subs");
    StartGame.installBillingService(store);
    host.setApplicationPublicKeyData(store.publicKeyData());
    IapHelper.start(new String[] {"premium"});
    // Start answers 0 with this store, and that entry is removed; the subscription list that start
    // also sends is left for the caller to take with answer("subs").
    GameHarness.await(() -> heard.contains("started 0"));
    heard.remove("started 0");
    return store;
  }

  private void answerPurchase(int resultCode, Intent data) {
    // The purchase is launched from the Unity activity as an IapActivity, and the request code
    // that the result must carry travels in the intent's extra.
    Intent iap = shadowOf(unity).getNextStartedActivity();
    assertEquals(IapActivity.class.getName(), iap.getComponent().getClassName());
    // the player leaves the purchase screen and comes back, or turns the device: the flow is not opened again
    ActivityController<IapActivity> activity = GameHarness.openOnce(IapActivity.class, iap);
    shadowOf(activity.get()).callOnActivityResult(iap.getIntExtra(IapActivity.KEY_REQUEST_CODE, 0), resultCode, data);
    assertTrue(activity.get().isFinishing());
    // Cleared so that the next purchase's getNextStartedActivity sees only the screen that
    // purchase opens.
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
  }

  @Test
  public void startAnswersAndRefreshesSubscriptions() throws Exception {
    // No billing service is installed yet, so start answers 3, and a details request also comes
    // back with resultCode 3.
    IapHelper.start(new String[] {"premium"});
    GameHarness.await(() -> heard.contains("started 3"));
    IapHelper.requestProductsDetails(new String[] {"gem_pack_50"});
    assertEquals(3, answer("details").getInt("resultCode"));
    IapHelper.dispose();

    StartGame.installBillingService(new UnpaidBillingService());
    IapHelper.start(new String[] {"premium"});
    // The second start adds no second onStarted: after "subs" is taken, heard holds only the
    // earlier 3, which await never removed, and this 0.
    IapHelper.start(new String[] {"premium"});
    JSONObject subs = answer("subs");
    assertEquals(0, subs.getInt("resultCode"));
    assertEquals(0, subs.getJSONArray("data").length());
    assertEquals(List.of("started 3", "started 0"), heard);

    IapHelper.purchaseSubscription("premium", null);
    assertEquals(4, answer("purchase").getInt("resultCode"));
    // Dispose unbinds exactly one service connection, counted as the difference before and after.
    int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
    IapHelper.dispose();
    assertEquals(unbound + 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void detailsAskEachTypeAndPurchasedItemsAreVerified() throws Exception {
    PaidBillingService store = paidStore();
    answer("subs");
    // An empty id list is answered with the message "Empty request"; detailsAsked below holds only
    // the two later entries, so the store was not asked.
    IapHelper.requestProductsDetails(new String[0]);
    assertEquals("Empty request", answer("details").getString("resultMessage"));
    IapHelper.requestProductsDetails(new String[] {"coins", "premium"});
    JSONArray details = answer("details").getJSONArray("data");
    // Details are asked once per product type, in-app first, and the store records each ask as
    // "type id"; premium is the second entry in the reply.
    assertEquals(List.of("inapp coins", "subs premium"), store.detailsAsked);
    JSONObject premium = details.getJSONObject(1);
    assertEquals("subs", premium.getString("type"));
    assertEquals(1.99, premium.getDouble("price_amount_micros"), 0.0001);
    assertEquals("USD", premium.getString("price_currency_code"));
    assertTrue(premium.has("price_currency_symbol"));

    // Of the four owned items only coins and premium come back: shield, given a fixed signature,
    // and helmet, owned with state 2, are left out. The subscription callback then fires on its
    // own with requestId -1.
    store.own("coins", "inapp", 0, null);
    store.own("shield", "inapp", 0, "AAAA");
    store.own("helmet", "inapp", 2, null);
    store.own("premium", "subs", 0, null);
    IapHelper.requestPurchasedItems();
    assertEquals("[\"coins\",\"premium\"]", answer("items").getJSONArray("data").toString());
    JSONObject subs = answer("subs");
    assertEquals(-1, subs.getInt("requestId"));
    assertEquals("premium", subs.getJSONArray("data").getJSONObject(0).getString("productId"));
  }

  @Test
  public void purchasesRunInIapActivity() throws Exception {
    PaidBillingService store = paidStore();
    answer("subs");

    IapHelper.purchaseConsumable("coins", "p");
    IapHelper.purchaseNonConsumable("sword", "p");
    // The sword purchase is asked while the coins purchase is still open, so it is answered at
    // once with IAP_BUSY; the coins result comes only after its screen answers.
    assertEquals(IapResult.IAP_BUSY, answer("purchase").getInt("resultCode"));
    answerPurchase(Activity.RESULT_OK, store.pay("coins"));
    JSONObject coins = answer("purchase");
    assertEquals(0, coins.getInt("resultCode"));
    assertTrue(coins.getJSONObject("data").getString("purchaseData").contains("\"productId\":\"coins\""));
    // A consumable is consumed after purchase, so the store no longer holds coins.
    assertFalse(store.owns("coins"));

    IapHelper.purchaseNonConsumable("sword", "p");
    answerPurchase(Activity.RESULT_OK, store.pay("sword"));
    assertEquals(0, answer("purchase").getInt("resultCode"));
    IapHelper.purchaseConsumable("sword", "p");
    // Sword is now owned, so buying it as a consumable answers IAP_ITEM_ALREADY_OWNED, and
    // afterwards the store no longer holds it.
    assertEquals(IapResult.IAP_ITEM_ALREADY_OWNED, answer("purchase").getInt("resultCode"));
    assertFalse(store.owns("sword"));

    IapHelper.purchaseConsumable("coins", "p");
    // A canceled screen with RESPONSE_CODE 1 maps to IAP_USER_CANCELED; replacing the store's
    // signature with a fixed one gives IAP_VERIFICATION_FAILED.
    answerPurchase(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    assertEquals(IapResult.IAP_USER_CANCELED, answer("purchase").getInt("resultCode"));
    IapHelper.purchaseNonConsumable("coins", "p");
    answerPurchase(Activity.RESULT_OK, store.pay("coins").putExtra("INAPP_DATA_SIGNATURE", "AAAA"));
    assertEquals(IapResult.IAP_VERIFICATION_FAILED, answer("purchase").getInt("resultCode"));
  }

  @Test
  public void endedSubscriptionIsListedInactiveFromItsPurchaseTime() throws Exception {
    PaidBillingService store = paidStore();
    answer("subs");
    IapHelper.purchaseSubscription("premium", null);
    Intent paid = store.pay("premium");
    answerPurchase(Activity.RESULT_OK, paid);
    assertEquals(0, answer("purchase").getInt("resultCode"));
    assertEquals(0, answer("subs").getJSONArray("data").getJSONObject(0).getInt("purchaseState"));

    long purchaseTime = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).getLong("purchaseTime");
    // Consuming the token removes the subscription from the store, yet the next update still lists
    // premium, now with purchaseState 1 and the purchaseTime of the original purchase.
    store.consumePurchase(3, "ru.rendano.splash", new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken"));
    IapHelper.updateSubscriptions();
    JSONObject ended = answer("subs").getJSONArray("data").getJSONObject(0);
    assertEquals("premium", ended.getString("productId"));
    assertEquals(1, ended.getInt("purchaseState"));
    assertEquals(purchaseTime, ended.getLong("purchaseTime"));
  }

  @Test
  public void hostDestroyDisposesAndDisposeStartsAnew() throws Exception {
    paidStore();
    answer("subs");
    // Destroying the Unity activity disposes the helper, so later requests answer
    // IAP_OBJECT_DISPOSED_EXCEPTION without a new start.
    GameHarness.unity.pause().stop().destroy();
    IapHelper.requestPurchasedItems();
    assertEquals(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION, answer("items").getInt("resultCode"));
    IapHelper.requestProductsDetails(new String[] {"coins"});
    assertEquals(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION, answer("details").getInt("resultCode"));

    IapHelper.dispose();
    GameHarness.launch();
    IapHelper.start(new String[0]);
    GameHarness.await(() -> heard.contains("started 0"));

    // the game starts again in a new activity without disposing first
    heard.remove("started 0");
    GameHarness.unity.pause().stop().destroy();
    GameHarness.launch();
    IapHelper.start(new String[0]);
    GameHarness.await(() -> heard.contains("started 0"));
  }
}
