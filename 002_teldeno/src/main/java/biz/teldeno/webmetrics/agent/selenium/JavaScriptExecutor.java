/*
 * Runs browser test scripts as JavaScript under Rhino on a dedicated thread, one executor per
 * simulated user. Each loop pass picks a script from the selector, builds a fresh
 * WebmetricsControl exposed to the script as "test", evaluates the API shims, compiles or reuses
 * the script, and executes it. Failures are then sorted into stoppages (timeouts, forced stops,
 * stack overflow) or script errors; errors are reported through the control before cleanup. The
 * stop, quick-stop and timeout flags are shared between the running thread and callers of stop()
 * and checkTimeout(), which end a run by stopping the Rhino context and interrupting the thread.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.agent.api.BaseTestScript;
import biz.teldeno.webmetrics.agent.api.BaseTransactionStep;
import biz.teldeno.webmetrics.agent.api.ErrorType;
import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.InternalWebmetricsException;
import biz.teldeno.webmetrics.agent.api.ScriptSelector;
import biz.teldeno.webmetrics.agent.api.TransactionFactory;
import biz.teldeno.webmetrics.agent.api.UserState;
import biz.teldeno.webmetrics.agent.api.WebmetricsControl;
import biz.teldeno.webmetrics.agent.api.WebmetricsUtils;
import biz.teldeno.webmetrics.core.event.EventSink;
import biz.teldeno.webmetrics.core.io.LockingChainingWriter;
import biz.teldeno.webmetrics.core.rhino.SandboxedContextFactory;
import biz.teldeno.webmetrics.core.rhino.StoppableContext;
import biz.teldeno.webmetrics.core.rhino.StoppedExecutionException;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.ThreadUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.openqa.selenium.server.browserlaunchers.BrowserLauncherFactory;

/**
 * Handles executing JavaScript in the Rhino context, but this should always be executed in it's own thread.
 */
public class JavaScriptExecutor implements Runnable {

    private static final Log LOG = new Log(JavaScriptExecutor.class);
    /**
     * Default whole-script timeout in milliseconds: 2 * 60 * 1000 = 120000, two minutes.
     */
    public static int DEFAULT_TIMEOUT = 2 * 60 * 1000;
    public static final boolean DEFAULT_TERMINATE_ON_ERROR = true;

    private StoppableContext jsContext;
    private WebmetricsControl webmetricsControl;
    private Map<String, Script> scriptCache = new HashMap<String, Script>();
    /**
     * Reset to false at the start of every pass; when set, a later non-forced stop(false) still
     * takes the forced path.
     */
    private boolean quickStop;
    /**
     * Records why execution was cut short; any value other than None makes the resulting exception
     * count as a stoppage rather than a script error.
     */
    private TimeoutType timeoutType = TimeoutType.None;
    /**
     * True only while rhinoScript.exec runs, so checkTimeout ignores setup, compilation and
     * cleanup time.
     */
    private boolean executingScript;
    private String defaultBrowser;
    private TransactionFactory transactionFactory;
    private ScriptSelector<BaseTestScript> scriptSelector;
    private int userNum;
    private int display;
    private ScriptLoader downloader;
    private boolean rbu;
    /**
     * Both start as true so the first start() call is allowed to launch a thread; run() sets them
     * back to true when it exits.
     */
    private boolean stopped = true;
    private boolean finished = true;
    private GlobalTestContext globalTestContext;
    private SeleniumServerBundle bundle;
    private UserState userState = new UserState();
    private long lastScriptStart;
    private long scriptTimeout;
    private Thread thread;
    /**
     * Passes of the run loop; effectively unbounded unless startAndWait lowers it to 1.
     */
    private int runCount = Integer.MAX_VALUE;
    /**
     * When true, a detected stop is logged but not passed to stoppage().
     */
    private boolean stopExpected;
    private LockingChainingWriter headerWriter;
    private boolean installFirebug;
    private boolean terminateOnError;

    // events
    public EventSink beforeExecution = new EventSink();
    public EventSink afterExecution = new EventSink();
    public EventSink onBeginTransaction = new EventSink();
    public EventSink onEndTransaction = new EventSink();
    public EventSink beforeCleanup = new EventSink();

