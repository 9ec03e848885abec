/*
 * One instance serves one share request: as a lifecycle listener it matches activity results by
 * request code and reports only the outcome to Unity, not the returned intent.
 */
package org.galvivo.foundation.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.File;

import org.galvivo.foundation.ActivityLifecycleListener;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;

/**
 * Waits for the result of one share chooser. It then removes itself, deletes the shared file where
 * autoDelete is set, and posts SHARE_DIALOG_RESULT_OK or _CANCELLED to the callback.
 */
final class ShareDialogListener implements ActivityLifecycleListener {

  private final int requestCode;
  private final File file;
  private final boolean autoDelete;
  private final AndroidCallbackProxy1<Integer> callback;

  ShareDialogListener(int requestCode, @Nullable File file, boolean autoDelete, @Nullable AndroidCallbackProxy1<Integer> callback) {
    this.requestCode = requestCode;
    this.file = file;
    this.autoDelete = autoDelete;
    this.callback = callback;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for other request codes pass by, and the listener stays registered.
    if (requestCode == this.requestCode) {
      // Removing itself first means a later result with the same code is not handled a second
      // time.
      Foundation.removeActivityLifecycleListener(this);
      if (autoDelete && file != null)
        file.delete();
      // Every result code other than RESULT_OK is reported as cancelled.
      UnityThreadHandler.post(callback, resultCode == Activity.RESULT_OK ? ShareDialog.SHARE_DIALOG_RESULT_OK : ShareDialog.SHARE_DIALOG_RESULT_CANCELLED);
    }
  }

  /**
   * The other lifecycle callbacks are not used by a share request.
   */
  public void onCreate() {}
  public void onDestroy() {}
  public void onPause() {}
  public void onResume() {}
  public void onStart() {}
  public void onStop() {}
}
