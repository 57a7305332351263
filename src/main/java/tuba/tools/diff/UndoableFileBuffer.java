/*
 * Presents a file together with an ordered list of edit blocks (replacements, insertions and
 * removals) as one editable byte sequence, and undoes an edit by dropping the newest block. byteAt
 * resolves a position by walking the blocks from newest to oldest, shifting the position across
 * insertions and removals, and otherwise reads a 2048-byte window of the source file through a
 * RandomAccessFile. maxPosition holds the last index of the edited data; edits, undo and loaded
 * diffs adjust it. save writes the blocks back into the file, using root helpers and a temp copy
 * when access is lacking, while saveTo writes the whole edited sequence to another file; writeDiff
 * and readDiff store and load the block list as gzip data. flush raises a cancel flag that the
 * save, write and search loops check.
 */
package tuba.tools.diff;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import tuba.tools.HexApp;
import tuba.tools.HexApp_;
import tuba.tools.file.ByteUtils;
import tuba.tools.file.FileException;
import tuba.tools.file.StorageState;
import tuba.tools.hexfull.R;
import tuba.tools.shell.FileMountInfo;
import tuba.tools.shell.RootHelper;

/**
 * Diff file with undo support. Uses {@link Block diff blocks} internally.
 */
public class UndoableFileBuffer implements Serializable, DiffDataSource {

    private static final String TAG = UndoableFileBuffer.class.getSimpleName();
    /**
     * Set only when the opened file could not be accessed directly: it then holds the file the
     * user opened, file points to a temp copy, and save copies that copy back here.
     */
    private File originalFile;

    @SuppressWarnings("UnusedDeclaration")
    private transient ProgressListener listener;
    /**
     * Edits in the order they were made; each block's offsets are in the coordinates left by the
     * blocks before it, so byteAt applies them newest first and undo removes only the last one.
     */
    private ArrayList<Block> changes;
    /**
     * The file actually read and written, which may be a temp copy of originalFile.
     */
    private File file;
    /**
     * Opened lazily by openFile and set to null by close, so the next openFile reopens it.
     */
    private transient RandomAccessFile randomAccess;
    /**
     * Index of the last byte of the edited data, so the length is maxPosition + 1 and an empty
     * file gives -1.
     */
    private long maxPosition;

    /**
     * Mount state found before a remount, so restoreAccess can remount the file system as it was;
     * cleared once restored.
     */
    private FileMountInfo mountInfo;
    /**
     * Octal mode the file had before it was set to 666; restoreAccess writes it back and clears
     * it.
     */
    private String savedAccess;

    /**
     * Cached window of source-file bytes starting at file offset bufferOffset; byteAt slides it
     * when a position falls outside.
     */
    private byte[] buffer;
    private long bufferOffset;
    /** The last failure to read the window, if any. */
    private transient IOException readError;
    /**
     * Raised by flush and cleared at the start of save and indexOf; loops stop at their next
     * check.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Creates new instance
     * @param file
     * @throws IOException
     * @throws FileException
     */
    public UndoableFileBuffer(File file) throws IOException, FileException {
        this.file = file;
        // Must run before openFile, since it may swap file for a readable temp copy.
        prepareForRead();
        bufferOffset = 0;
        // The window must exist before openFile, which fills it from offset 0.
        buffer = new byte[2048];
        changes = new ArrayList<Block>();
        randomAccess = openFile();
    }

    private RandomAccessFile openFile() throws IOException {
        if (randomAccess == null) {
            randomAccess = new RandomAccessFile(file, "r");
            // Reopening after close recomputes the length from the file alone; close also drops
            // all changes, so the two stay consistent.
            maxPosition = randomAccess.length() - 1;
            randomAccess.seek(bufferOffset);
            randomAccess.read(buffer);
        }
        return randomAccess;
    }

    public void close() {
        try {
            if (randomAccess != null) {
                randomAccess.close();
                randomAccess = null;
            }
            // Changes are dropped as well, so a reopened buffer shows the plain file.
            changes.clear();
        } catch (IOException ignored) {
        }
    }

    /** Copies from other buffer */
    public UndoableFileBuffer(UndoableFileBuffer other) throws IOException, FileException {
        // The new buffer gets its own list holding the same Block objects, and the other buffer's
        // length along with them.
        this(new File(other.getPath()));
        // Runs after the constructor has read the file, replacing its empty change list and
        // file-derived length with the other buffer's.
        copyFrom(other);
    }

