package tuba.tools.ui;

/**
 * The tag the find and jump dialogs are shown with, and the callback they report to.
 */
public final class DialogTags {
    public static final String TAG = "HexDataDialog";

    private DialogTags() {
    }

    /**
     * Gets the bytes typed in a hex dialog. FindDialog gives the pattern, the replacement (null when
     * none was typed), the direction and the "replace all" choice; JumpDialog gives the offset as
     * big-endian bytes, a null replacement and two false flags.
     */
    public interface HexDataCallback {
        void onDataChanged(byte[] search, byte[] replace, boolean backward, boolean replaceAll);
    }
}
