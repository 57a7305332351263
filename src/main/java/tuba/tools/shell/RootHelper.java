/*
 * Runs file operations (listing, copy, delete, create, chmod, chown, remount, permission and mount
 * lookup) as text commands in one long-lived shell, optionally a root su shell, and parses what
 * they print. Each of these operations goes through executeCommand, which lazily starts the shared
 * static Terminal, installs a bundled busybox binary into the app's files directory if it is
 * missing, and normally prefixes the command with that binary's path. The root choice is saved in
 * default shared preferences, so a terminal restarted after finish comes back in the same mode.
 */
package tuba.tools.shell;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tuba.tools.file.ByteUtils;

public class RootHelper {

	private static final String DEFAULT_SHELL = "/system/bin/sh";
	private static final String ROOT_SHELL = "/system/xbin/su";
	private static final String ROOT_SHELL_3X = "/system/bin/su";
	private static final String ROOT_SHELL_6X = "/su/bin/su";
	/**
	 * Preference key holding whether the last started terminal was a root shell; executeCommand
	 * reads it when it has to restart the terminal.
	 */
	private static final String IS_ROOT = "is_root";
	/**
	 * Static, so all callers in the process share one shell and its working directory.
	 */
	private static Terminal terminal;
	private static RootHelper instance;

	public static final String TAG = "RootHelper";

	public static synchronized RootHelper getInstance() {
		if (instance == null) {
			instance = new RootHelper();
		}
		return instance;
	}

