package ru.rendano.splash;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import com.unity3d.player.UnityPlayerActivity;
import com.velratec.base.UnityHost;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * For tests: launches the game through StartGame, keeps the Unity activity's controller and
 * drops the UnityHost that an earlier test of the same class bound, so each test binds its own.
 */
public final class GameHarness {
  public static ActivityController<UnityPlayerActivity> unity;

  private GameHarness() {}

  public static void setStatic(Class<?> type, String name, Object value) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Launches MyActivity and the Unity activity that it starts, and binds a new UnityHost. */
  public static UnityHost launch() {
    setStatic(UnityHost.class, "instance", null);
    unity = StartGame.launch();
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    try {
      // FileProvider keeps the roots of the first test's data folder
      Field roots = FileProvider.class.getDeclaredField("sCache");
      roots.setAccessible(true);
      ((Map<?, ?>) roots.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    return StartGame.bindUnity();
  }

  /**
   * Sets up an activity that opens a screen for its result (purchase flow, resolution) and checks
   * that leaving and coming back, or a recreation, does not open it again. Returns the controller
   * of the recreated activity, which gets the result.
   */
  public static <T extends Activity> ActivityController<T> openOnce(Class<T> type, Intent intent) {
    ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
    Object opened = shadowOf(activity.get()).getLastIntentSenderRequest();
    assertNotNull(opened);
    activity.pause().stop().restart().resume();
    assertSame(opened, shadowOf(activity.get()).getLastIntentSenderRequest());
    activity.recreate();
    assertNull(shadowOf(activity.get()).getLastIntentSenderRequest());
    return activity;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for work that plug-ins do on their own threads. */
  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The messages that reached UnityPlayer.UnitySendMessage, as "object.method(parameter)". */
  public static List<String> unityMessages() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      messages.add(item.msg);
    }
    return messages;
  }
}
