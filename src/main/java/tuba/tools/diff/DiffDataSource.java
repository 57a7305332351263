/*
 * Read and optional write access to one side of a diff by position, with per-position colour and
 * comparison.
 */
package tuba.tools.diff;

public interface DiffDataSource {
	
	boolean isEditable();

	long getModifiedLength();

	Byte byteAt(long position);

	int colorAt(long position);

	long mapOffset(long position); 

	void writeAt(long position, byte[] data);

	void setRange(long start, long end);

	String getPath();
	
	void flush();

	boolean isSame(long position);
}
