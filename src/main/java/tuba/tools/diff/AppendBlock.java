/*
 * Holds bytes found in the modified file starting at a given position, and converts such a block
 * to bytes and back: toBytes writes one leading byte and then the fields, and readFrom reads the
 * fields in the same order.
 */
package tuba.tools.diff;

import tuba.tools.file.FileException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppendBlock extends ByteBlock {

	public AppendBlock(long start, byte data[], long sourceOffset) {
		super(start, data, sourceOffset);
	}

	@Override
	public byte[] toBytes() throws FileException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The layout is the marker byte, start (8 bytes), data length (4), the data, then
			// source offset (8), so 3 data bytes give 24 bytes in all.
			dos.writeByte(0xf1);
			dos.writeLong(getStart());
			dos.writeInt(data.length);
			dos.write(data);
			dos.writeLong(getSourceOffset());
		} catch (IOException e) {

			throw new FileException(e.getMessage());
		}

		return baos.toByteArray();
	}

	/**
	 * Reads no leading byte, so the caller must consume the one toBytes writes before calling
	 * this.
	 */
	public static AppendBlock readFrom(InputStream is) throws IOException {

		DataInputStream dis = new DataInputStream(is);

		long start = dis.readLong();
		int size = dis.readInt();

		byte data[] = new byte[size];
		dis.readFully(data);

		long sourceOffset = dis.readLong();

		return new AppendBlock(start, data, sourceOffset);
	}

	@Override
	public String toString() {

		String type = "Block type     : APPEND\n";
		String start = "start position : " + getStart() + "\n";
		String end = "end position   : " + getEnd() + "\n";
		String length = "data length    : " + getLength() + "\n";

		return type + start + end + length;
	}
}
