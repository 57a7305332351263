/*
 * LicenseChecker whose context is fixed when it is created and whose error dialogs are posted to
 * the main thread, so results reported on any thread still build dialogs there.
 */
package tuba.tools.license;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class UiLicenseChecker extends LicenseChecker {
    private Context context2;

    private UiLicenseChecker(Context context) {
        context2 = context;
        setContext();
    }

    public static UiLicenseChecker create(Context context) {
        return new UiLicenseChecker(context);
    }

    private void setContext() {
        // Copies into the inherited field that checkLicense and the callback read.
        context = context2;
    }

    @Override
    void showErrorDialog(final int type, final int code) {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run() {
                UiLicenseChecker.super.showErrorDialog(type, code);
            }
        }, 0L);
    }
}
