package tuba.tools.hextable;

import tuba.tools.diff.EmptyBlock;
import tuba.tools.ui.HexTable;

/**
 * Runnable that marks the selection captured at creation in the table and scrolls to it when run.
 */
final class MarkAndScrollTask implements Runnable {
    private final HexTable table;
    private final EmptyBlock selection;

    private MarkAndScrollTask(HexTable table, EmptyBlock selection) {
        this.table = table;
        this.selection = selection;
    }

    public static Runnable create(HexTable table, EmptyBlock selection) {
        return new MarkAndScrollTask(table, selection);
    }

    @Override
    public void run() {
        table.setMarkedSection(selection);
        table.scrollToOffset(selection.getStart());
    }
}
