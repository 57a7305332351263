/*
 * Starts the launcher activity and waits for the licence check's dialogs, which appear
 * asynchronously, so each check polls with idleUntil instead of asserting at once. The first test
 * sees the refusal dialog and that its button finishes the activity. The second reaches the
 * activity's private licenseChecker by reflection and raises an application error dialog directly,
 * then follows both of its buttons. Retry runs the check again and brings the refusal back; the
 * negative button finishes the activity.
 */
package tuba.tools.license;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tuba.tools.hextable.HexActivity_;

import static org.junit.Assert.assertEquals;
import static tuba.tools.TestScreens.idleUntil;

/** J1: the launcher checks the licence; the licence server stand-in always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private static AlertDialog latestDialog() {
        // Robolectric keeps the dialog shown most recently; here it is the support library's
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // The text sits in the framework's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void notLicensedDialogClosesTheScreen() {
        HexActivity_ activity = Robolectric.buildActivity(HexActivity_.class).setup().get();
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing());

        assertEquals(activity.getString(tuba.tools.hexfull.R.string.not_licensed),
                message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing);
    }

    @Test
    public void applicationErrorRetriesOrCloses() throws Exception {
        HexActivity_ activity = Robolectric.buildActivity(HexActivity_.class).setup().get();
        idleUntil(() -> latestDialog() != null);
        // The first refusal is dismissed so that the later waits see only the dialogs raised here.
        latestDialog().dismiss();
        java.lang.reflect.Field field = tuba.tools.hextable.HexActivity.class.getDeclaredField("licenseChecker");
        field.setAccessible(true);
        LicenseChecker checker = (LicenseChecker) field.get(activity);

        // An application error from the licence service: its code follows the message.
        checker.showErrorDialog(1, 3);
        // The message ends with the code, so this waits for the dialog of this error and not an
        // older one.
        idleUntil(() -> latestDialog().isShowing()
                && message(latestDialog()).endsWith("3"));
        AlertDialog error = latestDialog();
        assertEquals(activity.getString(tuba.tools.hexfull.R.string.cannot_check_license) + 3,
                message(error));

        // Retry checks again, and the refusal comes back.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A shown dialog other than the error dialog is the result of the new check.
        idleUntil(() -> latestDialog() != error && latestDialog().isShowing());
        assertEquals(activity.getString(tuba.tools.hexfull.R.string.not_licensed),
                message(latestDialog()));

        checker.showErrorDialog(1, 3);
        idleUntil(() -> message(latestDialog()).endsWith("3"));
        // Negative closes the screen instead of retrying.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(activity::isFinishing);
    }
}
