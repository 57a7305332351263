/*
 * Dismissal listener for the diff progress dialog; any dismissal that reaches it is passed to the
 * activity's finishAfterDismiss, which finishes the comparison screen.
 */
package tuba.tools.hexdiff;

import android.content.DialogInterface;

final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    private final HexDiffActivity activity;

    private FinishOnDismissListener(HexDiffActivity activity) {
        this.activity = activity;
    }

    public static DialogInterface.OnDismissListener create(HexDiffActivity activity) {
        return new FinishOnDismissListener(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finishAfterDismiss(dialog);
    }
}
