/*
 * Records a removed byte range and writes it as a fixed 25-byte record: a one-byte marker, then
 * start, end and source offset as big-endian longs.
 */
package tuba.tools.diff;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tuba.tools.file.FileException;

public class RemoveBlock extends Block {
    public RemoveBlock(long start, long end, long sourceOffset) {
        super(start, end, sourceOffset);
    }

    @Override
    public byte[] toBytes() throws FileException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // read does not consume this marker; it expects the stream positioned at start.
            dataOutputStream.writeByte(-14);
            dataOutputStream.writeLong(getStart());
            dataOutputStream.writeLong(getEnd());
            dataOutputStream.writeLong(getSourceOffset());
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        }
    }

    public static RemoveBlock read(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // Fields are read in the order toBytes writes them.
        return new RemoveBlock(dataInputStream.readLong(), dataInputStream.readLong(), dataInputStream.readLong());
    }

    @Override
    public String toString() {
        // The source offset is left out of the text.
        return ("Block type     : REMOVE\n" + "start position : " + getStart() + "\n") + "end position   : " + getEnd() + "\n";
    }
}
