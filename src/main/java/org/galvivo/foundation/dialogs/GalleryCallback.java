package org.galvivo.foundation.dialogs;

/**
 * Implemented by the Unity side; gets a ShareDialog.SHARE_DIALOG_RESULT_* code and the saved path.
 */
public interface GalleryCallback {
  void onComplete(int result, String path);
}
