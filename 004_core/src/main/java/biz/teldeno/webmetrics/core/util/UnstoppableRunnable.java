package biz.teldeno.webmetrics.core.util;

/**
 * A Runnable whose work may throw: anything runSafely() throws is logged instead of killing the
 * thread with an uncaught exception.
 */
public abstract class UnstoppableRunnable implements Runnable
{
    private static final Log LOG = new Log(UnstoppableRunnable.class);

    protected abstract void runSafely() throws Exception;

    public void run()
    {
        // Errors are caught too and nothing is rethrown, so the caller always sees a normal
        // return.
        try
        {
            runSafely();
        }
        catch (Throwable t)
        {
            LOG.severe("Background task failed", t);
        }
    }
}
