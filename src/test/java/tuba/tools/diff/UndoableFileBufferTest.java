/*
 * Tests UndoableFileBuffer on real temp files. A diff written after patches, a removed range and
 * appends reads back into a fresh buffer with the same bytes. A diff that removes past the end
 * fails and leaves the buffer as it was. Saving writes exactly what readBytes shows, both when the
 * file shrinks and when it grows, and indexOf finds a pattern across read chunks in both
 * directions.
 */
package tuba.tools.diff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import tuba.tools.TestScreens;
import tuba.tools.file.FileException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The undoable buffer's rules the editor relies on: diff files, saving in place, search. */
@RunWith(RobolectricTestRunner.class)
public class UndoableFileBufferTest {

    private static byte[] bytes(int length) {
        // The content changes from one byte to the next, so a misplaced or repeated range would
        // show up in the compared arrays.
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7 + i / 251);
        }
        return data;
    }

    private static void assertSavedAsShown(UndoableFileBuffer buffer, File file) throws Exception {
        // The shown bytes are read before save, and the file written by save is then checked to
        // hold exactly those bytes.
        byte[] shown = buffer.readBytes(0, (int) buffer.getModifiedLength());
        buffer.save();
        assertArrayEquals(shown, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void diffFileRoundTripsOnFreshBuffer() throws Exception {
        File file = TestScreens.writeFile("a.bin", bytes(100));
        UndoableFileBuffer buffer = new UndoableFileBuffer(file);
        // Four bytes patched at 98 overwrite the last two bytes and extend the buffer by two more,
        // because patch overwrites in place.
        buffer.patch(false, 98, new byte[]{5, 5, 5, 5});
        buffer.setRange(20, 29);
        buffer.patch(false, 10, new byte[]{1, 2});
        buffer.writeAt(5, new byte[]{4});
        buffer.writeAt(buffer.getModifiedLength(), new byte[]{3, 3, 3});
        File diff = new File(file.getParent(), "a.diff");
        buffer.writeDiff(diff);

        UndoableFileBuffer fresh = new UndoableFileBuffer(file);
        fresh.readDiff(diff);
        // The length is 100 + 2 from the patch at 98, - 10 for the removed range 20..29, + 1
        // inserted at 5 and + 3 appended, giving 96; the patch at 10 leaves the length alone.
        assertEquals(96, buffer.getModifiedLength());
        assertEquals(buffer.getModifiedLength(), fresh.getModifiedLength());
        // 200 is larger than either length, so the whole content of both buffers is compared.
        assertArrayEquals(buffer.readBytes(0, 200), fresh.readBytes(0, 200));
    }

    @Test
    public void diffRemovingPastEndIsRejected() throws Exception {
        File file = TestScreens.writeFile("a.bin", bytes(10));
        File diff = new File(file.getParent(), "a.diff");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(diff))) {
            // A hand-made diff with a single removal of 5..10 against a 10-byte file, whose last
            // offset is 9.
            out.write(new RemoveBlock(5, 10, 9).toBytes());
        }
        UndoableFileBuffer buffer = new UndoableFileBuffer(file);
        // One change is made first, to check that the failed read keeps it.
        buffer.patch(false, 0, new byte[]{9});
        try {
            buffer.readDiff(diff);
            fail();
        } catch (FileException expected) {
            // The earlier patch is still the only change and the length is unchanged.
            assertEquals(1, buffer.getChanges().size());
            assertEquals(10, buffer.getModifiedLength());
        }
    }

    @Test
    public void saveWritesAppendsAndRemovals() throws Exception {
        // Shorter: written forwards.
        File file = TestScreens.writeFile("a.bin", bytes(5000));
        UndoableFileBuffer buffer = new UndoableFileBuffer(file);
        // Removes 1000 bytes, inserts 3 and overwrites 1, so 5000 - 1000 + 3 = 4003.
        buffer.setRange(100, 1099);
        buffer.writeAt(50, new byte[]{1, 2, 3});
        buffer.patch(false, 10, new byte[]{4});
        assertSavedAsShown(buffer, file);
        assertEquals(4003, file.length());

        // Longer: written backwards in 2 MiB chunks, two whole ones, then a whole and a short one.
        for (int length : new int[]{4 * 1024 * 1024, 3 * 1024 * 1024}) {
            // Each file is three bytes short of its target size; removing 2 bytes and inserting 5
            // brings it to exactly 4 MiB or 3 MiB.
            file = TestScreens.writeFile("b.bin", bytes(length - 3));
            buffer = new UndoableFileBuffer(file);
            buffer.setRange(10, 11);
            buffer.writeAt(0, new byte[]{1, 2, 3, 4, 5});
            assertSavedAsShown(buffer, file);
            assertEquals(length, file.length());
        }
    }

    @Test
    public void indexOfCrossesChunkEdgeBothWays() throws Exception {
        byte[] data = new byte[20000];
        byte[] pattern = {(byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef};
        for (int at : new int[]{8190, 17000, 18000}) {
            System.arraycopy(pattern, 0, data, at, 4);
        }
        // Copies of the pattern sit at 8190, 17000 and 18000 among 20000 zero bytes.
        UndoableFileBuffer buffer = new UndoableFileBuffer(TestScreens.writeFile("a.bin", data));

        // 8190..8193 lies across the edge of the chunk read forwards from 0, and of the chunk read
        // backwards from 16384.
        assertEquals(8190, buffer.indexOf(0, pattern, false));
        // Starting at 8191, just past the first copy, the search skips ahead to the next copy.
        assertEquals(17000, buffer.indexOf(8191, pattern, false));
        assertEquals(8190, buffer.indexOf(16384, pattern, true));
        // Searching backward from 19000 finds the nearest copy below it, which is 18000 and not
        // 17000.
        assertEquals(18000, buffer.indexOf(19000, pattern, true));
        // The first copy starts at 8190, after the starting offset, so the backward search finds
        // nothing.
        assertEquals(-1, buffer.indexOf(8189, pattern, true));
    }
}
