package org.galvivo.foundation;

/**
 * Answer to Foundation.requestPermissions: the permissions asked for, Android's grant results, and
 * per permission 1 granted, 0 not granted, 2 denied for good.
 */
public interface RequestPermissionsHandler {
  void onComplete(String[] permissions, int[] grantResults, int[] results);
}
