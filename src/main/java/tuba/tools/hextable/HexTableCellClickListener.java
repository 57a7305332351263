package tuba.tools.hextable;

import android.view.View;

import tuba.tools.ui.HexTable;

/**
 * Forwards cell clicks to the fragment. The row is a long, so row numbers are not capped at the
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
    public void onCellClick(View view, long row, int col) {
        controller.onByteClick(view, row, col);
    }
}
