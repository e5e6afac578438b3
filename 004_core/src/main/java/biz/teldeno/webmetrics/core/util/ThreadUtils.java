package biz.teldeno.webmetrics.core.util;

import java.util.concurrent.TimeUnit;

public class ThreadUtils
{
    public interface WaitCondition
    {
        boolean checkCondition(long elapsedTimeInMs);
    }

    private static final long DEFAULT_POLL_MS = 100;

    /**
     * Sleeps for the given time. An interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleep(TimeUnit unit, long duration)
    {
        try
        {
            unit.sleep(duration);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits without a time limit until the condition holds.
     */
    public static boolean waitFor(WaitCondition condition)
    {
        // Long.MAX_VALUE ms is never reached, so this returns only when the condition holds or the
        // thread is interrupted.
        return waitFor(condition, TimeUnit.MILLISECONDS, Long.MAX_VALUE);
    }

    public static boolean waitFor(WaitCondition condition, TimeUnit timeoutUnit, long timeout)
    {
        return waitFor(condition, timeoutUnit, timeout, TimeUnit.MILLISECONDS, DEFAULT_POLL_MS);
    }

    /**
     * Checks the condition every poll interval until it holds (true) or the timeout has passed
     * (false). An interrupt of the waiting thread also ends the wait with false.
     */
    public static boolean waitFor(WaitCondition condition, TimeUnit timeoutUnit, long timeout, TimeUnit pollUnit, long poll)
    {
        long start = System.currentTimeMillis();
        long timeoutMs = timeoutUnit.toMillis(timeout);
        // At least 1 ms, so a zero poll interval cannot turn into a busy loop.
        long pollMs = Math.max(1, pollUnit.toMillis(poll));
        while (true)
        {
            long elapsed = System.currentTimeMillis() - start;
            // The condition is checked before the timeout, so it still counts at the deadline; a
            // timeout of 0 makes exactly one check.
            if (condition.checkCondition(elapsed))
            {
                return true;
            }
            if (elapsed >= timeoutMs)
            {
                return false;
            }
            try
            {
                // Never sleeps past the deadline. With a 250 ms timeout, 100 ms poll and 200 ms
                // elapsed, it sleeps 50 ms.
                Thread.sleep(Math.min(pollMs, timeoutMs - elapsed));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                // One last check after the interrupt; the restored flag lets callers further up
                // still see it.
                return condition.checkCondition(System.currentTimeMillis() - start);
            }
        }
    }
}
