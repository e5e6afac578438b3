package biz.teldeno.webmetrics.core.rhino;

import java.util.ArrayDeque;
import java.util.Deque;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * Follows the line the script is on and, once stop() was called, ends the script at its next
 * line with a StoppedExecutionException. Rhino calls a debugger only for interpreted code.
 */
public class StopDebugger implements Debugger, Stoppable
{
    /**
     * Volatile, so a stop() from another thread is seen by the script thread at its next check.
     */
    private volatile boolean stop;

    private volatile int lineNumber;

    private final Deque<Frame> frames = new ArrayDeque<Frame>();

    public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source)
    {
    }

    public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript)
    {
        // A new frame for each call, so recursion keeps a separate line for each call.
        return new Frame();
    }

    public void stop()
    {
        stop = true;
    }

    public void reset()
    {
        // Clears the stop request so the debugger can serve the next run.
        stop = false;
        lineNumber = 0;
        frames.clear();
    }

    /**
     * The line of the innermost running function; after it returned, the caller's line again.
     * After an exception it stays on the line that threw.
     */
    public int getLineNumber()
    {
        return lineNumber;
    }

    public void stopIfNeeded()
    {
        if (stop)
        {
            throw new StoppedExecutionException("Stop requested");
        }
    }

    private class Frame implements DebugFrame
    {
        private int line;

        public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args)
        {
            frames.push(this);
            // Also checked on entry, so a stop ends a call before its first line.
            stopIfNeeded();
        }

        public void onLineChange(Context cx, int lineNumber)
        {
            line = lineNumber;
            StopDebugger.this.lineNumber = lineNumber;
            stopIfNeeded();
        }

        public void onExceptionThrown(Context cx, Throwable ex)
        {
        }

        public void onExit(Context cx, boolean byThrow, Object resultOrException)
        {
            // remove, not pop: it drops this frame even when it is not on top.
            frames.remove(this);
            // After a throw the line stays where the exception arose; after a normal return the
            // caller's last line is restored.
            if (!byThrow && !frames.isEmpty())
            {
                StopDebugger.this.lineNumber = frames.peek().line;
            }
        }

        public void onDebuggerStatement(Context cx)
        {
            stopIfNeeded();
        }
    }
}
