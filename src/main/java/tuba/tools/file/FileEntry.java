/*
 * Pairs a File with its role in a file list, such as root, parent, or a new file or directory.
 * isRoot and isParent test that role.
 */
package tuba.tools.file;

import java.io.File;

public class FileEntry {

    private File file;
    private FileEntry.FileType type;

    public boolean isRoot() {
        return this.type == FileType.ROOT_FILE;
    }

    public FileEntry(String path, FileEntry.FileType type) {
        this.file = new File(path);
        this.type = type;
    }

    public boolean isParent() {
        return type == FileType.PARENT_FILE;
    }

    public FileEntry(File file) {
        // Leaves type null, so isRoot and isParent both return false.
        this.file = file;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        // The name only, without the path.
        return file.getName();
    }

    public enum FileType {
        SIMPLE_FILE,
        ROOT_FILE,
        PARENT_FILE,
        NEW_FILE,
        NEW_DIRECTORY,
    }

}