	/**
	 * Any running terminal is finished first, so at most one shell exists at a time.
	 */
	public void startTerminal(Context context, boolean isRootWanted) throws IOException {
		if (terminal != null) {
			terminal.finish();
			terminal =null;
		}
		if (isRootWanted) {
			// Tries the su paths in a fixed order; an IOException from one Terminal constructor
			// falls through to the next, and a failure of the last propagates to the caller. The
			// preference is written only after a constructor returns.
			try {
				terminal = new Terminal(ROOT_SHELL_3X+" --context u:r:system_app:s0");
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_ROOT, true).commit();
			}catch (IOException e) {
				try {
					terminal = new Terminal(ROOT_SHELL_6X);
					PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_ROOT, true).commit();
				} catch (IOException e2) {
					terminal = new Terminal(ROOT_SHELL);
					PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_ROOT, true).commit();
				}
			}
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_ROOT, false).commit();
			terminal = new Terminal(DEFAULT_SHELL);
		}
		// The constructor already throws when the shell does not answer; this also rejects a shell
		// whose process exited before this check.
		if (! terminal.isRunning()) {
			throw new IOException("Can't start shell in terminal");
		}
	}

	private List<String> executeCommand(Context c, String command, boolean addPrefix) throws IOException {
		if (terminal == null) {
			startTerminal(c, PreferenceManager.getDefaultSharedPreferences(c).getBoolean(IS_ROOT, false));
		}
		final String busyboxPath = getBusyboxPath(c);
		// Checks only that the file exists; installBusybox is what compares checksums.
		if (!new File(busyboxPath).exists()) {
			installBusybox(c);
		}
		// For example "ls -1a '/sdcard'/" becomes "<filesDir>/busybox ls -1a '/sdcard'/", so the
		// busybox applets are used rather than whatever tools the device ships.
		return addPrefix ? terminal.execute(busyboxPath+" "+command) : terminal.execute(command);
	}

	public boolean isHasTerminal() {
		return terminal != null;
	}

	public void finish() {
		if (terminal != null) {
			try {
				terminal.finish();
			} catch (IOException e) {
				e.printStackTrace();
			}
			terminal = null;
		}
	}

	public List<String> executeCommand(Context c, String command) throws IOException {
		return executeCommand(c, command, true);
	}

	public List<File> listFiles(Context c, String path) throws IOException {
		// The trailing slash makes ls list the contents of a directory even when the path is a
		// symlink to it.
		List<String> files = executeCommand(c, "ls -1a " + escaping(path) + "/");
		if (files == null) {
			return Collections.emptyList();
		}
		List<File> resultFiles = new ArrayList<>(files.size());
		for (String file : files) {
			// Errors are printed into the same output stream, so a line starting with "ls:" is
			// turned into an exception carrying the message without that prefix.
			if (file.startsWith("ls:")) {
				throw new IOException(file.replaceAll("ls:", "").trim());
			}
			if (".".equals(file) || "..".equals(file)) {
				continue;
			}
			// Entries are built on the path as given, not on a resolved one.
			File f = new File(path + "/" + file.trim());
			resultFiles.add(f);
		}
		return resultFiles;
	}

	public void copy(Context c, String source, String targetPath) throws IOException {
		List<String> result = executeCommand(c,"cp -f " + escaping(source) + " "+ escaping(targetPath));
		// cp prints nothing on success, so any non-blank line counts as an error message.
		for (String row : result) {
			if (row.trim().length() != 0) {
				throw new IOException(row.replace("cp: ", ""));
			}
		}
	}

	/**
	 * Builds e.g. "mount -o rw,remount '<device>' '<mountPoint>'" from the mountInfo fields;
	 * output is not checked.
	 */
	public void remount(Context c, FileMountInfo mountInfo) throws IOException {
		StringBuilder command = new StringBuilder();
		command
		.append("mount -o ")
		.append(mountInfo.isRw() ? "rw" : "ro")
		.append(",remount ")
		.append(escaping(mountInfo.getDevice()))
		.append(" ")
		.append(escaping(mountInfo.getMountPoint()));
		executeCommand(c,command.toString());
	}

	public void setOctalFileAccess(Context c, String path, String perm) throws IOException {
		// perm is an octal string such as "644", the form getOctalFileAccess returns.
		executeCommand(c,"chmod " + perm + " " + escaping(path));
	}

	public void ownByFile(Context c, String path) throws IOException {
		// installFromResource writes busybox from the app process, so its owner and group are the
		// app's own; those two names are copied onto path.
		List<String> files = executeCommand(c,"ls -la "+escaping(getBusyboxPath(c)));
		if (files == null || files.isEmpty()) {
			throw new IOException("Can't get file permissions");
		}
		String ownByLine = files.get(0);
		Log.d(TAG, "Unparced Perm = " + ownByLine);

		if (ownByLine.length() == 0 || !ownByLine.contains(" ")) {
			throw new IOException("Can't get file permissions");
		}
		// ls -la columns are permissions, link count, owner, group, so fields[2] and fields[3] are
		// owner and group.
		String[] fields = ownByLine.split("\\s+");
		executeCommand(c,"chown " + fields[2] + ":" + fields[3] + " " + escaping(path));
	}

	public String getOctalFileAccess(Context c, String path) throws IOException {
		if (new File(path).isDirectory()) {
			throw new IOException("Can't get directory permissions");
		}
		List<String> files = executeCommand(c,"ls -la " + escaping(path));
		if (files == null || files.isEmpty()) {
			throw new IOException("Can't get file permissions");
		}
		String perm = files.get(0);
		Log.d(TAG, "Unparced Perm = " + perm);

		if (perm.length() == 0 || !perm.contains(" ")) {
			throw new IOException("Can't get file permissions");
		}
		// Drops the leading file-type character and keeps the nine mode characters, e.g.
		// "-rwxr-x--- 1 ..." gives "rwxr-x---".
		perm = perm.substring(1, perm.indexOf(" "));
		Log.d(TAG, "Perm = " + perm);

		// Any other length, such as an ACL or extra mode marker glued on, cannot be mapped to
		// three octal digits.
		if (perm.length() != 9) {
			throw new IOException("Wrong file permission : " + perm + "\nTell it to the developer!");
		}
		int v;
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			v = 0;
			// Each triple is summed as r=4, w=2, x=1 (2 to the power 2-j), so "rwxr-x---" gives 7,
			// 5, 0 and the result "750". Any character other than '-' sets its bit, so 's' or 't'
			// in the x slot counts as 1.
			for (int j = 0; j < 3; j++) {
				if (perm.charAt((i * 3) + j) != '-') {
					v += (int) Math.pow(2, 2 - j);
				}
			}
			res.append(v);
		}
		return res.toString();
	}

	public void delete(Context c, String path) throws IOException {
		// -r also removes directories with their contents; output is not inspected, so failures
		// are silent.
		executeCommand(c,"rm -r " + escaping(path));
	}

	public void createNewFile(Context c, String path) throws IOException {
		List<String> result = executeCommand(c,"touch " + escaping(path));
		for (String row : result) {
			if (row.trim().length() != 0) {
				throw new IOException(row.replace("touch: ", ""));
			}
		}
	}

	public void createNewFile(Context c, File f) throws IOException {
		createNewFile(c,f.getAbsolutePath());
	}

	public void createNewDirectory(Context c, String path) throws IOException {
		// -p creates missing parents and prints nothing if the directory already exists.
		List<String> result = executeCommand(c,"mkdir -p " + escaping(path));
		for (String row : result) {
			if (row.trim().length() != 0) {
				throw new IOException(row.replace("mkdir: ", ""));
			}
		}
	}

	/**
	 * Single-quotes the whole string and writes each inner quote as '\'' (close, escaped quote,
	 * reopen), so it's becomes 'it'\''s' and no character is expanded by the shell.
	 */
	private static String escaping(String origin) {
		return "'" + origin.replace("'", "'\\''") + "'";
	}

	/**
	 * Finds the mount holding path by resolving its parent directory to a physical path and
	 * picking the longest mount point that prefixes it; with no match the fresh FileMountInfo is
	 * returned unchanged.
	 */
	public FileMountInfo getMountPoint(Context c, String path) throws IOException {
		FileMountInfo bestMountingPoint = new FileMountInfo();

		StringBuilder command = new StringBuilder();
		File f = new File(path);
		String parentPath = f.getParent();
		if (parentPath != null) {
			// "&&" runs pwd only if cd succeeded. Only the parent is resolved, so a path that does
			// not exist yet still works when its directory does.
			command.append("cd ").append(escaping(parentPath)).append("&&");
		}
		command.append(getBusyboxPath(c)).append(" pwd -P");

		// No prefix here because the command starts with cd; the busybox path was already put in
		// front of pwd.
		List<String> parentPathResult = executeCommand(c, command.toString(), false);
		if (parentPathResult != null && !parentPathResult.isEmpty()) {
			String absolutePath = parentPathResult.get(0);

			List<String> mountRows = executeCommand(c,"mount");
			for (String row : mountRows) {
				Log.d(TAG, "mount row > " + row);
				String[] fields = row.split(" ");
				if (fields.length >= 6) {
					// Handles both "dev on /mnt type fs (opts)" (mount point at 2, options at 5)
					// and "dev /mnt fs opts 0 0" (mount point at 1, options at 3).
					int mountPointIndex = "on".equals(fields[1]) ? 2 : 1;
					int optionsIndex = "type".equals(fields[3]) ? 5 : 3;
					// Longest prefix wins: for "/system/app/x" both "/" and "/system" match and
					// "/system" is kept.
					if (absolutePath.startsWith(fields[mountPointIndex]) &&
							bestMountingPoint.getMountPoint().length() < fields[mountPointIndex].length()) {
						bestMountingPoint.setDevice(fields[0]);
						bestMountingPoint.setMountPoint(fields[mountPointIndex]);
						// A plain substring test on the options field, so "rw" anywhere in it
						// marks the mount writable.
						bestMountingPoint.setRw(fields[optionsIndex].contains("rw"));
					}
				}
			}
		}
		return bestMountingPoint;
	}

	private static void installFromResource(Context c, int resourceid, String dst, String user, String group, String chmod) throws IOException {
		final File dstFile = new File(dst);
		if (dstFile.exists()) {
			dstFile.delete();
		}
		// A separate plain shell, not the shared terminal, runs chmod and chown; it is finished in
		// the finally block.
		Terminal inst = new Terminal(DEFAULT_SHELL);
		InputStream is = null;
		OutputStream os = null;
		try {
			os = new FileOutputStream(dstFile);
			is = c.getResources().openRawResource(resourceid);
			byte[] buf = new byte[4096];
			int read;
			while ((read = is.read(buf)) >= 0) {
				os.write(buf, 0, read);
			}
			// Closed before chmod so the file content is complete when its mode changes;
			// closeQuietly later handles the already-closed stream.
			os.close();
			if (chmod != null) {
				inst.execute("chmod " + chmod + " " + dst);
			}
			if (user != null && group != null) {
				inst.execute("chown " + user + ":" + group + " " + dst);
			}
		} finally {
			inst.finish();
			ByteUtils.closeQuietly(is);
			ByteUtils.closeQuietly(os);
		}
	}

	public static void installBusybox(Context c) throws IOException {
		Log.i(TAG, "CPU_API = " + Build.CPU_ABI);
		int busyboxId;
		// Only ARM and x86 ABIs have a bundled binary; anything else fails before touching the
		// file.
		if (Build.CPU_ABI.contains("armeabi")) {
			busyboxId = R.raw.busybox_arm;
		} else if (Build.CPU_ABI.contains("x86")) {
			busyboxId = R.raw.busybox_x86;
		} else {
			throw new IOException("Unsupported CPU");
		}
		try {
			String busyboxPath = getBusyboxPath(c);
			Log.i(TAG, "busyboxPath = " + busyboxPath);

			// Reinstalls only when no installed copy exists (its checksum is null) or its MD5
			// differs from the bundled resource.
			byte[] newChecksum = createChecksum(c.getResources().openRawResource(busyboxId));
			byte[] oldChecksum = createChecksum(busyboxPath);
			if (oldChecksum != null) {
				if (Arrays.equals(newChecksum, oldChecksum)) {
					Log.i(TAG, ">>>>>> Busybox is actual");
					return;
				}
			}
			Log.i(TAG, " >>>>>> Install new Busybox");
			installFromResource(c, busyboxId, busyboxPath, null, null, "755");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error while install busybox");
			// Every failure, including checksum or copy errors, reaches the caller as an
			// IOException.
			throw new IOException(e);
		}
	}

	public static byte[] createChecksum(String filename) {
		return createChecksum(filename, null);
	}

	/**
	 * Returns null when the file cannot be opened, which installBusybox reads as "not installed".
	 */
	public static byte[] createChecksum(String filename, byte[] seed) {
		byte[] result = null;
		try {
			result = createChecksum(new FileInputStream(filename), seed);
		} catch(FileNotFoundException e) {
			return null;
		}
		return result;
	}

	public static byte[] createChecksum(InputStream stream) {
		return createChecksum(stream, null);
	}

	/**
	 * Digests the seed first when it is non-empty, then the whole stream in 1 KB chunks. Any
	 * exception yields null, and the stream is closed only when reading succeeds.
	 */
	public static byte[] createChecksum(InputStream stream, byte[] seed) {
		byte[] buffer = new byte[1024];
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			if (seed != null && seed.length > 0) {
				digest.update(seed);
			}
			int numRead;
			do {
				numRead = stream.read(buffer);
				if (numRead > 0) {
					digest.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
			stream.close();

			return digest.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static  String getBusyboxPath(Context c) {
		// The app's private files directory, so installing needs no root.
		return c.getFilesDir() + "/busybox";
	}
}
