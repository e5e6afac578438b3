/*
 * Runs test scripts in a Rhino JavaScript sandbox on a worker thread, one script per loop pass,
 * with a watchdog thread alongside it. start() launches run() and a TimeLimiter. Each pass asks
 * the ScriptSelector for a script and builds a fresh WebmetricsControl and scope that expose test,
 * utils and the browser delegates. It then evaluates the require and test shims, compiles the
 * script (cached by id) and executes it, then reports errors and cleans up the browser. Both
 * threads share volatile flags (stopped, finished, executingScript, cleanupPhase, stopTime), which
 * the TimeLimiter polls to enforce timeouts through stop(true) and to force-kill a hung browser 30
 * seconds after a stop.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.agent.api.ErrorType;
import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.InternalException;
import biz.teldeno.webmetrics.agent.api.MobileWebmetricsWebDriverDelegate;
import biz.teldeno.webmetrics.agent.api.ScriptSelector;
import biz.teldeno.webmetrics.agent.api.ScriptValidationException;
import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.api.TransactionLifecycleEventListener;
import biz.teldeno.webmetrics.agent.api.TransactionStepImpl;
import biz.teldeno.webmetrics.agent.api.UserState;
import biz.teldeno.webmetrics.agent.api.WebmetricsControl;
import biz.teldeno.webmetrics.agent.api.WebmetricsUtils;
import biz.teldeno.webmetrics.agent.api.WebmetricsWebDriverDelegate;
import biz.teldeno.webmetrics.agent.browser.cleanup.Cleaner;
import biz.teldeno.webmetrics.agent.browser.cleanup.Cleanup;
import biz.teldeno.webmetrics.core.io.LockingChainingWriter;
import biz.teldeno.webmetrics.core.rhino.SandboxedContextFactory;
import biz.teldeno.webmetrics.core.rhino.StoppableContext;
import biz.teldeno.webmetrics.core.rhino.StoppedExecutionException;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.RepeatingRunner;
import biz.teldeno.webmetrics.core.util.TextUtils;
import biz.teldeno.webmetrics.core.util.ThreadUtils;
import biz.teldeno.webmetrics.testscripts.TestScript;

import com.thoughtworks.selenium.SeleniumException;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpHostConnectException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.openqa.selenium.WebDriverException;

/**
 * Executes the JavaScript scripts
 */
public class JavaScriptExecutor implements Runnable {
    /**
     * Starting value of the per-pass terminate decision in run(). The browser is cleaned up after
     * each script unless terminateOnError is false and the pass failed or was stopped.
     */
    public static final boolean DEFAULT_TERMINATE_ON_ERROR = true;

    // after 30s, just force browser close
    private static final long TIME_BEFORE_FORCE_BROWSER_CLOSE = 1000L * 30;

    /**
     * Poll interval in milliseconds: the TimeLimiter sleeps this long after each check, and run()
     * pauses this long between scripts.
     */
    private static final int TIME_DELTA = 50;

    private static final Log LOG = new Log(JavaScriptExecutor.class);
    /**
     * Overall script limit in milliseconds (120000, two minutes) used by the first constructor;
     * the TimeLimiter compares it with the time elapsed since lastScriptStart.
     */
    public static int DEFAULT_TIMEOUT = 120000; 
    /**
     * Name prefixes added to the sandboxed context factory's visible-class list in the static
     * block, which governs the Java types scripts can reach through Rhino.
     */
    static String[] JS_AVAILABLE_PACKAGES = { "biz.teldeno.wpm.api",
                                              "biz.teldeno.webmetrics.agent",
                                              "biz.teldeno.webmetrics.internal.api",
                                              "com.google.common.collect.Maps",
                                              "org.openqa.selenium",
                                              "$Proxy",
                                              "com.sun.proxy.$Proxy",
    }; 

    /**
     * Imported into every full-mode scope by generated importClass(Packages.X) calls in run(), so
     * scripts can write By or Keys without a package prefix.
     */
    static String[] JS_AVAILABLE_CLASSES = {
                                            "org.openqa.selenium.By",
                                            "org.openqa.selenium.Keys",
                                            "org.openqa.selenium.interactions.Actions",
                                            "org.openqa.selenium.support.ui.Select",
                                            "java.util.concurrent.TimeUnit",
    }; 
    /**
     * Read once from the classpath in the static block and evaluated into every new scope; it
     * becomes empty if reading fails.
     */
    static String REQUIRE_API_SHIM = null;
    /**
     * Evaluated in each new scope right after the require shim and before the user script.
     */
    static String TEST_API = null;

