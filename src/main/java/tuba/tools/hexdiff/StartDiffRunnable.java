/*
 * Posted once both files are chosen; running it has the activity build a DiffBuilder and compute
 * the diff.
 */
package tuba.tools.hexdiff;

final class StartDiffRunnable implements Runnable {
    private final HexDiffActivity activity;

    private StartDiffRunnable(HexDiffActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(HexDiffActivity activity) {
        return new StartDiffRunnable(activity);
    }

    @Override
    public void run() {
        activity.startDiff();
    }
}
