/*
 * Checks FileComparator by building entries for two real folders and two real files in a temp
 * directory, adding a parent and a root entry, sorting them and reading back the resulting order.
 */
package tuba.tools.browser;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tuba.tools.file.FileComparator;
import tuba.tools.file.FileEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The browser's order: "/", "..", then folders, then files, each group by name ignoring case. */
public class FileComparatorTest {

    @Test
    public void rootAndParentFirstThenFoldersThenFilesIgnoringCase() throws IOException {
        // The entries are created on disk, since the expected order separates "A dir" and "b dir"
        // from the two files.
        File dir = Files.createTempDirectory("order").toFile();
        new File(dir, "b dir").mkdir();
        new File(dir, "A dir").mkdir();
        new File(dir, "a.bin").createNewFile();
        new File(dir, "B.txt").createNewFile();
        List<FileEntry> entries = new ArrayList<>();
        // Added out of the expected order, so the sort has to move every entry.
        for (String name : new String[]{"B.txt", "b dir", "a.bin", "A dir"}) {
            entries.add(new FileEntry(new File(dir, name)));
        }
        // The parent is inserted in the middle and the root at the end, so neither reaches the
        // front by insertion order alone.
        entries.add(2, new FileEntry(dir.getParent(), FileEntry.FileType.PARENT_FILE));
        entries.add(new FileEntry("/", FileEntry.FileType.ROOT_FILE));

        Collections.sort(entries, new FileComparator());

        assertTrue(entries.get(0).isRoot());
        assertTrue(entries.get(1).isParent());
        List<String> names = new ArrayList<>();
        for (FileEntry entry : entries.subList(2, entries.size())) {
            names.add(entry.toString());
        }
        // Case is ignored within each group, so "A dir" comes before "b dir" and "a.bin" before
        // "B.txt"; a case-sensitive compare would put "B.txt" first, because 'B' is 66 and 'a' is
        // 97.
        assertEquals(Arrays.asList("A dir", "b dir", "a.bin", "B.txt"), names);
    }
}
