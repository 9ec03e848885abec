package org.galvivo.foundation.dialogs;

/**
 * Gets the gallery permission status: 0 not granted, 1 granted, 2 denied.
 */
public interface GalleryPermissionsCallback {
  void onComplete(int code);
}
