/*
 * Runnable that makes the activity reopen its current file when run, for code that needs the
 * reopen as a deferred task.
 */
package tuba.tools.hextable;

final class ActivityRefreshRunnable implements Runnable {
    private final HexTableActivity activity;

    private ActivityRefreshRunnable(HexTableActivity activity) {
        this.activity = activity;
    }

    public static Runnable create(HexTableActivity activity) {
        return new ActivityRefreshRunnable(activity);
    }

    @Override
    public void run() {
        activity.reopenCurrentFile();
    }
}
