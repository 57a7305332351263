/*
 * Picks an activity class from the app manifest and starts it under Robolectric with a
 * MAIN/LAUNCHER intent. It drains the paused main looper, prints every visible non-empty text in
 * the window, and renders the window to a PNG. The latest dialog gets the same printing and
 * rendering if it is still showing. Finding the class, launching, and output run in that order
 * inside one JUnit method. The two helpers share only the console and the target folder.
 */
package tuba.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs the manifest's launcher activity (or the one named by -Dactivity,
 * e.g. HexTableActivity_ or HexDiffActivity_) under Robolectric, prints the texts on screen and
 * writes a PNG of the screen to target/. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        // An unset property gives the empty string, which switches the search below to the
        // launcher filter instead of a name match.
        String name = System.getProperty("activity", "");
        String className = null;
        // The first activity of the manifest whose filter has the LAUNCHER category, or the named one.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        // The loop stops at the first match because className is no longer null. If nothing
        // matches, className stays null and the class lookup below throws.
        for (int i = 0; i < activities.getLength() && className == null; i++) {
            Element activity = (Element) activities.item(i);
            String candidate = activity.getAttribute("android:name");
            // Only the first category element of each activity is read, so an activity whose first
            // category is not LAUNCHER is not taken as the launcher.
            boolean launcher = activity.getElementsByTagName("category").getLength() > 0
                    && ((Element) activity.getElementsByTagName("category").item(0)).getAttribute("android:name").endsWith("LAUNCHER");
            // With a name given, only the suffix after a dot counts, whether or not that activity
            // is the launcher. For example, -Dactivity=HexDiffActivity_ matches any android:name
            // ending in .HexDiffActivity_.
            if (name.isEmpty() ? launcher : candidate.endsWith("." + name)) {
                className = candidate;
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Work posted during setup, such as layout passes and posted runnables, runs only when the
        // main looper is idled, so the texts and picture below reflect it.
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("== " + type.getSimpleName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        save(screen, type.getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), type.getSimpleName() + "-dialog");
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone skips its whole subtree, so texts of its children are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        // A view that was never laid out has width or height 0, which createBitmap refuses, so
        // each side is held to at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
