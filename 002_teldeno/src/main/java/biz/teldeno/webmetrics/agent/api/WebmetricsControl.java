/*
 * Implements the script-facing Test API for one simulated user: it opens and closes a WebDriver or
 * legacy Selenium browser, an HTTP client, a concurrent HTTP executor and a WebSocket, and tracks
 * the transaction and step those objects work against. Transactions and steps move through begin,
 * end and report calls. Ending a step pulls browser page timings and appends the step to its
 * transaction. Ending a transaction closes out leftover request objects, fires onEndTransaction
 * and hands the result to the global reporter. The active transaction and step are pushed to the
 * HTTP client and WebSocket whenever they change, and two pause counters track time kept out of
 * the measurements.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.agent.WebmetricsWebDriverFactory;
import biz.teldeno.webmetrics.agent.browsers.BrowserLocationFactory;
import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.agent.selenium.JavaScriptExecutor;
import biz.teldeno.webmetrics.agent.selenium.SeleniumServerBundle;
import biz.teldeno.webmetrics.agent.selenium.TimeoutType;
import biz.teldeno.webmetrics.agent.selenium.WebmetricsProxyHandler;
import biz.teldeno.webmetrics.agent.selenium.launchers.WebmetricsFirefoxLauncher;
import biz.teldeno.webmetrics.agent.util.RhinoUtils;
import biz.teldeno.webmetrics.core.event.EventSink;
import biz.teldeno.webmetrics.core.io.LockingChainingWriter;
import biz.teldeno.webmetrics.core.rhino.StoppedExecutionException;
import biz.teldeno.webmetrics.core.util.CountUpDownLatch;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.TextUtils;
import biz.teldeno.webmetrics.core.util.ThreadUtils;
import biz.teldeno.wpm.api.CSVTable;
import biz.teldeno.wpm.api.DesktopController;
import biz.teldeno.wpm.api.File;
import biz.teldeno.wpm.api.HttpClient;
import biz.teldeno.wpm.api.Test;
import biz.teldeno.wpm.api.TransactionStepObject;
import biz.teldeno.wpm.api.WebSocket;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.WrappedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;

/**
 * Holds mutable per-user state (active transaction, step, browser, clients, pause counters)
 * without synchronization; stop and timeout paths reach it through forceStop, stoppage and the
 * step state check in endStep.
 */
public class WebmetricsControl implements Test {
  private static final Log LOG = new Log(WebmetricsControl.class);
  
  /**
   * Caps for simulated bandwidth in bits per second: full mode uses FULL_MAX_BPS and lite mode
   * LITE_MAX_BPS, unless the script supplies a positive override (see the constructor).
   */
  private static final int FULL_MAX_BPS = 6500000;
  private static final int LITE_MAX_BPS = 1000000;
  /**
   * Number of tries in each browser-opening loop, shared by the WebDriver path and the BrowserMob
   * Selenium path.
   */
  private static final int OPEN_BROWSER_MAX_ATTEMPTS = 5;

  private BaseTestScript script;
  private JavaScriptExecutor javaScriptExecutor;
  private WebmetricsProxyHandler handler;
  private SeleniumServerBundle bundle;
  private TransactionFactory transactionFactory;

  private int userNum;
  private int display;
  private UserState userState;
  private ScriptLoader downloader;
  private boolean fullMode;
  /**
   * Passed to each new HTTP client; setHeaderWriter also swaps it in the live client.
   */
  private LockingChainingWriter headerWriter;

  private String defaultBrowser;

  /**
   * Upper bound applied by setSimulatedBps, setDownstreamKbps and setUpstreamKbps.
   */
  private int maxSimulatedBps;
  
  private boolean installFirebug;

  private BaseTransaction activeTransaction = null;
  private BaseTransactionStep activeStep = null;
  /**
   * Milliseconds spent in pause() or counted as quiet time by waitForNetworkTrafficToStop. The
   * step counter resets at each new or ended step, and the transaction counter at each new or
   * ended transaction. Each is written to its step or transaction as time paused.
   */
  private long stepPauseTime = 0;
  private long txPauseTime = 0;

  /**
   * WebDriver-based active browser
   */
  private ActiveBrowserInterface activeBrowser;
  
  //these are the API objects that operate on the activeBrowser above
  private WebmetricsHttpClient activeHttpClient;
  /**
   * Created lazily, then reconfigured rather than replaced by later createConcurrentHttpExecutor
   * calls.
   */
  private WebmetricsConcurrentHttpExecutor concurrentHttp;
  private WebmetricsWebSocket activeWebSocket;
  
  /**
   * openBrowser sets webDriver and the non-WebDriver BrowserMob path sets seleniumAPI;
   * closeBrowser clears both, and getFlashControl prefers webDriver.
   */
  private WebmetricsSelenium seleniumAPI = null;  
  private WebmetricsWebDriver webDriver = null;

  private LogBuffer logBuffer;

  private DesktopController desktopController;

  /**
   * Null until the first beginTransaction, which creates a fresh counter for every new transaction
   * and pushes it to the active browser and HTTP client.
   */
  private MonitoringUnitCounter monitoringUnitCounter;

  private GlobalTestContext globalTestContext;

  /**
   * Shared with every HTTP client this class creates; endTransactionImpl waits up to one second on
   * it after aborting requests.
   */
  private CountUpDownLatch shutdownLock = new CountUpDownLatch();

  /**
   * Set by stopScript; when false, endTransactionImpl skips recording, but reportError still
   * records.
   */
  private boolean saveResults = true;
  
  /**
   * Set once any browser is opened and not reset in this class; copied into the counter whenever a
   * transaction is recorded.
   */
  private boolean browserUsed = false;
  
  /**
   * Listeners receive this control and a transaction; at every dispatch site here, exceptions are
   * logged and swallowed.
   */
  public EventSink onEndTransaction = new EventSink();
  public EventSink onBeginTransaction = new EventSink();
  public EventSink beforeCleanup = new EventSink();
  
  /**
   * Set by forceStop; both wait loops check it on each poll and throw StoppedExecutionException.
   */
  private boolean stopped = false;
  
  /**
   * Set to true by the BrowserMob shim entry points.
   */
  private boolean browserMobScript = false;

