/*
 * Forwards focus changes of the view it is attached to on to the fragment's onStartFocusChanged,
 * passing the view and the new focus flag unchanged.
 */
package tuba.tools.hextable;

import android.view.View;

final class HexTableFocusListener implements View.OnFocusChangeListener {
    private final BaseHexTableFragment controller;

    private HexTableFocusListener(BaseHexTableFragment controller) {
        this.controller = controller;
    }

    public static View.OnFocusChangeListener create(BaseHexTableFragment controller) {
        return new HexTableFocusListener(controller);
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        controller.onStartFocusChanged(view, b);
    }
}
