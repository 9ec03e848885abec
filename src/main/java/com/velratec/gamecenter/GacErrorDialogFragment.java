/*
 * Wraps an already built Dialog in a DialogFragment so that the fragment manager can show it, and
 * passes its dismissal on to an optional listener. newInstance keeps the dialog and the listener
 * in plain fields, not in arguments, so a recreated fragment has both as null and onCreateDialog
 * dismisses it instead of showing anything.
 */
package com.velratec.gamecenter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class GacErrorDialogFragment extends DialogFragment {
    public static GacErrorDialogFragment newInstance(@NonNull Dialog dialog) {
        return newInstance(dialog, null);
    }

    public static GacErrorDialogFragment newInstance(
            @NonNull Dialog dialog,
            @Nullable DialogInterface.OnDismissListener dismissListener)
    {
        GacErrorDialogFragment f = new GacErrorDialogFragment();
        f.dialog = dialog;
        f.dismissListener = dismissListener;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            // restored after recreation without its dialog: show nothing and leave
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The one-argument newInstance passes a null listener, and in that case the callback is
        // skipped.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    private Dialog dialog;
    private DialogInterface.OnDismissListener dismissListener;
}
