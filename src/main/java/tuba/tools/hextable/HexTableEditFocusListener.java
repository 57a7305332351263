/*
 * Forwards focus changes of the view it is attached to on to the fragment's onEditFocusChanged,
 * passing the view and the new focus flag unchanged.
 */
package tuba.tools.hextable;

import android.view.View;

final class HexTableEditFocusListener implements View.OnFocusChangeListener {
    private final BaseHexTableFragment controller;

    private HexTableEditFocusListener(BaseHexTableFragment controller) {
        this.controller = controller;
    }

    public static View.OnFocusChangeListener create(BaseHexTableFragment controller) {
        return new HexTableEditFocusListener(controller);
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        controller.onEditFocusChanged(view, b);
    }
}
