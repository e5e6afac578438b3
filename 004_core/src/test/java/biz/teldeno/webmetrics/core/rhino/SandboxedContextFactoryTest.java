package biz.teldeno.webmetrics.core.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class SandboxedContextFactoryTest
{
    @Test(timeout = 20000)
    public void stopEndsARunningScriptAndTellsItsLine() throws Exception
    {
        final SandboxedContextFactory factory = new SandboxedContextFactory();
        // The context is created on the runner thread but stopped from the test thread, so it is
        // handed over through a reference.
        final AtomicReference<StoppableContext> context = new AtomicReference<StoppableContext>();
        final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        final CountDownLatch entered = new CountDownLatch(1);
        Thread runner = new Thread(new Runnable()
        {
            public void run()
            {
                // The context is bound to this thread, and Context.exit in finally must run on the
                // same thread.
                StoppableContext cx = (StoppableContext) factory.enterContext();
                try
                {
                    cx.reset();
                    context.set(cx);
                    // The latch tells the test the context is set; the sleep below gives the
                    // script time to enter its loop.
                    entered.countDown();
                    Scriptable scope = cx.initStandardObjects();
                    // runs for ever unless stopped; the script's own catch must not swallow the stop
                    cx.evaluateString(scope, "var i = 0;\nwhile (true) { try { i++; } catch (e) { } }", "loop.js", 1, null);
                }
                catch (Throwable t)
                {
                    thrown.set(t);
                }
                finally
                {
                    Context.exit();
                }
            }
        });
        runner.start();
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
        // Called from the test thread while the script is still running on the runner thread.
        context.get().stop();
        runner.join(10000);
        assertTrue("script still running after stop()", !runner.isAlive());
        // The stop must come out as StoppedExecutionException even though the script catches
        // exceptions itself.
        assertTrue("expected a stop, got " + thrown.get(), thrown.get() instanceof StoppedExecutionException);
        assertEquals(2, context.get().getLineNumber());
    }

    @Test
    public void hidesClassesThatAreNotVisible()
    {
        SandboxedContextFactory factory = new SandboxedContextFactory();
        Context cx = factory.enterContext();
        try
        {
            Scriptable scope = cx.initStandardObjects();
            // java.util.ArrayList stays usable from scripts.
            assertNotNull(cx.evaluateString(scope, "new java.util.ArrayList().size()", "visible.js", 1, null));
            assertEquals("x", Context.toString(cx.evaluateString(scope, "new java.lang.RuntimeException('x').getMessage()",
                "visible.js", 1, null)));
            try
            {
                cx.evaluateString(scope, "java.lang.Runtime.getRuntime()", "hidden.js", 1, null);
                fail("java.lang.Runtime must be hidden from scripts");
            }
            catch (RhinoException expected)
            {
                // though the rest of java.lang is visible
            }
            try
            {
                cx.evaluateString(scope, "new java.io.File('/tmp').exists()", "hidden.js", 1, null);
                fail("java.io.File must be hidden from scripts");
            }
            catch (RhinoException expected)
            {
                // a hidden class is no constructor for the script
            }
        }
        finally
        {
            Context.exit();
        }

        // The set can be changed; the change holds for contexts entered after it.
        factory.visibleClasses().add("java.io.File");
        cx = factory.enterContext();
        try
        {
            Scriptable scope = cx.initStandardObjects();
            // The root directory exists, so the script returns true.
            assertEquals(Boolean.TRUE, cx.evaluateString(scope, "new java.io.File('/').exists()", "shown.js", 1, null));
        }
        catch (EvaluatorException e)
        {
            // Reported as a test failure with the script error as cause.
            throw new AssertionError("java.io.File was made visible", e);
        }
        finally
        {
            Context.exit();
        }
    }
}