    /**
     * Names added to the context factory's visible class list; the entries are mostly package
     * names plus one class.
     */
    static String[] JS_AVAILABLE_PACKAGES = new String[]{"biz.teldeno.wpm.api",
                                                         "biz.teldeno.webmetrics.agent",
                                                         "biz.teldeno.webmetrics.internal.api",
                                                         "com.google.common.collect.Maps",
                                                         "org.openqa.selenium"};
    /**
     * Classes imported into the script scope, only when the control reports full mode.
     */
    static String[] JS_AVAILABLE_CLASSES = new String[]{"org.openqa.selenium.By",
                                                        "org.openqa.selenium.Keys",
                                                        "org.openqa.selenium.interactions.Actions",
                                                        "org.openqa.selenium.support.ui.Select",
                                                        "java.util.concurrent.TimeUnit"};

    static String BROWSERMOB_API_SHIM;
    static String REQUIRE_API_SHIM;

    static {
        // install the sandboxed context factory as Rhino's global factory
        SandboxedContextFactory contextFactory = new SandboxedContextFactory();
        for (String c : JS_AVAILABLE_PACKAGES) {
            contextFactory.visibleClasses().add(c);
        }
        // Installing this as the global factory is what lets run() cast each entered context to
        // StoppableContext.
        ContextFactory.initGlobal(contextFactory);

        // register our custom launchers
        BrowserLauncherFactory.addBrowserLauncher("bm-firefox", biz.teldeno.webmetrics.agent.selenium.launchers.WebmetricsFirefoxLauncher.class);
        BrowserLauncherFactory.addBrowserLauncher("bm-firefox3", biz.teldeno.webmetrics.agent.selenium.launchers.WebmetricsFirefox3Launcher.class);

        // load the API shims, falling back to empty ones if they can't be read
        BROWSERMOB_API_SHIM = null;
        REQUIRE_API_SHIM = null;
        // If either resource fails to read, both shims become empty strings, so scripts then run
        // without either shim.
        try {
            BROWSERMOB_API_SHIM = IOUtils.readFully(JavaScriptExecutor.class.getResourceAsStream("/js/browsermob.js"));
            REQUIRE_API_SHIM = IOUtils.readFully(JavaScriptExecutor.class.getResourceAsStream("/js/require.js"));
        } catch (IOException e) {
            BROWSERMOB_API_SHIM = "";
            REQUIRE_API_SHIM = "";
        }
    }

    public JavaScriptExecutor(GlobalTestContext globalTestContext, ScriptSelector scriptSelector, int userNum, ScriptLoader downloader, boolean rbu, String defaultBrowser, int display, boolean firebug, boolean terminateOnError, TransactionFactory transactionFactory) {
        // Delegates with DEFAULT_TIMEOUT as the script timeout.
        this(globalTestContext, scriptSelector, userNum, downloader, rbu, defaultBrowser, display, DEFAULT_TIMEOUT, firebug, terminateOnError, transactionFactory);
    }

    public JavaScriptExecutor(GlobalTestContext globalTestContext, ScriptSelector scriptSelector, int userNum, ScriptLoader downloader, boolean rbu, String defaultBrowser, int display, long scriptTimeout, boolean firebug, boolean terminateOnError, TransactionFactory transactionFactory) {
        this.globalTestContext = globalTestContext;
        this.scriptSelector = scriptSelector;
        this.userNum = userNum;
        this.downloader = downloader;
        this.rbu = rbu;
        this.display = display;
        this.scriptTimeout = scriptTimeout;
        this.installFirebug = firebug;
        this.terminateOnError = terminateOnError;
        this.defaultBrowser = defaultBrowser;
        this.transactionFactory = transactionFactory;

        // In full mode a Selenium server bundle is fetched for the given display; in lite mode
        // bundle stays null and is passed as null to every WebmetricsControl.
        if (rbu) {
            LOG.info("FULL mode starting up with DISPLAY:%d starting up", display);
            bundle = SeleniumServerFactory.getBundle(display);
        } else {
            LOG.info("LITE mode starting up");
        }
    }

    /**
     * Starts this executor, but insures that only one runs at a time.
     */
    public synchronized void start() {
        // finished is false from here until run() exits, so a second call while a thread is alive
        // only logs and returns.
        if (finished) {
            finished = false;
            stopped = false;
            LOG.info("Starting script executor " + userNum);
            thread = new Thread(this, "JavaScript Executor (" + userNum + ")");
            thread.start();
        } else {
            LOG.info("Attempted to start executor, but it seems one is still running, so not starting it for now");
        }
    }

