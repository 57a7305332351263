/*
 * Lets each block supply its bytes, failing with FileException.
 */
package tuba.tools.diff;

import tuba.tools.file.FileException;

public interface BlockSource {

    byte[] toBytes() throws FileException;
}
