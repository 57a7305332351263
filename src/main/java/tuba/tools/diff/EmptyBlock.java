/*
 * Block whose toBytes returns null; the range constructor fixes its source offset at 0.
 */
package tuba.tools.diff;

public class EmptyBlock extends Block {
    @Override
    public byte[] toBytes() {
        return null;
    }

    public EmptyBlock(long start, long end) {
        super(start, end, 0L);
    }

    public EmptyBlock() {
    }
}
