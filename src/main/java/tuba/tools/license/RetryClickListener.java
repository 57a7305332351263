/*
 * Handles the OK button of the cannot-check dialog; a click calls retryCheck, which runs the
 * license check again with the same checker and callback.
 */
package tuba.tools.license;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
    private final LicenseChecker owner;

    private RetryClickListener(LicenseChecker owner) {
        this.owner = owner;
    }

    public static DialogInterface.OnClickListener create(LicenseChecker owner) {
        return new RetryClickListener(owner);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.retryCheck(dialog, which);
    }
}
