/*
 * Drives IapHelper against billing-service doubles installed through StartGame. It reads each
 * reply from the Unity messages that GameHarness records, in the form
 * "IapManager.<Method>(<param>)". Purchases start an IapActivity, which the test opens itself and
 * answers through onActivityResult, as the store screen would. Each test resets the singletons and
 * the request-id counter first, so ids start at 0 in every test.
 */
package com.velratec.iap.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.android.vending.billing.PaidBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.velratec.base.UnityHost;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
  private UnityHost host;
  private Activity unity;

  @Before
  public void launch() {
    // The fields are reset through reflection. Without this, a helper or service left over from an
    // earlier test would survive, and request ids would carry on from there instead of giving 0
    // and 1 as asserted below.
    GameHarness.setStatic(IapHelper.class, "instance", null);
    GameHarness.setStatic(IapService.class, "instance", null);
    GameHarness.setStatic(IapHelper.class, "requestIdCounter", 0);
    host = GameHarness.launch();
    unity = GameHarness.unity.get();
  }

  private static IapHelper helper() {
    IapHelper helper = IapHelper.getInstance();
    // gameObjectName becomes the receiver prefix of every Unity message, and answers() filters on
    // that prefix.
    helper.gameObjectName = "IapManager";
    return helper;
  }

  /**
   * Counts, per message prefix, how many answers have already been taken, so successive answer()
   * calls return successive messages rather than the first one again.
   */
  private final Map<String, Integer> answered = new HashMap<>();

  /**
   * Keeps only the parameter of each matching message by stripping the prefix and the trailing
   * ")". For example, "IapManager.OnStarted(3)" with prefix "IapManager.OnStarted(" yields "3".
   */
  private static List<String> answers(String prefix) {
    List<String> answers = new ArrayList<>();
    for (String message : GameHarness.unityMessages()) {
      if (message.startsWith(prefix)) {
        answers.add(message.substring(prefix.length(), message.length() - 1));
      }
    }
    return answers;
  }

  /** Waits for the next answer by the given Unity method and returns its parameter. */
  private String answer(String method) {
    final String prefix = "IapManager." + method + "(";
    // merge returns the new count, so the first call for a method reads index 0 and the second
    // reads index 1.
    final int index = answered.merge(prefix, 1, Integer::sum) - 1;
    // The helper answers asynchronously, so this blocks until the message at that index has been
    // recorded.
    GameHarness.await(() -> answers(prefix).size() > index);
    return answers(prefix).get(index);
  }

  private static int resultCode(String json) throws Exception {
    return new JSONObject(json).getInt("resultCode");
  }

  /** Opens the IapActivity that a purchase started and answers it as the purchase screen would. */
  private void answerPurchase(int resultCode, Intent data) {
    Intent iap = shadowOf(unity).getNextStartedActivity();
    assertEquals(IapActivity.class.getName(), iap.getComponent().getClassName());
    // the player leaves the purchase screen and comes back, or turns the device: the flow is not opened again
    ActivityController<IapActivity> activity = GameHarness.openOnce(IapActivity.class, iap);
    // The request code travels as the "requestCode" extra of the IapActivity intent, and the
    // result must come back under that same code.
    shadowOf(activity.get()).callOnActivityResult(iap.getIntExtra("requestCode", 0), resultCode, data);
    assertTrue(activity.get().isFinishing());
    // Drops any activities still queued on the application, so the next purchase's started
    // activity is read fresh.
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
  }

  @Test
  public void startAnswersWhetherBillingCanBeUsed() throws Exception {
    helper().start();
    // With no billing service installed, start answers "3". A paid service that reports 3 from
    // billingSupported gives the same answer.
    assertEquals("3", answer("OnStarted"));
    helper().dispose();

    PaidBillingService unsupported = new PaidBillingService();
    unsupported.billingSupported = 3;
    StartGame.installBillingService(unsupported);
    helper().start();
    assertEquals("3", answer("OnStarted"));
    helper().dispose();

    StartGame.installBillingService(new UnpaidBillingService());
    helper().start();
    assertEquals("0", answer("OnStarted"));
    // Starting an already started helper answers "0" again rather than staying silent.
    helper().start();
    assertEquals("0", answer("OnStarted"));
    helper().purchaseConsumable("coins", "payload");
    // The unpaid service answers a purchase with result code 4 and opens no IapActivity.
    assertEquals(4, resultCode(answer("OnPurchasingResponse")));
    helper().requestPurchasedItems();
    // This pins the full reply format: requestId, resultCode, resultMessage, and data as an empty
    // array when nothing is owned.
    assertEquals("{\"requestId\":1,\"resultCode\":0,\"resultMessage\":\"Ok\",\"data\":[]}", answer("OnPurchasedItemsResponse"));

    int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
    helper().dispose();
    // dispose unbinds exactly one service connection.
    assertEquals(unbound + 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void detailsAndPurchasedItemsComeFromThePaidStore() throws Exception {
    PaidBillingService store = new PaidBillingService();
    store.products.put("coins", "inapp");
    store.products.put("sword", "inapp");
    // Of the four owned entries, the purchased-items answer keeps only sword and helmet. The entry
    // with 1 as its third argument and the one signed "AAAA" are left out.
    store.own("sword", "inapp", 0, null);
    store.own("shield", "inapp", 1, null);
    store.own("axe", "inapp", 0, "AAAA");
    store.own("helmet", "inapp", 0, null);
    StartGame.installBillingService(store);
    // The host gets the store's own key data, so signatures made by the store pass verification.
    host.setApplicationPublicKeyData(store.publicKeyData());
    helper().start();
    assertEquals("0", answer("OnStarted"));

    helper().requestProductsDetails(new String[] {"coins", "sword", "ghost"});
    JSONObject details = new JSONObject(answer("OnProductsDetailsResponse"));
    assertEquals(0, details.getInt("requestId"));
    // "ghost" is unknown to the store and is missing from data. The known products keep the order
    // they were requested in.
    assertEquals("[{\"productId\":\"coins\",\"price\":\"$1.99\",\"type\":\"inapp\"},"
        + "{\"productId\":\"sword\",\"price\":\"$1.99\",\"type\":\"inapp\"}]", details.getJSONArray("data").toString());

    helper().requestPurchasedItems();
    assertEquals("[\"sword\",\"helmet\"]", new JSONObject(answer("OnPurchasedItemsResponse")).getJSONArray("data").toString());
  }

  @Test
  public void purchasesRunInIapActivity() throws Exception {
    PaidBillingService store = new PaidBillingService();
    store.products.put("coins", "inapp");
    store.products.put("sword", "inapp");
    StartGame.installBillingService(store);
    host.setApplicationPublicKeyData(store.publicKeyData());
    helper().start();
    answer("OnStarted");

    helper().purchaseConsumable("coins", "p");
    answerPurchase(Activity.RESULT_OK, store.pay("coins"));
    JSONObject bought = new JSONObject(answer("OnPurchasingResponse"));
    assertEquals(0, bought.getInt("resultCode"));
    assertEquals("coins", bought.getJSONObject("data").getString("productId"));
    // A consumable purchase is consumed once it succeeds, so the store no longer owns "coins".
    assertFalse(store.owns("coins"));

    helper().purchaseNonConsumable("sword", "p");
    helper().purchaseNonConsumable("coins", "p");
    // A second purchase started before the first is answered gets IAP_BUSY at once. The pending
    // sword purchase still completes afterwards.
    assertEquals(IapResult.IAP_BUSY, resultCode(answer("OnPurchasingResponse")));
    answerPurchase(Activity.RESULT_OK, store.pay("sword"));
    assertEquals("sword", new JSONObject(answer("OnPurchasingResponse")).getJSONObject("data").getString("productId"));
    assertTrue(store.owns("sword"));

    helper().purchaseConsumable("sword", "p");
    assertEquals(IapResult.IAP_ITEM_ALREADY_OWNED, resultCode(answer("OnPurchasingResponse")));
    // Buying an owned item as a consumable answers IAP_ITEM_ALREADY_OWNED, and afterwards the
    // store no longer owns it.
    assertFalse(store.owns("sword"));

    helper().purchaseNonConsumable("coins", "p");
    answerPurchase(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    assertEquals(IapResult.IAP_USER_CANCELED, resultCode(answer("OnPurchasingResponse")));

    helper().purchaseNonConsumable("coins", "p");
    // Replacing the store's signature with "AAAA" makes the purchase fail verification, even
    // though the result is RESULT_OK.
    answerPurchase(Activity.RESULT_OK, store.pay("coins").putExtra("INAPP_DATA_SIGNATURE", "AAAA"));
    assertEquals(IapResult.IAP_VERIFICATION_FAILED, resultCode(answer("OnPurchasingResponse")));
  }

  @Test
  public void hostDestroyDisposesAndDisposeStartsAnew() throws Exception {
    StartGame.installBillingService(new UnpaidBillingService());
    helper().start();
    answer("OnStarted");
    GameHarness.unity.pause().stop().destroy();
    helper().requestPurchasedItems();
    // Destroying the Unity activity disposes the helper, so a later request is answered with
    // IAP_OBJECT_DISPOSED_EXCEPTION instead of reaching the store.
    assertEquals(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION, resultCode(answer("OnPurchasedItemsResponse")));

    helper().dispose();
    GameHarness.launch();
    helper().start();
    // After an explicit dispose and a fresh launch, start works again and answers "0".
    assertEquals("0", answer("OnStarted"));
  }
}
