/*
 * Calls the fragment's refreshCursor on each global layout pass of the view tree it is registered
 * with, so the cursor refresh follows every layout change.
 */
package tuba.tools.hextable;

import android.view.ViewTreeObserver;

final class HexTableLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final BaseHexTableFragment controller;

    private HexTableLayoutListener(BaseHexTableFragment controller) {
        this.controller = controller;
    }

    public static ViewTreeObserver.OnGlobalLayoutListener create(BaseHexTableFragment controller) {
        return new HexTableLayoutListener(controller);
    }

    @Override
    public void onGlobalLayout() {
        controller.refreshCursor();
    }
}
