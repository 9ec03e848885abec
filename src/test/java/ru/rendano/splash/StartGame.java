package ru.rendano.splash;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityPlayerActivity;
import com.velratec.base.UnityHost;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy2;
import org.galvivo.gamecenter.googleplay.GameCenter;
import org.galvivo.gamecenter.googleplay.GameCenterListener;
import org.galvivo.iap.googleplay.IapHelperListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/**
 * The program's start: Android is Robolectric's, the device has the Play Store's billing service
 * (the stand-in that answers unpaid), Play services and one Google account, and the overlay
 * permission is granted. MyActivity is launched as Android would, then, as Unity's scripts would,
 * UnityHost is bound, the Unity thread's looper is given, and the plug-ins are started. What comes
 * back is printed. Run: mvn -q test -Dtest=StartGame -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
  static final ComponentName BILLING =
      new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

  /** Makes the Play Store's billing service answer with the given binder. */
  public static void installBillingService(IBinder binder) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(BILLING);
    shadowOf(app.getPackageManager()).addIntentFilterForService(
        BILLING, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    shadowOf(app).setComponentNameAndServiceForBindService(BILLING, binder);
  }

  /** Installs Play services and signs a Google account in on the device. */
  public static void installPlayServices(String accountName) {
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    if (accountName != null) {
      shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
          .addAccount(new Account(accountName, "com.google"));
    }
  }

  /** Launches MyActivity with the overlay permission granted and starts what it starts. */
  public static ActivityController<UnityPlayerActivity> launch() {
    ShadowSettings.setCanDrawOverlays(true);
    MyActivity launcher = Robolectric.buildActivity(MyActivity.class).setup().get();
    Intent game = shadowOf(launcher).getNextStartedActivity();
    Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    Robolectric.buildService(SplashActivity.class, splash).create().startCommand(0, 1);
    return Robolectric.buildActivity(UnityPlayerActivity.class, game).setup();
  }

  /** Unity's part before its scripts call a plug-in: the host bound, the Unity thread's looper. */
  public static UnityHost bindUnity() {
    UnityHost host = UnityHost.getInstance();
    UnityThreadHandler.setLooper(Looper.getMainLooper());
    return host;
  }

  @Test
  public void run() {
    installBillingService(new UnpaidBillingService());
    installPlayServices("player@example.com");
    UnityPlayerActivity game = launch().get();
    System.out.println("StartGame: " + game.getLocalClassName() + " started, UnityHost bound: "
        + bindUnity().isBinded());

    com.velratec.iap.googleplay.IapHelper.getInstance().gameObjectName = "IapManager";
    com.velratec.iap.googleplay.IapHelper.getInstance().start();

    org.galvivo.iap.googleplay.IapHelper.setListener(new IapHelperListener() {
      public void onStarted(int resultCode) {
        System.out.println("StartGame: galvivo IapHelper onStarted " + resultCode);
      }
      public void onProductsDetailsReceived(int requestId, String json) {
        System.out.println("StartGame: onProductsDetailsReceived " + json);
      }
      public void onPurchasedItemsReceived(int requestId, String json) {
        System.out.println("StartGame: onPurchasedItemsReceived " + json);
      }
      public void onPurchaseItemResult(int requestId, String json) {
        System.out.println("StartGame: onPurchaseItemResult " + json);
      }
    });
    org.galvivo.iap.googleplay.IapHelper.setSubscriptionsChangedCallback(
        new AndroidCallbackProxy2<Integer, String>() {
          public void onComplete(Integer requestId, String json) {
            System.out.println("StartGame: subscriptions " + json);
          }
        });
    org.galvivo.iap.googleplay.IapHelper.start(new String[] {"premium_monthly"});

    GameCenter.setListener(new GameCenterListener() {
      public void onConnectionStateChanged(int resultCode) {
        System.out.println("StartGame: GameCenter connection state " + resultCode
            + ", player " + GameCenter.getPlayerNickname());
      }
      public void onLoadAchievementsResult(int requestId, String json) {}
      public void onSubmitAchievementsResult(int requestId, String json) {}
      public void onLoadLeaderboardsResult(int requestId, String json) {}
      public void onSubmitLeaderboardsResult(int requestId, String json) {}
      public void onClosedAchievementsView(int requestId, int resultCode) {}
      public void onClosedLeaderboardsView(int requestId, int resultCode) {}
    });
    GameCenter.start();

    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
