/*
 * Shows one file of a compared pair as a read-only DiffDataSource by overlaying diff blocks on the
 * file's bytes. Positions run over the file length plus every appended byte. byteAt, isSame,
 * colorAt and mapOffset each walk the block list in order, stopping at a block that holds the
 * position and otherwise subtracting the length of each append that ends before it, so later
 * blocks are checked in file offsets. The invert flag changes how removed, appended and replaced
 * ranges are answered. Bytes outside any block come from a 400-byte window that byteAt slides over
 * the file openFile opens.
 */
package tuba.tools.diff;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import tuba.tools.HexApp_;
import tuba.tools.hexfull.R;

import static tuba.tools.file.ByteUtils.isInRange;

public class FileDataProvider implements DiffDataSource {

    private ArrayList<Block> blocks;
    private File file;

    /**
     * Byte count of the file on disk, set when openFile first opens it; getModifiedLength adds the
     * appended bytes to it.
     */
    private long fileLength;

    /**
     * File offset of buffer[0]; byteAt moves it whenever a position falls outside the window.
     */
    private long bufferStart;
    private byte buffer[];
    private boolean invert;

    /**
     * Opened once by openFile and reused by every later read.
     */
    private transient RandomAccessFile raf;

    public FileDataProvider(File file, ArrayList<Block> blocks, boolean invert) throws IOException {
        this.file = file;
        this.blocks = blocks;
        this.invert = invert;
        this.bufferStart = 0;
        this.buffer = new byte[400];
        // openFile sees raf still null here, so it opens the file, records its length and preloads
        // the first 400 bytes.
        this.raf = openFile();
    }