    /**
     * Notified before and after each script pass; a listener that throws is logged and the
     * remaining listeners still run.
     */
    private final List<ScriptExecutionListener> scriptExecutionListeners = new LinkedList<ScriptExecutionListener>();
    /**
     * Kept here so they can be handed to each new WebmetricsControl that run() creates per script.
     */
    private final List<TransactionLifecycleEventListener> transactionLifecycleEventListeners = new LinkedList<TransactionLifecycleEventListener>();

    /**
     * Context of the running script; stop(true) halts it from another thread, and getCurrentLine()
     * and the error path read its line number.
     */
    private StoppableContext jsContext;
    private WebmetricsControl webmetricsControl;
    /**
     * Compiled scripts keyed by script id and kept across loop passes, so a script is downloaded
     * and compiled only on its first run in this executor.
     */
    private Map<String, Script> scriptCache = new HashMap<String, Script>();
    /**
     * File names already imported by importScript; cleared just before each script executes, so
     * imports are evaluated again into each new scope.
     */
    private Set<String> importSet = new HashSet<String>();
    private boolean quickStop; // if true, we throw an exception to the JS code instead of just waiting
    /**
     * Which limit forced a stop. It is reset to None each pass and set by the TimeLimiter before
     * stop(true), so run() can tell a timeout from a plain script error.
     */
    private TimeoutType timeoutType = TimeoutType.None;
    private ScriptSelector scriptSelector;
    private ScriptLoader downloader;
    /**
     * True only while rhinoScript.exec runs; the TimeLimiter checks script, user and step timeouts
     * only in this window.
     */
    private volatile boolean executingScript;
    /**
     * Graceful stop request, checked at the top of each pass and read by the TimeLimiter. It
     * starts true, so a new executor counts as stopped until start().
     */
    private volatile boolean stopped = true;
    /**
     * Moment the TimeLimiter first saw a stop or cleanup, or -1 when none has been seen; it drives
     * the forced browser close after 30 seconds.
     */
    private volatile long stopTime = 0;
    /**
     * False while a run loop is alive; start() refuses to launch a second loop until this is true
     * again.
     */
    private volatile boolean finished = true;
    /**
     * True while webmetricsControl.cleanup() runs, so the TimeLimiter's hang watchdog also covers
     * a cleanup that never returns.
     */
    private volatile boolean cleanupPhase = false;
    private GlobalTestContext globalTestContext;
    /**
     * Set only in full mode, so it is null in lite mode and checked before SSL cleanup.
     */
    private SeleniumServerBundle bundle;
    /**
     * Created once per executor and passed to every WebmetricsControl, so its contents carry over
     * between script passes.
     */
    private UserState userState = new UserState();
    private long lastScriptStart;
    private Scriptable scope;
    private long scriptTimeout;
    private Thread thread;
    /**
     * Number of loop passes. Integer.MAX_VALUE keeps looping until a stop; startAndWait sets it to
     * 1.
     */
    private int runCount = Integer.MAX_VALUE;
    /**
     * Not reset between passes, so it applies to every pass until changed.
     */
    private boolean stopExpected;
    private LockingChainingWriter headerWriter;
    private boolean terminateOnError;
    private TestContext testContext;
    /**
     * Set by any stop call and by the end of the run loop; cleared only by start().
     */
    private boolean fullyStopped = true;
    private TimeLimiter timeLimiter;

    static {
        // Installs the sandboxed factory as Rhino's global factory, which enterContext() in run()
        // then uses; the cast to StoppableContext there depends on this factory.
        SandboxedContextFactory contextFactory = new SandboxedContextFactory();
        for (String c : JS_AVAILABLE_PACKAGES) {
            contextFactory.visibleClasses().add(c);
        }
        ContextFactory.initGlobal(contextFactory);

        // Now we set up our require.js, which is the base for all commonjs

        try {
            // On an IOException both shims become empty strings, so evaluating them in run()
            // defines nothing.
            REQUIRE_API_SHIM = IOUtils.readFully(JavaScriptExecutor.class.getResourceAsStream("/js/require.js"));
            TEST_API = IOUtils.readFully(JavaScriptExecutor.class.getResourceAsStream("/js/test.js"));
        } catch (IOException e) {
            REQUIRE_API_SHIM = "";
            TEST_API = "";
        }
    }

