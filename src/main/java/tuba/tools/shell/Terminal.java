/*
 * Wraps one shell subprocess started through Exec and talks to it over a single file descriptor
 * used both for writing commands and for reading their output. The constructor starts the process
 * and a watcher thread that waits for it to exit, then closes the streams and clears the running
 * flag; it also drains startup output and checks that the shell answers before marking itself
 * running. execute brackets each command with echoed start and end markers and returns the lines
 * in between; finish asks the shell to exit and waits for the watcher.
 */
package tuba.tools.shell;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class Terminal {


	/**
	 * True only from a successful hello check until the process exits.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean();
	private FileDescriptor mTermFd;
	private int mProcessId;
	private Thread mWatcherThread;
	private FileOutputStream mTermOut;
	private FileInputStream mTermIn;
	private BufferedReader mTermReader;


	public static final String TAG = Terminal.class.getSimpleName();
	private static final String HELLO_MARKER = ">>>>>>>>>>HELLO<<<<<<<<<<";
	private static final String OUT_START_MARKER = ">>>>>>>>OUT_START<<<<<<<<";
	private static final String OUT_END_MARKER = ">>>>>>>>>OUT_END<<<<<<<<<";

	Terminal(String shell) throws IOException {
		// One-element out-parameter that receives the child's process id.
		int[] processId = new int[1];

		Map<String, String> environment = System.getenv();
		ArrayList<String> envlist = new ArrayList<>();
		for (Map.Entry<String, String> e : environment.entrySet()) {
			envlist.add(e.getKey() + "=" + e.getValue());
		}

		// The shell string serves as both the program path and argv[0]; the parent's environment
		// is passed on as KEY=VALUE entries.
		mTermFd = Exec.createSubprocess(shell,
				new String[] { shell }, envlist.toArray(new String[envlist.size()]), processId);
		mProcessId = processId[0];
		mTermOut = new FileOutputStream(mTermFd);
		mTermIn = new FileInputStream(mTermFd);
		// One reader for all commands, so what it has read ahead is not lost.
		mTermReader = new BufferedReader(new InputStreamReader(mTermIn, Charset.forName("UTF8")));

		// Once the process ends, releases the descriptor and both streams and clears isRunning, so
		// callers can see the shell died.
		mWatcherThread = new Thread() {
			@Override
			public void run() {
				Log.i(TAG, "Waiting for : " + mProcessId);
				int result = Exec.waitFor(mProcessId);
				Log.i(TAG, "Subprocess exited : " + result);

				Exec.close(mTermFd);

				try {
					mTermIn.close();
					mTermOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				System.gc();
				isRunning.set(false);
			}
		};
		mWatcherThread.start();

		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
		}

		// Two empty lines make the shell print its prompts; after the pause they are read off and
		// discarded, so the first execute does not see them.
		mTermOut.write(System.getProperty("line.separator").getBytes());
		mTermOut.write(System.getProperty("line.separator").getBytes());

		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
		}

		Log.i(TAG, "Try to clean garbage...");
		byte[] buf = new byte[1024];
		// The first read blocks until some output arrives; reading then continues only while more
		// bytes are already available.
		while (mTermIn.read(buf) > 0) {
			if (mTermIn.available() > 0) {
				Log.i(TAG, "Garbage line : " + new String(buf));
				continue;
			}
			break;
		}
		Log.i(TAG, "Clean garbage done");
		Log.i(TAG, "Waiting for shell start done!");
		boolean started = false;
		// Sent before isRunning is set; the shell counts as started only if the marker comes back
		// as an exact line.
		List<String> helloOutput = execute("echo \"" + HELLO_MARKER + "\"");
		if (helloOutput != null) {
			for (String line : helloOutput) {
				if (line.equals(HELLO_MARKER)) {
					started = true;
					break;
				}
			}
		}
		if (!started) {
			finish();
			throw new IOException("Shell does not start");
		}
		isRunning.set(true);
	}

	public boolean isRunning() {
		return isRunning.get();
	}

	/**
	 * Synchronized, so commands from several threads never interleave on the one descriptor.
	 */
	public synchronized List<String> execute(String command) {
		// Newlines are removed so the whole command runs as one input line between the two marker
		// echoes.
		command = command.replace("\n", "");
		Log.d(TAG, "Execute command : " + command);
		write("echo \"" + OUT_START_MARKER + "\";" + command + ";echo \"" + OUT_END_MARKER + "\"\n");

		List<String> result = new ArrayList<>();

		String line;
		boolean start = false;
		try {
			synchronized (this) {
				while (true) {
					line = mTermReader.readLine();
					Log.d(TAG,"Read : "+line);
					// Null means the process closed its output; whatever was collected so far is
					// returned.
					if (line == null) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					if (OUT_START_MARKER.equals(line)) {
						start = true;
						continue;
					}
					if (OUT_END_MARKER.equals(line)) {
						break;
					}
					// Skips the echoed input line: it equals the command or, when echoed whole,
					// contains the end marker.
					if (start &&!line.contains(OUT_END_MARKER) && ! line.equals(command)) {
						result.add(line);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Execute command DONE ");
		return result;
	}

	/**
	 * Write errors are dropped; a dead shell shows up as execute reading null.
	 */
	private synchronized void write(String data) {
		try {
			mTermOut.write(data.getBytes("UTF-8"));
			mTermOut.flush();
		} catch (IOException e) {
		}
	}

	public FileOutputStream getTermOut() {
		return mTermOut;
	}

	/**
	 * After "exit" the process group is hung up, and joining the watcher means the streams are
	 * closed once this returns. An interrupt while waiting becomes an IOException.
	 */
	public void finish() throws IOException {
		write("exit\n");
		Exec.hangupProcessGroup(mProcessId);

		try {
			if (mWatcherThread != null) {
				mWatcherThread.join();
				mWatcherThread = null;
			}
		} catch (InterruptedException e) {
			throw new IOException();
		}
	}
}
