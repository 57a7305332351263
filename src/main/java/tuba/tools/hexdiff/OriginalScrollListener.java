/*
 * Mirrors scrolling from the original hex table onto the modified one: each offset the original
 * table reports is passed to the activity's scrollModified.
 */
package tuba.tools.hexdiff;

import tuba.tools.ui.HexTable;

final class OriginalScrollListener implements HexTable.ScrollListener {
    private final HexDiffActivity activity;

    private OriginalScrollListener(HexDiffActivity activity) {
        this.activity = activity;
    }

    public static HexTable.ScrollListener create(HexDiffActivity activity) {
        return new OriginalScrollListener(activity);
    }

    @Override
    public void onScroll(long offset) {
        activity.scrollModified(offset);
    }
}
