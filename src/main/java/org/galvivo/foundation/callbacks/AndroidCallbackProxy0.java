package org.galvivo.foundation.callbacks;

/**
 * Implemented by the Unity side; UnityThreadHandler calls it on the Unity thread.
 */
public interface AndroidCallbackProxy0 {
  void onComplete();
}