    @Override
    public Byte byteAt(long position) {

        // Positions outside the view yield the value 0; the null results below come only from
        // blocks.
        if (position < 0 || position >= getModifiedLength()) {
            return 0;
        }

        if(blocks.size() <= 0 ) {
            //fine.
        }
        else {
            for(int i = 0; i < blocks.size(); i++) {

                Block block = blocks.get(i);

                try {
                    if (block instanceof RemoveBlock) {

                        RemoveBlock rBlock = (RemoveBlock) block;

                        if (!isInRange(position, rBlock.getStart(), rBlock.getEnd())) {
                            //fine.
                        } else {
                            // With invert set the loop stops and the byte is read from the file
                            // window; without it the result is null.
                            if (invert) {
                                break;
                            }
                            return null;
                        }

                    } else if (block instanceof AppendBlock) {

                        AppendBlock aBlock = (AppendBlock) block;

                        if (isInRange(position, aBlock.getStart(), aBlock.getEnd())) {
                            // Inverted, an appended byte gives null; otherwise it is taken from
                            // the block data, e.g. start 10 and position 12 give data[2].
                            return (invert) ? null : aBlock.data[(int) ((position - aBlock.getStart()))];
                        } else {
                            // A position past this append is shifted back by its length, so a view
                            // position of 20 after a 5-byte append ending at 14 becomes 15 for
                            // later blocks and for the file read.
                            if (position > aBlock.getEnd())
                                position -= aBlock.getLength();
                        }

                    } else if (block instanceof ReplaceBlock) {

                        ReplaceBlock rBlock = (ReplaceBlock) block;

                        if (isInRange(position, rBlock.getStart(), rBlock.getEnd())) {
                            // Not inverted, the replacement byte is returned; inverted, the loop
                            // stops and the file byte at this position is read.
                            if (!invert)
                                return rBlock.data[(int) ((position - rBlock.getStart()))];
                            break;
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                    // An index outside a block's data logs the block bounds and ends the process.
                    Log.d("DiffDataProvider","start = " + block.getStart());
                    Log.d("DiffDataProvider","end = " + block.getEnd());
                    Log.d("DiffDataProvider","length = " + block.getLength());
                    System.exit(0);
                }
            }
        }

        //if no modification for this byte position, we seek it in buffer.
        int halfBufferSize = buffer.length / 2;

        // Here position is at least bufferStart + 400, so it is more than half a window ahead and
        // the window restarts at position: bufferStart 0 and position 450 give bufferStart 450 and
        // index 0.
        if (position >= bufferStart + buffer.length ) {

            //on va vers la fin, on charge le buffer par la suite
            if (position > bufferStart + halfBufferSize) {
                bufferStart = position;
            } else {
                bufferStart += halfBufferSize;
            }

            try {

                raf = openFile();
                raf.seek(bufferStart);

                // Zeroing first leaves bytes past the end of the file as 0 when read fills less
                // than the buffer.
                Arrays.fill(buffer, (byte) 0);

                raf.read(buffer);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //the position is before the buffer
        else if (position < bufferStart) {

            // Jumps straight to position when it is more than half a window before, else slides
            // back 200: bufferStart 1000 and position 900 give bufferStart 800 and index 100,
            // while position 500 gives bufferStart 500.
            if (position < bufferStart - halfBufferSize) {
                bufferStart = position;
            } else {
                bufferStart -= halfBufferSize;
            }

            // The half-window step can go below the file start, so bufferStart 100 and position 50
            // give -100, which is clamped to 0.
            if (bufferStart < 0) {
                bufferStart = 0;
            }

            try {

                raf = openFile();
                raf.seek(bufferStart);

                Arrays.fill(buffer, (byte) 0);

                raf.read(buffer);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int index = (int) (position - bufferStart);

        if (index >= buffer.length) {
            throw new IllegalStateException("Some shit happens, need to debug this : \n" +
                    "position = " + position + "\n" +
                    "currentFileOffset = " + bufferStart + "\n" +
                    "buffer.length = " + buffer.length + "\n" +
                    "file.length = " + fileLength);
        }

        return buffer[index];
    }

    @Override
    public long getModifiedLength() {

        // Only append lengths are added; RemoveBlock and ReplaceBlock lengths are not, so a
        // 100-byte file with one 5-byte append gives 105.
        long modifiedLength = 0;

        for(Block block : blocks){
        	
        	if(block instanceof AppendBlock) {
        		modifiedLength += block.getLength();
        	}
        }

        return fileLength + modifiedLength;
    }

    @Override
    public String getPath() {
        return file.getPath();
    }
    
    @Override
    public void flush() {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean isEditable() {
    	return false;
    }

    /**
     * Returns false only for an appended byte with invert set or a removed byte without it;
     * replaced bytes and bytes outside every block give true.
     */
    @Override
    public boolean isSame(long position){

        boolean same = true;

        if(blocks.size() > 0) {
            for (int i = 0; i < blocks.size(); i++) {

                Block block = blocks.get(i);

                if (block instanceof AppendBlock) {

                    AppendBlock aBlock = (AppendBlock) block;

                    if (isInRange(position, aBlock.getStart(), aBlock.getEnd())) {
                        return !invert;
                    } else {
                        if (position > aBlock.getEnd())
                            position -= aBlock.getLength();
                    }

                } else if (block instanceof RemoveBlock) {

                    RemoveBlock rBlock = (RemoveBlock) block;

                    if (isInRange(position, rBlock.getStart(), rBlock.getEnd())) {
                        return invert;
                    }

                } else if (block instanceof ReplaceBlock) {

                    ReplaceBlock rBlock = (ReplaceBlock) block;

                    if (isInRange(position, rBlock.getStart(), rBlock.getEnd())) {
                        return true;
                    }
                }
            }
        }

        return same;
    }

    /**
     * Converts a position using a running mapping that each block before it changes; the answer is
     * the adjusted position plus the mapping. Without invert, a 3-byte remove ending before
     * position 20 gives 17, and a 5-byte append ending at 14 still gives 20 but moves position to
     * 15 for later checks. With invert, the same append gives 15.
     */
    @Override
    public long mapOffset(long position){

        long mapping = 0;

        if(blocks.size() <= 0 ) {
            //fine.
        }
        else {
            for(int i = 0; i < blocks.size(); i++) {

                Block block = blocks.get(i);

                try {
                    if (block instanceof RemoveBlock) {

                        RemoveBlock rBlock = (RemoveBlock) block;

                        if (isInRange(position, rBlock.getStart(), rBlock.getEnd())) {

                            // Without invert, a position inside a removed range maps to the
                            // range's start; with invert it stays, and the loop ends either way.
                            if(invert){
                                //position stays as is
                            }
                            else {
                                position = rBlock.getStart();
                            }

                            break;
                        } else {
                            if (position > rBlock.getEnd()) {
                                if (!invert) {
                                    //move backward
                                    mapping -= rBlock.getLength();
                                }
                            }
                        }

                    } else if (block instanceof AppendBlock) {

                        AppendBlock aBlock = (AppendBlock) block;

                        if (isInRange(position, aBlock.getStart(), aBlock.getEnd())) {
                            // With invert, a position inside an append maps to the append's start;
                            // without it, the position is kept unchanged.
                            if(invert){
                                position = aBlock.getStart();
                            }
                            else{
                            }

                            break;
                        } else {
                            if (position > aBlock.getEnd()){
                                if(invert){
                                    // The view position less the gap, as later blocks are
                                    // compared in file offsets.
                                    position -= aBlock.getLength();
                                }
                                else{
                                    //move forward
                                    mapping += aBlock.getLength();
                                    position -= aBlock.getLength();
                                }
                            }
                        }

                    } else if (block instanceof ReplaceBlock) {

                        ReplaceBlock rBlock = (ReplaceBlock) block;
                        
                        // A replaced range returns at once, with no later block applied.
                        if (isInRange(position, rBlock.getStart(), rBlock.getEnd())) {
                            return position + mapping;
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                    Log.d("DiffDataProvider","start = " + block.getStart());
                    Log.d("DiffDataProvider","end = " + block.getEnd());
                    Log.d("DiffDataProvider","Length = " + block.getLength());
                    System.exit(0);
                }
            }
        }

        return position + mapping;
    }
    
    /**
     * Picks a colour resource from the application context: blue-grey for appended, red for
     * removed, blue for replaced, and transparent outside the view or any block; as in byteAt,
     * appends before the position shift it back.
     */
    @Override
    public int colorAt(long position) {
    	
    	final Context context = HexApp_.getInstance();

        if (position < 0 || position >= getModifiedLength()) {
            return context.getResources().getColor(android.R.color.transparent);
        }

        if(blocks.size() <= 0 ) {
            //fine.
        }
        else {
            for(int i = 0; i < blocks.size(); i++) {

                Block block = blocks.get(i);

                try {
                	
                    if (block instanceof AppendBlock) {

                        AppendBlock aBlock = (AppendBlock) block;

                        if (isInRange(position, aBlock.getStart(), aBlock.getEnd())) {
                            return context.getResources().getColor(R.color.material_blue_grey_800);
                        } else {
                            if (position > aBlock.getEnd())
                                position -= aBlock.getLength();
                        }

                    } else if (block instanceof RemoveBlock) {

                        RemoveBlock rBlock = (RemoveBlock) block;

                        if (isInRange(position, rBlock.getStart(), rBlock.getEnd())) {
                            return context.getResources().getColor(R.color.red);
                        }

                    } else if (block instanceof ReplaceBlock) {

                        ReplaceBlock rBlock = (ReplaceBlock) block;

                        if (isInRange(position, rBlock.getStart(), rBlock.getEnd())) {
                            return context.getResources().getColor(R.color.blue);
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                    Log.d("DiffDataProvider","start = " + block.getStart());
                    Log.d("DiffDataProvider","end = " + block.getEnd());
                    Log.d("DiffDataProvider","length = " + block.getLength());
                    System.exit(0);
                }
            }
        }

        return context.getResources().getColor(android.R.color.transparent);
    }

    
    /**
     * Opens the file only while raf is null, records its length and fills the window from
     * bufferStart; later calls return the open file unchanged.
     */
    private RandomAccessFile openFile() throws IOException {

        if (raf == null) {
            this.raf = new RandomAccessFile(this.file, "r");
            this.fileLength = raf.length();

            raf.seek(bufferStart);
            raf.read(buffer);
        }

        return raf;
    }
	
	/**
	 * Like flush, writes and range changes throw UnsupportedOperationException, and isEditable
	 * reports false.
	 */
	@Override
	public void writeAt(long position, byte[] data) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRange(long start, long end) {
		throw new UnsupportedOperationException();
	}
}
