/*
 * Drives HexFileBrowseActivity_ under Robolectric against a fresh temporary folder. Most cases
 * store a start folder in AppPreferences and build the activity from a request with code 4, the
 * name new.bin and an optional title. They then run the paused main looper until the fragment
 * tagged FileBrowser has an adapter. Rows are read by building every adapter position and taps go
 * through the list's item clicks, so assertions see what the screen would show. The cases cover
 * the permission prompt, navigation, long-press paths, search, back, creating folders or names,
 * results to the activity or a target fragment, and folders that fail to list.
 */
package tuba.tools.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tuba.tools.TestScreens;
import tuba.tools.hexfull.R;
import tuba.tools.hextable.HexTableActivity_;
import tuba.tools.settings.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tuba.tools.TestScreens.idleUntil;

/** The file browser, started for a result as the editor and the diff screen start it. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * The one permission the browser asks for; granting it before the activity is built skips the
     * prompt.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * A new temporary folder for each case, made by makeFolder before it runs.
     */
    private File dir;
    private HexFileBrowseActivity_ activity;
    private FileBrowserFragment browser;

    /** dir: b.bin, a.txt and "my dir" (in.bin and the folder deep). */
    @Before
    public void makeFolder() throws IOException {
        // writeFile makes a new folder holding b.bin with one byte, and the other entries go
        // beside it. The top listing therefore has two files and one folder whose name contains a
        // space.
        dir = TestScreens.writeFile("b.bin", new byte[]{1}).getParentFile();
        new File(dir, "a.txt").createNewFile();
        new File(dir, "my dir/deep").mkdirs();
        new File(dir, "my dir/in.bin").createNewFile();
    }

    /**
     * code is the request code the result is sent back under, and 4 is checked in the search case.
     * fileName fills the name field of the create dialog.
     */
    private static Intent request(String title) {
        return new Intent(RuntimeEnvironment.getApplication(), HexFileBrowseActivity_.class)
                .putExtra("code", 4).putExtra("fileName", "new.bin").putExtra("title", title);
    }

    /** Starts the browser (storage permission granted) on the saved folder and waits for a listing. */
    private void start(Intent intent, String folder) {
        // The grant must come before setup; otherwise the browser asks for the permission and adds
        // no FileBrowser fragment, as the first case shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The browser opens on the saved current path, so this picks the folder it starts in.
        new AppPreferences(RuntimeEnvironment.getApplication()).getCurrentPath().put(folder);
        activity = Robolectric.buildActivity(HexFileBrowseActivity_.class, intent).setup().get();
        browser = (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("FileBrowser");
        // The listing arrives through a post to the main looper, so the adapter stays null until
        // that post has run.
        idleUntil(() -> browser.getListAdapter() != null);
    }

    private String path() {
        return ((TextView) activity.findViewById(R.id.path)).getText().toString();
    }

    private void waitForFolder(File folder) {
        // The path view shows " > " followed by the full folder path, e.g. " > " + dir + "/my
        // dir", so matching it waits until the navigation has finished.
        idleUntil(() -> path().equals(" > " + folder.getPath()));
    }

    /** The rows as shown. */
    private List<String> rows() {
        // Each row is built fresh from the adapter rather than read from laid-out children, so
        // rows below the visible area count too.
        ListView list = browser.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.file_choiser_row_text)).getText().toString());
        }
        return rows;
    }

    private void tap(String row) {
        // The row must be in the current listing, since its index in rows() is the position
        // clicked.
        shadowOf(browser.getListView()).performItemClick(rows().indexOf(row));
    }

    /** The create dialog from the add item; the name shows the "fileName" extra. */
    private AlertDialog create() {
        // The add item opens the create dialog, and its name field starts with the request's
        // fileName extra.
        activity.toolbar.getMenu().performIdentifierAction(R.id.add_item, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("new.bin", ((EditText) dialog.findViewById(R.id.file_name)).getText().toString());
        return dialog;
    }

    private void ok(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's outcome is only seen after the looper runs, so it is idled before
        // files or results are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picksAFileForTheEditor() {
        // The editor's empty view starts the browser for a result. Its recorded intent is reused
        // below, so the browser gets exactly the editor's extras.
        HexTableActivity_ editor = TestScreens.startEditor();
        editor.emptyView.performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Stores the start folder, so the browser opens on dir.
        new AppPreferences(editor).getCurrentPath().put(dir.getPath());

        // Without the storage permission it asks first; the answer shows the browser.
        activity = Robolectric.buildActivity(HexFileBrowseActivity_.class, request).setup().get();
        // Only the storage permission is requested, and until it is answered no browser fragment
        // exists.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FileBrowser"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Granting alone adds nothing; this result callback, here with request code 0, is what
        // shows the browser.
        activity.onRequestPermissionsResult(0, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("FileBrowser") != null);
        browser = (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("FileBrowser");
        idleUntil(() -> browser.getListAdapter() != null);
        assertEquals(activity.getString(R.string.select_file), activity.toolbar.getTitle().toString());
        // Root and parent come first, then folders with a leading slash, then files by name. a.txt
        // precedes b.bin though b.bin was written first.
        assertEquals(Arrays.asList("/", "/..", "/my dir", "a.txt", "b.bin"), rows());

        // A long press shows the full path until the next touch.
        ListView list = browser.getListView();
        // Position 2 is "/my dir"; the long-click listener is called directly with that child and
        // id 2.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(new File(dir, "my dir").getPath(), ((TextView) popup.getContentView()).getText().toString());
        long now = SystemClock.uptimeMillis();
        // A touch down anywhere on the popup's root view dismisses it.
        popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(popup.isShowing());

        File myDir = new File(dir, "my dir");
        tap("/my dir");
        waitForFolder(myDir);
        assertEquals(Arrays.asList("/", "/..", "/deep", "in.bin"), rows());
        // Entering a folder saves it as the current path, so the next start opens there.
        assertEquals(myDir.getPath(), new AppPreferences(activity).getCurrentPath().get());

        // The result goes back under the editor's request code as "file_name".
        tap("in.bin");
        assertTrue(activity.isFinishing());
        // The result code is the request's code extra rather than RESULT_OK, and the picked path
        // comes back as "file_name".
        assertEquals(request.getIntExtra("code", 0), shadowOf(activity).getResultCode());
        assertEquals(new File(myDir, "in.bin").getPath(), shadowOf(activity).getResultIntent().getStringExtra("file_name"));
    }

    /** A fragment that has the browser as its picker and takes the path through the listener. */
    public static class Picker extends Fragment implements FileBrowserFragment.OnFileSelectedListener {
        /**
         * Written by onFileSelected, so the case can read what the browser passed.
         */
        String chosen;
        int code;

        @Override
        public void onFileSelected(String fileName, int requestCode) {
            chosen = fileName;
            code = requestCode;
        }
    }

    @Test
    public void aTargetFragmentGetsThePathInsteadOfTheActivity() {
        start(request(null), dir.getPath());
        Picker picker = new Picker();
        activity.getSupportFragmentManager().beginTransaction().add(picker, "picker").commitNow();
        // With a target fragment set, the browser calls its onFileSelected with the target request
        // code (7 here) and does not finish.
        browser.setTargetFragment(picker, 7);
        tap("b.bin");
        // The listener is reached only after the looper runs, so it is idled before the fields are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(dir, "b.bin").getPath(), picker.chosen);
        assertEquals(7, picker.code);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void titleExtraAndBackArrow() {
        start(request("Pick"), dir.getPath());
        assertEquals("Pick", activity.toolbar.getTitle().toString());
        // The back arrow is the toolbar's ImageButton child; clicking it finishes the browser.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersAndATapPicksTheShownRow() {
        start(request(null), dir.getPath());
        MenuItem search = activity.toolbar.getMenu().findItem(R.id.search_file_item);
        search.expandActionView();
        ((EditText) search.getActionView()).setText("b");
        // Of the five rows only b.bin contains "b", so the filter leaves one row.
        idleUntil(() -> rows().equals(Arrays.asList("b.bin")));
        search.collapseActionView();
        // Collapsing the search clears the filter and brings back all five rows.
        idleUntil(() -> rows().size() == 5);

        search.expandActionView();
        ((EditText) search.getActionView()).setText("b");
        idleUntil(() -> rows().size() == 1);
        // Position 0 of the filtered list is b.bin. The click maps through the shown rows, not the
        // full listing whose position 0 is the root row.
        shadowOf(browser.getListView()).performItemClick(0);
        assertEquals(4, shadowOf(activity).getResultCode());
        assertEquals(new File(dir, "b.bin").getPath(), shadowOf(activity).getResultIntent().getStringExtra("file_name"));
    }

    @Test
    public void backGoesUpAndClosesAtTheStartFolder() {
        File myDir = new File(dir, "my dir");
        start(request(null), myDir.getPath());
        tap("/deep");
        waitForFolder(new File(myDir, "deep"));
        // Below the start folder, back goes to the parent and the browser stays open.
        activity.onBackPressed();
        waitForFolder(myDir);
        assertFalse(activity.isFinishing());
        // At the start folder, back finishes the browser.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createsAFolderOrNamesANewFile() {
        start(request(null), dir.getPath());
        // An empty name does nothing: the browser stays open and the folder still holds only
        // b.bin, a.txt and "my dir".
        ok(create(), "");
        assertFalse(activity.isFinishing());
        assertEquals(3, dir.list().length);

        // The dialog makes a folder when the file radio is left unchecked, and the new folder
        // shows as a row.
        ok(create(), "new folder");
        idleUntil(() -> rows().contains("/new folder"));
        assertTrue(new File(dir, "new folder").isDirectory());

        AlertDialog dialog = create();
        ((RadioButton) dialog.findViewById(R.id.file_radio)).setChecked(true);
        ok(dialog, "new.bin");
        assertTrue(activity.isFinishing());
        assertEquals(new File(dir, "new.bin").getPath(), shadowOf(activity).getResultIntent().getStringExtra("file_name"));
        assertFalse(new File(dir, "new.bin").exists());
    }

    @Test
    public void aFolderThatFailsShowsTheErrorAndFallsBack() {
        File myDir = new File(dir, "my dir");
        start(request(null), myDir.getPath());
        // The folder goes away between the tap and its listing (held back here, as by a slow shell).
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected into held instead of run, so the listing of deep is kept
        // back until the folder is deleted.
        BackgroundExecutor.setExecutor(held::add);
        Object shown = browser.getListAdapter();
        try {
            tap("/deep");
        } finally {
            // Restoring the default in finally keeps later background work running on real threads
            // even if the tap throws.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
        assertTrue(new File(myDir, "deep").delete());
        // Running the held task now lists a folder that no longer exists.
        held.get(0).run();
        idleUntil(() -> browser.getListAdapter() != shown);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("deep"));
        assertEquals(" > " + myDir.getPath(), path());
        // After the failure a toast names the folder and the browser stays on "my dir", relisting
        // it without /deep.
        assertEquals(Arrays.asList("/", "/..", "in.bin"), rows());

        // A saved folder that is gone gives way to the storage root.
        start(request(null), new File(dir, "gone").getPath());
        // A saved folder that does not exist gives way to the external storage directory, with a
        // toast naming it.
        waitForFolder(Environment.getExternalStorageDirectory());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone"));

        // With the storage root gone too, each failure is told once and listing stops.
        assertTrue(Environment.getExternalStorageDirectory().delete());
        ShadowToast.reset();
        new AppPreferences(RuntimeEnvironment.getApplication()).getCurrentPath().put(new File(dir, "gone").getPath());
        Robolectric.buildActivity(HexFileBrowseActivity_.class, request(null)).setup();
        // One toast for the saved folder and one for the storage root.
        idleUntil(() -> ShadowToast.shownToastCount() >= 2);
        long settled = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > settled);
        // Half a second later there are still two toasts, so the browser does not keep retrying
        // and warning.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