    /**
     * 
     * @param scriptSelector Selects next script to run
     * @param rbu run full browser if true, lite mode if false
     * @param defaultBrowser default browser to use, but can be overriden by test script
     * @param terminateOnError terminate the browser if an error occurs in the script?
     */
    public JavaScriptExecutor(GlobalTestContext globalTestContext, ScriptSelector scriptSelector,
            int userNum, ScriptLoader downloader, boolean rbu, String defaultBrowser, int display,
            boolean terminateOnError) {
        // Packs the individual settings into a TestContext; this variant uses DEFAULT_TIMEOUT as
        // the script limit.
        TestContext testContext = new TestContext();
        testContext.userNum = userNum;
        testContext.fullMode = rbu;
        testContext.defaultBrowser = defaultBrowser;
        testContext.display = display;
        this.init(globalTestContext, testContext, scriptSelector, downloader, DEFAULT_TIMEOUT,
                terminateOnError);
    }

    public JavaScriptExecutor(GlobalTestContext globalTestContext, ScriptSelector scriptSelector,
            int userNum, ScriptLoader downloader, boolean rbu, String defaultBrowser, int display,
            long scriptTimeout, boolean terminateOnError) {
        // Same as the constructor above, but with the script limit in milliseconds passed in.
        TestContext testContext = new TestContext();
        testContext.userNum = userNum;
        testContext.fullMode = rbu;
        testContext.defaultBrowser = defaultBrowser;
        testContext.display = display;
        this.init(globalTestContext, testContext, scriptSelector, downloader, scriptTimeout,
                terminateOnError);
    }

    public JavaScriptExecutor(GlobalTestContext globalTestContext, TestContext testContext,
            ScriptSelector scriptSelector, ScriptLoader downloader, long scriptTimeout,
            boolean terminateOnError) {
        this.init(globalTestContext, testContext, scriptSelector, downloader, scriptTimeout,
                terminateOnError);
    }

    private void init(GlobalTestContext globalTestContext, TestContext testContext,
            ScriptSelector scriptSelector, ScriptLoader downloader, long scriptTimeout,
            boolean terminateOnError) {
        // Shared by all constructors. Full mode fetches the Selenium server bundle for the
        // context's display; lite mode leaves bundle null.
        this.globalTestContext = globalTestContext;
        this.testContext = testContext;
        this.scriptSelector = scriptSelector;
        this.downloader = downloader;
        this.scriptTimeout = scriptTimeout;
        this.terminateOnError = terminateOnError;

        if (testContext.fullMode) {
            LOG.info("FULL mode starting up with DISPLAY:%d starting up", testContext.display);
            bundle = SeleniumServerFactory.getBundle(testContext.display);
        } else {
            LOG.info("LITE mode starting up");
        }

    }

    public synchronized boolean start() {
        if (finished) {
            // Only here is finished cleared, and only run()'s finally sets it back, so two loops
            // cannot run at once. stopTime of -1 lets the TimeLimiter record a fresh stop moment.
            finished = false;
            stopped = false;
            fullyStopped = false;
            cleanupPhase = false;
            stopTime = -1;

            LOG.info("Starting script executor " + testContext.userNum);
            // A new worker thread and a new TimeLimiter are created on every successful start; an
            // earlier limiter is not reused.
            thread = new Thread(this, "JavaScript Executor (" + testContext.userNum + ")");
            thread.start();
            timeLimiter = new TimeLimiter();
            new Thread(timeLimiter).start();

            return true;
        }

        LOG.info("Attempted to start executor, but it seems one is still running, so not starting it for now");
        return false;
    }

