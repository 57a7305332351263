package tuba.tools.hextable;

import android.view.ViewTreeObserver;

/**
 * Refreshes the cursor on every global layout pass for as long as it stays registered.
 */
final class HexTableLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final HexTableFragment2 controller;

    private HexTableLayoutListener(HexTableFragment2 controller) {
        this.controller = controller;
    }

    public static ViewTreeObserver.OnGlobalLayoutListener create(HexTableFragment2 controller) {
        return new HexTableLayoutListener(controller);
    }

    @Override
    public void onGlobalLayout() {
        controller.refreshCursor();
    }
}
