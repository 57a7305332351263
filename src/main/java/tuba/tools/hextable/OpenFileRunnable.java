/*
 * Deferred task that, when run, passes the string given at creation to the activity's
 * openFileSafely, so opening can be scheduled rather than done inline.
 */
package tuba.tools.hextable;

final class OpenFileRunnable implements Runnable {
    private final HexTableActivity activity;
    private final String value;

    private OpenFileRunnable(HexTableActivity activity, String value) {
        this.activity = activity;
        this.value = value;
    }

    public static Runnable create(HexTableActivity activity, String value) {
        return new OpenFileRunnable(activity, value);
    }

    @Override
    public void run() {
        activity.openFileSafely(value);
    }
}
