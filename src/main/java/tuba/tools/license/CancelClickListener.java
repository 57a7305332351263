/*
 * Handles the cancel button of the dialog shown when the license cannot be checked; a click calls
 * closeOnCancel, which finishes the owning activity.
 */
package tuba.tools.license;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    private final LicenseChecker owner;

    private CancelClickListener(LicenseChecker owner) {
        this.owner = owner;
    }

    public static DialogInterface.OnClickListener create(LicenseChecker owner) {
        return new CancelClickListener(owner);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.closeOnCancel(dialog, which);
    }
}
