/*
 * Block whose range exactly covers its data: start 5 with 3 bytes ends at 7, and toBytes returns
 * the array itself.
 */
package tuba.tools.diff;

import tuba.tools.file.FileException;

public class ByteBlock extends Block {

    public byte[] data;

    public ByteBlock(long start, byte data[], long sourceOffset) {
        super(start, (data.length + start) - 1, sourceOffset);
        this.data = data;
    }

    @Override
    public byte[] toBytes() throws FileException {
        return data;
    }
}