  /**
   * Only a non-null bundle supplies a proxy handler; openBrowser and openBrowser_BrowserMob both
   * use the bundle and the handler.
   */
  public WebmetricsControl(GlobalTestContext globalTestContext,
                           BaseTestScript script,
                           JavaScriptExecutor javaScriptExecutor,
                           SeleniumServerBundle bundle,
                           int userNum,
                           UserState userState,
                           ScriptLoader downloader,
                           boolean fullMode,
                           LockingChainingWriter headerWriter,
                           String browser,
                           int display,
                           boolean installFirebug, TransactionFactory transactionFactory) {
    this.globalTestContext = globalTestContext;
    this.script = script;
    this.javaScriptExecutor = javaScriptExecutor;
    this.bundle = bundle;
    this.transactionFactory = transactionFactory;

    // handler comes only from the bundle, so with a null bundle it stays null and setHttpHeaders
    // is never reached.
    if (bundle != null) {
      handler = bundle.getProxyHandler();
      // Must run after script is assigned above, because setHttpHeaders reads the account id from
      // it.
      setHttpHeaders();
    }
    this.userNum = userNum;
    this.display = display;

    this.userState = userState;
    this.downloader = downloader;
    this.fullMode = fullMode;
    this.headerWriter = headerWriter;
    this.defaultBrowser = browser;
    this.maxSimulatedBps = fullMode ? FULL_MAX_BPS : LITE_MAX_BPS;
    // A positive override replaces the mode cap in either direction; zero or negative keeps it.
    // Example: lite mode starts at 1,000,000, and an override of 3,000,000 becomes the cap.
    if (script.getMaxBpsOverride() > 0) {
      this.maxSimulatedBps = script.getMaxBpsOverride();
    }
    
    this.installFirebug = installFirebug;
  }

  /**
   * Gives the proxy handler a one-entry map, accountId set to the script's account id as a string;
   * returns without change when the handler or script is missing.
   */
  private void setHttpHeaders() {
    if (handler == null) return;
    if (script == null) return;
    Map<String, String> extraHeaders = new HashMap<String, String>();
    extraHeaders.put("accountId", script.getAccountId() + "");
    handler.setExtraHeaders(extraHeaders);
  }

  public int getDisplay() {
    return display;
  }

  /**
   * Delegates to the script executor; stopScript calls this before stopping the executor.
   */
  @Override
  public void stopExpected() {
    javaScriptExecutor.stopExpected(true);
  }

  @Override
  public void quickStop() {
    javaScriptExecutor.setQuickStop(true);    
  }

  /**
   * Ignored without a proxy handler; cleanup later calls resetListenerBuffers.
   */
  public void adjustBrowserBufferSize(int headerBufferMultiplier) {
    if (handler != null) {
      handler.adjustListenerBuffers(headerBufferMultiplier);
    }
  }

  @Override
  public WebmetricsWebDriver openBrowser() {
    return openBrowser((String) null);
  }
  public WebmetricsWebDriver openBrowser(NativeObject jsParamsObj) {
    return openBrowser(null, jsParamsObj);
  }
  public WebmetricsWebDriver openBrowser(String browser) {
    return openBrowser(browser, null);
  }
  /**
   * Opens a WebDriver browser, closing any open one first; lite mode throws before anything
   * changes. The name falls back to defaultBrowser, can then be replaced by the bundle, and is
   * stored on the active transaction. An HTTP client prepared for the browser is given to the
   * proxy handler before the open loop. The loop makes up to five tries and clears the browser
   * profile after each failure.
   */
  public WebmetricsWebDriver openBrowser(String browser, NativeObject jsParamsObj) {
    if (!fullMode) throw new WebmetricsScriptException("openBrowser() called when it was not expected!");
    if (activeBrowser != null) closeBrowser();
    browserUsed = true;

    if (browser == null) {
      browser = defaultBrowser;
    }
	
	// hand the parameters given by the script over to the bundle
    bundle.setJSParamsMap(parseNativeObject(jsParamsObj));
    
    // The bundle's override wins over both the argument and the default.
    if (bundle.isBrowserOverridden()){
      browser = bundle.getOverriddenBrowser();
    }
    
    if (null != activeTransaction) {
      activeTransaction.setBrowser(browser);
    }

    //need to create a new HTTP client to use with the browser
    try {
      // The closeBrowser call above leaves activeBrowser null, so openHttpClient shuts down any
      // existing client and builds a fresh one.
      WebmetricsHttpClient httpClient = openHttpClient();
      httpClient.prepareForBrowser();
      handler.setHttpClient(httpClient);
      // assert only throws when the JVM runs with assertions enabled; the catch then clears the
      // profile and wraps the error.
      assert(activeHttpClient != null);
    } catch (AssertionError ae) {
      bundle.clearProfile(browser);
      throw new InternalWebmetricsException("Unable to create a new, active HTTP Client to use in Browser", ae);
    }

    bundle.setInstallFirebug(installFirebug);

    // Cleared so the loop runs until a driver is created or the attempts run out.
    webDriver = null;
    int openBrowserAttemptsLeft = OPEN_BROWSER_MAX_ATTEMPTS; // as open browser is so often a point of failure, we'll give it a few tries    
    // The log numbers attempts from 1: attemptsLeft drops from 5 to 4 before the first log, giving
    // 5 - 4 = 1.
    while (webDriver == null && openBrowserAttemptsLeft > 0) {
      openBrowserAttemptsLeft--; 
      LOG.info("openBrowser() attempt #" + (OPEN_BROWSER_MAX_ATTEMPTS - openBrowserAttemptsLeft));
      try {
        webDriver = WebmetricsWebDriverFactory.openBrowser(browser, bundle, display);
        assert (webDriver != null);
        webDriver.setWebmetricsControl(this);
      } catch (Throwable t) {
        bundle.clearProfile(browser);
        if (t instanceof AssertionError) {
          LOG.warn("Was unable to create a WebDriver instance for browser'" + browser + "' (not supported?)");
        }
        
        // if it's a rhino error, look at the wrapped error inside it
        if (t instanceof WrappedException) {
          if (((WrappedException) t).getWrappedException() instanceof UnreachableBrowserException) {
            LOG.warn("Browser internal WebDriver server unreachable");    
          } 
        }
        
        // give up on the last attempt or when the thread was interrupted
        if (openBrowserAttemptsLeft == 0 || Thread.currentThread().isInterrupted()) {       
          // Thread.interrupted() also clears the interrupt flag, so the interrupt is consumed
          // before the exception is thrown.
          if (Thread.interrupted()) {
            LOG.warn("Script timeout received - failed to openBrowser() for '" + browser + "' :(");
          } else {
            LOG.warn("Max attempts reached - failed to openBrowser() for '" + browser + "' :(");
          }
          // Only the last failure is thrown, wrapped; earlier failures are only logged.
          throw new InternalWebmetricsException("Problem executing openBrowser() for '" + browser + "'", t);
        } else {
          LOG.warn("Try again to openBrowser() for '" + browser + "'...");          
        }
      }
    }
    
    // Reached only with a non-null webDriver, because the loop either sets it or throws. The
    // wrapper gets the current counter, and beginTransaction swaps in later ones.
    activeBrowser = new WebDriverActiveBrowser(webDriver);
    activeBrowser.setMonitoringUnitCounter(monitoringUnitCounter);

    return webDriver;
  }

