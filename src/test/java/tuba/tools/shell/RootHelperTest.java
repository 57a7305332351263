/*
 * Runs the shared RootHelper singleton against real shell processes and files in temporary
 * directories. Tests leave a terminal running, so the After method finishes it to keep each test
 * independent. executeCommand returns output lines. For the file commands checked below, a tool's
 * error line becomes an IOException whose message lacks the tool's prefix, and message captures
 * that text. startTerminal records in the default shared preferences whether the shell runs as
 * root, and installBusybox writes the raw busybox resource into the files directory.
 */
package tuba.tools.shell;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** RootHelper's shell commands, run through the device stand-ins and the busybox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RootHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RootHelper helper = RootHelper.getInstance();

    @After
    public void finishShell() {
        helper.finish();
    }

    /** The pid of the running shell ($$ is expanded by the shell itself). */
    private int shellPid() throws IOException {
        // The first output line is the pid; trim removes the surrounding whitespace.
        return Integer.parseInt(helper.executeCommand(context, "echo $$").get(0).trim());
    }

    private static String message(ThrowingRunnable command) {
        // Fails the test unless the command throws IOException, and returns its message.
        return assertThrows(IOException.class, command).getMessage();
    }

    @Test
    public void suShellThenPlainShellAndFinishLeaveNoProcess() throws Exception {
        helper.startTerminal(context, true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_root", false));
        int suPid = shellPid();

        // Starting a plain shell replaces the su shell: its pid is then gone from /proc.
        helper.startTerminal(context, false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_root", true));
        int shPid = shellPid();
        assertFalse("su shell still runs", new File("/proc/" + suPid).exists());

        helper.finish();
        assertFalse(helper.isHasTerminal());
        assertFalse("shell still runs", new File("/proc/" + shPid).exists());
    }

    @Test
    public void busyboxIsInstalledOnFirstUseAndOnlyWhenItsChecksumDiffers() throws Exception {
        File busybox = new File(context.getFilesDir(), "busybox");
        // The first command installs busybox before it runs, so the file exists afterwards.
        assertEquals(Arrays.asList("hello"), helper.executeCommand(context, "echo hello"));
        byte[] shipped;
        try (InputStream in = context.getResources().openRawResource(R.raw.busybox_arm)) {
            // available() is taken as the whole size, and one read must fill the array.
            shipped = new byte[in.available()];
            assertEquals(shipped.length, in.read(shipped));
        }
        assertArrayEquals(shipped, Files.readAllBytes(busybox.toPath()));
        assertTrue(busybox.canExecute());

        // The same checksum: the file is left as it is.
        assertTrue(busybox.setLastModified(1000000000L));
        RootHelper.installBusybox(context);
        assertEquals(1000000000L, busybox.lastModified());

        // Another checksum: installed again.
        Files.write(busybox.toPath(), "#!/bin/sh\n".getBytes());
        RootHelper.installBusybox(context);
        assertArrayEquals(shipped, Files.readAllBytes(busybox.toPath()));
    }

    @Test
    public void listsEntriesWithSpacesAndFailsWithTheLsError() throws Exception {
        File dir = Files.createTempDirectory("list").toFile();
        assertTrue(new File(dir, "name with spaces").createNewFile());
        assertTrue(new File(dir, "sub").mkdir());

        // Names with spaces survive listing; the order is not relied on, so the results are
        // compared as sets.
        List<File> files = helper.listFiles(context, dir.getPath());
        assertEquals(new HashSet<>(Arrays.asList(new File(dir, "name with spaces"), new File(dir, "sub"))),
                new HashSet<>(files));

        String missing = dir.getPath() + "/missing";
        // The message is ls's own error for the path with a trailing slash.
        assertEquals(missing + "/: No such file or directory",
                message(() -> helper.listFiles(context, missing)));
    }

    @Test
    public void fileCommandsWorkAndTheirErrorLinesBecomeExceptions() throws Exception {
        File dir = Files.createTempDirectory("cmd").toFile();
        File file = new File(dir, "a file");
        helper.createNewFile(context, file);
        assertTrue(file.isFile());
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        helper.copy(context, file.getPath(), dir + "/copy");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "copy").toPath()));
        helper.createNewDirectory(context, dir + "/x/y");
        assertTrue(new File(dir, "x/y").isDirectory());
        helper.delete(context, dir + "/x");
        assertFalse(new File(dir, "x").exists());

        // Each tool's prefix is taken off its error line.
        assertEquals("can't stat '" + dir + "/none': No such file or directory",
                message(() -> helper.copy(context, dir + "/none", dir + "/copy")));
        assertEquals(dir + "/none/f: No such file or directory",
                message(() -> helper.createNewFile(context, dir + "/none/f")));
        assertEquals("can't create directory '" + file + "/': Not a directory",
                message(() -> helper.createNewDirectory(context, file + "/d")));
    }

    @Test
    public void octalPermissionsRoundTripAndNotForDirectories() throws Exception {
        File file = File.createTempFile("perm", "");
        // 640 is written and read back as octal text.
        helper.setOctalFileAccess(context, file.getPath(), "640");
        assertEquals("640", helper.getOctalFileAccess(context, file.getPath()));
        // Directories are refused with a fixed message.
        assertEquals("Can't get directory permissions",
                message(() -> helper.getOctalFileAccess(context, file.getParent())));
    }

    @Test
    public void outputThatHoldsTheCommandTextIsKept() throws Exception {
        // A Terminal on /system/bin/sh, used directly without the helper.
        Terminal terminal = new Terminal("/system/bin/sh");
        try {
            // id's output line "uid=..." contains the command text "id", yet it is still returned
            // as the first line.
            assertTrue(terminal.execute("id").get(0).startsWith("uid="));
        } finally {
            // Finished in finally, so the shell process ends even when the check fails.
            terminal.finish();
        }
    }

    @Test
    public void mountPointIsTheLongestThatHoldsThePath() throws Exception {
        // /proc/self/status lies under both / and /proc; the longest mount point that holds it,
        // /proc, is chosen.
        FileMountInfo info = helper.getMountPoint(context, "/proc/self/status");
        assertEquals("/proc", info.getMountPoint());
        assertEquals("proc", info.getDevice());
        assertTrue(info.isRw());
    }
}
