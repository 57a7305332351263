/*
 * Drives the diff screen through Robolectric. compare starts the screen, answers the file browser
 * it opens for each of the two files, and waits until the screen either closes or shows the diff
 * with no progress dialog. One test checks how both tables render the diff and that zooming or
 * scrolling one table moves the other. The other test checks that a cancelled pick, a diff with
 * too many blocks and a missing file each close the screen, the last two with a toast.
 */
package tuba.tools.hexdiff;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import tuba.tools.TestScreens;
import tuba.tools.dialog.ProgressDialogFragment;
import tuba.tools.hexfull.R;
import tuba.tools.ui.HexTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tuba.tools.diff.DiffEngineTest.show;

@RunWith(RobolectricTestRunner.class)
/** The file diff screen. */
public class HexDiffTest {

    /** Starts the screen, answers the browser for the first and then the second file (null cancels). */
    private static HexDiffActivity_ compare(String first, String second) {
        // setup runs the activity through its start, and the screen asks the browser for the first
        // file at once.
        HexDiffActivity_ activity = Robolectric.buildActivity(HexDiffActivity_.class).setup().get();
        assertEquals(activity.getString(R.string.select_first_file), title(activity));
        TestScreens.answerBrowser(activity, first);
        // When the first pick is cancelled, no second browser request is checked or answered.
        if (first != null) {
            assertEquals(activity.getString(R.string.select_second_file), title(activity));
            TestScreens.answerBrowser(activity, second);
        }
        // Until the screen closes, or shows the diff with the progress dialog gone.
        TestScreens.idleUntil(() -> activity.isFinishing()
                || (activity.modifiedFragment.getHexTable().getProvider() != null && activity
                .getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null));
        return activity;
    }

    private static String title(HexDiffActivity_ activity) {
        // Reads the title from the browser intent the screen started; peeking leaves that intent
        // in place.
        return shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra("title");
    }

    /** A touch event with one pointer per x, y pair. */
    private static void touch(HexTable table, long time, int action, float... xy) {
        // xy holds x, y pairs, so the pointer count is half its length, and each pointer's id is
        // its index.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time is 0 and event time is as given; after the coordinates come meta state, button
        // state, x and y precision of 1, then device, edge flags, source and flags, all 0.
        MotionEvent event = MotionEvent.obtain(0, time, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        table.dispatchTouchEvent(event);
        // The event goes back to the pool once the table has handled it.
        event.recycle();
    }

    @Test
    public void showsBothFilesLinked() throws Exception {
        File original = TestScreens.writeFile("a.bin", "abcdefghijklmnop".getBytes());
        File modified = TestScreens.writeFile("b.bin", "abcXYfgh123ijknop".getBytes());
        HexDiffActivity_ activity = compare(original.getAbsolutePath(), modified.getAbsolutePath());
        HexTable top = activity.originalFragment.getHexTable();
        HexTable bottom = activity.modifiedFragment.getHexTable();
        // Replaced de -> XY, inserted 123, removed lm.
        assertEquals("a-0 b-1 c-2 dr3 er4 f-5 g-6 h-7 _a!8 _a!8 _a!8 i-8 j-9 k-10 ld11 md12 n-13 o-14 p-15",
                show(top.getProvider()));
        assertEquals("a-0 b-1 c-2 Xr3 Yr4 f-5 g-6 h-7 1a8 2a9 3a10 i-11 j-12 k-13 _d!14 _d!14 n-14 o-15 p-16",
                show(bottom.getProvider()));
        assertFalse(activity.isFinishing());

        // Spreading two fingers on the bottom table zooms the top one along.
        int columns = bottom.getColumns();
        touch(bottom, 0, MotionEvent.ACTION_DOWN, 70, 50);
        // The second finger goes down with pointer index 1 shifted into the action, as a real
        // pointer-down event carries it.
        touch(bottom, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 50, 245, 50);
        // The fingers spread from 175 pixels apart to 211, then to points further apart, and
        // finally past the table's left and top edges.
        touch(bottom, 50, MotionEvent.ACTION_MOVE, 52, 50, 263, 50);
        touch(bottom, 100, MotionEvent.ACTION_MOVE, 0, 0, 320, 200);
        touch(bottom, 150, MotionEvent.ACTION_MOVE, -60, -40, 380, 240);
        touch(bottom, 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -60, -40, 380, 240);
        touch(bottom, 210, MotionEvent.ACTION_UP, -60, -40);
        // Spreading the fingers leaves fewer columns, and the top table ends with the same count.
        assertTrue(bottom.getColumns() < columns);
        assertEquals(bottom.getColumns(), top.getColumns());

        // A drag up in the top table (now more than one row) scrolls the bottom one along.
        touch(top, 0, MotionEvent.ACTION_DOWN, 50, 150);
        touch(top, 50, MotionEvent.ACTION_MOVE, 50, 100);
        touch(top, 100, MotionEvent.ACTION_MOVE, 50, 10);
        touch(top, 150, MotionEvent.ACTION_UP, 50, 10);
        assertNotEquals(0, top.getDataPointer());
        // Both tables end on the same data pointer.
        assertEquals(top.getDataPointer(), bottom.getDataPointer());
    }

    @Test
    public void cancelOrFailureCloses() throws Exception {
        assertTrue(compare(null, null).isFinishing());
        File original = TestScreens.writeFile("a.bin", new byte[202]);
        // The original is 202 zero bytes.
        assertTrue(compare(original.getAbsolutePath(), null).isFinishing());

        // 101 replaced bytes are too many.
        byte[] data = new byte[202];
        for (int i = 0; i < data.length; i += 2) {
            data[i] = 1;
        }
        File modified = TestScreens.writeFile("b.bin", data);
        // Against 202 zeros, ones at every even index make 101 one-byte replacements, one more
        // than the builder's 100 blocks; the builder's error message is shown as the toast.
        assertTrue(compare(original.getAbsolutePath(), modified.getAbsolutePath()).isFinishing());
        assertEquals("Files is to different. Not yet optimized for this. Sorry.", ShadowToast.getTextOfLatestToast());

        // A path that doesn't exist fails the build, and the screen shows its own error text.
        HexDiffActivity_ activity = compare(original.getAbsolutePath() + ".none", modified.getAbsolutePath());
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_build_diff), ShadowToast.getTextOfLatestToast());
    }
}
