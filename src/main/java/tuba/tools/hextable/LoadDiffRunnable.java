/*
 * Deferred task that holds a string captured at creation and, when run, hands it to the activity's
 * diff loader.
 */
package tuba.tools.hextable;

final class LoadDiffRunnable implements Runnable {
    private final HexTableActivity activity;
    private final String value;

    private LoadDiffRunnable(HexTableActivity activity, String value) {
        this.activity = activity;
        this.value = value;
    }

    public static Runnable create(HexTableActivity activity, String value) {
        return new LoadDiffRunnable(activity, value);
    }

    @Override
    public void run() {
        activity.loadDiff(value);
    }
}
