/*
 * Orders file-list entries: the root entry first, then the parent entry, then directories before
 * files, then names compared case-insensitively.
 */
package tuba.tools.file;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: each element must be a FileEntry, or the cast throws ClassCastException.
        return compareFiles((FileEntry) o1, (FileEntry) o2);
    }

    public int compareFiles(FileEntry f1, FileEntry f2) {
        File file1 = f1.getFile();
        File file2 = f2.getFile();
        // Role checks come before the directory test, so a root entry sorts first even against a
        // directory.
        if (f1.isRoot()) {
            return -1;
        } else if (f2.isRoot()) {
            return 1;
        } else if (f1.isParent()) {
            return -1;
        } else if (f2.isParent()) {
            return 1;
        } else if(file1.isDirectory() && !file2.isDirectory()){
            return -1;
        } else if(!file1.isDirectory() && file2.isDirectory()){
            return 1;
        } else return file1.getName().compareToIgnoreCase(file2.getName());
    }

}
