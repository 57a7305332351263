/*
 * Binds two text fields and a dialog to a selection callback, so that a click hands all three,
 * plus the clicked view, to the callback's block-fill method. The listener reads nothing from the
 * fields itself. The callback reads them at click time and so sees the text present then.
 */
package tuba.tools.hextable;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

final class ApplyTextClickListener implements View.OnClickListener {
    private final BaseHexTableFragment.SelectionCallback handler;
    private final EditText firstText;
    private final EditText secondText;
    private final Dialog dialog;

    private ApplyTextClickListener(BaseHexTableFragment.SelectionCallback handler, EditText firstText, EditText secondText, Dialog dialog) {
        this.handler = handler;
        this.firstText = firstText;
        this.secondText = secondText;
        this.dialog = dialog;
    }

    public static View.OnClickListener create(BaseHexTableFragment.SelectionCallback handler, EditText firstText, EditText secondText, Dialog dialog) {
        return new ApplyTextClickListener(handler, firstText, secondText, dialog);
    }

    @Override
    public void onClick(View v) {
        handler.fillBlock(firstText, secondText, dialog, v);
    }
}
