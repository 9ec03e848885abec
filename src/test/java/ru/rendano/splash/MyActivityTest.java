/*
 * Checks how MyActivity launches the game under Robolectric. With the overlay permission it starts
 * the Unity activity in a fresh task and starts SplashActivity as a service. Without the
 * permission it opens the overlay settings screen, and what happens next depends on the permission
 * rather than on the screen's result code. The splash service's own lifetime, a labelled window
 * view removed once it stops itself, is checked on its own.
 */
package ru.rendano.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.unity3d.player.UnityPlayerActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

  /**
   * A launch is one started activity, UnityPlayerActivity with exactly NEW_TASK and CLEAR_TASK,
   * plus the SplashActivity service; each getNext call removes the intent it reads.
   */
  private static void assertGameLaunched(Activity launcher) {
    Intent game = shadowOf(launcher).getNextStartedActivity();
    assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, game.getFlags());
    Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
  }

  @Test
  public void grantedOverlayLaunchesGameAndSplash() {
    ShadowSettings.setCanDrawOverlays(true);
    assertGameLaunched(Robolectric.buildActivity(MyActivity.class).setup().get());
  }

  @Test
  public void overlayPermissionIsAskedForThenRefusedOrGranted() {
    ShadowSettings.setCanDrawOverlays(false);
    // Without the permission, setup asks for it with request code 2002 and the overlay settings
    // action; a canceled answer while it is still refused finishes the activity and shows a toast.
    MyActivity refused = Robolectric.buildActivity(MyActivity.class).setup().get();
    IntentForResult ask = shadowOf(refused).getNextStartedActivityForResult();
    assertEquals(2002, ask.requestCode);
    assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", ask.intent.getAction());
    shadowOf(refused).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
    assertTrue(refused.isFinishing());
    assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);

    MyActivity granted = Robolectric.buildActivity(MyActivity.class).setup().get();
    ask = shadowOf(granted).getNextStartedActivityForResult();
    shadowOf(granted).receiveResult(ask.intent, Activity.RESULT_OK, null);
    assertFalse(granted.isFinishing());
    assertGameLaunched(granted);

    // the settings screen answers CANCELED even when the player grants the permission there
    MyActivity grantedInSettings = Robolectric.buildActivity(MyActivity.class).setup().get();
    ask = shadowOf(grantedInSettings).getNextStartedActivityForResult();
    // The permission is granted before the canceled result arrives, and the game still launches,
    // so the result handler checks the permission again rather than trusting the result code.
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(grantedInSettings).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
    assertFalse(grantedInSettings.isFinishing());
    assertGameLaunched(grantedInSettings);
  }

  @Test
  public void splashShowsTheLabelThenRemovesItselfAndStops() {
    // The service adds one TextView reading "Splash" to the window manager; five seconds of
    // main-looper time make it stop itself, and destroy removes the view.
    ServiceController<SplashActivity> splash = Robolectric.buildService(SplashActivity.class).create().startCommand(0, 1);
    ShadowWindowManagerImpl windowManager = Shadow.extract(splash.get().getSystemService(Context.WINDOW_SERVICE));
    assertEquals(1, windowManager.getViews().size());
    assertEquals("Splash", ((TextView) windowManager.getViews().get(0)).getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(shadowOf(splash.get()).isStoppedBySelf());
    splash.destroy();
    assertEquals(0, windowManager.getViews().size());
  }
}
