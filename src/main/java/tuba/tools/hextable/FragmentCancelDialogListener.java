package tuba.tools.hextable;

import android.content.DialogInterface;

/**
 * Despite the name, clicks go to saveCopyConfirmed with the fragment, the dialog and the button
 * index.
 */
final class FragmentCancelDialogListener implements DialogInterface.OnClickListener {
    private final HexTableActivity activity;
    private final SelectFileDialogFragment fragment;

    private FragmentCancelDialogListener(HexTableActivity activity, SelectFileDialogFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static DialogInterface.OnClickListener create(HexTableActivity activity, SelectFileDialogFragment fragment) {
        return new FragmentCancelDialogListener(activity, fragment);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.saveCopyConfirmed(fragment, dialog, which);
    }
}
