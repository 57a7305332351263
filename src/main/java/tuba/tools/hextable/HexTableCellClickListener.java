package tuba.tools.hextable;

import android.view.View;

import tuba.tools.ui.HexTable;

/**
 * Forwards cell clicks to the fragment. The offset is a long, so offsets are not capped at the
 * int range.
 */
final class HexTableCellClickListener implements HexTable.CellClickListener {
    private final BaseHexTableFragment controller;

    private HexTableCellClickListener(BaseHexTableFragment controller) {
        this.controller = controller;
    }

    public static HexTable.CellClickListener create(BaseHexTableFragment controller) {
        return new HexTableCellClickListener(controller);
    }

    @Override
    public void onCellClick(View view, long offset, int color) {
        controller.onByteClick(view, offset, color);
    }
}