  /**
   * While a browser is open, the browser's client is returned as is. Otherwise any existing client
   * is shut down and replaced by a new one that shares headerWriter, shutdownLock and the global
   * context. The new client gets the current counter and, through setSimulatedBps, the full
   * bandwidth cap.
   */
  @Override
  public WebmetricsHttpClient openHttpClient() {
    if (activeBrowser != null) return activeHttpClient;
    if (activeHttpClient != null) closeHttpClient();
    activeHttpClient = new WebmetricsHttpClient(headerWriter, shutdownLock, globalTestContext);
    activeHttpClient.setMonitoringUnitCounter(monitoringUnitCounter);
    setSimulatedBps(maxSimulatedBps);
    return activeHttpClient;
  }

  public WebmetricsConcurrentHttpExecutor createConcurrentHttpExecutor() {
    return createConcurrentHttpExecutor(null);
  }

  /**
   * Create a ConcurrentHttpClient with same restrictions as the specified browser
   */
  public WebmetricsConcurrentHttpExecutor createConcurrentHttpExecutor(String browser) {
    // Keeps a single executor: later calls re-mimic the given browser on it instead of creating
    // another. A null browser is passed through unchanged.
    if (concurrentHttp == null) {
      concurrentHttp = new WebmetricsConcurrentHttpExecutor(browser);
    } else {
      concurrentHttp.mimicBrowserConnections(browser);
    }
    return concurrentHttp;
  }
  /**
   * Same single-executor reuse as above, with explicit total and per-host request limits applied
   * through construct.
   */
  public WebmetricsConcurrentHttpExecutor createConcurrentHttpExecutor(int maxTotalConcurrentRequests, int maxConcurrentRequestsPerHost) {
    if (concurrentHttp == null) {
      concurrentHttp = new WebmetricsConcurrentHttpExecutor(maxTotalConcurrentRequests, maxConcurrentRequestsPerHost);
    } else {
      concurrentHttp.construct(maxTotalConcurrentRequests, maxConcurrentRequestsPerHost);
    }
    return concurrentHttp;
  }  

  /**
   * Closes any previous socket first, then creates and connects the new one; a malformed URL
   * becomes a script exception carrying the parser's message.
   */
  @Override
  public WebSocket openWebSocket(String url) {
    closeWebSocket();
    try {
      activeWebSocket = new WebmetricsWebSocket(url);
      activeWebSocket.connect();
    } catch (URISyntaxException e) {
      throw new WebmetricsScriptException("Wrong WebSocket URL Syntax: '" + url + "'. Exception message: " + e.getMessage());
    }
    return activeWebSocket;
  }

  /**
   * Prefers the WebDriver session; returns null when neither a WebDriver nor a Selenium session is
   * open.
   */
  public SeleniumFlash getFlashControl(String id) {
    if (webDriver != null) {
      return new WebmetricsFlashWebDriver(webDriver, id);
    } else if (seleniumAPI != null) {
      return new WebmetricsFlashSelenium(seleniumAPI, id);
    } else {
      return null;
    }
  }

  @Override
  public DesktopController getDesktopController() throws Exception {
    // Created once per control; cleanup closes it and clears the reference.
    if (desktopController == null) {
      desktopController = new WebmetricsDesktopController(display, this);
    }
    return desktopController;
  }

  @Override
  public String getLocation() {
    return globalTestContext.getLocation();
  }

  /**
   * While a transaction is open, this only re-fires onBeginTransaction and returns the same
   * transaction. Starting a new one resets both pause counters, creates a fresh counter and pushes
   * it to the browser and client. The new transaction starts marked successful.
   */
  @Override
  public BaseTransaction beginTransaction() {
    if (activeTransaction == null) {
      txPauseTime = stepPauseTime = 0;
      monitoringUnitCounter = new MonitoringUnitCounter();

      if (activeBrowser != null) activeBrowser.setMonitoringUnitCounter(monitoringUnitCounter);
      if (activeHttpClient != null) activeHttpClient.setMonitoringUnitCounter(monitoringUnitCounter);

      // The id joins the user number and the count of ended transactions; for example, user 3 with
      // 7 ended transactions gives "3-7".
      String txId = userNum + "-" + getTxCount();
      BaseTransaction newTransaction = transactionFactory.get(txId, script, new Date());
      newTransaction.setSuccess(true);
      newTransaction.setUserNum(userNum);
      setActiveTransactionGlobal(newTransaction);

      // startTx is reported only for a new transaction, not on re-entry.
      globalTestContext.getReporter().startTx();
    }

    try {
      // Listeners run on every call, including repeated calls while the same transaction is open.
      onBeginTransaction.dispatch(this, activeTransaction);
    } catch (Exception e) {
      LOG.severe("error firing events", e);
    }

    return activeTransaction;
  }

  @Override
  public BaseTransactionStep beginStep() {
    return beginStep((String) null);
  }

  @Override
  public BaseTransactionStep beginStep(String label) {
    return beginStep(label, -1L);
  }