    public boolean hasUndo() {
        // The null check covers a list cleared through setChanges(null).
        return changes != null && !changes.isEmpty();
    }

    /**
     * Returns null when nothing is left to undo; otherwise drops the newest block and returns an
     * EmptyBlock spanning the range it covered.
     */
    public EmptyBlock undo() {
        if (changes.isEmpty()) {
            return null;
        } else {
            final Block lastBlock = changes.get(changes.size() - 1);
            if (lastBlock instanceof AppendBlock) {
                // An insertion is undone by setting the end back to the block's source offset, and
                // a removal by adding its length back; a replacement leaves maxPosition as it is,
                // even if patch had grown it.
                maxPosition = lastBlock.getSourceOffset();
            } else if (lastBlock instanceof RemoveBlock) {
                maxPosition += lastBlock.getLength();
            }

            if (changes.size() >= 1) {
                changes.remove(changes.size() - 1);
            }
            return new EmptyBlock(lastBlock.getStart(), lastBlock.getEnd());
        }
    }

    public String getDisplayPath() {
        // Shows the file the user opened, not the temp copy that may be in use.
        return originalFile != null ? originalFile.getAbsolutePath() : file.getAbsolutePath();
    }

    @Override
    public long getModifiedLength() {
        // For example, a 100-byte file has maxPosition 99 and gives 100.
        return maxPosition + 1;
    }

    @Override
    public boolean isSame(long position) {
        // Every position reports as same and maps to itself, and every color is transparent, so
        // this source marks no byte as differing.
        return true;
    }

    @Override
    public long mapOffset(long position) {
        return position;
    }

    @Override
    public int colorAt(long position) {
        return HexApp_.getInstance().getResources().getColor(android.R.color.transparent);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Reads byte by byte through byteAt and stops at maxPosition, so the result can be short or
     * empty but never null; with maxPosition 9, position 8 and count 5 it holds 2 bytes.
     */
    public byte[] readBytes(long position, int count) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (long i = position; i < (count + position) && i <= maxPosition; i++) {
            baos.write(byteAt(i));
        }
        return baos.toByteArray();
    }

