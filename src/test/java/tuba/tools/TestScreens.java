package tuba.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import tuba.tools.diff.ProviderManager;
import tuba.tools.hextable.HexTableActivity_;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the screen tests: the main looper is paused, while AsyncTask and the background
 * executor run on real threads, so a test waits for what they post.
 */
public final class TestScreens {

    private TestScreens() {
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A file with the given bytes in a new temporary folder. */
    public static File writeFile(String name, byte[] data) throws IOException {
        File dir = java.nio.file.Files.createTempDirectory("hex").toFile();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** The editor as the app starts it behind the licence check, with no file left open by another test. */
    public static HexTableActivity_ startEditor() {
        ProviderManager.getInstance().clearProviders();
        return Robolectric.buildActivity(HexTableActivity_.class).setup().get();
    }

    /**
     * Answers the file browser that the activity started for a result, as the browser does: the
     * chosen path comes back as "file_name".
     */
    public static void answerBrowser(Activity activity, String path) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("file_name", path);
        shadowOf(activity).receiveResult(request, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the file through the empty view and the browser, and waits for its tab. */
    public static HexTableActivity_ openInEditor(File file) {
        HexTableActivity_ activity = startEditor();
        activity.emptyView.performClick();
        answerBrowser(activity, file.getAbsolutePath());
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(file.getAbsolutePath()) != null
                && activity.getSupportFragmentManager().findFragmentByTag(file.getAbsolutePath()).getView() != null);
        return activity;
    }
}
