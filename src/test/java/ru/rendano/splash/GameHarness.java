package ru.rendano.splash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import com.unity3d.player.UnityPlayerActivity;
import com.velratec.base.UnityHost;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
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
