/*
 * Dialog button listener that routes each click, with its dialog and button identifier, to the
 * selection callback's clear-selection method. Each instance is tied to the single callback given
 * at creation.
 */
package tuba.tools.hextable;

import android.content.DialogInterface;

final class DialogOkClickListener implements DialogInterface.OnClickListener {
    private final BaseHexTableFragment.SelectionCallback handler;

    private DialogOkClickListener(BaseHexTableFragment.SelectionCallback handler) {
        this.handler = handler;
    }

    public static DialogInterface.OnClickListener create(BaseHexTableFragment.SelectionCallback handler) {
        return new DialogOkClickListener(handler);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.clearSelection(dialog, which);
    }
}
