package org.galvivo.gamecenter.googleplay;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Wraps a dialog built elsewhere so the fragment manager shows it. The optional listener runs when
 * the dialog is dismissed.
 */
public class GacErrorDialogFragment extends DialogFragment {

    private Dialog dialog;
    private DialogInterface.OnDismissListener dismissListener;

    public static GacErrorDialogFragment newInstance(@NonNull final Dialog dialog) {
        return newInstance(dialog, null);
    }

    public static GacErrorDialogFragment newInstance(@NonNull final Dialog dialog, @Nullable final DialogInterface.OnDismissListener dismissListener) {
        GacErrorDialogFragment fragment = new GacErrorDialogFragment();
        fragment.dialog = dialog;
        fragment.dismissListener = dismissListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Returns the dialog passed to newInstance instead of building a new one. A fragment
        // restored after recreation has none: it shows nothing and leaves.
        if (dialog == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The base handling removes the fragment. The listener is optional.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