    /**
     * Each pass is one script run; the outer try makes sure finished and stopped are reset even
     * when the loop itself throws, so start() can launch again.
     */
    public void run() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("run() BEGIN");
        }

        try {
            for (int i = 0; i < runCount; i++) {
                // Quick-stop and timeout state belong to a single script run and must not leak
                // into the next pass.
                quickStop = false;
                timeoutType = TimeoutType.None;

                // A graceful stop(false) only sets stopped, so the current script finishes and the
                // loop exits here on the next pass.
                if (stopped) {
                    LOG.info("Graceful stop detected");
                    break;
                }

                BaseTestScript script = scriptSelector.selectNextScript();
                // A new control is built per pass, while userState, the bundle and the header
                // writer are shared by all passes of this executor.
                setWebmetricsControl(new WebmetricsControl(globalTestContext, script, this, bundle, userNum, userState, downloader, rbu, headerWriter, defaultBrowser, display, installFirebug, transactionFactory));
                // The executor's event sinks are handed to the control so listeners registered
                // here also receive the control's transaction and cleanup events.
                webmetricsControl.onBeginTransaction = onBeginTransaction;
                webmetricsControl.onEndTransaction = onEndTransaction;
                webmetricsControl.beforeCleanup = beforeCleanup;

                Throwable throwable = null;

                try {
                    jsContext = (StoppableContext) ContextFactory.getGlobal().enterContext();
                    // Caps interpreter recursion at 50 frames; exceeding it raises an
                    // EvaluatorException that the catch below treats as a stoppage.
                    jsContext.setMaximumInterpreterStackDepth(50);
                    jsContext.setLanguageVersion(Context.VERSION_1_8);
                    // Clears state left in the context by a previous pass before a new scope is
                    // built.
                    jsContext.reset();

                    Scriptable scope = new ImporterTopLevel(jsContext);
                    scope.put("test", scope, webmetricsControl);
                    scope.put("utils", scope, WebmetricsUtils.getInstance());

                    // add our API shim to the script
                    jsContext.evaluateString(scope, BROWSERMOB_API_SHIM, "browsermob_api_shim", 0, null);
                    // The shims run in the same scope before the test script, so the test sees
                    // whatever they define alongside "test" and "utils".
                    jsContext.evaluateString(scope, REQUIRE_API_SHIM, "require_api_shim", 0, null);

                    if (webmetricsControl.isFullMode()) {
                        String imports = "";
                        for (String c : JS_AVAILABLE_CLASSES) {
                            // Produces one line per class, for example
                            // importClass(Packages.org.openqa.selenium.By); followed by a newline.
                            imports += "importClass(Packages." + c + ");\n";
                        }
                        jsContext.evaluateString(scope, imports, "imports", 0, null);
                    }

                    Script rhinoScript = compileScript(script);
                    // The timeout clock starts after shims and compilation, just before the
                    // beforeExecution event and exec.
                    lastScriptStart = System.currentTimeMillis();
                    beforeExecution.dispatch(this, webmetricsControl);

                    try {
                        executingScript = true;
                        rhinoScript.exec(jsContext, scope);
                    } finally {
                        executingScript = false;
                    }

                    // A script that returns normally after a timeout forced a stop is turned into
                    // an exception so the catch records it as a stoppage.
                    if (stopped && timeoutType != TimeoutType.None) {
                        throw new StoppedExecutionException("Stop requested");
                    }
                } catch (Throwable t) {
                    LOG.warn("Got script exception: %s", t.getMessage());
                    // This local shadows the stopped field and holds the cause to report; the
                    // field is read below as this.stopped.
                    Throwable stopped = t;
                    boolean maxStackDepth = false;
                    int lineNumber = 0;
                    if(jsContext != null) {
                        // Read from the context before classification so the stoppage can point at
                        // the line running when the stop happened.
                        lineNumber = jsContext.getLineNumber();
                    }
                    if (t instanceof EvaluatorException) {
                        EvaluatorException ee = (EvaluatorException) t;
                        maxStackDepth = ee.getMessage().startsWith("Exceeded maximum stack depth");
                        // WrappedException is a subclass of EvaluatorException, so the wrapped
                        // Java exception is unwrapped here unless the message showed a stack
                        // overflow.
                        if (!maxStackDepth && t instanceof WrappedException) {
                            WrappedException we = (WrappedException) t;
                            stopped = we.getWrappedException();
                        }
                    }

                    // It is a stoppage on stack overflow, on any timeout, or when stop() was
                    // called and the cause is a StoppedExecutionException or InterruptedException;
                    // anything else is kept as a script error for the finally block.
                    if (maxStackDepth || (timeoutType != TimeoutType.None || (this.stopped && (stopped instanceof StoppedExecutionException || stopped instanceof InterruptedException)))) {
                        // Clears the thread's interrupt flag left by stop(true) so cleanup and the
                        // pause between passes are not cut short.
                        Thread.interrupted();
                        if(!stopExpected) {
                            LOG.info("Detected a stop request: " + stopped.getMessage());           
                            webmetricsControl.stoppage(stopped, timeoutType, this.stopped, lineNumber);
                        } else {
                            LOG.info("Automated stop took place, but it was expected so not reporting it as stoppage");
                        }
                    } else {
                        throwable = t;
                    }
                } finally {
                    LOG.info("Script complete.");
                    // Cleanup runs after every pass except one that ended in a script error while
                    // terminateOnError is false.
                    boolean terminate = true;
                    try {
                        if (throwable != null) {
                            if (!terminateOnError) {
                                terminate = false;
                            }
                            // A JavaScript throw reports the thrown value's text, trimmed of
                            // Selenium's extra details.
                            if (throwable instanceof JavaScriptException) {
                                JavaScriptException e = (JavaScriptException) throwable;
                                webmetricsControl.reportError(suppressSeleniumInternalErrors(e.getValue().toString()), e.lineNumber());
                            } else if (throwable instanceof RhinoException) {
                                RhinoException e = (RhinoException) throwable;
                                // A Java InternalWebmetricsException thrown through the script is
                                // reported with the InternalException error type instead of as an
                                // ordinary script error.
                                if (e instanceof WrappedException && ((WrappedException) e).getWrappedException() instanceof InternalWebmetricsException) {
                                    // internal error, report it with the InternalException error type
                                    LOG.severe("Internal error detected, resetting browser launchers (display " + display + ")", throwable);
                                    webmetricsControl.reportError(ErrorType.InternalException, e.details(), e.lineNumber());
                                } else {
                                    String details = e.details();
                                    if (e instanceof EcmaError) {
                                        // The first pattern turns a trailing "@" plus hex digits
                                        // and one final character into a period; the second
                                        // rewrites a trailing internal control class name so the
                                        // message shows the public Test API name.
                                        details = details.replaceFirst("@[a-f0-9]+.$", ".");
                                        details = details.replaceFirst("biz.teldeno.webmetrics.agent.api.WebmetricsControl.$", "biz.teldeno.wpm.api.Test.");
                                    } else {
                                        // For other Rhino exceptions the cause's message replaces
                                        // Rhino's details, and WebDriver messages are trimmed as
                                        // well.
                                        Throwable cause = e.getCause();
                                        if (cause != null) {
                                            if (cause instanceof org.openqa.selenium.WebDriverException) {
                                                org.openqa.selenium.WebDriverException we = (org.openqa.selenium.WebDriverException) cause;
                                                details = suppressSeleniumInternalErrors(we.getMessage());
                                            } else {
                                                details = cause.getMessage();
                                            }
                                        }
                                    }
                                    webmetricsControl.reportError(details, e.lineNumber());
                                }
                            } else {
                                LOG.info("Unexpected error while running statement in test", throwable);
                                // Non-Rhino failures carry no script line, so 0 is passed as the
                                // line number.
                                webmetricsControl.reportError(ErrorType.InternalException, "Unexpected Error:" + throwable.getMessage(), 0);
                            }
                        }
                    } catch (Throwable t) {
                        // A failure while reporting is only logged so the finally below still
                        // attempts cleanup.
                        LOG.severe("Problem while trying to report errors and/or cleanup", t);
                    } finally {
                        try {
                            if (terminate)
                                webmetricsControl.cleanup();
                        } catch (Exception e) {
                            LOG.severe("Unable to cleanup", e);
                        }
                    }
                }

                // Dispatched after both the error reporting and the cleanup have finished.
                afterExecution.dispatch(this, webmetricsControl);

                // A 50 ms pause between passes.
                ThreadUtils.sleep(TimeUnit.MILLISECONDS, 50);
            }
        } catch (Exception e) {
            LOG.severe("error:", e);
        } finally {
            // Reached on every exit from the loop; finished is set last, and that is the flag
            // startAndWait polls.
            webmetricsControl = null;
            stopped = true;
            finished = true;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("run() END");
        }
    }

    /**
     * Selenium error messages can carry a lot of internal details that are of little use to the script author.
     *
     * So, scan for the tail end of the important error message and cut off anything after that.
     *
     * @param originalMsg full error message from Selenium
     * @return if normal error message, return the original message, not much we can do, if known Selenium error, return a truncated message that's cleaner
     */
    private String suppressSeleniumInternalErrors(String originalMsg) {
        // Markers are tried in order and the first one found decides the cut: "Element not found
        // (WARNING: details)" becomes "Element not found ". With no marker the message is returned
        // unchanged.
        int truncateFrom = originalMsg.indexOf("(WARNING");
        if (truncateFrom == -1) {
            truncateFrom = originalMsg.indexOf("Command duration or timeout");
            if (truncateFrom == -1) {
                truncateFrom = originalMsg.indexOf("Build info");
            }
        }
        return truncateFrom == -1 ? originalMsg : originalMsg.substring(0, truncateFrom);
    }

    private Script compileScript(BaseTestScript script) throws IOException {
        Script rhinoScript = scriptCache.get(script.getExternalId());
        if (rhinoScript == null) {
            String str = downloader.getScriptContents(script);
            rhinoScript = jsContext.compileReader(new StringReader(str), script.getName(), 1, null);
            scriptCache.put(script.getExternalId(), rhinoScript);
        }

        return rhinoScript;
    }

    protected void setWebmetricsControl(WebmetricsControl webmetricsControl) {
        this.webmetricsControl = webmetricsControl;
    }

    /**
     * Always marks the executor stopped; only a forced or quick stop also halts the Rhino context,
     * interrupts the thread and force-stops the control, while a graceful stop waits for the
     * loop's next check.
     */
    public synchronized void stop(boolean force) {
        stopped = true;

        if (force || quickStop) {
            if (force) {
                LOG.info("Force stopping script execution");
            } else {
                LOG.info("Soft stop, but script asked for quick stop, so now it's a force stop");
            }

            if (jsContext != null) {
                jsContext.stop();
            }
            if (thread != null) {
                thread.interrupt();
            }
            if (webmetricsControl != null) {
                webmetricsControl.forceStop();
            }
        } else {
            LOG.info("Gracefully stopping script execution");
        }
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Runs exactly one pass and blocks until run() sets finished; if an earlier thread is still
     * running, start() does nothing and this call waits for that thread instead.
     */
    public void startAndWait() {
        runCount = 1;
        start();

        // The limiter is given this executor before the wait, so it is in place while the single
        // pass runs.
        new TimeLimiter(this);

        ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
            @Override
            public boolean checkCondition(long TIMEOUT) {
                return finished;
            }
        });
    }

    /**
     * Does nothing unless the global context enables timeout checks, no stop is pending and a
     * script is executing, so setup and cleanup are never timed.
     */
    void checkTimeout() {
        if (!globalTestContext.isCheckTimeout() ||
                stopped ||
                !executingScript) {
            return;
        }

        long now = System.currentTimeMillis();

        // Example: a start at 1000 with the default 120000 ms timeout is stopped once now reaches
        // 121001.
        if (lastScriptStart + scriptTimeout < now) {
            LOG.info("Timeout detected, force stopping now");
            timeoutType = TimeoutType.ScriptTimeout;
            stop(true);
        }

        // The active step's own timeout is checked after the script timeout, so if both fire,
        // StepTimeout is the type recorded.
        if (webmetricsControl != null) {
            BaseTransactionStep activeStep = webmetricsControl.getActiveStep();

            if (activeStep != null && activeStep.checkStepTimeout()) {
                timeoutType = TimeoutType.StepTimeout;
                stop(true);
            }
        }
    }

    /**
     * Indicate we want to stop immediately instead of waiting for the script to complete naturally
     */
    public void setQuickStop(boolean quickStop) {
        // Only takes effect at the next stop(false); run() clears it at the start of each pass.
        this.quickStop = quickStop;
    }

    /**
     * Indicate whether the next stop is expected; an expected stop is not reported as a stoppage
     */
    public void stopExpected(boolean stopExpected) {
        this.stopExpected = stopExpected;
    }

    /**
     * Sets the header writer handed to each test's control
     */
    public void setHeaderWriter(LockingChainingWriter headerWriter) {
        // Later passes pick it up because a new control is built each pass.
        this.headerWriter = headerWriter;
    }
}
