package biz.teldeno.webmetrics.core.util;

/**
 * Calls runSafely() over and over on the running thread until stop() is called. Pacing between
 * calls is up to runSafely(). An exception from runSafely() ends the loop.
 */
public abstract class RepeatingRunner implements Runnable
{
    /**
     * Volatile so a stop() from another thread is seen. A call already under way still finishes
     * first.
     */
    private volatile boolean stopped;

    public abstract void runSafely();

    public void stop()
    {
        stopped = true;
    }

    public void run()
    {
        while (!stopped)
        {
            runSafely();
        }
    }
}
