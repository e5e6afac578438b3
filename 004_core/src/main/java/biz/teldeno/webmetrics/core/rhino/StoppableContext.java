package biz.teldeno.webmetrics.core.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Rhino context whose script run ends on request or after a total instruction budget.
 */
public class StoppableContext extends Context
{
    private int totalCount;

    private boolean stop;

    private StopDebugger jsDebugger = new StopDebugger();

    public StoppableContext(ContextFactory contextFactory)
    {
        super(contextFactory);
        setDebugger(jsDebugger, null);
    }

    /**
     * Allow application to monitor counter of instructions
     * and throw an exception if a stop was requested or the limit
     * was reached to stop the runaway script
     */
    @Override
    protected void observeInstructionCount(int instructionCount)
    {
        // Counts add up across calls until reset(), so the 30,000,000 limit covers the whole run.
        totalCount += instructionCount;

        if (stop)
            throw new StoppedExecutionException("Stop requested");

        if (totalCount > 30_000_000)
            throw new StoppedExecutionException("Too many instructions");
    }

    /**
     * Takes effect at the next instruction check; the debugger is told as well.
     */
    public void stop()
    {
        this.stop = true;
        jsDebugger.stop();
    }

    /**
     * Call before reusing the context, or the old count and stop flag carry over.
     */
    public void reset()
    {
        totalCount = 0;
        stop = false;
        jsDebugger.reset();
    }
    
    public int getLineNumber()
    {
        return jsDebugger.getLineNumber();
    }
}
