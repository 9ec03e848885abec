package org.galvivo.foundation.dialogs;

/**
 * Implemented by the Unity side; gets the AlertDialog.RESULT_* code of the chosen button.
 */
public interface AlertDialogCallback {
  void onComplete(int result);
}
