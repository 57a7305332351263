/*
 * Mirrors scrolling from the modified hex table onto the original one: each offset the modified
 * table reports is passed to the activity's scrollOriginal.
 */
package tuba.tools.hexdiff;

import tuba.tools.ui.HexTable;

final class ModifiedScrollListener implements HexTable.ScrollListener {
    private final HexDiffActivity activity;

    private ModifiedScrollListener(HexDiffActivity activity) {
        this.activity = activity;
    }

    public static HexTable.ScrollListener create(HexDiffActivity activity) {
        return new ModifiedScrollListener(activity);
    }

    @Override
    public void onScroll(long offset) {
        activity.scrollOriginal(offset);
    }
}