    @Override
    public Byte byteAt(long position) {
        // Positions outside the edited data read as 0 instead of failing.
        if (position < 0 || position > maxPosition) {
            return 0;
        }

        // Kept only for the diagnostic message, because position is shifted below.
        long viewPosition = position;
        if (changes.size() > 0) {
            // block bounds are not checked here, hence the try
            for (int i = changes.size() - 1; i >= 0; i--) {
                final Block oBlock = changes.get(i);
                try {
                    if (oBlock instanceof AppendBlock) {
                        final AppendBlock block = (AppendBlock) oBlock;
                        if (ByteUtils.isInRange(position, block.getStart(), block.getEnd())) {
                            // Inside an insertion the byte comes from the inserted data.
                            return block.data[(int) (position - block.getStart())];
                        } else if (position > block.getEnd()) {
                            // Past an insertion the position moves back by its length; with 4
                            // bytes inserted at 10..13, position 20 becomes 16.
                            position -= block.getLength();
                        }
                    } else if (oBlock instanceof RemoveBlock) {
                        if (position >= oBlock.getStart()) {
                            // At or past a removal's start the position moves forward over the
                            // removed bytes; with 3 bytes removed at 5, position 5 becomes 8.
                            position += oBlock.getLength();
                        }
                    } else if (oBlock instanceof ReplaceBlock) {
                        final ReplaceBlock block = (ReplaceBlock) oBlock;
                        if (ByteUtils.isInRange(position, block.getStart(), block.getEnd())) {
                            // A replacement supplies the byte only inside its own range and never
                            // shifts positions.
                            return block.data[(int) (position - block.getStart())];
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // An index outside a block's data logs the block's bounds and then ends the
                    // process.
                    Log.d(TAG, "start = " + oBlock.getStart());
                    Log.d(TAG, "end = " + oBlock.getEnd());
                    Log.d(TAG, "Length = " + oBlock.getLength());
                    //noinspection CallToSystemExit
                    System.exit(0);
                }
            }
        }

        // now data from source
        final long oldBufferOffset = bufferOffset;

        // TODO : rework this to support bidirectional reading/seeking
        // we need a way to read data even for positions out of buffer bounds
        if (position >= bufferOffset + buffer.length) {
            // moving buffer forward if half buffer length till index reached
            final int halfLen = buffer.length / 2;
            // position is already past the whole window, so this branch always applies and the
            // window starts at position; with the window at 0..2047, position 5000 moves it to
            // 5000..7047.
            if (position >= bufferOffset + halfLen) {
                bufferOffset = position;
            } else {
                bufferOffset += halfLen;
            }
            try {
                //read from random access, opening it if needed
                final RandomAccessFile randomAccessFile = openFile();
                randomAccessFile.seek(bufferOffset);
                // Zeroing first means a short read near the end of the file leaves zeros instead
                // of bytes from the previous window.
                Arrays.fill(buffer, (byte) 0);
                randomAccessFile.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                // The zeros left in the window are no file data, so no save may write them.
                readError = e;
            }
        } else if (position < bufferOffset) {
            // moving buffer back half buffer length till index reached
            final int halfLen = buffer.length / 2;
            // A target at least half a window back becomes the new start; otherwise the window
            // moves back by half. With bufferOffset 4096, position 3500 gives bufferOffset 3072
            // and index 428.
            if (position <= bufferOffset - halfLen) {
                bufferOffset = position;
            } else {
                bufferOffset -= halfLen;
            }
            // Moving back by half can pass the file start, so the window is clamped to offset 0.
            if (bufferOffset < 0) {
                bufferOffset = 0;
            }

            try {
                //read from random access, opening it if needed
                final RandomAccessFile randomAccessFile = openFile();
                randomAccessFile.seek(bufferOffset);
                Arrays.fill(buffer, (byte) 0);
                randomAccessFile.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                // The zeros left in the window are no file data, so no save may write them.
                readError = e;
            }
        }

        // return from buffer
        final int bufferIndex = (int) (position - bufferOffset);
        if (bufferIndex >= 0 && bufferIndex < buffer.length) {
            return buffer[bufferIndex];
        } else {
            try {
                // The IllegalStateException leaves the method; the catch only covers an
                // IOException from reading the file length while building the message.
                throw new IllegalStateException("Some shit happens, need to debug this : \n" +
                        "position = " + position + "\n" +
                        "currentFileOffset = " + bufferOffset + "\n" +
                        "buffer.length = " + buffer.length + "\n" +
                        "file.length = " + randomAccess.length() + "\n" +
                        "maxPosition = " + maxPosition + "\n" +
                        "srcPosition = " + viewPosition + "\n" +
                        "oldPosition = " + position + "\n" +
                        "oldCurrentFileOffset = " + oldBufferOffset);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return buffer[bufferIndex];
        }
    }

    /**
     * Records a replacement of bytes at the given position
     */
    public void patch(boolean bounded, long position, byte[] data) {
        if (bounded) {
            // if region exists and bounds match
            // force overwrite
            for (Block block : changes) {
                if (block instanceof ReplaceBlock) {
                    // region of same length?
                    if (block.getStart() == position && block.getLength() == data.length) {
                        // then replace
                        ReplaceBlock replaceBlock = (ReplaceBlock) block;
                        System.arraycopy(data, 0, replaceBlock.data, 0, data.length);
                        return;
                    }
                }
            }
        }

        // not within bounds or we want to resize file
        // check if data really changed
        boolean overwrite = true;
        // The no-op check runs only when the patch ends before maxPosition; with maxPosition 99, 4
        // bytes at 95 are recorded without comparing.
        if (data.length + position < maxPosition) {
            overwrite = false;
            for (int i = 0; i < data.length; i++) {
                // byteAt returns a boxed Byte, which is unboxed here and compared by value.
                if (byteAt(i + position) != data[i]) {
                    // this block really differs
                    overwrite = true;
                    break;
                }
            }
        }

        if (!overwrite) {
            // nothing changed
            return;
        }

        // overwrite by default
        addOverwrite(position, data);
        // A patch reaching past the end grows the data to the patch's last byte, as save and
        // readDiff take it.
        if (position + data.length - 1 > maxPosition) {
            maxPosition = position + data.length - 1;
        }
    }

    /**
     * If the file is unreadable and no temp copy exists yet, root copies it to a temp path, puts
     * back the source's mode, takes ownership of the copy and switches file to it.
     */
    private void prepareForRead() throws FileException {
        final HexApp context = HexApp_.getInstance();
        try {
            final RootHelper rootHelper = RootHelper.getInstance();
            // The originalFile check stops a buffer that already works on a temp copy from copying
            // again.
            if (!file.canRead() && originalFile == null) {
                // Overcome "chmod" requirement
                // Use swapping via temp
                final String tmpPath = getTempPath(file);
                rootHelper.copy(context, file.getAbsolutePath(), tmpPath);
                rootHelper.setOctalFileAccess(context, file.getAbsolutePath(), savedAccess);
                rootHelper.ownByFile(context, tmpPath);
                final File tmpFile = new File(tmpPath);
                if (!tmpFile.canRead()) {
                    throw new FileException(file.getAbsolutePath());
                }
                // From here on reads go to the copy, while getDisplayPath and save still refer to
                // the opened file.
                originalFile = file;
                file = tmpFile;
            }
            if (!file.canRead()) {
                throw new FileException(file.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new FileException(e);
        }
    }

    /**
     * Does nothing for a writable file; otherwise remounts read-write if needed, saves the mode
     * and sets it to 666, and falls back to a temp copy as prepareForRead does.
     */
    private void prepareForWrite() throws FileException {
        final HexApp context = HexApp_.getInstance();
        try {
            final RootHelper rootHelper = RootHelper.getInstance();
            // RW access
            if (!file.canWrite()) {
                // Recorded even on a read-write mount, so restoreAccess remounts to exactly the
                // state found.
                mountInfo = rootHelper.getMountPoint(context, file.getAbsolutePath());
                // is RO?
                if (!mountInfo.isRw()) {
                    // Remounting as RW
                    FileMountInfo rwMountInfo = this.mountInfo.copy();
                    rwMountInfo.setRw(true);
                    rootHelper.remount(context, rwMountInfo);
                }
                savedAccess = rootHelper.getOctalFileAccess(context, file.getAbsolutePath());
                rootHelper.setOctalFileAccess(context, file.getAbsolutePath(), "666");
                if (!file.canWrite() && originalFile == null) {
                    // Overcome "chmod" requirement
                    // Use swapping via temp
                    final String tmpPath = getTempPath(file);
                    rootHelper.copy(context, file.getAbsolutePath(), tmpPath);
                    // The opened file gets its mode back at once, while savedAccess stays set so
                    // restorePermissions applies it again after the save.
                    rootHelper.setOctalFileAccess(context, file.getAbsolutePath(), savedAccess);
                    rootHelper.ownByFile(context, tmpPath);
                    final File tmpFile = new File(tmpPath);
                    if (!tmpFile.canRead()) {
                        throw new FileException(file.getAbsolutePath());
                    }
                    originalFile = file;
                    file = tmpFile;
                }
                if (!file.canWrite()) {
                    throw new FileException(file.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new FileException(e);
        }
    }

    /**
     * Applies all changes (in-place).
     * Saves all changes
     * @throws FileException
     */
    public void save() throws FileException {
        final Context context = HexApp_.getInstance();
        RandomAccessFile randomAccessFile = null;
        if (changes.isEmpty()) { // nothing to save
            throw new FileException(context.getString(R.string.nothing_to_save));
        }
        // A flush from an earlier run must not stop this save.
        cancelled.set(false);
        try {
            // May switch file to a temp copy, so every write below goes to whatever file points to
            // afterwards.
            prepareForWrite();

            // in place
            randomAccessFile = new RandomAccessFile(file, "rw");
            // check if we don't need remove or append
            long minimalOffset = Long.MAX_VALUE;
            // minimalOffset becomes the earliest start of any insertion or removal; bytes before
            // it keep their positions, and it stays at Long.MAX_VALUE when only replacements
            // exist.
            for (Block block : changes) {
                if (!(block instanceof ReplaceBlock)) {
                    if (block.getStart() < minimalOffset) {
                        minimalOffset = block.getStart();
                    }
                }
            }

            // With only replacements each block's bytes go straight to its start, growing the file
            // when a block passes the end; a 100-byte file with a block at 98..101 is set to 102
            // bytes.
            if (minimalOffset == Long.MAX_VALUE) { // no modifications, just overwrites
                // overwrites only
                for (Block oBlock : changes) {
                    final ReplaceBlock block = (ReplaceBlock) oBlock;
                    final long end = block.getEnd() + 1;
                    if (randomAccessFile.length() < end) {
                        randomAccessFile.setLength(end);
                    }
                    randomAccessFile.seek(block.getStart());
                    randomAccessFile.write(block.data);
                    if (cancelled.get()) {
                        break;
                    }
                }
            } else {
                // Replacements ending before minimalOffset are written directly; everything from
                // minimalOffset on is rewritten by writeRange from the edited view.
                for (Block oBlock : changes) {
                    // TODO support removal via blocks
                    if (oBlock instanceof ReplaceBlock) {
                        // overwrite everything till minimal offset
                        if (oBlock.getEnd() < minimalOffset) {
                            final ReplaceBlock block = (ReplaceBlock) oBlock;
                            randomAccessFile.seek(block.getStart());
                            randomAccessFile.write(block.data);
                            if (cancelled.get()) {
                                // A cancel returns before the changes are cleared, so they stay in
                                // the list; the finally block still closes the file and restores
                                // access.
                                return;
                            }
                        }
                    }
                }

                // write remaining
                if (randomAccessFile.length() < getModifiedLength()) {
                    writeRange(minimalOffset, file, false, true);
                } else {
                    writeRange(minimalOffset, file, false, false);
                }
                if (cancelled.get()) {
                    return;
                }
            }

            // When a temp copy was edited, root copies it over the opened file.
            if (originalFile != null) {
                final RootHelper rootHelper = RootHelper.getInstance();
                rootHelper.copy(context, file.getAbsolutePath(), originalFile.getAbsolutePath());
            }
            // The edits are now in the file, so the list is emptied and byteAt reads the file
            // directly.
            changes.clear();
            // The cached window still holds pre-save bytes and is refilled from the written file.
            final RandomAccessFile reader = openFile();
            reader.seek(bufferOffset);
            reader.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            throw new FileException(context.getString(R.string.io_error) + " : " + e.getMessage());
        } finally {
            // Closing and restoring run on every path; a restore failure is logged and sent to
            // Crashlytics rather than thrown.
            ByteUtils.closeQuietly(randomAccessFile);
            try {
                restorePermissions();
            } catch (Throwable e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
    }

    private void restorePermissions() throws FileException {
        if (originalFile != null) {
            // After a temp swap the mode was changed on the opened file, so it is restored there.
            restoreAccess(originalFile);
        } else {
            restoreAccess(file);
        }
    }

    /**
     * Saves changes to other file
     * @throws FileException
     */
    public void saveTo(final File file) throws FileException {
        // If makeWritable cannot open the target for writing, the data goes through a temp file
        // copied into place by root; either way the whole edited sequence is written from offset
        // 0.
        try {
            if (!makeWritable(file)) {
                saveViaTemp(file);
            } else {
                writeRange(0, file, true, false);
            }
        } finally {
            // The mode and mount that makeWritable opened up are put back.
            restoreAccess(file);
        }
    }

    @Override
    public String getPath() {
        // May return the temp copy's path rather than the opened file's.
        return file.getPath();
    }

    @Override
    public void flush() {
        // Only raises the cancel flag; nothing is written here.
        cancelled.set(true);
    }

    public long indexOf(long start, byte[] hexData, boolean backwards) {
        final long length = getModifiedLength();
        // Returns -1 for an empty pattern, a pattern not shorter than the data, or one that cannot
        // fit after start; with length 10, a 3-byte pattern at start 8 needs 11 bytes and fails.
        if (hexData.length == 0 || hexData.length >= length || start >= length || (start + hexData.length) > length) {
            return -1;
        }

        cancelled.set(false);
        // A backward search starts with the chunk that ends at start, so it finds only matches
        // that begin at or before start.
        long offset = backwards ? start - 8192 : start;
        // Only a cancel, a match, an empty chunk or reaching offset 0 backwards ends the loop.
        while (!cancelled.get()) {
            // Each chunk is 8192 bytes plus the pattern length, so a match crossing a chunk
            // boundary is still found. A chunk is cut at 0.
            final long from = Math.max(offset, 0);
            // With start 5000 backwards, offset is -3192, from is 0 and the count is 5000 plus the
            // pattern length; forwards from 100 it is 8192 plus the pattern length.
            final byte[] buffer = readBytes(from, (int) (offset + 8192 - from) + hexData.length);
            // readBytes gives an empty array once from is past the end, which ends a forward
            // search.
            if (buffer == null || buffer.length == 0) {
                return -1;
            }
            // Backwards the chunk is scanned from its end, so the nearest match comes first.
            final int index = backwards ? ByteUtils.lastIndexOf(buffer, hexData) : ByteUtils.indexOf(buffer, hexData);
            if (index >= 0) {
                // The index is within the chunk, so from turns it into a position in the edited
                // data.
                return from + index;
            } else {
                if (backwards) {
                    // A backward chunk starting at 0 was the last one, so nothing matches.
                    if (from == 0) {
                        return -1;
                    }
                    offset -= 8192;
                } else {
                    offset += 8192;
                }
            }
        }

        return -1;
    }

    @Override
    public void writeAt(long offset, byte[] data) {
        final AppendBlock block = new AppendBlock(offset, data, maxPosition);
        changes.add(block);

        // An insertion past the end first moves the end to just before offset; with maxPosition
        // 99, 10 bytes at 150 give 149 and then 159, while 10 bytes at 50 give 109.
        if (offset > maxPosition) {
            maxPosition = offset - 1;
        }
        // update last position
        maxPosition += block.getLength();
    }

    @Override
    public void setRange(long start, long end) {
        // TODO if this is last block and not rw, then truncate actual file
        final RemoveBlock block = new RemoveBlock(start, end, maxPosition);
        changes.add(block);

        // decrease file length
        maxPosition -= block.getLength();
    }

    private void addOverwrite(long offset, byte[] data) {
        // Leaves maxPosition alone; patch grows it when needed.
        final ReplaceBlock block = new ReplaceBlock(offset, data, maxPosition);
        changes.add(block);
    }

    /**
     * Copies changes from other file buffer
     * @param other
     */
    public void copyFrom(UndoableFileBuffer other) {
        // The other buffer's length is taken as is, not recomputed from this buffer's file.
        setChanges(new ArrayList<Block>(other.getChanges()));
        maxPosition = other.maxPosition;
    }

    /**
     * Writes diff to specified path
     * @param path
     * @throws FileException
     */
    public void writeDiff(final File path) throws FileException {
        GZIPOutputStream output = null;
        try {
            // Each block's own byte form is written in list order into one gzip stream;
            // makeWritable may remount and change modes to allow this.
            if (path.canWrite() || makeWritable(path)) {
                output = new GZIPOutputStream(new FileOutputStream(path));
                for (Block diff : changes) {
                    final byte[] data = diff.toBytes();
                    output.write(data, 0, data.length);
                }
            } else {
                throw new FileException(R.string.cant_save_file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new FileException(R.string.cant_save_file);
        } finally {
            // Closing finishes the gzip stream, so the output is complete only after this.
            ByteUtils.closeQuietly(output);
        }
    }

    /**
     * Reads diff from specified path
     * @param path
     * @throws FileException
     */
    public void readDiff(File path) throws FileException {
        DataInputStream inputStream = null;
        final List<Block> parsedBlocks = new ArrayList<Block>();
        // Blocks are collected in a local list and only committed after the whole stream parses,
        // so a bad diff leaves the buffer unchanged.
        // The diff replaces all changes, so its blocks apply to the file itself; maxPosition is
        // not changed in case of error.
        long newMaxPosition = file.length() - 1;
        final Context context = HexApp_.getInstance();
        try {
            inputStream = new DataInputStream(new GZIPInputStream(new FileInputStream(path)));
            // Each record starts with a command byte choosing the block type; any other value is a
            // format error.
            while (inputStream.available() != 0) {
                final byte command = inputStream.readByte();
                switch (command) {
                    case -15:
                        final AppendBlock appendBlock = AppendBlock.readFrom(inputStream);
                        parsedBlocks.add(appendBlock);

                        // As in writeAt: an append past the end first moves the end to just
                        // before it.
                        if (newMaxPosition < appendBlock.getStart()) {
                            newMaxPosition = appendBlock.getStart() - 1;
                        }
                        newMaxPosition += appendBlock.getLength();
                        break;
                    case -13:
                        final ReplaceBlock replaceBlock = ReplaceBlock.read(inputStream);
                        if (replaceBlock.getEnd() > newMaxPosition) {
                            newMaxPosition = replaceBlock.getEnd();
                        }
                        parsedBlocks.add(replaceBlock);
                        break;
                    case -14:
                        final RemoveBlock removeBlock = RemoveBlock.read(inputStream);
                        // A removal ending past the current end cannot apply to this data and
                        // fails the load.
                        if (newMaxPosition < removeBlock.getEnd()) {
                            throw new FileException(context.getString(R.string.diff_format_error));
                        }
                        parsedBlocks.add(removeBlock);
                        newMaxPosition -= removeBlock.getLength();
                        break;
                    default:
                        throw new FileException(context.getString(R.string.diff_format_error));
                }

                // A negative end means the records removed more than existed.
                if (newMaxPosition < 0) {
                    new Exception().printStackTrace();
                    throw new FileException(context.getString(R.string.diff_format_error));
                }
            }
            // assign on success
            changes.clear();
            changes.addAll(parsedBlocks);
            maxPosition = newMaxPosition;
        } catch (IOException e) {
            throw new FileException(e.getMessage(), e);
        } finally {
            ByteUtils.closeQuietly(inputStream);
        }
    }

    public boolean isModified() {
        return changes.size() != 0;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    public ArrayList<Block> getChanges() {
        // Returns the live list, so changes made through it alter this buffer without updating
        // maxPosition.
        return changes;
    }

    public void setChanges(ArrayList<Block> changes) {
        // Replaces the list but not maxPosition, which copyFrom sets next.
        this.changes = changes;
    }

    /**
     * Writes all changes from the start offset to the given file
     * @param startOffset
     * @param file
     * @throws FileException
     */
    private void writeRange(long startOffset, File file, boolean asNew, boolean backward) throws FileException {
        if (this.listener != null) {
            this.listener.onProgress(0);
        }
        RandomAccessFile randomAccessFile = null;
        final HexApp context = HexApp_.getInstance();
        if (asNew) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                try {
                    final RootHelper rootHelper = RootHelper.getInstance();
                    rootHelper.createNewFile(context, file.getCanonicalPath());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    throw new FileException(e1);
                }
            }
        }
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            long offset = startOffset;
            if (backward) {
                // Backward writing starts with the 2 MiB chunk that ends at the edited end and
                // steps down one chunk at a time.
                offset = getModifiedLength() - 2 * 1024 * 1024;
                int bufferLen = 2 * 1024 * 1024;

                // One percent of the bytes to write, clamped to 1 so short ranges don't divide by
                // zero.
                long progressDelta = (getModifiedLength() - startOffset) / 100;
                long currentProgress = 0;
                if (progressDelta <= 0) {
                    progressDelta = 1;
                    currentProgress = 0;
                }
                do {
                    // The last chunk is cut to begin at startOffset; with 5 MiB of data and
                    // startOffset 0.5 MiB, chunks cover 3–5 MiB and 1–3 MiB, then 0.5–1 MiB.
                    if (offset < startOffset) {
                        bufferLen -= (startOffset - offset);
                        offset = startOffset;
                    }
                    byte[] buffer = new byte[bufferLen];

                    // reading
                    int cursor = 0;
                    // readBytes may return fewer bytes than asked, so the chunk is filled by
                    // repeated reads.
                    do {
                        byte[] data = readBytes(offset + cursor, bufferLen - cursor);
                        if (data == null) {
                            break;
                        }
                        // A failed window read leaves zeros, so the write stops instead of storing
                        // them.
                        if (readError != null) {
                            throw readError;
                        }
                        System.arraycopy(data, 0, buffer, cursor, data.length);
                        cursor += data.length;
                    } while (cursor < bufferLen);

                    randomAccessFile.seek(offset);
                    randomAccessFile.write(buffer);
                    offset -= bufferLen;
                    if (this.listener != null) {
                        // Progress counts a full 2 MiB per chunk, also for a shorter last chunk.
                        currentProgress += 2 * 1024 * 1024;
                        this.listener.onProgress((int) (currentProgress / progressDelta));
                    }
                    // Goes on while bytes are left before the chunk just written; the last one is
                    // shortened to begin at startOffset.
                } while (!cancelled.get() && offset + bufferLen > startOffset);
            } else {
                long progressDelta = (getModifiedLength() - startOffset) / 100;
                long currentProgress = 0;
                if (progressDelta <= 0) {
                    progressDelta = 1;
                }

                // Forward writing goes in 2 MiB chunks from startOffset to the edited end.
                while (offset < getModifiedLength()) {
                    final byte[] data = readBytes(offset, 2 * 1024 * 1024);
                    if (data == null) {
                        break;
                    }
                    if (readError != null) {
                        throw readError;
                    }
                    randomAccessFile.seek(offset);
                    randomAccessFile.write(data);
                    offset += data.length;
                    if (this.listener != null) {
                        currentProgress += 2 * 1024 * 1024;
                        this.listener.onProgress((int) (currentProgress / progressDelta));
                    }
                    if (cancelled.get()) {
                        break;
                    }
                }
            }

            // Stretch file
            if (randomAccessFile.length() != getModifiedLength()) {
                randomAccessFile.setLength(getModifiedLength());
            }
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        } finally {
            // 100 is reported even when the write failed or was cancelled.
            if (this.listener != null) {
                this.listener.onProgress(100);
            }
            ByteUtils.closeQuietly(randomAccessFile);
        }
    }

    /**
     * Builds a "tmp_" name in the external cache when writable storage has one, otherwise in the
     * app's internal cache.
     */
    private String getTempPath(File file) {
        final Context context = HexApp_.getInstance();
        String cacheDir = null;
        boolean mounted = new StorageState().isWritable();
        if (mounted) {
            File dir = context.getExternalCacheDir();
            if (dir != null && dir.exists()) {
                cacheDir = dir.getAbsolutePath();
            }
        }

        // File.canWrite is false for a missing file, so the external cache is kept only when a
        // writable tmp_ file of that name is already there.
        if (TextUtils.isEmpty(cacheDir) || !(new File(cacheDir + "/tmp_" + file.getName()).canWrite())) {
            // Fallback to local
            cacheDir = context.getCacheDir().getAbsolutePath();
        }
        return cacheDir + "/tmp_" + file.getName();
    }

    /**
     * Writes the whole edited data to a temp file, root-copies it over the target, and deletes the
     * temp file whether the copy worked or not.
     */
    private void saveViaTemp(File file) throws FileException {
        final RootHelper rootHelper = RootHelper.getInstance();
        final Context context = HexApp_.getInstance();
        try {
            final FileMountInfo mountInfo = rootHelper.getMountPoint(context, file.getAbsolutePath());
            // A read-only mount can't take the copy, so the save fails.
            if (mountInfo.isRw()) {
                Log.d(TAG, "Using TMP file workaround");
                final String tmpPath = getTempPath(file);
                final File tmpFile = new File(tmpPath);
                writeRange(0, tmpFile, true, false);
                try {
                    rootHelper.copy(context, tmpPath, file.getAbsolutePath());
                } catch (IOException e) {
                    throw new FileException(e.getMessage());
                } finally {
                    tmpFile.delete();
                }
            } else {
                throw new FileException(context.getString(R.string.cant_save_file) + " : " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            // The error is reported through the app and turned into a cant-save failure naming the
            // target.
            HexApp_.getInstance().sendException(e);
            throw new FileException(context.getString(R.string.cant_save_file) + " : " + file.getAbsolutePath());
        }
    }

    private boolean makeWritable(final File file) {
        try {
            // Opening with "rw" creates a missing file, so success means the target can be written
            // without root.
            RandomAccessFile rw = new RandomAccessFile(file, "rw");
            rw.close();
            return true;
        } catch (Exception ignored) {
        }

        // Now we're in trouble...
        final HexApp context = HexApp_.getInstance();
        try {
            final RootHelper rootHelper = RootHelper.getInstance();

            final FileMountInfo mountInfo = rootHelper.getMountPoint(context, file.getAbsolutePath());
            // is RO?
            if (!mountInfo.isRw()) {
                // Kept, so restoreAccess can remount it read-only again.
                this.mountInfo = mountInfo;
                // Remounting as RW
                final FileMountInfo rwMountInfo = mountInfo.copy();
                rwMountInfo.setRw(true);
                rootHelper.remount(context, rwMountInfo);
            }
            // Root creates the file first, so its mode can be read and changed below.
            if (!file.exists()) {
                rootHelper.createNewFile(context, file);
            }
            // try to override access mode
            savedAccess = rootHelper.getOctalFileAccess(context, file.getAbsolutePath());
            rootHelper.setOctalFileAccess(context, file.getAbsolutePath(), "666");
            return file.canWrite();
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Restores the saved access mode and mount state
     * @param file
     */
    private void restoreAccess(File file) throws FileException {
        final HexApp context = HexApp_.getInstance();
        final RootHelper rootHelper = RootHelper.getInstance();
        try {
            if (savedAccess != null) {
                rootHelper.setOctalFileAccess(context, file.getAbsolutePath(), savedAccess);
                savedAccess = null;
            }
            if (mountInfo != null) {
                // Using mountInfo's mount point...
                rootHelper.remount(context, mountInfo);
                mountInfo = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new FileException(e);
        }
    }
}
