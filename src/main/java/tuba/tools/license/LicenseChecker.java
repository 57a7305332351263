package tuba.tools.license;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.google.android.a.a.k;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import tuba.tools.hexfull.R;

public class LicenseChecker
{
    /**
     * allow does nothing, so a passing check leaves the screen as it is.
     */
    private class LicenseCallback
        implements LicenseCheckerCallback
    {

        @Override
        public void allow(int i)
        {
        }

        @Override
        public void dontAllow(int i)
        {
            // No dialog appears once the activity is finishing, and codes other than these two
            // show nothing.
            if (!((Activity)LicenseChecker.this.context).isFinishing())
            {
                if (i == 291)
                {
                    // Type 4 falls into showErrorDialog's default case, which shows no dialog.
                    LicenseChecker.this.showErrorDialog(4, -1);
                    return;
                }
                if (i == 561)
                {
                    LicenseChecker.this.showErrorDialog(0, -1);
                    return;
                }
            }
        }

        @Override
        public void applicationError(int i)
        {
            if (!((Activity)LicenseChecker.this.context).isFinishing())
            {
                // The error code is passed on and appended to the message text.
                LicenseChecker.this.showErrorDialog(1, i);
            }
        }

    }


    // Placeholder salt for the license data obfuscator
    private static final byte salt[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    Context context;
    private LicenseCheckerCallback callback;
    /**
     * Created in checkLicense; destroy and retryCheck use it, so they need checkLicense to have
     * run first.
     */
    private com.google.android.vending.licensing.LicenseChecker checker;

    public LicenseChecker()
    {
    }

    public void checkLicense(String s)
    {
        String s1 = Settings.Secure.getString(context.getContentResolver(), "android_id");
        callback = new LicenseCallback();
        checker = new com.google.android.vending.licensing.LicenseChecker(context, new k(context, new AESObfuscator(salt, context.getPackageName(), s1)), s);
        checker.checkAccess(callback);
    }

    public void destroy()
    {
        checker.onDestroy();
    }

    /**
     * Type 0 shows the not-licensed dialog whose OK finishes the activity; type 1 offers retry and
     * cancel, with j appended to the message; any other type shows nothing. Both dialogs are not
     * cancellable, so a button must be pressed.
     */
    void showErrorDialog(int i, int j)
    {
        switch (i)
        {
        case 0:
            (new AlertDialog.Builder(context)).setPositiveButton(android.R.string.ok, ExitClickListener.create(this)).setMessage(context.getString(R.string.not_licensed)).setTitle(context.getString(R.string.error)).setCancelable(false).create().show();
            break;

        case 1:
            (new AlertDialog.Builder(context)).setPositiveButton(android.R.string.ok, RetryClickListener.create(this)).setNegativeButton(android.R.string.cancel, CancelClickListener.create(this)).setMessage(context.getString(R.string.cannot_check_license) + j).setCancelable(false).create().show();
            break;

        default:
            break;
        }
    }

    final void closeOnOk(DialogInterface dialoginterface, int i)
    {
        ((Activity)context).finish();
    }

    final void retryCheck(DialogInterface dialoginterface, int i)
    {
        // Reuses the checker and callback from checkLicense, so a retry reports through the same
        // path.
        checker.checkAccess(callback);
    }

    void closeOnCancel(DialogInterface dialoginterface, int i)
    {
        ((Activity)context).finish();
    }
}
