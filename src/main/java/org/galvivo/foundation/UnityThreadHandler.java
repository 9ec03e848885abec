/*
 * Queues work onto the thread that owns the looper given to setLooper, and is used here to run
 * callbacks back on the Unity side. The Handler is created lazily from whatever looper is set at
 * the first post and then reused. So setLooper must be called before any post, and a later
 * setLooper changes what isInThread compares against but not where posts go. Every post overload
 * wraps its callback in a Runnable, and each overload taking a nullable handler or callback posts
 * nothing when it is null.
 */
package org.galvivo.foundation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;

import org.galvivo.foundation.callbacks.AndroidCallbackProxy0;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy2;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy3;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy4;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy5;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy6;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy7;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy8;
import org.json.JSONObject;

public final class UnityThreadHandler {

  /**
   * Created from looper on first use by getHandler and never replaced afterwards.
   */
  private static Handler handler;
  /**
   * Target looper for the handler; null until setLooper runs.
   */
  private static Looper looper;

  private UnityThreadHandler() {}

  /**
   * Lazily builds the shared Handler so that no Handler exists until the first post, by which time
   * setLooper is expected to have run.
   */
  @NonNull
  private static Handler getHandler() {
    if (handler == null) {
      handler = new Handler(looper);
    }
    return handler;
  }

  /**
   * True when called on the looper's own thread, so a caller can run work directly instead of
   * posting it. Before setLooper, looper is null, and a calling thread that has no looper of its
   * own also yields null, so the result is true.
   */
  public static boolean isInThread() {
    return Looper.myLooper() == looper;
  }

  public static void post(@NonNull final Runnable action) {
    getHandler().post(action);
  }

  /**
   * The JSON text is built here on the calling thread, so changes made to args after posting do
   * not reach the handler; null args is delivered as an empty string.
   */
  public static void post(@Nullable final UnityMessageHandler handler, @Nullable final JsonObject args) {
    if (null != handler) {
      final String argsToString = args != null ? args.toString() : "";
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          handler.onComplete(argsToString);
        }
      });
    }
  }

  /**
   * Here the null check on str runs inside the Runnable rather than before posting, but str is a
   * final reference, so a null still arrives as an empty string.
   */
  public static void post(@Nullable final UnityMessageHandler handler, @Nullable final String str) {
    if (null != handler) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          handler.onComplete(str != null ? str : "");
        }
      });
    }
  }

  /**
   * Same as the Gson overload but for org.json objects; toString renders compact JSON, for example
   * {"a":1}, on the calling thread.
   */
  public static void post(@Nullable final UnityMessageHandler handler, @Nullable final JSONObject args) {
    if (null != handler) {
      final String argsToString = args != null ? args.toString() : "";
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          handler.onComplete(argsToString);
        }
      });
    }
  }

  public static void post(@Nullable final AndroidCallbackProxy0 callback) {
    if (null != callback) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete();
        }
      });
    }
  }

  /**
   * Arguments are captured by reference, not copied, so a mutable object is read as it is when the
   * Runnable runs on the looper thread. The overloads for two to eight arguments follow the same
   * pattern.
   */
  public static <T1> void post(@Nullable final AndroidCallbackProxy1<T1> callback, final T1 arg1) {
    if (null != callback) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete(arg1);
        }
      });
    }
  }

  public static <T1, T2> void post(@Nullable final AndroidCallbackProxy2<T1, T2> callback, final T1 arg1, final T2 arg2) {
    if (null != callback) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete(arg1, arg2);
        }
      });
    }
  }

  public static <T1, T2, T3> void post(@Nullable final AndroidCallbackProxy3<T1, T2, T3> callback, final T1 arg1, final T2 arg2, final T3 arg3) {
    if (null != callback) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete(arg1, arg2, arg3);
        }
      });
    }
  }

  public static <T1, T2, T3, T4> void post(@Nullable final AndroidCallbackProxy4<T1, T2, T3, T4> callback, final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4) {
    if (null != callback) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete(arg1, arg2, arg3, arg4);
        }
      });
    }
  }

  public static <T1, T2, T3, T4, T5> void post(@Nullable final AndroidCallbackProxy5<T1, T2, T3, T4, T5> callback, final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5) {
    if (null != callback) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete(arg1, arg2, arg3, arg4, arg5);
        }
      });
    }
  }

  public static <T1, T2, T3, T4, T5, T6> void post(@Nullable final AndroidCallbackProxy6<T1, T2, T3, T4, T5, T6> callback, final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5, final T6 arg6) {
    if (null != callback) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete(arg1, arg2, arg3, arg4, arg5, arg6);
        }
      });
    }
  }

  public static <T1, T2, T3, T4, T5, T6, T7> void post(@Nullable final AndroidCallbackProxy7<T1, T2, T3, T4, T5, T6, T7> callback, final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5, final T6 arg6, final T7 arg7) {
    if (null != callback) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete(arg1, arg2, arg3, arg4, arg5, arg6, arg7);
        }
      });
    }
  }

  public static <T1, T2, T3, T4, T5, T6, T7, T8> void post(@Nullable final AndroidCallbackProxy8<T1, T2, T3, T4, T5, T6, T7, T8> callback, final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5, final T6 arg6, final T7 arg7, final T8 arg8) {
    if (null != callback) {
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
        }
      });
    }
  }

  /**
   * Must run before the first post, because getHandler binds the cached Handler to the looper it
   * sees at that moment.
   */
  public static void setLooper(@NonNull Looper looper) {
    UnityThreadHandler.looper = looper;
  }
}
