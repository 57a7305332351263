/*
 * Adds a license check to the hex table activity, started after base creation and released after
 * base destruction. The checker field must be assigned before onCreate runs.
 */
package tuba.tools.hextable;

import android.os.Bundle;

import tuba.tools.license.LicenseChecker;

public class HexActivity extends HexTableActivity {
    LicenseChecker licenseChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Public key of the app's licensing service
        licenseChecker.checkLicense("YOUR_LICENSE_PUBLIC_KEY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        licenseChecker.destroy();
    }
}
