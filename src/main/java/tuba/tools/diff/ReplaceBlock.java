/*
 * Records bytes that replace data at a start position, written as a marker byte, start (long),
 * data length (int), the data and the source offset (long), so a record is 21 bytes plus the data:
 * 3 data bytes give 24.
 */
package tuba.tools.diff;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tuba.tools.file.FileException;

public class ReplaceBlock extends ByteBlock {
    public ReplaceBlock(long start, byte[] data, long sourceOffset) {
        super(start, data, sourceOffset);
    }

    @Override
    public byte[] toBytes() throws FileException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // As with RemoveBlock, read expects this marker already consumed by the caller.
            dataOutputStream.writeByte(-13);
            dataOutputStream.writeLong(getStart());
            dataOutputStream.writeInt(this.data.length);
            dataOutputStream.write(this.data);
            dataOutputStream.writeLong(getSourceOffset());
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
    }

    public static ReplaceBlock read(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        long start = dataInputStream.readLong();
        // The length read here sizes the array directly; a negative value throws
        // NegativeArraySizeException.
        byte[] data = new byte[dataInputStream.readInt()];
        // readFully: one read on a gzip stream may return fewer bytes than asked for.
        dataInputStream.readFully(data);
        return new ReplaceBlock(start, data, dataInputStream.readLong());
    }

    @Override
    public String toString() {
        return ("Block type     : REPLACE\n" + "start position : " + getStart() + "\n") + "data length    : " + getLength() + "\n";
    }
}
