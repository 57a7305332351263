/*
 * Adapts the hex data dialog callback to the activity: each search or replace request is passed
 * unchanged to the activity's jumpToBytes, together with the buffer captured at creation, so the
 * dialog needs no reference to either.
 */
package tuba.tools.hextable;

import tuba.tools.diff.UndoableFileBuffer;
import tuba.tools.ui.DialogTags;

final class HexTableDataListener implements DialogTags.HexDataCallback {
    private final HexTableActivity activity;
    private final UndoableFileBuffer dataSource;

    private HexTableDataListener(HexTableActivity activity, UndoableFileBuffer dataSource) {
        this.activity = activity;
        this.dataSource = dataSource;
    }

    public static DialogTags.HexDataCallback create(HexTableActivity activity, UndoableFileBuffer dataSource) {
        return new HexTableDataListener(activity, dataSource);
    }

    @Override
    public void onDataChanged(byte[] searchBytes, byte[] replaceBytes, boolean backward, boolean replaceAll) {
        activity.jumpToBytes(dataSource, searchBytes, replaceBytes, backward, replaceAll);
    }
}
