/*
 * Shared stateless dialog listener. One instance serves every caller and passes each click to the
 * selection callback's static ignore handler, so no object is created per dialog.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

final class IgnoreDialogClickListener implements DialogInterface.OnClickListener {
    private static final IgnoreDialogClickListener INSTANCE = new IgnoreDialogClickListener();

    private IgnoreDialogClickListener() {
    }

    public static DialogInterface.OnClickListener get() {
        return INSTANCE;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        BaseHexTableFragment.SelectionCallback.ignoreDialogClick(dialog, which);
    }
}
