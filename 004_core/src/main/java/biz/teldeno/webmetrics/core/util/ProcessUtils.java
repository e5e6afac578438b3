package biz.teldeno.webmetrics.core.util;

import java.io.IOException;
import java.io.InterruptedIOException;

public class ProcessUtils
{
    private static final Log LOG = new Log(ProcessUtils.class);

    /**
     * Runs the command, waits for it to end and returns what it wrote (standard output and
     * error together).
     */
    public static String run(String... command) throws IOException
    {
        // Error output is merged into standard output, so one reader drains both and the child
        // cannot stall on a full error pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The child's input is closed at once, so a command that reads input sees end-of-file
        // instead of waiting.
        p.getOutputStream().close();
        // Output is read to the end before waitFor, which keeps a full output pipe from stalling
        // the child.
        String out = IOUtils.readFully(p.getInputStream());
        try
        {
            p.waitFor();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for " + command[0]);
        }
        // The exit status is not checked, so a failing command still returns its output.
        return out;
    }

    /**
     * Like run, but returns null instead of throwing when the command cannot be run.
     */
    public static String runSafely(String... command)
    {
        try
        {
            return run(command);
        }
        catch (IOException e)
        {
            LOG.warn("Unable to run %s", e, command[0]);
            return null;
        }
    }

    /**
     * Kills the process forcibly and returns the kill command's output (taskkill on Windows,
     * kill -9 elsewhere, which says nothing on success), or the error text when it could not run.
     */
    public static String killSafely(int pid)
    {
        String[] command = Os.isWin
                ? new String[]{"taskkill", "/F", "/PID", String.valueOf(pid)}
                : new String[]{"kill", "-9", String.valueOf(pid)};
        try
        {
            return run(command);
        }
        catch (IOException e)
        {
            return String.valueOf(e.getMessage());
        }
    }
}
