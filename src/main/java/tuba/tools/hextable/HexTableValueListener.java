/*
 * Relays save progress: each value reported through ProgressListener goes unchanged to the save
 * task's reportSaveProgress, so the saving code needs no reference to the task.
 */
package tuba.tools.hextable;

import tuba.tools.diff.ProgressListener;

final class HexTableValueListener implements ProgressListener {
    private final HexTableActivity.SaveFileTask handler;

    private HexTableValueListener(HexTableActivity.SaveFileTask handler) {
        this.handler = handler;
    }

    public static ProgressListener create(HexTableActivity.SaveFileTask handler) {
        return new HexTableValueListener(handler);
    }

    @Override
    public void onProgress(int progress) {
        handler.reportSaveProgress(progress);
    }
}
