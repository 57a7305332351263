/*
 * Posted once the first file is chosen; running it has the activity open the file browser for the
 * second file.
 */
package tuba.tools.hexdiff;

final class PickSecondFileRunnable implements Runnable {
    private final HexDiffActivity activity;

    private PickSecondFileRunnable(HexDiffActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(HexDiffActivity activity) {
        return new PickSecondFileRunnable(activity);
    }

    @Override
    public void run() {
        activity.pickSecondFile();
    }
}
