/*
 * Builds and shows a system alert dialog over the root activity with one of four fixed button
 * layouts. Button clicks, and key events in three of the layouts, are routed to an
 * AlertDialogListener that reports a result code to the callback. Title and message are each
 * optional, and a null one is simply not set.
 */
package org.galvivo.foundation.dialogs;

import android.support.annotation.Nullable;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.R;

public final class AlertDialog {

  /**
   * Button layout selectors for show; any other value adds no buttons and leaves the builder's
   * default cancelable setting.
   */
  public static final int BUTTONS_OK = 0;
  public static final int BUTTONS_OK_CANCEL = 1;
  public static final int BUTTONS_YES_NO = 2;
  public static final int BUTTONS_YES_NO_CANCEL = 3;

  /**
   * RESULT_CANCEL is (1 << 1) | 1 = 3, so it carries the RESULT_OK bit. RESULT_YES equals
   * RESULT_OK at 1, and RESULT_NO is 2. Comparing with == tells them apart, whereas a bit test for
   * RESULT_OK also matches cancel.
   */
  public static final int RESULT_NONE = 0;
  public static final int RESULT_OK = 1 << 0;
  public static final int RESULT_CANCEL = 1 << 1 | RESULT_OK;
  public static final int RESULT_YES = 1 << 0;
  public static final int RESULT_NO = 1 << 1;

  private AlertDialog() {}

  public static void show(@Nullable String title, @Nullable String message, int buttons, @Nullable AlertDialogCallback callback) {
    android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(Foundation.getRootActivity());

    if (title != null)
      dialogBuilder.setTitle(title);
    if (message != null)
      dialogBuilder.setMessage(message);

    switch (buttons) {
      case BUTTONS_OK: {
        AlertDialogListener listener = new AlertDialogListener(RESULT_OK, RESULT_NONE, RESULT_NONE, RESULT_OK, callback);
        dialogBuilder.setPositiveButton(R.string.ok, listener);
        dialogBuilder.setOnKeyListener(listener);
        dialogBuilder.setCancelable(true);
        break;
      }
      case BUTTONS_OK_CANCEL: {
        AlertDialogListener listener = new AlertDialogListener(RESULT_OK, RESULT_NONE, RESULT_CANCEL, RESULT_CANCEL, callback);
        dialogBuilder.setPositiveButton(R.string.ok, listener);
        dialogBuilder.setNeutralButton(R.string.cancel, listener);
        dialogBuilder.setOnKeyListener(listener);
        dialogBuilder.setCancelable(true);
        break;
      }
      // This layout has no key listener and is not cancelable, so neither back nor an outside
      // touch dismisses it and only the two buttons close it.
      case BUTTONS_YES_NO: {
        AlertDialogListener listener = new AlertDialogListener(RESULT_YES, RESULT_NO, RESULT_NONE, RESULT_NONE, callback);
        dialogBuilder.setPositiveButton(R.string.yes, listener);
        dialogBuilder.setNegativeButton(R.string.no, listener);
        dialogBuilder.setCancelable(false);
        break;
      }
      case BUTTONS_YES_NO_CANCEL: {
        AlertDialogListener listener = new AlertDialogListener(RESULT_YES, RESULT_NO, RESULT_CANCEL, RESULT_CANCEL, callback);
        dialogBuilder.setPositiveButton(R.string.yes, listener);
        dialogBuilder.setNegativeButton(R.string.no, listener);
        dialogBuilder.setNeutralButton(R.string.cancel, listener);
        dialogBuilder.setOnKeyListener(listener);
        dialogBuilder.setCancelable(true);
        break;
      }
    }

    // Creates and displays the dialog in one step; the callback fires later from the listener,
    // never from inside this method.
    dialogBuilder.show();
  }

}
