/*
 * Tests GameCenter's sign-in and data flows against Play services set up through StartGame. It
 * covers connection state, the auto sign-in attempt counter kept in the "gac_data" preferences,
 * the error dialog fragment, resolution through ProxyActivity, submitting and loading achievements
 * and leaderboards as JSON, and the achievements and leaderboards views. Before each test,
 * GameCenter's static fields are reset through reflection and a listener is installed that records
 * every callback as text. Tests then compare the ordered list of what was heard.
 */
package org.galvivo.gamecenter.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.List;
import org.galvivo.foundation.Foundation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import ru.rendano.splash.GameHarness;
import ru.rendano.splash.StartGame;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
  private final List<String> heard = new ArrayList<>();
  private Activity unity;

  @Before
  public void launch() {
    // The reset covers request codes, the pending request, the flags, the counter and the API
    // client. Without it, a connection or pending view from an earlier test would leak, and
    // request ids would not start at 0 as asserted in the load test.
    for (String name : new String[] {"resolutionRequestCode", "achievementsRequestCode", "leaderboardsRequestCode", "pendingRequestId"}) {
      GameHarness.setStatic(GameCenter.class, name, -1);
    }
    for (String name : new String[] {"started", "connected", "resolvingError"}) {
      GameHarness.setStatic(GameCenter.class, name, false);
    }
    GameHarness.setStatic(GameCenter.class, "requestCounter", 0);
    GameHarness.setStatic(GameCenter.class, "pendingViewType", 0);
    GameHarness.setStatic(GameCenter.class, "apiClient", null);
    GameHarness.launch();
    unity = GameHarness.unity.get();
    // State changes are recorded as "state N", load and submit answers as their raw JSON, and
    // closed views as "<kind> view <id> <result>".
    GameCenter.setListener(new GameCenterListener() {
      public void onConnectionStateChanged(int resultCode) { heard.add("state " + resultCode); }
      public void onLoadAchievementsResult(int requestId, String json) { heard.add(json); }
      public void onSubmitAchievementsResult(int requestId, String json) { heard.add(json); }
      public void onLoadLeaderboardsResult(int requestId, String json) { heard.add(json); }
      public void onSubmitLeaderboardsResult(int requestId, String json) { heard.add(json); }
      public void onClosedAchievementsView(int requestId, int resultCode) { heard.add("achievements view " + requestId + " " + resultCode); }
      public void onClosedLeaderboardsView(int requestId, int resultCode) { heard.add("leaderboards view " + requestId + " " + resultCode); }
    });
  }

  private static int signInAttempts() {
    // This reads 0 when no attempt has been stored yet.
    return RuntimeEnvironment.getApplication().getSharedPreferences("gac_data", Context.MODE_PRIVATE).getInt("sign_in_attempts", 0);
  }

  private static void addAccount() {
    // Tests add this account just before answering a resolver with RESULT_OK, and the connection
    // then succeeds.
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("hero@example.com", "com.google"));
  }

  /** The next ProxyActivity started, past the account choosers that earlier resolvers opened. */
  private Intent nextProxy() {
    Intent next = shadowOf(unity).getNextStartedActivity();
    // Started intents are skipped until one targets ProxyActivity. Chooser intents without a
    // component are compared as null, so they never match.
    while (!ProxyActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
      next = shadowOf(unity).getNextStartedActivity();
    }
    return next;
  }

  private String answer(int requestId) {
    for (String json : heard) {
      // The trailing comma keeps ids from matching by prefix: asking for rId 1 will not return the
      // answer for rId 10.
      if (json.startsWith("{\"rId\":" + requestId + ",")) {
        return json;
      }
    }
    return null;
  }

  private DialogFragment errorDialog() {
    // Pending fragment transactions run first, so a dialog shown with a commit can be found by its
    // tag.
    unity.getFragmentManager().executePendingTransactions();
    return (DialogFragment) unity.getFragmentManager().findFragmentByTag("errorDialog");
  }

  @Test
  public void startConnectsWithTheHostAndSignOutStopsAutoSignIn() {
    StartGame.installPlayServices("hero@example.com");
    GameCenter.start();
    GameCenter.start();
    // Pins the next free request code from Foundation after start, so any change to how GameCenter
    // reserves codes fails here.
    assertEquals(1027, Foundation.getNextRequestCode());
    // The connection completes only when the looper runs, so no nickname is known yet.
    assertNull(GameCenter.getPlayerNickname());
    GameHarness.idle();
    // Two start calls still produce a single "state 0".
    assertEquals(List.of("state 0"), heard);
    assertEquals("hero@example.com", GameCenter.getPlayerNickname());
    // The stored attempt counter reads -1 after a successful connection.
    assertEquals(-1, signInAttempts());

    GameCenter.signOut();
    GameHarness.idle();
    assertEquals(-2, signInAttempts());
    GameCenter.connect(false);
    GameHarness.idle();
    // After sign out the counter reads -2, and connect(false) answers "state -100" instead of
    // connecting.
    assertEquals(List.of("state 0", "state -100"), heard);
    GameCenter.signIn();
    GameHarness.idle();
    // An explicit signIn resets the counter to -1 and connects again, which gives the third entry.
    assertEquals(-1, signInAttempts());
    GameHarness.unity.pause().stop().destroy();
    GameHarness.idle();
    // Destroying the Unity activity adds a final "state -100".
    assertEquals(List.of("state 0", "state -100", "state 0", "state -100"), heard);
  }

  @Test
  public void autoSignInStopsAfterThreeAttemptsAndErrorsShowOneDialog() {
    GameCenter.start();
    for (int attempt = 1; attempt <= 4; ++attempt) {
      GameCenter.connect(false);
      GameHarness.idle();
      // With no Play services installed, each automatic connect counts one attempt, up to 3. The
      // fourth is neither counted nor shown.
      assertEquals(Math.min(attempt, 3), signInAttempts());
      DialogFragment dialog = errorDialog();
      if (attempt == 4) {
        assertNull(dialog);
      } else {
        // Play services are missing: the error dialog, and a second failure opens nothing more
        assertNotNull(dialog);
        GameCenter.signIn();
        GameHarness.idle();
        // signIn while the error dialog is showing must not add a second error fragment; the
        // expected total is that dialog plus one other fragment.
        assertEquals(1, unity.getFragmentManager().getFragments().size() - 1);
        dialog.dismiss();
      }
    }
    // Failed automatic sign-ins report no state change to the listener.
    assertTrue(heard.isEmpty());
  }

  @Test
  public void errorDialogsLeaveWhenDismissedAndAfterRecreation() {
    GameCenter.start();
    GameCenter.signIn();
    GameHarness.idle();
    // the player dismisses the dialog itself, e.g. with back: the fragment goes, the error may show again
    errorDialog().getDialog().dismiss();
    GameHarness.idle();
    assertNull(errorDialog());
    GameCenter.signIn();
    GameHarness.idle();
    // Once dismissed, the fragment is gone, so the next error can show a new dialog.
    assertNotNull(errorDialog());

    // the older fragment also leaves when its dialog is dismissed
    android.app.Dialog older = new android.app.Dialog(unity);
    com.velratec.gamecenter.GacErrorDialogFragment.newInstance(older).show(unity.getFragmentManager(), "olderDialog");
    unity.getFragmentManager().executePendingTransactions();
    older.dismiss();
    GameHarness.idle();
    // The fragment class from the com.velratec.gamecenter package also removes itself when its
    // dialog is dismissed.
    assertNull(unity.getFragmentManager().findFragmentByTag("olderDialog"));

    // a recreated activity restores the fragments without their dialogs: they leave
    ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    GacErrorDialogFragment.newInstance(new android.app.Dialog(screen.get())).show(screen.get().getFragmentManager(), "errorDialog");
    com.velratec.gamecenter.GacErrorDialogFragment.newInstance(new android.app.Dialog(screen.get())).show(screen.get().getFragmentManager(), "olderDialog");
    screen.get().getFragmentManager().executePendingTransactions();
    screen.recreate();
    GameHarness.idle();
    screen.get().getFragmentManager().executePendingTransactions();
    // After recreation, both restored fragments have no dialog, and both remove themselves.
    assertTrue(screen.get().getFragmentManager().getFragments().isEmpty());
  }

  @Test
  public void signInRequiredIsResolvedThroughProxyActivity() {
    StartGame.installPlayServices(null);
    GameCenter.start();
    GameCenter.showAchievements();
    GameHarness.idle();
    // With no account, showing achievements needs a resolution, which starts a ProxyActivity.
    Intent proxy = nextProxy();

    // a restart or a recreation while the resolution is open does not open it again
    ActivityController<ProxyActivity> cancelled = GameHarness.openOnce(ProxyActivity.class, proxy);
    shadowOf(cancelled.get()).callOnActivityResult(1024, Activity.RESULT_CANCELED, null);
    assertTrue(cancelled.get().isFinishing());
    GameHarness.idle();
    // A cancelled resolution closes the pending achievements view, request id 0, with -100.
    assertEquals(List.of("achievements view 0 -100"), heard);

    // a resolver that can't start reports RESULT_FAILED, and the connection is tried again
    GameCenter.showAchievements();
    GameHarness.idle();
    ActivityController<ProxyActivity> failing = Robolectric.buildActivity(ProxyActivity.class, nextProxy());
    shadowOf(failing.get()).setThrowIntentSenderException(true);
    failing.setup();
    // An IntentSender that throws makes the resolver finish at once. GameCenter then tries the
    // connection again, and that starts the next ProxyActivity read below.
    assertTrue(failing.get().isFinishing());
    GameHarness.idle();
    proxy = nextProxy();

    ActivityController<ProxyActivity> chosen = Robolectric.buildActivity(ProxyActivity.class, proxy).setup();
    addAccount();
    shadowOf(chosen.get()).callOnActivityResult(1024, Activity.RESULT_OK, null);
    GameHarness.idle();
    assertEquals("state 0", heard.get(1));
    IntentForResult view = shadowOf(unity).getNextStartedActivityForResult();
    // The connection succeeds after the earlier view entry, and the achievements view left pending
    // is opened.
    assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", view.intent.getAction());
  }

  @Test
  public void olderProxyActivityHandsItsResultToGameCenter() {
    StartGame.installPlayServices(null);
    GameCenter.start();
    GameCenter.signIn();
    GameHarness.idle();
    ConnectionResult failure = nextProxy().getParcelableExtra(ProxyActivity.CONNECTION_RESULT_KEY);
    Intent older = com.velratec.gamecenter.ProxyActivity.createConnectionResolver(unity, failure, 1024);
    ActivityController<com.velratec.gamecenter.ProxyActivity> proxy =
        GameHarness.openOnce(com.velratec.gamecenter.ProxyActivity.class, older);
    addAccount();
    shadowOf(proxy.get()).callOnActivityResult(1024, Activity.RESULT_OK, null);
    assertTrue(proxy.get().isFinishing());
    GameHarness.idle();
    assertEquals(List.of("state 0"), heard);
  }

  @Test
  public void achievementsAndLeaderboardsAreSubmittedAndLoaded() throws Exception {
    assertEquals(0, GameCenter.loadAchievements());
    assertEquals(1, GameCenter.loadLeaderboards(new String[] {"lb"}));
    GameHarness.idle();
    // Before start, loads still return ids 0 and 1, and each answers rc -100 once the looper
    // idles.
    assertEquals(List.of("{\"rId\":0,\"rc\":-100}", "{\"rId\":1,\"rc\":-100}"), heard);
    heard.clear();

    StartGame.installPlayServices("hero@example.com");
    GameCenter.start();
    GameHarness.idle();
    long before = System.currentTimeMillis() / 1000;
    GameCenter.submitAchievements(new String[] {"first_win", "hundred_coins"}, new int[] {1, 40});
    GameCenter.submitLeaderboards(new String[] {"best"}, new long[] {1200});
    GameCenter.loadAchievements();
    GameCenter.loadLeaderboards(new String[] {"best", "weekly"});
    GameCenter.loadLeaderboards(new String[0]);
    // Ids follow call order after the two earlier loads: the two submits get 2 and 3, the loads
    // get 4, 5 and 6.
    GameHarness.idle();

    assertEquals("{\"rId\":2,\"rc\":0,\"data\":[{\"oId\":\"first_win\",\"oVal\":1},{\"oId\":\"hundred_coins\",\"oVal\":40}]}", answer(2));
    assertEquals("{\"rId\":3,\"rc\":0,\"data\":[{\"oId\":\"best\",\"oVal\":1200}]}", answer(3));
    JSONArray achievements = new JSONObject(answer(4)).getJSONArray("data");
    assertEquals(2, achievements.length());
    assertEquals("hundred_coins", achievements.getJSONObject(1).getString("oId"));
    assertEquals(40, achievements.getJSONObject(1).getInt("oVal"));
    // Loaded achievements carry no oMaxVal.
    assertTrue(!achievements.getJSONObject(1).has("oMaxVal"));
    // achievements and scores both give their times in seconds
    long ts = achievements.getJSONObject(1).getLong("ts");
    // ts is in seconds: a value in milliseconds would be about a thousand times "before" and fail
    // the upper bound.
    assertTrue(ts >= before && ts < before + 100);
    JSONArray scores = new JSONObject(answer(5)).getJSONArray("data");
    JSONObject best = scores.getJSONObject(0);
    assertEquals(1200, best.getLong("oVal"));
    assertEquals(1, best.getLong("rank"));
    assertTrue(best.getLong("ts") >= before && best.getLong("ts") < before + 100);
    // A leaderboard with no score answers oVal 0, rank -1 and ts 0.
    assertEquals("{\"oId\":\"weekly\",\"oVal\":0,\"rank\":-1,\"ts\":0}", scores.getJSONObject(1).toString());
    // An empty id list answers rc 0 with an empty data array.
    assertEquals("{\"rId\":6,\"rc\":0,\"data\":[]}", answer(6));
  }

  @Test
  public void viewsOpenOnceConnectedAndReportWhenClosed() {
    GameCenter.start();
    int failed = GameCenter.showLeaderboards();
    GameHarness.idle();
    assertEquals("leaderboards view " + failed + " -100", heard.get(0));
    // Without Play services, the leaderboards view closes with -100 after idle. The error dialog
    // is dismissed so it does not affect the next part.
    errorDialog().dismiss();

    StartGame.installPlayServices("hero@example.com");
    int achievements = GameCenter.showAchievements();
    int second = GameCenter.showLeaderboards();
    GameHarness.idle();
    // While the connection is pending, the second view request answers 2 at once and never opens.
    // The achievements view waits for "state 0".
    assertEquals(List.of("leaderboards view " + failed + " -100", "leaderboards view " + second + " 2", "state 0"), heard);
    IntentForResult view = shadowOf(unity).getNextStartedActivityForResult();
    assertEquals(1025, view.requestCode);
    // The view's result code, 10001 here, reaches onClosedAchievementsView unchanged.
    shadowOf(unity).receiveResult(view.intent, 10001, null);
    GameHarness.idle();
    assertEquals("achievements view " + achievements + " 10001", heard.get(3));

    int leaderboards = GameCenter.showLeaderboards();
    // Once connected, the leaderboards view opens without waiting for idle.
    view = shadowOf(unity).getNextStartedActivityForResult();
    assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", view.intent.getAction());
    shadowOf(unity).receiveResult(view.intent, Activity.RESULT_CANCELED, null);
    GameHarness.idle();
    // RESULT_CANCELED is reported as 0.
    assertEquals("leaderboards view " + leaderboards + " 0", heard.get(4));
  }
}
