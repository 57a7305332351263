/*
 * Reports whether external storage is writable, re-reading the storage state on every query.
 */
package tuba.tools.file;

import android.os.Environment;

public class StorageState {

	private boolean readable;
	private boolean writable;

    private void refreshState(){
		String state = Environment.getExternalStorageState();
		// Mounted means readable and writable, a read-only mount is readable only, and every other
		// state is neither.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			writable = true;
			readable = true;
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			readable = true;
			writable = false;
		} else {
			writable = false;
			readable = false;
		}
	}

	public boolean isWritable() {
        refreshState();
        return writable;
	}

}
