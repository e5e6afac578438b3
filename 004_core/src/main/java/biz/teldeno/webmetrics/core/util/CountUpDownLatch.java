package biz.teldeno.webmetrics.core.util;

import java.util.concurrent.TimeUnit;

/**
 * A latch whose count goes up as well as down; await waits until it is back at zero or below.
 */
public class CountUpDownLatch
{
    /**
     * Guarded by this object's monitor. It may go negative when countDown runs more often than
     * countUp.
     */
    private int count;

    public synchronized void countUp()
    {
        count++;
    }

    public synchronized void countDown()
    {
        count--;
        if (count <= 0)
        {
            notifyAll();
        }
    }

    /**
     * True once the count is zero or below, false when the timeout passed first.
     */
    public synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException
    {
        // The deadline is fixed once, so each wakeup recomputes the time left instead of
        // restarting the full timeout.
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        while (count > 0)
        {
            long left = end - System.currentTimeMillis();
            // This is checked before waiting because wait(0) would block with no time limit.
            if (left <= 0)
            {
                return false;
            }
            wait(left);
        }
        return true;
    }
}
