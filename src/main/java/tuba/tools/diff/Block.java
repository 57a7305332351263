/*
 * Base for diff blocks: an inclusive range from start to end whose length every setter recomputes
 * as the distance plus one, so start 10 and end 13 give length 4.
 */
package tuba.tools.diff;

import java.io.Serializable;

public abstract class Block implements BlockSource,Serializable {

    private long end;
    private long start;
    private long length;
    private long sourceOffset;

    public void reset(){
        end = start = length = 0;
    }

    public Block(){
        reset();
    }

    /**
     * setStart runs while end is still 0, so its length is interim; setEnd then sets the real one,
     * and the final assignment stores the same value whenever end is at least start.
     */
    public Block(long start,long end,long sourceOffset){
        setStart(start);
        setEnd(end);
        setSourceOffset(sourceOffset);

        this.length = (end - start) + 1;
    }

    public long getLength() {
        return length;
    }

    public void setEnd(long end){
        this.end = end;
        this.length = Math.abs(this.end - this.start) + 1;
    }

    public long getEnd(){
        return end;
    }

    public void setStart(long start){
        this.start = start;
        this.length = Math.abs(this.end - this.start) + 1;
    }

    public long getStart(){
        return start;
    }

    public void setSourceOffset(long sourceOffset) {
        this.sourceOffset = sourceOffset;
    }

    public long getSourceOffset() {
        return sourceOffset;
    }
}
