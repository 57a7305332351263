/*
 * Handles the OK button of the not-licensed dialog; a click calls closeOnOk, which finishes the
 * activity held as the checker's context.
 */
package tuba.tools.license;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
    private final LicenseChecker owner;

    private ExitClickListener(LicenseChecker owner) {
        this.owner = owner;
    }

    public static DialogInterface.OnClickListener create(LicenseChecker owner) {
        return new ExitClickListener(owner);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.closeOnOk(dialog, which);
    }
}
