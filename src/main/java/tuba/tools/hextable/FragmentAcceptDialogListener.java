/*
 * Connects a file-selection dialog fragment to the activity's save confirmation. On a button click
 * it passes the fragment, the dialog and the button identifier, so the activity receives the
 * fragment holding the entered path along with the click.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

final class FragmentAcceptDialogListener implements DialogInterface.OnClickListener {
    private final HexTableActivity activity;
    private final SelectFileDialogFragment fragment;

    private FragmentAcceptDialogListener(HexTableActivity activity, SelectFileDialogFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static DialogInterface.OnClickListener create(HexTableActivity activity, SelectFileDialogFragment fragment) {
        return new FragmentAcceptDialogListener(activity, fragment);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.saveFileConfirmed(fragment, dialog, which);
    }
}
