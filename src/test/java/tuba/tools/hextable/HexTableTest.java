/*
 * Opens a file in the editor, then drives its hex table with synthetic touch events and the
 * fragment's own buttons, checking the buffer's bytes after each step. open sets the fragment and
 * table fields that the other helpers read, so each test calls it first. Every gesture goes
 * through touch, which keeps the down time so later moves and lifts belong to the same gesture.
 * cell turns a byte offset into a screen point; tap, drag and select build gestures on it and idle
 * the main looper so delayed handling such as a long press can run. Selection actions run through
 * the action mode's menu, found in the window's view tree.
 */
package tuba.tools.hextable;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tuba.tools.TestScreens;
import tuba.tools.diff.EmptyBlock;
import tuba.tools.diff.UndoableFileBuffer;
import tuba.tools.file.ByteUtils;
import tuba.tools.hexfull.R;
import tuba.tools.ui.HexTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hex table of the editor, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class HexTableTest {
    /**
     * Eight distinct bytes, so in a hex dump each byte shows where it came from; the untouched
     * buffer reads 0011223344556677.
     */
    private static final byte[] DATA = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77};

    /**
     * Set by open and read by every other helper.
     */
    private BaseHexTableFragment fragment;
    private HexTable table;
    /**
     * Down time of the current gesture, taken on ACTION_DOWN and reused by each later event of it,
     * the pinch's two-pointer events included.
     */
    private long downTime;

    /**
     * Writes the bytes to a file, opens it and finds its fragment, which is tagged with the file's
     * absolute path. The table's provider is the undoable buffer, returned so tests can read the
     * edited bytes.
     */
    private UndoableFileBuffer open(byte[] data) throws Exception {
        File file = TestScreens.writeFile("t.bin", data);
        HexTableActivity_ activity = TestScreens.openInEditor(file);
        fragment = (BaseHexTableFragment) activity.getSupportFragmentManager().findFragmentByTag(file.getAbsolutePath());
        table = fragment.getHexTable();
        return (UndoableFileBuffer) table.getProvider();
    }

    private static String hex(UndoableFileBuffer buffer) {
        // Reads up to the modified length, so insertions and cuts show in the result; the int cast
        // limits this to lengths that fit an int.
        return ByteUtils.toHexString(buffer.readBytes(0, (int) buffer.getModifiedLength()));
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs what falls due, so
        // long-press and fling timing can take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, float[] point) {
        if (action == MotionEvent.ACTION_DOWN)
            downTime = SystemClock.uptimeMillis();
        // A one-pointer event at the point with no meta state; it is recycled after dispatch
        // because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, point[0], point[1], 0);
        table.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The middle of the byte's hex cell: a row is the offset, 2 spaces, "xx " per column, a space, the text. */
    private float[] cell(long offset) {
        int columns = table.getColumns();
        // A row is 8 offset digits, 2 spaces, 4 characters per column (3 for "xx " and 1 text
        // character) and 1 space. With 16 columns that is 8+2+64+1 = 75 characters across the
        // width.
        float charWidth = (float) table.getWidth() / (8 + 2 + columns * 4 + 1);
        // Row relative to the first visible row; the data pointer is rounded down to a row start
        // the same way. For example, with 8 columns and the pointer at 0, offset 10 lies in row 1.
        long row = offset / columns - table.getDataPointer() / columns;
        // x is the middle of the two hex digits: 10 characters come before the first cell and each
        // cell takes 3. For offset 2 in 8 columns that is 10+6+1.5 = 17.5 character widths; y is
        // the middle of the row.
        return new float[]{(10 + offset % columns * 3 + 1.5f) * charWidth, (row + 0.5f) * table.getRowHeight()};
    }

    private void tap(long offset) {
        touch(MotionEvent.ACTION_DOWN, cell(offset));
        touch(MotionEvent.ACTION_UP, cell(offset));
        // Runs whatever the tap left on the main looper before the test checks state.
        idle(0);
    }

    /** Moves from one point to the other in 10 steps and holds still before lifting (no fling). */
    private void drag(float[] from, float[] to, long pressMillis) {
        touch(MotionEvent.ACTION_DOWN, from);
        // Holding still for pressMillis before moving lets a long press fire; 0 makes the drag a
        // plain scroll.
        idle(pressMillis);
        for (int i = 1; i <= 10; i++) {
            // 16 ms between moves keeps the speed even across the ten steps.
            idle(16);
            touch(MotionEvent.ACTION_MOVE, new float[]{from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10});
        }
        // The pause and the final move at the same point leave no speed at the lift.
        idle(300);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
        idle(0);
    }

    /** Long press on the first byte, drag to the last: the selection's action mode. */
    private void select(long first, long last) {
        // The 1000 ms hold starts the selection at first with a long press, and the drag then
        // extends it to last.
        drag(cell(first), cell(last), 1000);
    }

    private Menu actionMenu() {
        // The action mode's menu is not the toolbar's, so it is searched for from the decor view
        // down.
        return findActionMenu(fragment.getActivity().getWindow().getDecorView()).getMenu();
    }

    private static ActionMenuView findActionMenu(View view) {
        // Only a shown menu view that holds the copy item counts, which tells the selection's menu
        // apart from menu views without that item.
        if (view instanceof ActionMenuView && view.isShown() && ((ActionMenuView) view).getMenu().findItem(R.id.copy_item) != null)
            return (ActionMenuView) view;
        // Depth-first over the children; the loop condition also stops at views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = findActionMenu(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        // Nothing found in this branch; if no branch finds one, actionMenu fails on the null.
        return null;
    }

    private void action(int id) {
        // Runs the item as if it were tapped, then idles so its posted work and toasts happen.
        actionMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    private static void type(EditText field, String... texts) {
        for (String text : texts)
            field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    @Test
    public void tapEditsBytesAndTypingMovesOn() throws Exception {
        UndoableFileBuffer buffer = open(DATA);
        // Tapping byte 2 opens the edit panel with its offset and value.
        tap(2);
        assertEquals(View.VISIBLE, fragment.panel.getVisibility());
        assertEquals("00000002", fragment.offsetText.getText().toString());
        assertEquals("22", fragment.editText.getText().toString());

        // Two hex digits complete the byte: 22 becomes ab and the panel moves on to offset 3.
        type(fragment.editText, "a", "b");
        assertEquals("0011ab3344556677", hex(buffer));
        assertEquals("00000003", fragment.offsetText.getText().toString());
        assertEquals("33", fragment.editText.getText().toString());

        // Forward and back step one value at a time: 3 to 4, then back twice to 2.
        fragment.forwardButton.performClick();
        assertEquals("44", fragment.editText.getText().toString());
        fragment.backButton.performClick();
        fragment.backButton.performClick();
        assertEquals("00000002", fragment.offsetText.getText().toString());
        // Back closes the panel first instead of leaving the screen.
        fragment.getActivity().onBackPressed();
        assertEquals(View.GONE, fragment.panel.getVisibility());
        assertFalse(fragment.getActivity().isFinishing());
    }

    @Test
    public void editModesConvertInBothOrders() throws Exception {
        // Bytes 01 02 03 04 and then ASCII ABCD, so a 4-byte value reads differently in each order
        // and mode.
        UndoableFileBuffer buffer = open(new byte[]{0x01, 0x02, 0x03, 0x04, 0x41, 0x42, 0x43, 0x44});
        tap(0);
        // At offset 0 the panel shows four bytes big endian; back is disabled because no value
        // comes before.
        fragment.intSizeButton.performClick();
        assertEquals("01020304", fragment.editText.getText().toString());
        assertFalse(fragment.backButton.isEnabled());
        fragment.leButton.performClick();
        assertEquals("04030201", fragment.editText.getText().toString());
        fragment.decModeButton.performClick();
        // 0x04030201 is 67305985 in decimal.
        assertEquals(String.valueOf(0x04030201), fragment.editText.getText().toString());
        // Forward moves one int to offset 4, which holds the last full int of the 8 bytes, so
        // forward is then disabled.
        fragment.forwardButton.performClick();
        assertFalse(fragment.forwardButton.isEnabled());
        fragment.asciiModeButton.performClick();
        // Little endian still applies, so bytes 41 42 43 44 read as DCBA.
        assertEquals("DCBA", fragment.editText.getText().toString());

        // Typed values are written in the chosen order: short 258 little endian is 02 01.
        fragment.shortSizeButton.performClick();
        fragment.decModeButton.performClick();
        // Selecting all makes the typed value replace the shown one instead of being added to it.
        fragment.editText.selectAll();
        type(fragment.editText, "258");
        assertEquals("0102030402014344", hex(buffer));
        // A full ASCII value moves on too.
        fragment.asciiModeButton.performClick();
        fragment.beButton.performClick();
        // In big endian, Q and R land at offsets 4 and 5, and the panel moves on by the short's
        // two bytes to 6.
        type(fragment.editText, "Q", "R");
        assertEquals("0102030451524344", hex(buffer));
        assertEquals("00000006", fragment.offsetText.getText().toString());
    }

    @Test
    public void wrongInputWritesNothing() throws Exception {
        UndoableFileBuffer buffer = open(DATA);
        tap(1);
        fragment.decModeButton.performClick();
        fragment.editText.selectAll();
        // 300 does not fit a byte in decimal mode, so the field shows an error.
        type(fragment.editText, "300");
        assertNotNull(fragment.editText.getError());
        fragment.asciiModeButton.performClick();
        fragment.editText.selectAll();
        // é is outside ASCII, so it is refused as well.
        type(fragment.editText, "\u00e9");
        assertNotNull(fragment.editText.getError());
        fragment.getActivity().onBackPressed();
        assertEquals("0011223344556677", hex(buffer));
        // No undo step either: refused input leaves nothing in the history.
        assertFalse(buffer.hasUndo());
    }

    @Test
    public void longPressDragSelectsCopyThenPasteAtTap() throws Exception {
        UndoableFileBuffer buffer = open(DATA);
        // A long press at 1 dragged to 3 puts the table in mode 2. The later paste of 11 22 33
        // shows that both ends are included.
        select(1, 3);
        assertEquals(2, table.getMode());
        assertEquals("00000001", fragment.selectionStartText.getText().toString());
        assertEquals("00000003", fragment.selectionEndText.getText().toString());
        action(R.id.copy_item);
        assertEquals(fragment.getString(R.string.block_copied), ShadowToast.getTextOfLatestToast());

        // A new one-byte selection just brings back the action menu. Paste then puts the table in
        // mode 4, and the tap at 6 inserts the block before byte 6 and returns mode 0.
        select(0, 0);
        action(R.id.paste_item);
        assertEquals(4, table.getMode());
        tap(6);
        assertEquals("001122334455112233" + "6677", hex(buffer));
        assertEquals(0, table.getMode());
    }

    @Test
    public void cutFillAndPasteChangeTheBufferByTheBlock() throws Exception {
        UndoableFileBuffer buffer = open(DATA);
        select(0, 0);
        action(R.id.paste_item);
        // Nothing has been copied yet, so paste only shows a toast and the table goes back to mode
        // 0.
        assertEquals(fragment.getString(R.string.no_copied_block), ShadowToast.getTextOfLatestToast());
        assertEquals(0, table.getMode());

        // The typed start and end fields make the selection.
        select(0, 0);
        // End is typed first, so the range is 0..4 before start becomes 2.
        fragment.selectionEndText.requestFocus();
        fragment.selectionEndText.selectAll();
        type(fragment.selectionEndText, "4");
        fragment.selectionStartText.requestFocus();
        fragment.selectionStartText.selectAll();
        type(fragment.selectionStartText, "2");
        action(R.id.cut_item);
        assertEquals(fragment.getString(R.string.block_removed), ShadowToast.getTextOfLatestToast());
        // Cutting 2..4 removes the three bytes 22 33 44.
        assertEquals("001155" + "6677", hex(buffer));

        select(0, 0);
        action(R.id.paste_empty_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing OK with the value empty leaves the dialog open with an error on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText value = dialog.findViewById(R.id.fill_by_value);
        assertEquals(fragment.getString(R.string.cant_be_empty), value.getError().toString());
        assertTrue(dialog.isShowing());
        value.setText("7f80");
        ((EditText) dialog.findViewById(R.id.block_size)).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With value 7f80 and size 3, the tap at 1 inserts 7f 7f 7f before byte 1.
        tap(1);
        assertEquals("007f7f7f1155" + "6677", hex(buffer));

        // The cut block is the copied one.
        select(0, 0);
        action(R.id.paste_item);
        // Tapping at the modified length, one past the last byte, appends the block at the end.
        tap(buffer.getModifiedLength());
        assertEquals("007f7f7f11556677" + "223344", hex(buffer));
    }

    @Test
    public void dragScrollsAndPinchZooms() throws Exception {
        // 4096 zero bytes leave room to scroll and zoom.
        open(new byte[4096]);
        List<Long> scrolls = new ArrayList<>();
        List<Integer> zooms = new ArrayList<>();
        table.setOnScrollListener(scrolls::add);
        table.setOnZoomListener(zooms::add);
        int columns = table.getColumns();

        // A 200 px upward drag with no hold scrolls: the data pointer moves by 200 / row height
        // rows of columns bytes each. The last scroll report carries the same value.
        drag(new float[]{100, 300}, new float[]{100, 100}, 0);
        assertEquals(200 / table.getRowHeight() * columns, table.getDataPointer());
        assertEquals(table.getDataPointer(), (long) scrolls.get(scrolls.size() - 1));

        // Fingers moving apart from 160 to 300 px zoom in, which shows fewer columns; the zoom
        // listener reports the new count.
        pinch(160, 300);
        assertTrue(table.getColumns() < columns);
        assertEquals(table.getColumns(), (int) zooms.get(zooms.size() - 1));
    }

    /** Two fingers on a line through the middle, moving apart from one distance to the other. */
    private void pinch(float from, float to) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = 200;
        }
        // The first finger goes down alone at the left start point, and step 0 adds the second
        // finger.
        float[] first = {160 - from / 2, 200};
        touch(MotionEvent.ACTION_DOWN, first);
        for (int step = 0; step <= 11; step++) {
            // Steps 1 to 10 spread the fingers evenly; step 11 keeps the final distance for the
            // lift.
            float half = (from + (to - from) * Math.min(step, 10) / 10) / 2;
            coords[0].x = 160 - half;
            coords[1].x = 160 + half;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN : step == 11 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
            // Pointer down and up carry the second pointer's index, 1, in the action's index bits.
            if (action != MotionEvent.ACTION_MOVE)
                action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // Both pointers are sent at every step with pressure and size 1; the first finger's
            // down time ties the events into one gesture.
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            table.dispatchTouchEvent(event);
            event.recycle();
            idle(20);
        }
        // The remaining first finger lifts last, which ends the gesture.
        touch(MotionEvent.ACTION_UP, new float[]{coords[0].x, 200});
    }

    @Test
    public void linkedSettersDoNotReport() throws Exception {
        open(new byte[4096]);
        List<Object> reports = new ArrayList<>();
        table.setOnScrollListener(reports::add);
        table.setOnZoomListener(reports::add);
        table.setOnSelectionChangeListener((view, start, end) -> reports.add(start));

        // Setting zoom, scroll and the marked section directly changes the table without reporting
        // to any listener.
        table.setZoomColumns(8);
        table.setScrollOffset(800);
        table.setMarkedSection(new EmptyBlock(3, 5));
        assertEquals(8, table.getColumns());
        assertEquals(800, table.getDataPointer());
        assertTrue(reports.isEmpty());

        // scrollToOffset and selectRange do reach the listeners, with two reports between them.
        table.scrollToOffset(160);
        table.selectRange(1, 2);
        assertEquals(2, reports.size());
    }
}
