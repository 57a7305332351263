/*
 * Forwards a dialog button click to the activity's diff-apply confirmation handler, with the
 * dialog and the button identifier, so the activity decides what the click means.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

final class ActivityDialogListener implements DialogInterface.OnClickListener {
    private final HexTableActivity activity;

    private ActivityDialogListener(HexTableActivity activity) {
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(HexTableActivity activity) {
        return new ActivityDialogListener(activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.applyDiffConfirmed(dialog, which);
    }
}
