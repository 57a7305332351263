/*
 * Relays a search-and-replace request from a hex data dialog to the owning activity. The search
 * bytes, replacement bytes, direction flag and replace-all flag pass through unchanged.
 */
package tuba.tools.hextable;

import tuba.tools.ui.DialogTags;

final class ActivityDataCallback implements DialogTags.HexDataCallback {
    private final HexTableActivity activity;

    private ActivityDataCallback(HexTableActivity activity) {
        this.activity = activity;
    }

    public static DialogTags.HexDataCallback create(HexTableActivity activity) {
        return new ActivityDataCallback(activity);
    }

    @Override
    public void onDataChanged(byte[] search, byte[] replace, boolean backward, boolean replaceAll) {
        activity.startSearch(search, replace, backward, replaceAll);
    }
}
