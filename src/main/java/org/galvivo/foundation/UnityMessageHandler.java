package org.galvivo.foundation;

/**
 * Implemented by the Unity side; receives a message string on the Unity thread.
 */
public interface UnityMessageHandler {
  void onComplete(String message);
}
