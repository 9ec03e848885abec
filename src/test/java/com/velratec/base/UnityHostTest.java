/*
 * Robolectric tests of UnityHost, driven through GameHarness, which launches the Unity activity
 * and returns its host. They cover binding the retained fragment, relaying lifecycle events and
 * activity results to listeners, how listener changes made during a dispatch or from other threads
 * are ordered, messages sent to Unity game objects, and reading the chunked public key and storage
 * paths.
 */
package com.velratec.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.List;
import org.galvivo.foundation.Foundation;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import ru.rendano.splash.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {

  /**
   * Records each callback as a short string, so a test compares the whole sequence at once;
   * permission results fall to the interface's empty default.
   */
  static class Recorder implements UnityHostListener {
    final List<String> calls = new ArrayList<>();
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      calls.add("result " + requestCode + " " + resultCode);
    }
    public void onCreate() { calls.add("create"); }
    public void onDestroy() { calls.add("destroy"); }
    public void onPause() { calls.add("pause"); }
    public void onResume() { calls.add("resume"); }
    public void onStart() { calls.add("start"); }
    public void onStop() { calls.add("stop"); }
  }

  @Test
  public void bindsToUnityActivityAndRelaysItsLifecycle() {
    // launch attaches the host as a retained fragment tagged uxUnityHost on the Unity activity,
    // which is already resumed.
    UnityHost host = GameHarness.launch();
    Activity unity = GameHarness.unity.get();
    assertSame(host, unity.getFragmentManager().findFragmentByTag("uxUnityHost"));
    assertTrue(host.getRetainInstance());
    assertEquals(UnityHost.ACTIVITY_STATE_RESUMED, host.activityState());

    // A listener added after the activity resumed is first brought through create, start and
    // resume.
    Recorder late = new Recorder();
    host.addListener(late);
    assertEquals(List.of("create", "start", "resume"), late.calls);

    // On a fresh launch codes start at 1024, and each call, through the host or Foundation, takes
    // the next one from the same counter.
    int code = host.getNextRequestCode();
    assertEquals(1024, code);
    assertEquals(1025, Foundation.getNextRequestCode());
    Intent request = new Intent("pick");
    // The result comes back through the host to its listeners; RESULT_OK is -1, hence "result 1024
    // -1".
    Foundation.startActivityForResult(request, code);
    IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
    shadowOf(unity).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertEquals("result 1024 -1", late.calls.get(3));

    GameHarness.unity.pause().stop().destroy();
    assertEquals(List.of("create", "start", "resume", "result 1024 -1", "pause", "stop", "destroy"), late.calls);
  }

  @Test
  public void listenersChangedDuringDispatchAreQueuedAndRemovedOnesTornDown() {
    final UnityHost host = GameHarness.launch();
    final Recorder added = new Recorder();
    final Recorder removed = new Recorder();
    // changer's onPause changes the listeners while the host is dispatching pause, and its checks
    // show neither change takes effect during that dispatch.
    Recorder changer = new Recorder() {
      @Override public void onPause() {
        super.onPause();
        host.addListener(added);
        host.removeListener(removed);
        assertTrue(added.calls.isEmpty());
        assertTrue(removed.calls.isEmpty());
      }
    };
    host.addListener(changer);
    host.addListener(removed);
    // Clearing drops the catch-up calls recorded when removed was added, so only later calls are
    // compared.
    removed.calls.clear();
    GameHarness.unity.pause();
    // the remove is applied after the dispatch (removed had its onPause then), and the add is
    // caught up to the state reached
    assertEquals(List.of("pause", "stop", "destroy"), removed.calls);
    assertEquals(List.of("create", "start", "resume"), added.calls);

    // Outside a dispatch, removal applies at once and tears the listener down through destroy.
    Recorder early = new Recorder();
    host.removeListener(changer);
    assertEquals("destroy", changer.calls.get(changer.calls.size() - 1));
    host.addListener(early);
    host.removeListener(early);
    // With the activity paused, a new listener is still caught up through resume, and removing it
    // sends stop and destroy but no pause.
    assertEquals(List.of("create", "start", "resume", "stop", "destroy"), early.calls);
  }

  @Test
  public void workerThreadsBindAndAddListenersSafely() throws Exception {
    final UnityHost host = GameHarness.launch();
    // the main thread attaches before the worker begins to wait: the worker still returns
    final Activity other = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
    Thread binder = new Thread(() -> host.bindToActivity(other));
    // String literals are interned, so this locks the same object as any other "syncRoot" literal
    // while bindToActivity runs on the worker.
    synchronized ("syncRoot") {
      binder.start();
      // Once the worker shows BLOCKED, idle runs the main looper while the lock is still held; the
      // worker must finish after it is released.
      GameHarness.await(() -> binder.getState() == Thread.State.BLOCKED);
      GameHarness.idle();
    }
    GameHarness.await(() -> !binder.isAlive());
    // The same host ends up attached to the second activity as well.
    assertSame(host, other.getFragmentManager().findFragmentByTag("uxUnityHost"));

    // a listener that a worker adds is caught up before the main thread dispatches to it
    final java.util.concurrent.CountDownLatch inside = new java.util.concurrent.CountDownLatch(1);
    final Recorder added = new Recorder() {
      @Override public void onCreate() {
        // calls is locked because the adder thread and the main thread both write it.
        synchronized (calls) { super.onCreate(); }
        inside.countDown();
        // The sleep keeps the catch-up in progress while the main thread dispatches pause.
        try { Thread.sleep(300); } catch (InterruptedException e) { }
      }
      @Override public void onPause() { synchronized (calls) { super.onPause(); } }
    };
    Thread adder = new Thread(() -> host.addListener(added));
    adder.start();
    inside.await();
    // Called while the adder is still inside onCreate; the expected order puts pause after the
    // whole catch-up.
    host.onPause();
    adder.join();
    assertEquals(List.of("create", "start", "resume", "pause"), added.calls);
  }

  @Test
  public void messagesReachUnityGameObjects() throws Exception {
    UnityBridge bridge = new UnityBridge();
    // Clearing the Unity activity and the host singleton makes getInstance build a host with no
    // Unity player.
    UnityPlayer.currentActivity = null;
    GameHarness.setStatic(UnityHost.class, "instance", null);
    // no Unity player yet: a message without a game object is only logged
    UnityHost.getInstance().sendMessage(null, "OnIdle");
    assertTrue(GameHarness.unityMessages().isEmpty());

    UnityHost host = GameHarness.launch();
    // Each message is recorded as Object.Method(argument); a null text or JSON argument gives
    // empty parentheses, and a JSONObject is sent as its string.
    host.sendMessage("Menu", "OnOpen", "now");
    bridge.gameObjectName = "Shop";
    bridge.sendUnityMessage("OnReady");
    bridge.sendUnityMessage("OnText", (String) null);
    bridge.sendUnityMessage("OnJson", new JSONObject().put("gold", 5));
    bridge.sendUnityMessage("OnNoJson", (JSONObject) null);
    assertEquals(List.of("Menu.OnOpen(now)", "Shop.OnReady()", "Shop.OnText()",
        "Shop.OnJson({\"gold\":5})", "Shop.OnNoJson()"), GameHarness.unityMessages());

    try {
      // A null method name throws, as does a bridge with no game object name while the player is
      // active.
      host.sendMessage("Menu", null, "x");
      fail("a null method name must throw");
    } catch (NullPointerException expected) {
    }
    try {
      new UnityBridge().sendUnityMessage("OnReady");
      fail("a null game object must throw while the Unity player is active");
    } catch (NullPointerException expected) {
    }
  }

  @Test
  public void publicKeyAndStoragePaths() {
    UnityHost host = GameHarness.launch();
    // Header 02 announces two entries, part 1 of length 3 and part 0 of length 2, followed by
    // their texts in that order; joined by index they give "abxyz".
    host.setApplicationPublicKeyData("02" + "0103" + "0002" + "xyz" + "ab");
    assertEquals("abxyz", host.getApplicationPublicKey());
    host.setApplicationPublicKeyData("");
    assertNull(host.getApplicationPublicKey());
    // An index of 5 with only two parts, an empty string, or a header with too few entries and no
    // text all give null.
    host.setApplicationPublicKeyData("02" + "0503" + "0002" + "xyz" + "ab");
    assertNull(host.getApplicationPublicKey());
    host.setApplicationPublicKeyData("02" + "0109");
    assertNull(host.getApplicationPublicKey());

    // Internal storage is the activity's files directory; the external path is given only while
    // storage is mounted.
    assertEquals(GameHarness.unity.get().getFilesDir().getAbsolutePath(), host.getInternalStoragePath());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), host.getExternalStoragePath());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    assertNull(host.getExternalStoragePath());
  }
}
