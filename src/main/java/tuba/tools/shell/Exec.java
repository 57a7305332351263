package tuba.tools.shell;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Runs a process on a pseudo terminal (native part in src/main/c/exec.c).
 */
public class Exec {

    static {
        System.loadLibrary("exec");
    }

    /**
     * Starts cmd with args and env on a new pty, in its own session.
     * @param processId if not null, gets the child's pid in [0]
     * @return the pty master, for reading and writing
     */
    public static native FileDescriptor createSubprocess(String cmd, String[] args, String[] envVars,
            int[] processId) throws IOException;

    /** Waits for the process to end and returns its exit status. */
    public static native int waitFor(int processId);

    /** Closes the descriptor. */
    public static native void close(FileDescriptor fd);

    /** Sends SIGHUP to the process group of the given process. */
    public static native void hangupProcessGroup(int processId);
}
