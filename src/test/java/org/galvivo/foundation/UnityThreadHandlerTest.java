/*
 * Checks that UnityThreadHandler runs posted callbacks on the looper given to setLooper, in the
 * order they were posted, converting each argument as it goes. Gson and org.json objects arrive as
 * JSON text, nulls as empty strings, and a null handler is dropped.
 */
package org.galvivo.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Looper;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy0;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy3;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy8;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityThreadHandlerTest {

  @Test
  public void postsRunOnTheUnityLooperWithTheirArguments() throws Exception {
    HandlerThread unityThread = new HandlerThread("Unity");
    unityThread.start();
    final Looper unityLooper = unityThread.getLooper();
    // setLooper has to come before any post, because every callback below asserts that it runs on
    // this looper.
    UnityThreadHandler.setLooper(unityLooper);

    final List<String> heard = new CopyOnWriteArrayList<>();
    final CountDownLatch done = new CountDownLatch(1);
    UnityMessageHandler messages = new UnityMessageHandler() {
      public void onComplete(String message) {
        assertSame(unityLooper, Looper.myLooper());
        heard.add(message);
      }
    };
    JsonObject gson = new JsonObject();
    gson.addProperty("level", 3);
    UnityThreadHandler.post(messages, gson);
    // This property is added after the post, yet the first message is only {"level":3}. The object
    // is therefore serialized when post is called, not when the callback runs.
    gson.addProperty("later", true);
    UnityThreadHandler.post(messages, new JSONObject().put("coins", 7));
    UnityThreadHandler.post(messages, (String) null);
    // A null String and a null JSONObject both reach onComplete as "", so the two expected ""
    // entries come from these two lines.
    UnityThreadHandler.post(messages, (JSONObject) null);
    UnityThreadHandler.post((UnityMessageHandler) null, "nobody");
    // Null handlers add nothing to heard and do not break the queue.
    UnityThreadHandler.post((AndroidCallbackProxy0) null);
    UnityThreadHandler.post(new AndroidCallbackProxy3<String, Integer, Boolean>() {
      public void onComplete(String a, Integer b, Boolean c) {
        heard.add(a + b + c);
      }
    }, "x", 2, null);
    UnityThreadHandler.post(new AndroidCallbackProxy8<Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer>() {
      public void onComplete(Integer a, Integer b, Integer c, Integer d, Integer e, Integer f, Integer g, Integer h) {
        heard.add("" + (a + b + c + d + e + f + g + h));
      }
    }, 1, 2, 3, 4, 5, 6, 7, 8);
    UnityThreadHandler.post(new AndroidCallbackProxy0() {
      public void onComplete() {
        assertTrue(UnityThreadHandler.isInThread());
        done.countDown();
      }
    });
    // This post is queued last, so once the latch opens every earlier callback has run and heard
    // can be compared in full.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals(List.of("{\"level\":3}", "{\"coins\":7}", "", "", "x2null", "36"), heard);
    unityThread.quit();
  }
}
