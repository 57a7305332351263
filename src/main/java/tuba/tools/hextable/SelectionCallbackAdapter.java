/*
 * Adapts the hex table's selection listener to the fragment's selection callback, forwarding the
 * view and the start and end offsets unchanged as longs to updateSelectionFields.
 */
package tuba.tools.hextable;

import android.view.View;

import tuba.tools.ui.HexTable;

final class SelectionCallbackAdapter implements HexTable.SelectionListener {
    private final BaseHexTableFragment.SelectionCallback handler;

    private SelectionCallbackAdapter(BaseHexTableFragment.SelectionCallback handler) {
        this.handler = handler;
    }

    public static HexTable.SelectionListener create(BaseHexTableFragment.SelectionCallback handler) {
        return new SelectionCallbackAdapter(handler);
    }

    @Override
    public void onSelectionChanged(View view, long start, long end) {
        handler.updateSelectionFields(view, start, end);
    }
}