  /**
   * Each newline, tab, backslash or pipe in the label becomes an underscore, so "Login|Home"
   * becomes "Login_Home". A missing transaction is started implicitly, and any open step is ended
   * before the new one is made. A timeout of -1, the default from the shorter overloads, is stored
   * as given.
   */
  @Override
  public BaseTransactionStep beginStep(String label, long timeoutInMilliseconds) {
    if (label == null) label = "";
    label = StringUtils.replaceChars(label, "\n\t\\|", "____");  // handle \ | \t \n

    if (activeTransaction == null) {
      beginTransaction();
    }

    // Must follow the beginTransaction call above, which creates the counter when no transaction
    // is open.
    monitoringUnitCounter.incrementSteps();

    if (activeStep != null) {
      // Uses endStep rather than do_endStep, so a step that another thread is already ending
      // blocks this call.
      endStep();
    }

    BaseTransactionStep newStep = new BaseTransactionStep(new Date(), label);
    newStep.setStepTimeout(timeoutInMilliseconds);

    stepPauseTime = 0;

    // Pushes the new step to the HTTP client and WebSocket as well as this object.
    setActiveStepGlobal(newStep);

    return activeStep;
  }

  @Override
  public void endStep() {
    if (activeStep != null) {
      // setState returns false when the step has already been moved to Ended elsewhere; in that
      // case this thread sleeps in 3-second rounds.
      if (activeStep.setState(BaseTransactionStep.StepState.Ended)) {
        do_endStep();
      } else {
        // the step is already being ended elsewhere (e.g. by a step timeout on another thread);
        // block here until this thread gets interrupted
        try {
          do {
            Thread.sleep(3000);
          } while (true);
        } catch (InterruptedException e) {
          // Re-sets the interrupt flag so callers further up can see the interruption.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  // ending a step marks the step ended, and also triggers a page timings fetch
  private void do_endStep() {
    if (activeStep != null) {
      // get PageTimings
      if (webDriver != null && webDriver.isOpen()) {
        try {
          // Reads the browser's Navigation Timing object. Timings are kept only when
          // navigationStart is at or after the step start; for a step starting at 1000 ms,
          // navigationStart 1200 is kept and 900 is dropped. Non-map results and WebDriver errors
          // leave the step without timings.
          AbstractMap timing = (AbstractMap) webDriver.executeScript("return performance.timing;");
          PageTimings timings = new PageTimings(timing);
          if (timings.getNavigationStart() >= activeStep.getStart().getTime()) {
            activeStep.setPageTimings(timings);
          }
        } catch (ClassCastException e) {
          // don't worry if it failed
        } catch (WebDriverException ex) {
          // don't worry if we have timed out
        }
      }

      // end the step
      if (activeStep.getEnd() == null) {
        // An end time that is already set is kept; only a missing end is stamped now.
        activeStep.setEnd(new Date());
      }

      // set time paused for this step
      activeStep.setTimePaused(stepPauseTime);

      // The step joins the transaction only here; beginStep guarantees a transaction exists before
      // a step is created.
      activeTransaction.addStep(activeStep);

      stepPauseTime = 0;

      // Clears the step on the client and socket before the browser is told the step ended.
      setActiveStepGlobal(null);

      if (activeBrowser != null) {
        activeBrowser.endStep();
      }
    }
  }

  /**
   * true keeps the time counted as active by sleeping without touching the pause counters; false
   * delegates to pause(long), which excludes the time.
   */
  @Override
  public void pause(long pauseTimeInMs, boolean includeInTimeActive) throws InterruptedException {
    if (includeInTimeActive) {
      activePause(pauseTimeInMs);
    } else {
      pause(pauseTimeInMs);
    }
  }

  /**
   * After an uninterrupted sleep, the full requested time is added; on interrupt, only the elapsed
   * wall-clock time is added and the exception is rethrown. Example: a 5,000 ms pause interrupted
   * after 1,200 ms adds 1,200 to both counters.
   */
  @Override
  public void pause(long pauseTimeInMs) throws InterruptedException {
    long start = System.currentTimeMillis();
    try {
      Thread.sleep(pauseTimeInMs);
      stepPauseTime += pauseTimeInMs;
      txPauseTime += pauseTimeInMs;
    } catch (InterruptedException e) {
      long end = System.currentTimeMillis();
      stepPauseTime += end - start;
      txPauseTime += end - start;
      throw e;
    }
  }
  /**
   * Leaves the pause counters alone, so the time stays inside the step's active time; an interrupt
   * ends the sleep early and is re-flagged rather than thrown.
   */
  public void activePause(long pauseTimeInMs) {
    try {
      Thread.sleep(pauseTimeInMs);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void endTransaction() {
    endTransactionImpl(true, true, true);
  }

  /**
   * persist and abortActiveRequests default to true when they are absent from the script object;
   * this overload always records.
   */
  @Override
  public void endTransaction(NativeObject params) {
    boolean persist = RhinoUtils.bool(params, "persist", true);
    boolean abortActiveRequests = RhinoUtils.bool(params, "abortActiveRequests", true);
    endTransactionImpl(true, persist, abortActiveRequests);
  }

  public void endTransaction(boolean record) {
    endTransactionImpl(record, true, true);
  }

  public void endTransaction(boolean record, boolean persist) {
    endTransactionImpl(record, persist, true);
  }

  /**
   * Even with no open transaction, this still aborts requests and waits on the shutdown lock. With
   * one open, it counts the transaction, ends any open step, stamps the end and pause time, and
   * closes out pending objects. It then optionally waits, dispatches and records, and finally
   * clears the active transaction.
   */
  public void endTransactionImpl(boolean record, boolean persist, boolean abortActiveRequests) {
    if (activeHttpClient != null && abortActiveRequests) activeHttpClient.abortActiveRequests();
    
    // give active requests up to a second to finish aborting
    try {
      // await returns false if the lock has not released within one second; either way, processing
      // continues.
      if (!shutdownLock.await(1, TimeUnit.SECONDS)) {
        LOG.warn("ShutdownLock did not unlock within 1 second");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    if (activeTransaction != null) {
      // Counted before recording, so the next transaction id uses the increased count.
      userState.incrementTxCount();

      if (activeStep != null) {
        // Calls do_endStep directly, skipping the step-state check that endStep performs.
        do_endStep();
      }

      activeTransaction.setEnd(new Date());
      activeTransaction.setTimePaused(txPauseTime);

      txPauseTime = 0;

      for (BaseTransactionStep step : activeTransaction.getSteps()) {
        for (TransactionStepObject apiObj : step.getObjects()) {
        	BaseTransactionStepObject obj = (BaseTransactionStepObject)apiObj;
          // Objects still carrying status -999 are closed out: their end is set to now, active
          // time to end minus start, and status to -998. Example: started at 10,000 ms and ended
          // at 10,450 ms gives 450 ms active.
          if (obj.getStatusCode() == -999) {
            obj.setEnd(new Date());
            obj.setTimeActive(obj.getEnd().getTime() - obj.getStart().getTime());
            obj.setErrorMessage("Transaction ended");
            obj.setStatusCode(-998);
          }
        }
      }

      // if (chillout and failed, wait 3 seconds)
      if (!activeTransaction.isSuccess() && globalTestContext.isChillout()) {
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }

      try {
        // dispatch only once the transaction has been fully ended
        if (record) onEndTransaction.dispatch(this, activeTransaction);
      } catch (Exception e) {
        LOG.severe("error firing events", e);
      }

      // Skipped when record is false, as in reportError, or when stopScript has turned saving off.
      // The browser flag passed to the reporter is true only in full mode with a browser still
      // open.
      if (record && saveResults) {        
        monitoringUnitCounter.setBrowserUsed(browserUsed);

        globalTestContext.getReporter().recordTx(activeTransaction, logBuffer, monitoringUnitCounter, fullMode && activeBrowser != null, userNum, display, persist);
      }

      // Cleared last: the listeners and the reporter above still received the ended transaction.
      setActiveTransactionGlobal(null);
    }
  }

  @Override
  public BaseTransaction getActiveTransaction() {
    return activeTransaction;
  }

  @Override
  public BaseTransactionStep getActiveStep() {
    return activeStep;
  }

  /**
   * Every step change goes through here, so this object, the HTTP client and the WebSocket all see
   * the same step.
   */
  private void setActiveStepGlobal(BaseTransactionStep newActiveStep) {
    activeStep = newActiveStep;

    if (activeHttpClient != null) {
      activeHttpClient.setActiveStep(newActiveStep);
    }
    if (activeWebSocket != null) {
      activeWebSocket.setActiveStep(newActiveStep);
    }
  }

  /**
   * Same fan-out as setActiveStepGlobal, for the transaction.
   */
  private void setActiveTransactionGlobal(BaseTransaction newActiveTransaction) {
    activeTransaction = newActiveTransaction;

    if (activeHttpClient != null) {
      activeHttpClient.setActiveTransaction(newActiveTransaction);
    }
    if (activeWebSocket != null) {
      activeWebSocket.setActiveTransaction(newActiveTransaction);
    }
  }

  //get access to the active browser so Java apps can access it
  public WebmetricsSelenium getActiveSelenium() {   
    return seleniumAPI;
  }     
  
  public WebmetricsWebDriver getActiveWebDriver() {
    return webDriver;
  }

  /**
   * Detaches the HTTP client from the proxy handler without shutting it down; the client stays as
   * activeHttpClient until openHttpClient or cleanup. handler.cleanup runs only when the global
   * context asks for it after each test. Both driver references are cleared even when no browser
   * was active.
   */
  @Override
  public void closeBrowser() {
    //not all objects are tied to active browser, but in terms of time, seem like the right place to close
    if (activeBrowser != null) {
      activeBrowser.closeBrowser();
      handler.setHttpClient(null);
      if (globalTestContext.isCleanupSslAfterEachTest()){
        handler.cleanup();
      }
      activeBrowser = null;
    }
    this.seleniumAPI = null;
    this.webDriver = null;
  }
  /**
   * Closes the socket but keeps the reference; the next openWebSocket replaces it.
   */
  public void closeWebSocket() {
    if (activeWebSocket != null) {
      activeWebSocket.close();
    }
  }
  /**
   * Shuts the client down but keeps the reference; openHttpClient replaces it.
   */
  public void closeHttpClient() {
    if (activeHttpClient != null) {
      activeHttpClient.shutdown();
    }
  }

  public void reportError(String errMsg, int errLineNumber) {
    reportError(ErrorType.ScriptException, errMsg, errLineNumber);
  }

  /**
   * Starts a transaction first if none is open, so every error gets recorded. Only the first error
   * on a transaction is kept; later calls leave its message, type and line alone. The transaction
   * is ended without recording, then listeners fire, and it is recorded here with persist on,
   * regardless of saveResults.
   */
  public void reportError(ErrorType errType, String errMsg, int errLineNumber) {
    if (activeTransaction == null) {
      beginTransaction();
    }

    // Kept in a local because endTransactionImpl clears activeTransaction.
    BaseTransaction lastTransaction = activeTransaction;

    if (lastTransaction.getErrorMessage() == null) {
      lastTransaction.setErrorMessage(errMsg);
      lastTransaction.setErrorType(errType);
      lastTransaction.setErrorLineNumber(errLineNumber);
      lastTransaction.setSuccess(false);
    }

    // end without recording; the failed transaction is recorded below
    endTransactionImpl(false, true, true);

    try {
      onEndTransaction.dispatch(this, lastTransaction);
    } catch (Exception e) {
      LOG.severe("error firing events", e);
    }

    // The counter from the ended transaction stays in place until the next beginTransaction, so it
    // still belongs to lastTransaction.
    monitoringUnitCounter.setBrowserUsed(browserUsed);
    // fullMode && activeBrowser != null is evaluated after ending, so it reflects whether a
    // browser is still open.
    globalTestContext.getReporter().recordTx(lastTransaction, logBuffer, monitoringUnitCounter, fullMode && activeBrowser != null, userNum, display, true);
  }

  /**
   * Whether or not ending the transaction throws, the finally block fires beforeCleanup and then
   * closes the socket, browser and HTTP client in that order. Each close has its own try, so one
   * failure does not stop the rest.
   */
  public void cleanup() {
    try {
      // end transaction persisting if necessary
      endTransactionImpl(true, true, true);
    } finally {
      // trigger API objects to cleanup before shutting down the streams they use to write data
      try {
        // After a normal end, activeTransaction is null here, so listeners receive null unless
        // ending threw first.
        beforeCleanup.dispatch(this, activeTransaction);
      } catch (Exception e) {
        LOG.severe("error firing events", e);
      }

      try {
        closeWebSocket();
      } catch (Exception e) {
        LOG.severe("Problem shutting down web socket", e);
      }
      try {
        // The browser is closed, detaching the client from the proxy handler, before the HTTP
        // client is shut down.
        closeBrowser();
      } catch (Exception e) {
        LOG.severe("Problem shutting down browser", e);
      }
      try {
        closeHttpClient();
      } catch (Exception e) {
        LOG.severe("Problem shutting down HTTP client", e);
      }
      if (this.handler != null) {
        handler.resetListenerBuffers();
      }
      // Cleared so a later getDesktopController builds a new controller.
      if (this.desktopController != null) {
        this.desktopController.close();
        this.desktopController = null;
      }
    }
  }

  @Override
  public void setSimulatedBps(int simulatedBps) {
    // The rate is capped at maxSimulatedBps and then divided by 1000 before it is passed on as
    // kbps. For example, 2,000,000 in full mode stays 2,000,000 and becomes 2,000.
    simulatedBps = Math.min(maxSimulatedBps, simulatedBps);
    if (activeHttpClient != null) {
      activeHttpClient.setDownstreamKbps(simulatedBps / 1000);
      activeHttpClient.setUpstreamKbps(simulatedBps / 1000);
    }
  }

  @Override
  public void setDownstreamKbps(long downstreamKbps) {
    // Only the cap is applied here; the value is passed through without the /1000 used by
    // setSimulatedBps.
    downstreamKbps = Math.min(maxSimulatedBps, downstreamKbps);
    if (activeHttpClient != null) {
      activeHttpClient.setDownstreamKbps(downstreamKbps);
    }
  }

  @Override
  public void setUpstreamKbps(long upstreamKbps) {
    upstreamKbps = Math.min(maxSimulatedBps, upstreamKbps);
    if (activeHttpClient != null) {
      activeHttpClient.setUpstreamKbps(upstreamKbps);
    }
  }

  /**
   * Negative latencies are ignored; zero is passed on.
   */
  @Override
  public void setLatency(long latency) {
    if (activeHttpClient != null && latency >= 0) {
      activeHttpClient.setLatency(latency);
    }
  }

  @Override
  public int getUserNum() {
    return userNum;
  }

  /**
   * Count of ended transactions, held in the shared user state and used in transaction ids.
   */
  @Override
  public int getTxCount() {
    return userState.getTxCount();
  }

  /**
   * Resolves names relative to the script through the loader; getCSV, getCSVSingleColumn and
   * getFile all go through this.
   */
  @Override
  public String filePath(String name) {
    return downloader.getFilePath(script, name);
  }


  /**
   * Messages are dropped until setLogBuffer supplies a buffer.
   */
  @Override
  public void log(String log) {
    if (logBuffer != null) {
      logBuffer.log(log);
    }
  }

  @Override
  public boolean isValidation() {
    return globalTestContext.isValidation();
  }

  public void setLogBuffer(LogBuffer logBuffer) {
    this.logBuffer = logBuffer;
  }

  @Override
  public CSVTable getCSV(String name) {
    // An IOException becomes a RuntimeException with a fixed message and no cause attached.
    try {
      return globalTestContext.getCSV(filePath(name));
    } catch (IOException e) {
      throw new RuntimeException("Problem fetching CSV file");
    }
  }

  public CSVTable getCSVSingleColumn(String name) {
    try {
      return globalTestContext.getCSVSingleColumn(filePath(name));
    } catch (IOException e) {
      throw new RuntimeException("Problem fetching CSV file");
    }
  }

  @Override
  public File getFile(String name) {
	// The file object is closed before it is returned, and a null from the context is returned as
	// null. Any exception becomes a RuntimeException without its cause.
	File fi = null;
    try {
      fi = globalTestContext.getFile(filePath(name));
      if (fi != null) {
    	  fi.close();
      }
      return fi;
    } catch (Exception e) {
      throw new RuntimeException("Problem fetching file");
    }
  }

  /**
   * Turns a stop or timeout into a reported error, checking in order: script timeout, step
   * timeout, the stopped flag, then the cause's own message. For a step timeout, the step number
   * falls back to step count + 1 when the active step has no id. Example: two ended steps and an
   * unnumbered active step labelled Search with a 30000 ms timeout give "Step 3 'Search' timed out
   * after 30000 milliseconds."
   */
  public void stoppage(Throwable cause, TimeoutType timeoutType, boolean stopped, int lineNumber) {
    String msg;
    ErrorType errorType;
    if (timeoutType == TimeoutType.ScriptTimeout) {
      errorType = ErrorType.ScriptTimeout;
      msg = "Script took too long and reached timeout limit.";
    } else if (timeoutType == TimeoutType.StepTimeout) {
      errorType = ErrorType.StepTimeout;

      String stepLabel = null;
      int stepId = 0;
      long stepTimeout = 0L;
      if (this.activeTransaction != null) {
        // we intentionally refer to the next step (since 1 based, whereas step count is 0 based)
        stepId = this.activeTransaction.getStepCount() + 1;
      }
      if (this.activeStep != null) {
        stepLabel = this.activeStep.getLabel();
        stepTimeout = this.activeStep.getStepTimeout();
        if (this.activeStep.getId() != 0) {
          stepId = this.activeStep.getId();
        }
      }
      
      String stepString = null;
      // Without a label, only the number is shown; with no active step, the timeout reads 0, as in
      // "Step 1 timed out after 0 milliseconds."
      if (TextUtils.stringSet(stepLabel)) {
        stepString = String.format("%d '%s'", stepId, stepLabel);
      } else {
        stepString = String.format("%d", stepId);
      }
      msg = String.format("Step %s timed out after %d milliseconds.", stepString, stepTimeout);
    } else if (stopped) {
      errorType = ErrorType.ScriptStopped;
      msg = "Stop requested";
    } else {
      errorType = ErrorType.ScriptException;
      // This branch needs a non-null cause.
      msg = cause.getMessage();
    }

    // Set before reportError ends the transaction; any timeout type other than None also marks it
    // as timed out.
    if (activeTransaction != null) {
      activeTransaction.setStopped(true);
      if (timeoutType != TimeoutType.None) {
        activeTransaction.setTimedOut(true);
      }
    }

    reportError(errorType, msg, lineNumber);
  }
  
  /**
   * Sets the flag that waitForNetworkTrafficToStop and waitFor poll, then stops the browser and
   * the HTTP client; the transaction is left open.
   */
  public void forceStop() {
    stopped = true;
    if (activeBrowser != null) {
      activeBrowser.forceStop();
    }
    if (activeHttpClient != null){
      activeHttpClient.stopAndCleanup();
    }
  }

  @Override
  public String[] findRegexMatches(String content, String regex) {
    // Null content yields an empty array. The pattern is fetched from the global context by its
    // regex string and must have at least one group, because group 1 of each match is collected.
    // Example: content "id=4;id=9" with regex id=(\d+) gives ["4", "9"].
    if (content == null) return new String[0];

    List<String> matches = new ArrayList<String>();

    Matcher matcher = globalTestContext.getPattern(regex).matcher(content);
    while (matcher.find()) {
      // Find groups have group 1 as the main group
      matches.add(matcher.group(1));
    }

    return matches.toArray(new String[matches.size()]);
  }

  /**
   * Succeeds once the quiet period has passed since the call and, when a client exists, no request
   * is active and the last activity is at least the quiet period old. Without a client, the quiet
   * period alone is enough. A timeout throws.
   */
  @Override
  public void waitForNetworkTrafficToStop(final long quietPeriodInMs, long timeoutInMs) {
    long start = System.currentTimeMillis();
    boolean result = ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
      @Override
      public boolean checkCondition(long elapsedTimeInMs) {
        if (stopped) throw new StoppedExecutionException("Script stopped while waiting for network traffic to stop");
        if (System.currentTimeMillis() - start < quietPeriodInMs) {
          return false;
        }
        if (activeHttpClient != null) {
          if (activeHttpClient.isNetworkActive()) return false;

          Date lastCompleted = activeHttpClient.getLastNetworkActivity();
          // No recorded network activity counts as quiet.
          if (lastCompleted == null) return true;
          return System.currentTimeMillis() - lastCompleted.getTime() >= quietPeriodInMs;
        }
        return true;
      }
    }, TimeUnit.MILLISECONDS, timeoutInMs);
    long end = System.currentTimeMillis();

    long time = end - start;
    if (result) {
      // Only success adds time, capped at the quiet period; for example, a 500 ms quiet period
      // reached after 2,300 ms adds 500 to both counters.
      stepPauseTime += Math.min(quietPeriodInMs, time);
      txPauseTime += Math.min(quietPeriodInMs, time);
    }

    if (!result) {
      throw new RuntimeException("Timed out after " + timeoutInMs + " ms while waiting for network traffic to stop");
    }
  }

  /**
   * Needs an open HTTP client. The cast applies before the multiplication, so both timeouts become
   * twice the value; for example, 5000 gives 10000.
   */
  public void adjustBrowserTimeout(long timeout) {
      activeHttpClient.setConnectionTimeout((int) timeout * 2);
      activeHttpClient.setSocketOperationTimeout((int) timeout * 2);
  }

  public LockingChainingWriter getHeaderWriter() {
    return headerWriter;
  }

  /**
   * Later clients also receive this writer, through openHttpClient.
   */
  public void setHeaderWriter(LockingChainingWriter headerWriter) {
    this.headerWriter = headerWriter;
    if (this.activeHttpClient != null) {
      this.activeHttpClient.setHeaderWriter(headerWriter);
    }
  }

  public boolean isFullMode() {
    return fullMode;
  }

  /**
   * With false, later endTransactionImpl calls skip recording; stopExpected is signalled before
   * the executor is told to stop.
   */
  public void stopScript(boolean saveResults) {
    this.saveResults = saveResults;
    stopExpected();
    javaScriptExecutor.stop(true);
  }

  /**
   * Each poll checks the stopped flag, enters a Rhino context on the current thread, and calls the
   * script function with the elapsed milliseconds. A Boolean result is used as is; any other
   * non-null value counts as true, and null as false.
   */
  @Override
  public boolean waitFor(final NativeFunction callback, long timeoutInMs) {
    if (callback == null) throw new RuntimeException("Must provide a callback");
    return ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
      @Override
      public boolean checkCondition(long elapsedTimeInMs) {
        if (stopped) throw new StoppedExecutionException("Script stopped while waiting for condition");

        Context globalCtx = ContextFactory.getGlobal().enterContext();
        Object callbackRes = callback.call(globalCtx, new ImporterTopLevel(globalCtx),
            callback.getParentScope(), new Object[]{ elapsedTimeInMs });
        if (callbackRes instanceof Boolean) {
          return (Boolean) callbackRes;
        }
        return callbackRes != null;

      }
    }, TimeUnit.MILLISECONDS, timeoutInMs, TimeUnit.MILLISECONDS, 100L);
  }

  @Override
  public void assertTrue(boolean assertion) {
    if (!assertion) {
      throw new WebmetricsScriptException("assertTrue() failed!");
    }
  }

  @Override
  public void assertTrue(boolean assertion, String message) {
    if (!assertion) {
      throw new WebmetricsScriptException(String.format("assertTrue() failed! %s", message));      
    }
  }

  /**
   * Two nulls count as equal, and a null expected with a non-null actual fails. Otherwise
   * expected.equals decides, so Integer 1 and Long 1 differ.
   */
  @Override
  public void assertEquals(Object expected, Object actual) {
    if (expected == null && actual == null) return;
    if (expected != null && expected.equals(actual)) return;

    throw new WebmetricsScriptException(String.format("assertEquals() failed! Expected '%s' but was '%s'.", expected, actual));
  }

  /**
   * Passes when exactly one side is null, or when both are non-null and not equal; two nulls or
   * equal values fail.
   */
  @Override
  public void assertNotEquals(Object expected, Object actual) {
    if (expected == null && actual != null) return;
    if (expected != null && !expected.equals(actual)) return;

    throw new WebmetricsScriptException(String.format("assertNotEquals() failed! '%s' found.", actual));
  }

  /**
   * Get the source code of a module
   */
  public String getModuleSource(String moduleName) {
    // Loads /js/modules/<name>.js from the classpath; any exception while reading returns an empty
    // string.
    try {
      return IOUtils.readFully(getClass().getResourceAsStream("/js/modules/" + moduleName + ".js"));
    } catch (Exception e) {
      return "";
    }
  }

  protected WebmetricsProxyHandler getWebmetricsProxyHandler() {
    return handler;
  }

  public HttpClient getHttpClient() {
    return activeHttpClient;
  }

  //~~~ BROWSERMOB COMPATIBILITY LAYER STARTS HERE ~~~
  //~~~ BrowserMob 2.x Shim API ~~~
  /**
   * BrowserMob 2.x Shim API
   * Open a Selenium instance
   */
  public WebmetricsSelenium openBrowser_BrowserMob() {
    return openBrowser_BrowserMob(null);
  }
  
  /**
   * BrowserMob 2.x Shim API
   * Open a Selenium instance
   * @param useWebDriver : default is false (means "use a Selenium instance" instead of WebDriver)
   */
  public WebmetricsSelenium openBrowser_BrowserMob(boolean useWebDriver) {
    return openBrowser_BrowserMob(null, useWebDriver);
  }

  /**
   * BrowserMob 2.x Shim API
   * Open a Selenium instance
   */
  public WebmetricsSelenium openBrowser_BrowserMob(String browser) {
    return openBrowser_BrowserMob(browser, false);
  }

  /**
   * BrowserMob 2.x Shim API
   * Open a Selenium instance
   * @param browser : default=defaultBrowser
   * @param useWebDriver : default is false (means "use a Selenium instance" instead of WebDriver)
   */
  public WebmetricsSelenium openBrowser_BrowserMob(String browser, boolean useWebDriver) {
    // The WebDriver path returns the Selenium view of a regular openBrowser driver. The Selenium
    // path accepts only Firefox names and drives the bundle's local Selenium server. Each attempt
    // builds a fresh HTTP client and command processor, starts it with network capture, and runs
    // the window setup script.
    browserMobScript=true;
    // with WebDriver, hand off to the regular openBrowser()
    if (useWebDriver) {
      return openBrowser(browser).getSelenium();
    } else {
      if (!fullMode) {
        throw new WebmetricsScriptException("openBrowser() called when it was not expected!");
      }
      if (activeBrowser != null) {
        closeBrowser();
      }
      browserUsed = true;

      if (browser == null) {
        browser = defaultBrowser;
      }
      if (!BrowserLocationFactory.isFirefox(browser)) {
        throw new WebmetricsScriptException(String.format("Browser '%s' is not supported with BrowserMob scripts. Switch to using 'var driver = test.openBrowser(); var selenium = driver.getSelenium();'", browser));
      }
      int port = bundle.getSeleniumPort();
      String baseUrl = "http://localhost:" + port;
      int openBrowserAttemptsLeft = OPEN_BROWSER_MAX_ATTEMPTS; // as open browser is so often a point of failure, we'll give it a few tries
      seleniumAPI = null;
      while (seleniumAPI == null && openBrowserAttemptsLeft > 0) {
        openBrowserAttemptsLeft--;
        LOG.info("(BrowserMob Shim API) openBrowser() attempt #" + (OPEN_BROWSER_MAX_ATTEMPTS - openBrowserAttemptsLeft));
        try {
          //need to create a new HTTP client to use with the browser
          WebmetricsHttpClient httpClient = openHttpClient();
          
          httpClient.prepareForBrowser();
          handler.setHttpClient(httpClient);
          WebmetricsCommandProcessor activeCommandProcessor = 
              new WebmetricsCommandProcessor(this, "localhost", port,
            		  BrowserLocationFactory.getBrowserLaunchString(browser, display), baseUrl);
          this.activeBrowser = activeCommandProcessor;
          activeCommandProcessor.start("captureNetworkTraffic=true");
          // re-apply the window setup now that the browser has started
          activeCommandProcessor.doCommand("getEval", new String[]{getSeleneseSetupJavaScript()});
          activeBrowser.setMonitoringUnitCounter(monitoringUnitCounter);
          // seleniumAPI is assigned last, so the loop repeats unless every step above succeeded.
          this.seleniumAPI = new WebmetricsSelenium(activeCommandProcessor, this.handler);
        } catch (Throwable e) {
          // Every failure resets the Firefox launcher for this display and browser; the fifth
          // failure throws.
          WebmetricsFirefoxLauncher.reset(display, browser);

          // an error occurred. if we have no attempts remaining bail, otherwise try again shortly
          if (openBrowserAttemptsLeft == 0) {
            throw new InternalWebmetricsException("(BrowserMob Shim API) Problem opening browser: " + browser, e);
          }
        }
      }
      return seleniumAPI;
    }
  }

  /**
   * Marks the script as a BrowserMob script, then behaves like openHttpClient.
   */
  public WebmetricsHttpClient openHttpClient_BrowserMob() {
    browserMobScript = true;
    return openHttpClient();
  }

  /**
   * Get JavaScript to be installed in EVAL context of Selenium
   */
  private String getSeleneseSetupJavaScript() {
    // position and size the window from the agent settings
    return String.format("window.moveTo(%d,%d); window.resizeTo(%d,%d); window.focus();",
        AgentSettings.browserX(), AgentSettings.browserY(),
        AgentSettings.browserWidth(), AgentSettings.browserHeight());
  }

  /**
   * BrowserMob Shim API
   * Make a unique email address
   * @return a new email address
   */
  public String newEmailAddress_BrowserMob() {
    // A random UUID makes each call's address distinct; the domain part is fixed.
    return UUID.randomUUID().toString() + "@mailbox.example";
  }
  
  /**
   * Copies each property id, and the toString of its value, into a new map; a null object gives an
   * empty map. Numeric ids become their string form, so {0: 'x'} gives key "0" with value "x".
   */
  public static HashMap<String, String> parseNativeObject(NativeObject obj) {
    
    HashMap<String, String> resultMap = new HashMap<String, String>();
    
    if (obj != null)
    {
      Object[] propIds = NativeObject.getPropertyIds(obj);
      String key = null;
      String value = null;
      for (Object propId : propIds) {
        key = propId.toString();
        value = NativeObject.getProperty(obj, key).toString();
        resultMap.put(key, value);
      }
    }
    
    return resultMap;
  }
}
