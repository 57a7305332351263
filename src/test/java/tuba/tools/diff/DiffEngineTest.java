/*
 * Tests the diff classes. DiffBuilder turns two files into a list of replace, remove and append
 * blocks, FileDataProvider lays such blocks over the original file to show either side, and each
 * block writes itself to bytes and reads back. The helpers show and diff render a provider and a
 * block list as short strings, so each case is a single string comparison; the diff screen's test
 * also uses show. Robolectric supplies the resources whose colours show maps to letters.
 */
package tuba.tools.diff;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import tuba.tools.TestScreens;
import tuba.tools.file.FileException;
import tuba.tools.hexfull.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DiffEngineTest {

    /** Each position of a diff view: its byte (_ for none), colour, ! when not same, mapped offset. */
    public static String show(DiffDataSource view) {
        // Colours are compared against the app's resources, which is why this class runs under
        // Robolectric.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        StringBuilder text = new StringBuilder();
        for (long i = 0; i < view.getModifiedLength(); i++) {
            Byte value = view.byteAt(i);
            int color = view.colorAt(i);
            // A null byte marks a gap on this side and is written as _; r, a and d stand for the
            // blue, blue-grey and red colours, - for no colour and ? for any other. For example,
            // "_a!2" is a gap coloured as an append, not the same, mapped to offset 2.
            text.append(value == null ? '_' : (char) value.byteValue())
                    .append(color == res.getColor(R.color.blue) ? "r"
                            : color == res.getColor(R.color.material_blue_grey_800) ? "a"
                            : color == res.getColor(R.color.red) ? "d" : color == 0 ? "-" : "?")
                    .append(view.isSame(i) ? "" : "!").append(view.mapOffset(i)).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * Writes both contents to temp files named o and m and hands them to a DiffBuilder.
     */
    private static DiffBuilder builder(String original, byte[] modified) throws Exception {
        return new DiffBuilder(TestScreens.writeFile("o", original.getBytes()), TestScreens.writeFile("m", modified));
    }

    /** The blocks as R start:data (replace), D start-end (remove), A start:data (append). */
    private static String diff(String original, String modified) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Block block : builder(original, modified.getBytes()).build()) {
            // ReplaceBlock and AppendBlock both carry their bytes as a ByteBlock; any other block
            // is printed as a removal with its start and end.
            if (block instanceof ReplaceBlock) {
                text.append("R").append(block.getStart()).append(':').append(new String(((ByteBlock) block).data));
            } else if (block instanceof AppendBlock) {
                text.append("A").append(block.getStart()).append(':').append(new String(((ByteBlock) block).data));
            } else {
                text.append("D").append(block.getStart()).append('-').append(block.getEnd());
            }
            text.append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void finderTakesTheShortestBlockAndReplaceOnATie() throws Exception {
        // One changed byte is a replace at offset 1, two missing bytes are a removal of 1 through
        // 2 inclusive, and two extra bytes are an append at 1.
        assertEquals("R1:X", diff("abcd", "aXcd"));
        assertEquals("D1-2", diff("abcdef", "adef"));
        assertEquals("A1:bc", diff("adef", "abcdef"));
        // Replace, remove and append of one byte each: the replace wins.
        assertEquals("R1:X", diff("ab", "aX"));
    }

    @Test
    public void runEndingAtTheEndOfAFileKeepsTheBytesAfterIt() throws Exception {
        // The original ends inside the replaced run: the modified byte left over is appended.
        assertEquals("R1:X A2:b", diff("ab", "aXb"));
        // The modified file ends inside it: the original byte left over is removed.
        assertEquals("R1:c D2-2", diff("abc", "ac"));
        // An empty original gives a single append of the whole modified file at 0.
        assertEquals("A0:ab", diff("", "ab"));
    }

    /** n one-byte replacements: 0 0 0 0 ... against 1 0 1 0 ... */
    private static byte[] everyOther(int n) {
        // Builds twice n bytes with 1 at every even index; against 2n zero bytes this gives n
        // separate one-byte replacements, so n = 2 gives 1 0 1 0.
        byte[] data = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            data[2 * i] = 1;
        }
        return data;
    }

    @Test
    public void builderStopsAfterOneHundredBlocks() throws Exception {
        // A new char array is all zeros. 200 zero bytes against everyOther(100) give exactly 100
        // blocks, while 202 zero bytes against everyOther(101) give 101 blocks, and that build
        // fails.
        char[] zeros = new char[202];
        assertEquals(100, builder(new String(zeros, 0, 200), everyOther(100)).build().size());
        try {
            builder(new String(zeros), everyOther(101)).build();
            fail();
        } catch (FileException e) {
            assertEquals("Files is to different. Not yet optimized for this. Sorry.", e.getMessage());
        }
        // Calling cancel before build makes build return null instead of a block list.
        DiffBuilder cancelled = builder("ab", "aX".getBytes());
        cancelled.cancel();
        assertNull(cancelled.build());
    }

    @Test
    public void providerShowsEachSideOfEveryBlock() throws Exception {
        File file = TestScreens.writeFile("o", "abcdefghij".getBytes());
        // Modified: ab XY cd Z(e) f [gh removed] i W j
        ArrayList<Block> blocks = new ArrayList<Block>(Arrays.asList(
                new AppendBlock(2, "XY".getBytes(), -1), new ReplaceBlock(4, "Z".getBytes(), -1),
                new RemoveBlock(6, 7, -1), new AppendBlock(9, "W".getBytes(), -1)));
        // Original side: the appended XY become two gaps, both mapped to 2, and the removed g and
        // h stay in place coloured d, at 6 and 7.
        assertEquals("a-0 b-1 _a!2 _a!2 c-2 d-3 er4 f-5 gd6 hd7 i-8 _a!9 j-9",
                show(new FileDataProvider(file, blocks, true)));
        // Modified side: each position after the two appended bytes maps two further on, so c maps
        // to 4. The removed g and h become gaps mapped to 8, which is also where the following i
        // maps.
        assertEquals("a-0 b-1 Xa2 Ya3 c-4 d-5 Zr6 f-7 _d!8 _d!8 i-8 Wa9 j-10",
                show(new FileDataProvider(file, blocks, false)));
    }

    @Test
    public void blocksReadBackFromTheirByteForm() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new ReplaceBlock(5, "XYZ".getBytes(), 7).toBytes());
        out.write(new RemoveBlock(8, 12, 9).toBytes());
        out.write(new AppendBlock(20, "ab".getBytes(), 11).toBytes());
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        // Each block is preceded by one tag byte: 0xf3 for replace, 0xf2 for remove and 0xf1 for
        // append. The test reads that byte itself before calling the type's reader.
        assertEquals(0xf3, in.read());
        ReplaceBlock replace = ReplaceBlock.read(in);
        // A replace ends at start plus data length minus one, so 5 + 3 - 1 = 7; the source offset
        // 7 passes through unchanged.
        assertEquals("5 7 7", replace.getStart() + " " + replace.getEnd() + " " + replace.getSourceOffset());
        assertArrayEquals("XYZ".getBytes(), replace.data);
        assertEquals(0xf2, in.read());
        RemoveBlock remove = RemoveBlock.read(in);
        assertEquals("8 12 9", remove.getStart() + " " + remove.getEnd() + " " + remove.getSourceOffset());
        assertEquals(0xf1, in.read());
        AppendBlock append = AppendBlock.readFrom(in);
        // Two bytes appended at 20 end at 21 by the same rule.
        assertEquals("20 21 11", append.getStart() + " " + append.getEnd() + " " + append.getSourceOffset());
        assertArrayEquals("ab".getBytes(), append.data);
        // Nothing follows the three blocks, so the stream is exhausted.
        assertEquals(-1, in.read());
    }
}
