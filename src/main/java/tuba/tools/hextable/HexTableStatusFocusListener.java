/*
 * Forwards focus changes of the view it is attached to on to the fragment's onEndFocusChanged,
 * passing the view and the new focus flag unchanged.
 */
package tuba.tools.hextable;

import android.view.View;

final class HexTableStatusFocusListener implements View.OnFocusChangeListener {
    private final BaseHexTableFragment controller;

    private HexTableStatusFocusListener(BaseHexTableFragment controller) {
        this.controller = controller;
    }

    public static View.OnFocusChangeListener create(BaseHexTableFragment controller) {
        return new HexTableStatusFocusListener(controller);
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        controller.onEndFocusChanged(view, b);
    }
}
