package org.galvivo.foundation.callbacks;

/**
 * Implemented by the Unity side; UnityThreadHandler calls it on the Unity thread.
 */
public interface AndroidCallbackProxy2<T1, T2> {
  void onComplete(T1 arg1, T2 arg2);
}
