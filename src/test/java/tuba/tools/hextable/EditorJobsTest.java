/*
 * Runs the hex editor's menu actions through Robolectric the way a user does them. open writes
 * DATA to a temp file, opens it in the editor and fetches the UndoableFileBuffer that
 * ProviderManager holds for that path, so tests can change the buffer directly and then check what
 * the screen or the file shows. menu clicks a toolbar item and idles the main looper so the
 * resulting dialog exists, and press does the same for a dialog button. toastAfter clears the
 * toasts, runs an action and waits for the next toast, which is how asynchronous results such as
 * searches and saves are read.
 */
package tuba.tools.hextable;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import tuba.tools.TestScreens;
import tuba.tools.dialog.ProgressDialogFragment;
import tuba.tools.diff.ProviderManager;
import tuba.tools.diff.UndoableFileBuffer;
import tuba.tools.hexfull.R;
import tuba.tools.settings.SettingsActivity_;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's menu actions and the settings item, done on the editor as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    private static final byte A = (byte) 0xaa;
    /**
     * Sixteen bytes, each equal to its offset except 0xaa at 4, 9 and 14, which are the hits for
     * find and replace.
     */
    private static final byte[] DATA = {0, 1, 2, 3, A, 5, 6, 7, 8, A, 10, 11, 12, 13, A, 15};

    private File file;
    private HexTableActivity_ activity;
    private UndoableFileBuffer buffer;

    private void open() throws Exception {
        file = TestScreens.writeFile("data.bin", DATA);
        activity = TestScreens.openInEditor(file);
        // This is the same buffer the editor shows, looked up by absolute path, so the tests can
        // change it directly.
        buffer = ProviderManager.getInstance().getProvider(file.getAbsolutePath());
    }

    /** Clicks a menu item and returns the dialog it shows (or the last one). */
    private Dialog menu(int id) {
        activity.onMenuItemClick(activity.toolbar.getMenu().findItem(id));
        // Idling the main looper lets the work queued by the click run, so the dialog exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Dialogs come as both the platform and the support AlertDialog, so the button is looked up on
     * whichever type the dialog is.
     */
    private static void press(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static String toastAfter(Runnable action) {
        // Resetting first stops a toast from an earlier step from satisfying the wait.
        ShadowToast.reset();
        action.run();
        // The toast can arrive after the action returns, so this waits for it instead of reading
        // at once.
        TestScreens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fills the find dialog with the pattern and replacement as typed in hex, sets both check
     * boxes, and returns the toast the search shows.
     */
    private String find(String pattern, String replacement, boolean backward, boolean all) {
        Dialog dialog = menu(R.id.find);
        field(dialog, R.id.find_pattern).setText(pattern);
        field(dialog, R.id.find_replacement).setText(replacement);
        ((CheckBox) dialog.findViewById(R.id.find_backward)).setChecked(backward);
        ((CheckBox) dialog.findViewById(R.id.find_replace_all)).setChecked(all);
        return toastAfter(() -> press(dialog, BUTTON_POSITIVE));
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private BaseHexTableFragment current() {
        // The shown tab is whatever fragment sits in main_layout, or null when no file is open.
        return (BaseHexTableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    @Test
    public void openShowsTabOrTellsWhy() throws Exception {
        open();
        // The drawer lists the path as its only tab, with that tab checked, and the table shows
        // all 16 bytes.
        assertEquals(file.getAbsolutePath(), activity.drawerList.getItemAtPosition(0));
        assertEquals(0, activity.drawerList.getCheckedItemPosition());
        assertEquals(DATA.length, current().getHexTable().getProvider().getModifiedLength());
        assertEquals(View.GONE, activity.emptyView.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(Gravity.START));

        menu(R.id.open_file);
        // A folder can't be opened: the toast starts with the error text followed by a colon and a
        // newline, and no tab is added.
        assertTrue(toastAfter(() -> TestScreens.answerBrowser(activity, file.getParent()))
                .startsWith(string(R.string.cant_open_file) + ":\n"));
        assertEquals(1, activity.drawerList.getCount());
    }

    @Test
    public void viewIntentOpensFileAfterPermission() throws Exception {
        File named = TestScreens.writeFile("a b.bin", DATA);
        activity = Robolectric.buildActivity(HexTableActivity_.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(named))).setup().get();
        // With a view intent, the editor first asks for write storage permission and opens no file
        // until the permission is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(current());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is passed back as the system would pass it, and the file then opens
        // asynchronously.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestScreens.idleUntil(() -> current() != null);
        assertEquals(named.getAbsolutePath(), current().getFileName());
        // The browser's current path setting moves to the opened file's folder.
        assertEquals(named.getParent(), activity.settings.getCurrentPath().get());

        // A path that can't be decoded says so.
        assertTrue(toastAfter(() -> Robolectric.buildActivity(HexTableActivity_.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/100%.bin"))).setup())
                .startsWith(string(R.string.cant_open_file) + ":\n"));
    }

    @Test
    public void undoTakesBackNewestChange() throws Exception {
        open();
        // Two patches: 9 at offset 2, then 9 9 at 6..7.
        buffer.patch(false, 2, new byte[]{9});
        buffer.patch(false, 6, new byte[]{9, 9});
        menu(R.id.edit_undo);
        // Undo drops only the newer patch, so offset 2 keeps its 9 while 6 and 7 read their own
        // values again; the marked section ends at 7, the last byte undone.
        assertArrayEquals(new byte[]{0, 1, 9, 3, A, 5, 6, 7}, buffer.readBytes(0, 8));
        assertEquals(7, current().getHexTable().getMarkedSection().getEnd());
    }

    @Test
    public void findMarksHitsForwardAndBackward() throws Exception {
        open();
        Dialog dialog = menu(R.id.find);
        // An empty pattern keeps the dialog open and puts an error on the field.
        press(dialog, BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.cant_be_empty), field(dialog, R.id.find_pattern).getError());
        press(dialog, BUTTON_NEGATIVE);

        // aa 0a matches the 0xaa and 0x0a at offsets 9 and 10, and that hit at 9 is then marked.
        assertEquals(string(R.string.find_at) + " : (#9)", find("aa 0a", "", false, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, current().getHexTable().getMarkedSection().getStart());
        // A backward search after that hit finds the copy at 4, not the one at 9.
        assertEquals(string(R.string.find_at) + " : (#4)", find("aa", "", true, false));
        // 0a 0b 0d never occurs in a row, because 0c lies between 0b and 0d.
        assertEquals(string(R.string.not_found), find("0a0b0d", "", false, false));
    }

    @Test
    public void replaceOnceThenAll() throws Exception {
        open();
        // A single replace changes only the first hit, at 4, to bb.
        assertEquals(string(R.string.find_at) + " : (#4)", find("aa", "bb", false, false));
        // Replace all then changes the two remaining aa, at 9 and 14.
        assertEquals(String.format(string(R.string.made_replaces), 2), find("aa", "cc", false, true));
        assertArrayEquals(new byte[]{(byte) 0xbb, (byte) 0xcc, (byte) 0xcc},
                new byte[]{buffer.byteAt(4), buffer.byteAt(9), buffer.byteAt(14)});

        // Backward from the marked last byte, with a replacement that holds the pattern.
        Dialog jump = menu(R.id.jump);
        // f is hex for 15, the last byte, so the backward replace starts from the end.
        field(jump, R.id.jump_offset).setText("f");
        press(jump, BUTTON_POSITIVE);
        // Each cc is overwritten with cc 0d, so the byte after it becomes 13. Only two replaces
        // are made, even though each replacement contains the pattern again.
        assertEquals(String.format(string(R.string.made_replaces), 2), find("cc", "cc0d", true, true));
        assertArrayEquals(new byte[]{(byte) 0xcc, 13, (byte) 0xcc, 13},
                new byte[]{buffer.byteAt(9), buffer.byteAt(10), buffer.byteAt(14), buffer.byteAt(15)});
    }

    @Test
    public void jumpMarksOffsetOrTellsSize() throws Exception {
        open();
        Dialog dialog = menu(R.id.jump);
        field(dialog, R.id.jump_offset).setText("c");
        press(dialog, BUTTON_POSITIVE);
        // Jump offsets are hex, so c marks offset 12.
        assertEquals(12, current().getHexTable().getMarkedSection().getStart());

        Dialog past = menu(R.id.jump);
        field(past, R.id.jump_offset).setText("11");
        // Hex 11 is 17, past the 16-byte file, so the toast states the file size instead of
        // jumping.
        assertEquals(String.format(string(R.string.file_size_limit), 16), toastAfter(() -> press(past, BUTTON_POSITIVE)));
    }

    @Test
    public void saveWritesCancelsOrHasNothing() throws Exception {
        open();
        assertEquals(string(R.string.file_not_saved) + ":\n" + string(R.string.nothing_to_save),
                toastAfter(() -> menu(R.id.save_file)));

        // Writing at 16, the current length, appends one byte.
        buffer.writeAt(16, new byte[]{7});
        // The save is held back, so the progress dialog is cancelled first.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        menu(R.id.save_file);
        ((ProgressDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ProgressDialogFragment.TAG)).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Restores the normal executor so the next save actually runs.
        ShadowPausedAsyncTask.reset();
        assertEquals(string(R.string.save_cancelled), ShadowToast.getTextOfLatestToast());

        // The change survives the cancelled save, so the second save writes it and byte 16 reads
        // 7.
        assertEquals(string(R.string.file_saved), toastAfter(() -> menu(R.id.save_file)));
        assertEquals(7, Files.readAllBytes(file.toPath())[16]);
    }

    @Test
    public void saveAsBrowsedPathOpensCopy() throws Exception {
        open();
        buffer.writeAt(16, new byte[]{7, 7});
        File copy = new File(file.getParent(), "copy.bin");
        Dialog dialog = menu(R.id.save_file_as);
        // The dialog starts with the open file's path; browsing replaces it with the copy's path.
        assertEquals(file.getAbsolutePath(), field(dialog, R.id.file_path).getText().toString());
        dialog.findViewById(R.id.browse_button).performClick();
        TestScreens.answerBrowser(activity, copy.getAbsolutePath());

        assertTrue(toastAfter(() -> press(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE))
                .startsWith(string(R.string.file_saved)));
        TestScreens.idleUntil(() -> current() != null && copy.getAbsolutePath().equals(current().getFileName()));
        // After the save the copy becomes the shown tab, and it holds the 16 original bytes plus
        // the 2 appended.
        assertEquals(18, copy.length());
    }

    @Test
    public void saveDiffWritesChanges() throws Exception {
        open();
        menu(R.id.save_diff);
        // With no changes there is nothing to write, and only a toast appears.
        assertEquals(string(R.string.no_changes), ShadowToast.getTextOfLatestToast());

        buffer.patch(false, 0, new byte[]{9});
        Dialog dialog = menu(R.id.save_diff);
        // The suggested diff path is the file's path with .diff added.
        String path = file.getAbsolutePath() + ".diff";
        assertEquals(path, field(dialog, R.id.file_path).getText().toString());
        assertEquals(string(R.string.file_saved) + " : " + path, toastAfter(() -> press(dialog, BUTTON_POSITIVE)));

        UndoableFileBuffer fresh = new UndoableFileBuffer(file);
        // A fresh buffer on the unchanged file reads the diff back to the patched byte at 0.
        fresh.readDiff(new File(path));
        assertEquals(9, (byte) fresh.byteAt(0));
    }

    @Test
    public void applyDiffAsksFirstAndRejectsBadFile() throws Exception {
        open();
        File diff = new File(file.getParent(), "x.diff");
        UndoableFileBuffer other = new UndoableFileBuffer(file);
        // A second buffer on the same file removes 0..3 and writes that as a diff, leaving the
        // editor's buffer untouched.
        other.setRange(0, 3);
        other.writeDiff(diff);
        // Unsaved appends in the editor's buffer make apply ask for confirmation first.
        buffer.writeAt(16, new byte[]{7, 7});

        Dialog alert = menu(R.id.apply_diff);
        assertEquals(string(R.string.unsaved_data_alert), shadowOf((AlertDialog) alert).getMessage());
        press(alert, BUTTON_POSITIVE);
        assertEquals(string(R.string.diff_loaded) + " : " + diff.getAbsolutePath(),
                toastAfter(() -> TestScreens.answerBrowser(activity, diff.getAbsolutePath())));
        // The length is 16 - 4 = 12, so the loaded diff replaced the unsaved appends instead of
        // adding to them; offset 0 now holds the former byte at 4, 0xaa.
        assertEquals(12, buffer.getModifiedLength());
        assertEquals(A, (byte) buffer.byteAt(0));

        press(menu(R.id.apply_diff), BUTTON_POSITIVE);
        // The data file is read as a diff and fails, so an error toast appears and the buffer
        // keeps its 12 bytes.
        assertTrue(toastAfter(() -> TestScreens.answerBrowser(activity, file.getAbsolutePath()))
                .startsWith(string(R.string.error)));
        assertEquals(12, buffer.getModifiedLength());
    }

    @Test
    public void tabsSwitchAndClose() throws Exception {
        open();
        Fragment first = current();
        File second = TestScreens.writeFile("second.bin", new byte[]{1});
        menu(R.id.open_file);
        TestScreens.answerBrowser(activity, second.getAbsolutePath());
        TestScreens.idleUntil(() -> current() != null && second.getAbsolutePath().equals(current().getFileName()));

        // Clicking the first drawer item brings back the very same fragment instead of creating a
        // new one.
        activity.drawerList.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, current());

        menu(R.id.close_tab);
        assertEquals(1, activity.drawerList.getCount());
        assertEquals(second.getAbsolutePath(), current().getFileName());
        // Closing a tab also removes its buffer from the manager.
        assertFalse(ProviderManager.getInstance().hasProvider(file.getAbsolutePath()));

        // Once the last tab is closed, the editor shows the empty view, drops close_tab from the
        // menu and locks the drawer shut.
        menu(R.id.close_tab);
        assertNull(current());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertNull(activity.toolbar.getMenu().findItem(R.id.close_tab));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void twoBacksExit() throws Exception {
        open();
        // The first back press only warns with a toast; the second finishes the activity, and the
        // manager then returns null for its paths.
        activity.onBackPressed();
        assertEquals(string(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ProviderManager.getInstance().getProviderPaths());
    }

    @Test
    public void settingsItemStartsSettings() {
        // No file is needed here, since the editor is started empty.
        activity = TestScreens.startEditor();
        menu(R.id.settings);
        // Settings are started for a result, which is where the test finds the intent.
        assertEquals(SettingsActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
