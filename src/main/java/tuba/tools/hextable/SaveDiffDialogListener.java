/*
 * Built only through create, since the constructor is private; the activity and file-selection
 * fragment it captures stay fixed for the listener's lifetime and are handed on with every click.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

/**
 * Clicks go to saveDiffConfirmed with the fragment, the dialog and the button index.
 */
final class SaveDiffDialogListener implements DialogInterface.OnClickListener {
    private final HexTableActivity activity;
    private final SelectFileDialogFragment fragment;

    private SaveDiffDialogListener(HexTableActivity activity, SelectFileDialogFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static DialogInterface.OnClickListener create(HexTableActivity activity, SelectFileDialogFragment fragment) {
        return new SaveDiffDialogListener(activity, fragment);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the DialogInterface button constant (such as BUTTON_POSITIVE) or, for a list
        // dialog, the item index; it is passed on unchanged.
        activity.saveDiffConfirmed(fragment, dialog, which);
    }
}
