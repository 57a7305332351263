package tuba.tools.hextable;

import tuba.tools.diff.EmptyBlock;
import tuba.tools.ui.HexTable;

/**
 * Runnable that hands the table and selection captured at creation to markAndScroll when run.
 */
final class HexTableRedrawTask implements Runnable {
    private final HexTable table;
    private final EmptyBlock selection;

    private HexTableRedrawTask(HexTable table, EmptyBlock selection) {
        this.table = table;
        this.selection = selection;
    }

    public static Runnable create(HexTable table, EmptyBlock selection) {
        return new HexTableRedrawTask(table, selection);
    }

    @Override
    public void run() {
        table.setMarkedSection(selection);
        table.scrollToOffset(selection.getStart());
    }
}
