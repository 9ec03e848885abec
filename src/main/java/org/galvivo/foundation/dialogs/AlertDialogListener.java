/*
 * Maps a dialog's three buttons and its Back key to result codes fixed at construction, and posts
 * the chosen code to an optional callback on the Unity thread.
 */
package org.galvivo.foundation.dialogs;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import org.galvivo.foundation.UnityThreadHandler;

/**
 * Turns a button click, or Back, into the result given for it and posts that to the callback on
 * the Unity thread.
 */
final class AlertDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

  private final int positiveResult;
  private final int negativeResult;
  private final int neutralResult;
  private final int backResult;
  private final AlertDialogCallback callback;

  AlertDialogListener(int positiveResult, int negativeResult, int neutralResult, int backResult, @Nullable AlertDialogCallback callback) {
    this.positiveResult = positiveResult;
    this.negativeResult = negativeResult;
    this.neutralResult = neutralResult;
    this.backResult = backResult;
    this.callback = callback;
  }

  /**
   * With a null callback nothing is posted; otherwise the result goes through UnityThreadHandler
   * instead of being delivered on the dialog's thread.
   */
  private void notify(final int result) {
    if (callback != null) {
      UnityThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          callback.onComplete(result);
        }
      });
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any other which value, such as a list item index, posts nothing.
    if (which == DialogInterface.BUTTON_POSITIVE)
      notify(positiveResult);
    else if (which == DialogInterface.BUTTON_NEGATIVE)
      notify(negativeResult);
    else if (which == DialogInterface.BUTTON_NEUTRAL)
      notify(neutralResult);
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Keys other than Back return false so the dialog handles them as usual.
    if (keyCode != KeyEvent.KEYCODE_BACK)
      return false;
    // Back is consumed on both down and up but acts only on up, so one press gives one result; the
    // dialog is dismissed here because the key no longer reaches it.
    if (event.getAction() == KeyEvent.ACTION_UP) {
      dialog.dismiss();
      notify(backResult);
    }
    return true;
  }
}
