package org.galvivo.foundation.callbacks;

/**
 * Implemented by the Unity side; UnityThreadHandler calls it on the Unity thread.
 */
public interface AndroidCallbackProxy1<T1> {
  void onComplete(T1 arg1);
}
