/*
 * Collects the blocks that turn one file into another by calling DiffFinder.nextBlock until it
 * returns null, then hands back the list; cancel, callable from another thread, stops the loop so
 * build returns null instead.
 */
package tuba.tools.diff;

import android.util.Log;

import tuba.tools.file.FileException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiffBuilder {

    /**
     * Kept between calls, so a second build appends to the blocks of the first.
     */
    private ArrayList<Block> blocks = new ArrayList<Block>();
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private File origFile;
    private File modifFile;

    public DiffBuilder(File origFile, File modifFile) {
        this.origFile = origFile;
        this.modifFile = modifFile;
    }

    public ArrayList<Block> build() throws IOException,FileException {

        DiffFinder diff = new DiffFinder(origFile,modifFile);
        Block block;

        Log.d("DiffBuilder", "orig  length=" + origFile.length());
        Log.d("DiffBuilder", "modif length=" + modifFile.length());

        try {
            for(long operationCount = 0; !cancelled.get(); operationCount++) {

                // Gives up after 101 non-null blocks: counts 0 to 100 each fetch one, and the
                // check fails at 101.
                if (operationCount > 100) {
                    throw new FileException("Files is to different. Not yet optimized for this. Sorry.");
                }

                block = diff.nextBlock();
            
                if(block != null) {
                	blocks.add(block);
                }

                if (block == null) {
                    return blocks;
                }
            }
        
            return null;
        } finally {
            // Both files the finder opened are closed in every outcome.
            diff.close();
        }
    }

    public void cancel() {

        cancelled.set(true);
    }
}
