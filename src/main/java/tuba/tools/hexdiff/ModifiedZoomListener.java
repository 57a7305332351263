/*
 * Mirrors zooming from the modified hex table: each column count it reports is applied to the
 * original table through the activity's setOriginalZoom.
 */
package tuba.tools.hexdiff;

import tuba.tools.ui.HexTable;

final class ModifiedZoomListener implements HexTable.ZoomListener {
    private final HexDiffActivity activity;

    private ModifiedZoomListener(HexDiffActivity activity) {
        this.activity = activity;
    }

    public static HexTable.ZoomListener create(HexDiffActivity activity) {
        return new ModifiedZoomListener(activity);
    }

    @Override
    public void onZoom(int columns) {
        activity.setOriginalZoom(columns);
    }
}
