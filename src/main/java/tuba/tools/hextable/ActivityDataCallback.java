package tuba.tools.hextable;

import tuba.tools.ui.DialogTags;

/**
 * Every data change reported to this callback starts a search. Both byte arrays and both flags
 * pass through in the same order.
 */
final class ActivityDataCallback implements DialogTags.HexDataCallback {
    private final HexTableActivity activity;

    private ActivityDataCallback(HexTableActivity activity) {
        this.activity = activity;
    }

    public static DialogTags.HexDataCallback create(HexTableActivity activity) {
        return new ActivityDataCallback(activity);
    }

    @Override
    public void onDataChanged(byte[] bytes, byte[] bytes1, boolean b, boolean b1) {
        activity.startSearch(bytes, bytes1, b, b1);
    }
}