    /**
     * Do NOT call directly - use start instead
     */
    public void run() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("run() BEGIN");
        }

        try {
            // With the default runCount this keeps selecting scripts until a graceful stop breaks
            // out or an exception leaves the loop.
            for (int i = 0; i < runCount; i++) {
                // Per-pass reset, so a quick-stop request, timeout type or stop moment from the
                // previous script does not carry into this one.
                quickStop = false;
                timeoutType = TimeoutType.None;
                stopTime = -1;
                if (stopped) {
                    LOG.info("Graceful stop detected");
                    break; // we may have been asked to gracefully stop while
                           // running?
                }
                TestScript script = scriptSelector.selectNextScript();

                // A fresh control per script receives the shared user state and header writer,
                // then the transaction listeners registered on this executor so far.
                setWebmetricsControl(new WebmetricsControl(globalTestContext, testContext, script,
                        this, bundle, userState, downloader, headerWriter));
                webmetricsControl.registerTransactionLifecycleEventListeners(transactionLifecycleEventListeners);

                Throwable throwable = null;
                boolean stopDetected = false;
                try {
                    // Each script gets a newly entered context and a new ImporterTopLevel scope,
                    // so globals from the previous script are gone. Exceeding the depth limit of
                    // 50 is recognised below by its error message.
                    jsContext = (StoppableContext) ContextFactory.getGlobal().enterContext();
                    jsContext.setMaximumInterpreterStackDepth(50);
                    jsContext.setLanguageVersion(Context.VERSION_1_8);
                    jsContext.reset();

                    scope = new ImporterTopLevel(jsContext);

                    scope.put("test", scope, webmetricsControl);
                    scope.put("utils", scope, new WebmetricsUtils(script.getAccountId()));
                    scope.put("ff", scope, new WebmetricsWebDriverDelegate(webmetricsControl, "FF"));
                    // firefox is an alias holding the very same delegate object as ff.
                    scope.put("firefox", scope, scope.get("ff", scope));
                    scope.put("chrome", scope,
                            new WebmetricsWebDriverDelegate(webmetricsControl, "CHROME"));
                    scope.put("ie", scope, new WebmetricsWebDriverDelegate(webmetricsControl, "IE"));
                    scope.put("mobile", scope, new MobileWebmetricsWebDriverDelegate(webmetricsControl));

                    // Both shims are evaluated into the fresh scope in this order before the user
                    // script is compiled and run.
                    jsContext.evaluateString(scope, REQUIRE_API_SHIM, "require_api_shim", 0, null);
                    jsContext.evaluateString(scope, TEST_API, "test_api", 0, null);

                    if (webmetricsControl.isFullMode()) {
                        String imports = "";
                        // Example: for By the generated line is
                        // importClass(Packages.org.openqa.selenium.By); followed by a newline.
                        for (String c : JS_AVAILABLE_CLASSES) {
                            imports += "importClass(Packages." + c + ");\n";
                        }
                        jsContext.evaluateString(scope, imports, "imports", 0, null);
                    }

                    // Taken from the cache or compiled before the clock starts, so download and
                    // compile time do not count against the script timeout.
                    Script rhinoScript = compileScript(script);

                    // The before-script listeners run after the clock starts, so their time counts
                    // toward the limit, but the TimeLimiter only checks once executingScript is
                    // set below.
                    lastScriptStart = System.currentTimeMillis();
                    dispatchBeforeScriptExecutionEvent();

                    try {
                        executingScript = true;

                        this.importSet.clear();
                        rhinoScript.exec(jsContext, scope);
                    } finally {
                        // Cleared in finally so the TimeLimiter stops applying script timeouts
                        // even when exec throws.
                        executingScript = false;
                    }

                    if (globalTestContext.isValidation()) {
                        webmetricsControl.validateCorrectApiUsage();
                    }

                    // Could have been stopped due to a timeout
                    if (stopped && timeoutType != TimeoutType.None) {
                        // After a timeout the script can still return normally; throwing here
                        // sends that case through the stoppage path in the catch block.
                        throw new StoppedExecutionException("Stop requested");
                    }
                } catch (Throwable t) {
                    // The local stopped shadows the field and holds the throwable to report; the
                    // field is read as this.stopped. A WrappedException is unwrapped to the Java
                    // exception inside it unless the message is the stack-depth error.
                    Throwable stopped = t;
                    boolean maxStackDepth = false;
                    int lineNumber = 0;
                    if (this.jsContext != null) {
                        lineNumber = this.jsContext.getLineNumber();
                    }
                    if (t instanceof EvaluatorException) {
                        EvaluatorException ee = (EvaluatorException) t;
                        maxStackDepth = ee.getMessage().startsWith("Exceeded maximum stack depth");
                        if (!maxStackDepth && t instanceof WrappedException) {
                            WrappedException we = (WrappedException) t;
                            
                            stopped = we.getWrappedException();
                        }
                    }
                    // See if we were forcibly stopped by different timeouts,
                    // ignore JS stack depth exceeded
                    if (maxStackDepth || timeoutType != TimeoutType.None || this.stopped) {
                        // Clears any interrupt that stop(true) put on this thread, so reporting,
                        // cleanup and the sleep below are not cut short.
                        Thread.interrupted();

                        // Stack-depth overflow, any timeout or any stop request counts as a
                        // stoppage and goes to the control unless stopExpected is set; other
                        // throwables are kept for reportError.
                        if (!stopExpected) {
                            stopDetected = true;
                            webmetricsControl.stoppage(stopped, timeoutType, this.stopped, lineNumber);
                        } else {
                            LOG.info("Automated stop took place, but it was expected so not reporting it as stoppage");
                        }
                    } else {
                        throwable = t;
                    }
                } finally {
                    LOG.info("Script complete.");

                    // Example: with terminateOnError false and a failed or stopped pass, terminate
                    // becomes false and the browser stays up; in every other case cleanup runs.
                    boolean terminate = DEFAULT_TERMINATE_ON_ERROR;
                    try {
                        // if there was an error and we shouldn't terminate on error,
                        // leave the browser up
                        if (!terminateOnError && (throwable != null || stopDetected)) {
                            terminate = false;
                        }
                        // Does nothing when throwable is null, which covers success and stoppages
                        // already reported above.
                        reportError(throwable);
                    } catch (Throwable t) {
                        // just catch to make sure we cleanup
                        LOG.severe("Problem while trying to report errors and/or cleanup", t);
                    } finally {
                        // Wraps cleanup in cleanupPhase so the TimeLimiter starts its 30 second
                        // watchdog if cleanup hangs.
                        cleanupPhase = true;
                        try {
                            if (terminate) {
                                webmetricsControl.cleanup();
                            }
                        } catch (Exception e) {
                            LOG.severe("Unable to cleanup", e);
                        } finally {
                            cleanupPhase = false;
                        }
                    }
                    
                    // Needs the bundle's proxy handler, so it can only happen in full mode.
                    if (globalTestContext.isCleanupSslAfterEachTest() && bundle != null) {
                        Cleaner.cleanupSSL(bundle.getProxyHandler());
                    }
                }
                // Runs after every pass, including failed and stopped ones, since errors are
                // caught above.
                dispatchAfterScriptExecutionEvent();
                // Stops the TimeLimiter only after the last counted run; in looping mode it keeps
                // running and stops itself once the run loop has finished.
                if (i + 1 >= runCount) {
                    timeLimiter.stop();
                }
                ThreadUtils.sleep(TimeUnit.MILLISECONDS, TIME_DELTA);
            }
        } catch (Exception e) {
            // An exception escaping a pass, for example from selectNextScript or from building the
            // control, ends the whole loop rather than just the current script.
            LOG.severe("error:", e);
        } finally {
            // Marks the executor finished whatever happened; this releases startAndWait, lets
            // start() launch again and makes the TimeLimiter stop on its next tick.
            webmetricsControl = null;
            stopped = true;
            finished = true;
            fullyStopped = true;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("run() END");
        }
    }

    /**
     * Called by imported scripts to import a script into the global name space.
     * Because of the way this is used, you have to assume it will be called more
     * than once with the exact name.
     */
    public void importScript(String script, String fileName) throws IOException {
        // Repeat calls with a known file name return without evaluating anything.
        if (this.importSet.contains(fileName)) {
            return;
        }

        this.importSet.add(fileName);

        // The new object has the shared scope as prototype and no parent, so the file's top-level
        // vars land on it while reads fall through to the shared globals. The evaluation result,
        // the value of the file's last expression, is published in the shared scope under the file
        // name.
        Scriptable scriptable = this.jsContext.newObject(this.scope);
        scriptable.setPrototype(this.scope);
        scriptable.setParentScope(null);
        Object val = this.jsContext.evaluateString(scriptable, script, fileName + ".js", 1, null);
        this.scope.put(fileName, this.scope, val);
    }

    public Object importCommonJS(ScriptableObject scope, String fileName, String source) throws IOException {
        // Defines fresh exports and module variables in the given scope, runs the source there,
        // then returns module.exports, so the source may either fill exports or replace
        // module.exports. Each call resets those two variables in that scope.
        Context context = Context.enter();
        context.evaluateString(scope, "var exports = {};module = {exports: exports};", "exports_" + fileName, 1,
                null);
        context.evaluateString(scope, source, fileName, 1, null);
        return context.evaluateString(scope, "module.exports", "return_" + fileName, 1, null);
    }

    public int getCurrentLine() {
        // Returns -1 until run() has entered a context.
        if (jsContext != null) {
            return jsContext.getLineNumber();
        }
        return -1;
    }

    /**
     * Reports any errors detected in the script run
     */
    private void reportError(Throwable throwable) {
        // Null means the pass succeeded or its stoppage was already reported, so nothing is sent.
        if (throwable == null) {
            return;
        }

        if (throwable instanceof JavaScriptException) {
            JavaScriptException e = (JavaScriptException) throwable;
            // A script-level throw reports the thrown value's string form, with WebDriver noise
            // removed.
            webmetricsControl.reportError(cleanupWebDriverMessage(e.getValue().toString()),
                    e.lineNumber(), e.getScriptStack());
        } else if (throwable instanceof RhinoException) {
            RhinoException e = (RhinoException) throwable;
            // An InternalException wrapped by Rhino is reported as an internal error, with the
            // leading "Wrapped " and WebDriver noise removed.
            if (e instanceof WrappedException &&
                    ((WrappedException) e).getWrappedException() instanceof InternalException) {
                String details = removeWrapped(e.details());
                details = cleanupWebDriverMessage(details);
                
                webmetricsControl.reportError(ErrorType.InternalException, details, e.lineNumber(), e.getScriptStack());
                return;
            }

            String details = e.details();
            // Script-level errors keep Rhino's own details, adjusted as the next comment
            // describes.
            if (e instanceof EcmaError) {
                // Strips a trailing hex object-identity suffix and rewrites the internal control
                // class name to the public Test API name, e.g. "...WebmetricsControl.foo" becomes
                // "biz.teldeno.wpm.api.Test.foo".
                details = details.replaceFirst("@[a-f0-9]+.$", ".");
                details = details.replaceFirst(
                        "biz.teldeno.webmetrics.agent.api.WebmetricsControl.$", "biz.teldeno.wpm.api.Test.");
            } else {
                // For other Rhino errors the message comes from the cause; a SeleniumException
                // whose own cause is a WebDriverException is replaced by that inner exception
                // before the checks below.
                Throwable cause = e.getCause();
                if (cause != null) {
                    if (cause instanceof SeleniumException) {
                        Throwable causeBecause = cause.getCause();
                        if (causeBecause != null && causeBecause instanceof WebDriverException) {
                            cause = causeBecause;
                        }
                    }
                    if (cause instanceof WebDriverException) {
                        WebDriverException we = (WebDriverException) cause;
                        // A lost connection to the browser is reported as a crash with no script
                        // stack, and reporting ends here.
                        if (isBrowserCommunicationProblem(we)) {
                            details = cleanupWebDriverMessage(we);
                            webmetricsControl.reportError(ErrorType.ScriptException, "Browser crashed during script execution.  WebDriver reported \""
                                    + details + "\" when trying to contact the browser.", e.lineNumber(), null);
                            return;
                        }
                        details = cleanupWebDriverMessage(we);
                    } else {
                        details = cause.getMessage();
                        // not each exception has message in even 2 levels in hierarchy
                        if (!TextUtils.stringSet(details)) {
                            // Throwable.toString() gives at least the class name when the message
                            // is empty.
                            details = cause.toString();
                        }
                    }
                }
            }
            // Guarantees a non-empty message when neither Rhino nor the cause supplied one.
            if (!TextUtils.stringSet(details)) {
                details = "A mysterious mystery exception has occurred.";
            }
            
            webmetricsControl.reportError(details, e.lineNumber(), e.getScriptStack());
        } else if (throwable instanceof ScriptValidationException) {
            // Validation failures carry no line or stack, so 0 and null are reported.
            webmetricsControl.reportError(ErrorType.ScriptException, "Error: " + throwable.getMessage(), 0, null);
        } else {
            // Anything else is logged with its stack trace and reported as an internal error.
            LOG.severe("Unexpected error while executing script!", throwable);
            webmetricsControl.reportError(ErrorType.InternalException,
                    "Unexpected Error: " + throwable.getMessage(), 0, null);
        }
    }

    private boolean isBrowserCommunicationProblem(WebDriverException we) {
        // Only the exact runtime class of the direct cause is matched against these two types;
        // subclasses and deeper causes do not match, and any failure during the check yields
        // false.
        Class<?> exceptions[] = {
            HttpHostConnectException.class,
            SocketException.class,
        };
        
        try {
            Throwable cause = we.getCause();
            if (cause == null) {
                return false;
            }
            Class<?> causeClass = cause.getClass();
            for (Class<?> c : exceptions) {
                if (causeClass.equals(c)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // ignore
            return false;
        }
        
        return false;
    }

    private String removeWrapped(String msg) {
        // Example: "Wrapped java.lang.Foo: bar" becomes "java.lang.Foo: bar"; other messages pass
        // through unchanged.
        if (msg.startsWith("Wrapped ")) {
            msg = msg.substring("Wrapped ".length());
        }
        return msg;
    }

    private String cleanupWebDriverMessage(Throwable exception) {
        // For a WebDriverException the cleaned message gets its fully qualified class name as a
        // prefix, as in "org.openqa.selenium.WebDriverException: message".
        String message = cleanupWebDriverMessage(exception.getMessage());
        if (exception instanceof WebDriverException) {
            return String.format("%s: %s", exception.getClass().getName(), message);
        } else {
            return message;
        }
    }

    /**
     * Cleans up the webdriver-based message to remove the huge opaque detail that serves no
     * benefit to users.
     */
    private String cleanupWebDriverMessage(String originalMsg) {
        // Markers are tried in order and only the first one found sets the cut. For example,
        // "Element not found (Driver info: x)" has it at index 18 and becomes "Element not found".
        // A marker at index 0 leaves the message uncut.
        int truncateFrom = originalMsg.indexOf("(Driver info:");
        if (truncateFrom == -1) {
            truncateFrom = originalMsg.indexOf("(WARNING");
        }
        if (truncateFrom == -1) {
            truncateFrom = originalMsg.indexOf("Command duration or timeout");
        }
        if (truncateFrom == -1) {
            truncateFrom = originalMsg.indexOf("Build info");
        }

        String cleanMessage = originalMsg;
        if (truncateFrom > 0) {
            cleanMessage = originalMsg.substring(0, truncateFrom);
        }
        // 18 is the length of the prefix, so only the text between the prefix and the closing
        // quote is kept; Error Message => 'boom' followed by a caused-by Request line becomes
        // boom.
        if (cleanMessage.startsWith("Error Message => '")) {
            int clip = cleanMessage.indexOf("'\n caused by Request");
            if (clip > 0) {
                cleanMessage = cleanMessage.substring(18, clip);
            }
        }
        return cleanMessage.trim();
    }

    /**
     * Checks the script cache for the script and compiles it if it's not there.
     */
    private Script compileScript(TestScript script) throws IOException {
        // Once a script id is cached, its contents are not downloaded again for this executor.
        Script rhinoScript = scriptCache.get(script.getId());
        if (rhinoScript == null) {
            String str;
            str = downloader.getScriptContents(script);
            rhinoScript = jsContext.compileReader(new StringReader(str),
                    script.getName(), 1, null);
            scriptCache.put(script.getId(), rhinoScript);
        }

        return rhinoScript;
    }

    protected void setWebmetricsControl(WebmetricsControl webmetricsControl) {
        this.webmetricsControl = webmetricsControl;
    }

    /**
     * @param force true for terminating the javascript and going hard on it, false for
     * a soft stop (don't immediately start new transactions)
     */
    public synchronized void stop(boolean force) {
        // Sets stopped first, so even a soft stop ends the loop before the next script. A forced
        // stop, or a soft stop while quick stop is on, also halts the Rhino context and interrupts
        // the worker thread. It then force-stops the control and runs Cleaner with Cleanup.all for
        // this test context.
        stopped = true;
        if (force || quickStop) {
            if (force) {
                LOG.info("Force stopping script execution.");
            } else {
                LOG.info("Soft stop, but script asked for quick stop, so now it's a force stop");
            }
            if (this.jsContext != null) {
                this.jsContext.stop();
            }
            if (thread != null) {
                thread.interrupt();
            }
            if (webmetricsControl != null) {
                webmetricsControl.forceStop();
            }
            Cleaner.cleanup(Cleanup.all(this.testContext));
        } else {
            LOG.info("Gracefully stopping script execution");
        }
        // Set for soft stops too, while the current script may still be running.
        fullyStopped = true;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Starts the JavaScript execution, but also waits for it to finish as a synchronous call,
     * and only runs the script once, even if it was set up to loop.
     */
    public void startAndWait() {
        // runCount is set before start() so the loop runs once. If start() refuses because a loop
        // is already running, this still waits for that loop to finish.
        runCount = 1;
        start();
        ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
            @Override
            public boolean checkCondition(long elapsedTimeInMs) {
                return finished;
            }
        });
    }

    public long getStopTime() {
        // Returns -1 while no stop or cleanup has been seen in the current pass.
        return stopTime;
    }

    /**
     * If true, the execution will not terminate gracefully (immediately throws
     * an exception to try and get the script to stop, rather than just waiting
     * so that the script is not interrupted by our stop code).
     */
    public void setQuickStop(boolean quickStop) {
        // run() resets this at the start of every pass, so it only affects the script currently
        // running.
        this.quickStop = quickStop;
    }

    /**
     * Set to true if the stop is expected, so that it is not reported as a stoppage.
     */
    public void stopExpected(boolean stopExpected) {
        this.stopExpected = stopExpected;
    }

    public void setHeaderWriter(LockingChainingWriter headerWriter) {
        this.headerWriter = headerWriter;
    }

    /**
     * Listener registration is delegated to the WebmetricsControl instance instead of our own
     * bookkeeping. This method helps to update the listener list before we have the WebmetricsControl
     * instance created.
     */
    public void registerTransactionLifecycleEventListener(TransactionLifecycleEventListener listener) {
        // Listeners added after a pass has started reach only the controls created in later
        // passes.
        this.transactionLifecycleEventListeners.add(listener);
    }
    
    public void registerScriptExecutionListener(ScriptExecutionListener listener) {
        this.scriptExecutionListeners.add(listener);
        LOG.info("Registered script execution listener: %s", listener.getClass().getSimpleName());
    }

    private void dispatchBeforeScriptExecutionEvent() {
        // Each listener gets this executor and the current pass's control; a failing listener is
        // logged and skipped.
        for (ScriptExecutionListener listener : scriptExecutionListeners) {
            try {
                listener.beforeScriptExecution(this, webmetricsControl);
            } catch (Exception e) {
                LOG.warn("Failed to dispatch 'before script execution' event", e);
            }
        }
    }
    
    private void dispatchAfterScriptExecutionEvent() {
        for (ScriptExecutionListener listener : scriptExecutionListeners) {
            try {
                listener.afterScriptExecution(this, webmetricsControl);
            } catch (Exception e) {
                LOG.warn("Failed to dispatch 'after script execution' event", e);
            }
        }
    }

    public void timeoutScript() {
        LOG.info("Script Timeout detected, force stopping now");
        // Records ScriptTimeout before stopping, so run() treats the resulting exception as a
        // stoppage rather than a script error.
        this.timeoutType = TimeoutType.ScriptTimeout;
        stop(true);
    }

    /**
     * True once the executor has been stopped or its run loop has finished.
     */
    public boolean isFullyStopped() {
        return this.fullyStopped;
    }
    
    /**
     * Watchdog that checks the shared flags once per call and then sleeps TIME_DELTA. The bare
     * stop() calls inside end this limiter itself, while the executor is stopped through
     * JavaScriptExecutor.this.stop(true) or timeoutScript().
     */
    public class TimeLimiter extends RepeatingRunner {
        @Override
        public void runSafely() {
                try {
                    // Stops the limiter when timeout checking is turned off or the run loop has
                    // finished.
                    if (!globalTestContext.isCheckTimeout() || finished) {
                        stop();
                        return;
                    }

                    // After a stop or during cleanup, the first tick records stopTime and later
                    // ticks act once over 30000 ms have passed; for example, a stopTime of 1000 ms
                    // triggers after 31000 ms.
                    if (stopped || cleanupPhase) {
                        if (stopTime > 0) {
                            if ((System.currentTimeMillis() - stopTime) > TIME_BEFORE_FORCE_BROWSER_CLOSE) {
                                // Full mode kills the browser through the control, except for the
                                // script validator, and then ends the limiter; lite mode only logs
                                // and ends it.
                                if (testContext.fullMode) {
                                    // There is a scenario where the browser/webdriver hangs
                                    // and doesn't close or quit (even if asked)
                                    // its still running a job we have started,
                                    // so we need to kill it.
                                    // One caveat is this is disabled for the script validator
                                    if (!webmetricsControl.isScriptValidator()) {
                                        LOG.severe("Forcing Browser clean up, it looks like either the browser or WebDriver are hanged");
                                        webmetricsControl.forceKillBrowser();
                                    }
                                    stop();
                                } else {
                                    LOG.severe("Something is hanging the JavaScript thread!  Let's hope it stops!");
                                    stop();
                                }
                            }
                        } else {
                            stopTime = System.currentTimeMillis();
                        }
                    } else if (executingScript) {
                        // Limits are checked in this order: overall script time, then the script's
                        // own timer, then the active step. For example, a start at 10000 ms with
                        // the default limit trips once now passes 130000 ms.
                        long now = System.currentTimeMillis();
                        if (lastScriptStart + scriptTimeout < now) {
                            timeoutScript();
                            return;
                        }

                        // The control can be null once the run loop has ended.
                        if (webmetricsControl == null) {
                            // Not yet set up
                            return;
                        }

                        if (webmetricsControl.isTimeoutTimerExceeded()) {
                            LOG.info("User Script Timeout detected, force stopping now");
                            timeoutType = TimeoutType.UserScriptTimeout;
                            JavaScriptExecutor.this.stop(true);
                            return;
                        }

                        TransactionStepImpl activeStep = webmetricsControl.getActiveStep();
                        if (activeStep != null) {
                            if (activeStep.checkStepTimeout()) {
                                timeoutType = TimeoutType.StepTimeout;
                                JavaScriptExecutor.this.stop(true);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Ends the limiter before rethrowing, so a failing check does not keep
                    // repeating.
                    stop();
                    throw e;
                } finally {
                    // Runs after every check, including early returns, which sets the polling
                    // pace.
                    ThreadUtils.sleep(TimeUnit.MILLISECONDS, TIME_DELTA);
                }
            }
        }
}
