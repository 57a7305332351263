/*
 * Deferred task that, when run, gives the string captured at creation to the activity's request to
 * save a diff.
 */
package tuba.tools.hextable;

final class SaveDiffRunnable implements Runnable {
    private final HexTableActivity activity;
    private final String value;

    private SaveDiffRunnable(HexTableActivity activity, String value) {
        this.activity = activity;
        this.value = value;
    }

    public static Runnable create(HexTableActivity activity, String value) {
        return new SaveDiffRunnable(activity, value);
    }

    @Override
    public void run() {
        activity.requestSaveDiff(value);
    }
}
