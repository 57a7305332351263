/*
 * On a dialog button click, passes a string captured at creation, the dialog and the button
 * identifier to the activity's request to apply a diff. The activity does all handling of the
 * click.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

final class ActivityStringDialogClickListener implements DialogInterface.OnClickListener {
    private final HexTableActivity activity;
    private final String value;

    private ActivityStringDialogClickListener(HexTableActivity activity, String value) {
        this.activity = activity;
        this.value = value;
    }

    public static DialogInterface.OnClickListener create(HexTableActivity activity, String value) {
        return new ActivityStringDialogClickListener(activity, value);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestApplyDiff(value, dialog, which);
    }
}
