/*
 * Deferred task that, when run, gives the string captured at creation to the activity's save-as
 * request.
 */
package tuba.tools.hextable;

final class SaveAsRunnable implements Runnable {
    private final HexTableActivity activity;
    private final String value;

    private SaveAsRunnable(HexTableActivity activity, String value) {
        this.activity = activity;
        this.value = value;
    }

    public static Runnable create(HexTableActivity activity, String value) {
        return new SaveAsRunnable(activity, value);
    }

    @Override
    public void run() {
        activity.requestSaveAs(value);
    }
}
