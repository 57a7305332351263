/*
 * Mirrors zooming from the original hex table: each column count it reports is applied to the
 * modified table through the activity's setModifiedZoom.
 */
package tuba.tools.hexdiff;

import tuba.tools.ui.HexTable;

final class OriginalZoomListener implements HexTable.ZoomListener {
    private final HexDiffActivity activity;

    private OriginalZoomListener(HexDiffActivity activity) {
        this.activity = activity;
    }

    public static HexTable.ZoomListener create(HexDiffActivity activity) {
        return new OriginalZoomListener(activity);
    }

    @Override
    public void onZoom(int columns) {
        activity.setModifiedZoom(columns);
    }
}
