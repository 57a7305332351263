/*
 * Stateless dialog button handler shared as one instance; each click is passed, with its dialog
 * and button id, to the fragment's static dismissDialog.
 */
package tuba.tools.browser;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    private static final ConfirmClickListener instance = new ConfirmClickListener();

    private ConfirmClickListener() {
    }

    public static DialogInterface.OnClickListener getInstance() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FileBrowserFragment.dismissDialog(dialog, which);
    }
}
