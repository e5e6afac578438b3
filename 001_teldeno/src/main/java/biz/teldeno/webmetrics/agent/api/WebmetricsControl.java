/*
 * Acts as the per-user control object that Rhino test scripts call to run a monitoring test.
 * Scripts use it to open a browser, an HTTP client, web sockets and named modules, to time work
 * and to make assertions. It tracks one active transaction and one active step at a time. Every
 * change to these goes through setActiveTransactionGlobal and setActiveStepGlobal, so the HTTP
 * client and open web sockets stay in step with it. Calls are expected in the order
 * beginTransaction, beginStep, endStep, endTransaction, although beginStep and reportError create
 * a transaction when none is open. Paused time is summed per step and per transaction, finished
 * transactions go to the global reporter, and cleanup() tears everything down at the end of a run.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.agent.browser.BrowserSetup;
import biz.teldeno.webmetrics.agent.browser.Browsers;
import biz.teldeno.webmetrics.agent.browser.cleanup.Cleanable;
import biz.teldeno.webmetrics.agent.browser.cleanup.Cleaner;
import biz.teldeno.webmetrics.agent.browser.cleanup.Cleanup;
import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.agent.selenium.JavaScriptExecutor;
import biz.teldeno.webmetrics.agent.selenium.SeleniumServerBundle;
import biz.teldeno.webmetrics.agent.selenium.TimeoutType;
import biz.teldeno.webmetrics.agent.selenium.WebmetricsProxyHandler;
import biz.teldeno.webmetrics.agent.sntp.WebmetricsSntpModule;
import biz.teldeno.webmetrics.agent.util.RhinoUtils;
import biz.teldeno.webmetrics.core.io.LockingChainingWriter;
import biz.teldeno.webmetrics.core.rhino.StoppedExecutionException;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;
import biz.teldeno.webmetrics.core.util.TextUtils;
import biz.teldeno.webmetrics.core.util.ThreadUtils;
import biz.teldeno.webmetrics.testscripts.TestScript;
import biz.teldeno.wpm.api.CSVTable;
import biz.teldeno.wpm.api.DataFile;
import biz.teldeno.wpm.api.DesktopController;
import biz.teldeno.wpm.api.HttpClient;
import biz.teldeno.wpm.api.LoadTestSettings;
import biz.teldeno.wpm.api.Test;
import biz.teldeno.wpm.api.TransactionStepObject;
import biz.teldeno.wpm.api.WebSocket;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.UnreachableBrowserException;

/**
 * Implements the scripting Test API, delegating most work to the test and global contexts, the
 * HTTP client, the browser wrapper and lifecycle listeners.
 */
public class WebmetricsControl implements Test {
	private static final Log LOG = new Log(WebmetricsControl.class); 
	/**
	 * Quoted so it can be used as a literal inside a regex; getCSV and getCSVSingleColumn prefix
	 * it with (?i) to replace this directory, in any letter case, with %AGENTDIR% in error
	 * messages.
	 */
	private static String agentPath = Pattern.quote("c:\\wm\\agent");
	/**
	 * Filled by registerTransactionLifecycleEventListeners; the dispatch methods call each
	 * listener in order and log, rather than propagate, any exception it throws.
	 */
	private final List<TransactionLifecycleEventListener> transactionLifecycleEventListeners = new ArrayList<TransactionLifecycleEventListener>();
	/**
	 * A snapshot copy of these settings is taken each time a transaction is recorded, so later
	 * script changes do not alter results already handed to the reporter.
	 */
	private final LoadTestSettingsImpl loadTestSettings = new LoadTestSettingsImpl(this);
	/**
	 * Caps how many named timings may run at once in timeMap; with 25 running, time() with a 26th
	 * new name throws.
	 */
	private final int MAX_TIME_MAP_SIZE = 25;
	/**
	 * Built in the constructor over the global DNS cache and shared with the net, ftp and sntp
	 * modules; getModuleObject also returns its JavaScript API for the name "dns".
	 */
	public WebmetricsDns dns;

	/**
	 * Set by openBrowser after normalisation and cleared by closeBrowser; while set, it is stamped
	 * on each new transaction and picks which browser cleanup runs.
	 */
	protected String browserName;
	/**
	 * Number of launches openBrowser tries before giving up; the constructor lowers it to 1 when
	 * running as the script validator.
	 */
	private int openBrowserMaxAttempts = 5;

	private TestScript script;
	private JavaScriptExecutor javaScriptExecutor;
	private WebmetricsProxyHandler handler;
	private SeleniumServerBundle bundle;
	private TestContext testContext;
	private GlobalTestContext globalTestContext;
	private UserState userState;
	private ScriptLoader downloader;
	private LockingChainingWriter headerWriter;

	/**
	 * Change this field and activeStep only through the set...Global methods, because those also
	 * push the new value to the HTTP client and web sockets.
	 */
	private TransactionImpl activeTransaction = null;
	private TransactionStepImpl activeStep = null;
	
	// Total time "paused" for each transaction.
	// This might be due to a pause() call, wait-for-traffic to stop, or any
	// other reason the firing of requests was intentionally halted for a bit.
	private long
		stepPauseTime = 0,
		txPauseTime = 0;

	// Browser creation is lazy. Most of the time, only plain web requests
	// would be sent, in which case the field below stays null.
	private ActiveBrowserInterface activeBrowser;
	/**
	 * Bandwidth and latency shaping handed to every HTTP client this object creates; it starts in
	 * Off mode.
	 */
	private StreamManager streamManager;
	private WebmetricsHttpClient activeHttpClient;
	/**
	 * One executor per control; later create calls reconfigure this instance instead of making a
	 * new one.
	 */
	private WebmetricsConcurrentHttpExecutor concurrentHttp;
	/**
	 * Guarded by synchronizing on the list itself, because it is iterated when the active step or
	 * transaction changes and when sockets are closed.
	 */
	private List<WebmetricsWebSocket> activeWebSockets = new ArrayList<WebmetricsWebSocket>();
	private WebmetricsSelenium seleniumAPI = null;
	private WebmetricsWebDriver webDriver = null;
	private LogBuffer logBuffer;
	private DesktopController desktopController;
	/**
	 * Replaced with a new counter each time a transaction begins, and null until the first one
	 * does; the browser and HTTP client are given the current instance.
	 */
	private MonitoringUnitCounter monitoringUnitCounter;
	/**
	 * Cleared by stopScript(false); endTransactionImpl then skips recordTx, but reportError still
	 * records the failing transaction.
	 */
	private boolean saveResults = true;
	/**
	 * Becomes true on the first openBrowser call and is never reset, so it reports whether any
	 * browser was used during the run.
	 */
	private boolean browserUsed = false;
	/**
	 * Records whether a bandwidth mode was chosen, either explicitly or by the first speed or
	 * latency setter, so the per-socket default is applied at most once.
	 */
	private boolean bBandwidthModeSet = false;
	/**
	 * Bounds of the random pause inserted between steps; both default to 0, which means no pause
	 * until globalPause is called.
	 */
	private long globalPauseMin;
	private long globalPauseMax;
	private Sequencer sequencer;
	/**
	 * Set by forceStop; the wait loops and the callback forms of beginTransaction, beginStep and
	 * assertThrown throw StoppedExecutionException once it is true.
	 */
	private boolean stopped = false;

	/**
	 * These four counters count only calls made by the script; internal calls to the ...Impl
	 * methods do not change them. validateCorrectApiUsage compares them.
	 */
	private int beginTransactionCalledByScript = 0;
	private int endTransactionCalledByScript = 0;
	private int beginStepCalledByScript = 0;
	private int endStepCalledByScript = 0;

	/**
	 * Count steps actually opened in beginStepImpl and closed in do_endStep; when the two differ a
	 * step is still open, and beginStepImpl refuses to start another.
	 */
	private int beginSteps = 0;
	/**
	 * Script line and raw label of the most recent beginStep, kept for error messages; the label
	 * here is unfiltered.
	 */
	private int beginStepLine = -1;
	private String beginStepLabel = null;
	private int endSteps = 0;
	/**
	 * Script line of the most recent real transaction start, used in the validation message for an
	 * unmatched beginTransaction.
	 */
	private int beginTransactionLine = -1;
	
	/**
	 * Modules created on demand by getModuleObject and keyed by name; access is synchronized on
	 * the map, and cleanup shuts them down and empties it.
	 */
	private Map<String, WebmetricsModule> modules = new HashMap<String, WebmetricsModule>();

	// For a test having a max duration.
	private long userTimeoutInMs = -1;
	/**
	 * -1 means no user timer is running; otherwise it is the wall-clock start in milliseconds.
	 */
	private long userTimeoutStart = -1;

	// For timings
	private HashMap<String, Long> timeMap = new HashMap<String, Long>();

	public WebmetricsControl(GlobalTestContext globalTestContext, TestContext testContext, TestScript script,
					JavaScriptExecutor javaScriptExecutor, SeleniumServerBundle bundle, UserState userState, ScriptLoader downloader, LockingChainingWriter headerWriter) {
		this.globalTestContext = globalTestContext;
		this.testContext = testContext;
		this.script = script;
		this.javaScriptExecutor = javaScriptExecutor;
		this.bundle = bundle;
		// The proxy handler exists only when a Selenium bundle is supplied, and setHttpHeaders
		// needs it, so it must be assigned before that call.
		if (bundle != null) {
			this.handler = bundle.getProxyHandler();
			setHttpHeaders();
		}
		this.userState = userState;
		this.downloader = downloader;
		this.headerWriter = headerWriter;
		// Gives the test context the loader and script so data files can be resolved later through
		// testContext.getDataFile.
		testContext.init(downloader, script);
		streamManager = new StreamManager();
		// Throttling stays off until a script picks a mode or calls one of the speed or latency
		// setters.
		streamManager.setBandwidthLimitMode(StreamManager.BandwidthLimitMode.Off);
		dns = new WebmetricsDns(globalTestContext.getDnsCache());

		// A script validation run gets one browser launch attempt instead of retries.
		if (globalTestContext.isScriptValidator()) {
			openBrowserMaxAttempts = 1;
		}
	}

	/**
	 * Turns a JavaScript object into a String map by calling toString on each property value; a
	 * null object gives an empty map.
	 */
	public static HashMap<String, String> parseNativeObject( NativeObject obj ) {
		HashMap<String, String> resultMap = new HashMap<String, String>();

		if ( obj != null ) {
			Object[] propIds = NativeObject.getPropertyIds( obj );
			String key = null;
			String value = null;
			for ( Object propId : propIds ) {
				key = propId.toString();
				value = NativeObject.getProperty( obj, key ).toString();
				resultMap.put( key, value );
			}
		}

		return resultMap;
	}


	/**
	 * Sends the script's account id to the proxy as an extra header named accountId; it does
	 * nothing without a handler or a script.
	 */
	private void setHttpHeaders() {
		if (handler == null) {
			return;
		}

		if (script == null) {
			return;
		}

		Map<String, String> extraHeaders = new HashMap<String, String>();
		// Concatenating with the empty string turns the id into its decimal text.
		extraHeaders.put("accountId", script.getAccountId() + "");
		handler.setExtraHeaders(extraHeaders);
	}

	/**
	 * Display number of this user's test context; it is also passed to the desktop controller and
	 * to the reporter.
	 */
	public int getDisplay() {
		return testContext.display;
	}
	

	static {
		// On Linux, lift the JCE crypto-policy restrictions via reflection.
		if (Os.isLinux) {
			try {
				// The three JCE classes are looked up by name, so their private fields can be
				// reached by reflection without compile-time access.
				Class<?> jceSecurity = Class.forName("javax.crypto.JceSecurity");
				Class<?> cryptoPermissions = Class.forName("javax.crypto.CryptoPermissions");
				Class<?> cryptoAllPermission = Class.forName("javax.crypto.CryptoAllPermission");

				// Clears the static restriction flag held by JceSecurity.
				Field f = jceSecurity.getDeclaredField("isRestricted");
				
				f.setAccessible(true);
				f.set(null, false);

				// The default policy is a static PermissionCollection; its inner permission map is
				// emptied next.
				Field defaultPolicyField = jceSecurity.getDeclaredField("defaultPolicy");
				defaultPolicyField.setAccessible(true);
				PermissionCollection defaultPolicy = (PermissionCollection) defaultPolicyField.get(null);

				Field f2 = cryptoPermissions.getDeclaredField("perms");
				f2.setAccessible(true);
				((Map<?, ?>) f2.get(defaultPolicy)).clear();

				// Adds the all-permission singleton to the now-empty default policy; any exception
				// in this block is caught and ignored, so class loading continues either way.
				Field instance = cryptoAllPermission.getDeclaredField("INSTANCE");
				instance.setAccessible(true);
				defaultPolicy.add((Permission) instance.get(null));
			}
			catch(Exception ex) {
			}
		}
	}


// API Starts
// -----------------------------------------------------------------
	@Override
	public void include(String className) {
		// The class name must start with an uppercase letter; the code is then read from the data
		// file "<className>.js" and imported under that name.
		if (!Character.isUpperCase( className.charAt(0) ) ) {
			throw new IllegalArgumentException("Class " + className
					+ " must start with an uppercase character!");
		}
		// The cast assumes the test context returns DataFileImpl instances.
		DataFileImpl file = (DataFileImpl) datafile(className + ".js");
		String script;
		try {
			script = file.readContents();
			// Any failure to read or evaluate is rethrown as a RuntimeException that names only
			// the file.
			javaScriptExecutor.importScript(script, className);
		} catch (Exception e) {
			throw new RuntimeException("Could not fetch/evaluate "
					+ className + ".js");
		}
	}

	@Override
	public void stopExpected() {
		// Tells the executor that an upcoming stop is intentional; stopScript calls this before
		// stopping.
		javaScriptExecutor.stopExpected(true);
	}
	
	@Override
	public void quickStop() {
		javaScriptExecutor.setQuickStop(true);
	}

	/**
	 * Forwards the multiplier to the proxy's listener buffers, and does nothing when no Selenium
	 * bundle gave a handler; cleanup resets the buffers.
	 */
	public void adjustBrowserBufferSize(int headerBufferMultiplier) {
		if (handler != null) {
			handler.adjustListenerBuffers(headerBufferMultiplier);
		}
	}
	
	@Override
	public WebmetricsWebDriver openBrowser() {
		// A null browser name means the test context's default browser is used.
		return this.openBrowser((String)null);
	}

	public WebmetricsWebDriver openBrowser(NativeObject jsParamsObj) {
		return this.openBrowser(null, jsParamsObj);
	}

	public WebmetricsWebDriver openBrowser(String browser) {
		return this.openBrowser(browser, null);
	}

	/**
	 * Launches a WebDriver browser, routing its traffic through this control's HTTP client, and
	 * retries failed launches; the returned driver also stays in webDriver.
	 */
	public WebmetricsWebDriver openBrowser(String browser, NativeObject jsParamsObj) {
		// Browsers may only be opened when the test runs in full mode.
		if (!testContext.fullMode) {
			throw new WebmetricsScriptException("openBrowser() called when it was not expected!");
		}

		// Only one browser is kept at a time; an existing one is closed and cleaned up first.
		if (activeBrowser != null) {
			closeBrowser();
		}
		
		browserUsed = true;

		// The script's parameter object is flattened to strings and stored on the bundle before
		// launch; a null object stores an empty map.
		bundle.setJSParamsMap(parseNativeObject( jsParamsObj ));

		// A bundle-level override takes precedence over the name the script passed.
		if (bundle.isBrowserOverridden()) {
			browser = bundle.getOverriddenBrowser();
		}
		// Use browser name given in test, otherwise use default browser
		browser = browser == null? testContext.defaultBrowser: Browsers.normalizeBrowserName(browser);

		// Keep name.
		browserName = browser;

		// A transaction that is already open records the browser actually used.
		if (activeTransaction != null) {
			activeTransaction.setBrowser(browser);
		}
		
		try {
			// The browser shares the single lazily created HTTP client, which the proxy handler
			// then uses for browser traffic.
			WebmetricsHttpClient httpClient = openHttpClient();
			httpClient.prepareForBrowser(browser);
			this.handler.setHttpClient(httpClient);

			// This assert runs only when JVM assertions are enabled; if it fails, the browser
			// profile is cleared and the error becomes an InternalException.
			assert activeHttpClient != null;
		} catch (AssertionError ae) {
			bundle.clearProfile(browser);
			throw new InternalException("Unable to create a new, active HTTP Client to use in Browser", ae);
		}
		
		// Reset so the null check after the loop can tell a silent failure from a successful
		// launch.
		webDriver = null;
		
		// Opening a browser can fail intermittently, so retry up to
		// openBrowserMaxAttempts times unless the script has been interrupted.

		int openBrowserAttemptNum = 0;
		boolean attemptAgain = true;
		
		while (attemptAgain) {
			try {
				++openBrowserAttemptNum;
				if (openBrowserAttemptNum > 1) {
					LOG.info("openBrowser() attempt %d", openBrowserAttemptNum);
				}
				webDriver = BrowserSetup.openBrowser(browser, bundle, globalTestContext, testContext);
				if (activeTransaction != null) {
					dispatchTransactionStartedEvent(activeTransaction);
				}
				attemptAgain = false;
			} catch (Throwable t) {
				// Each failed attempt clears the browser profile so the next attempt starts clean.
				bundle.clearProfile(browser);
				if (t instanceof WrappedException) {
					if (((WrappedException)t).getWrappedException() instanceof UnreachableBrowserException ) {
						LOG.warn("Browser internal WebDriver server unreachable");
					}
				}

				// Thread.interrupted() also clears the interrupt flag; an interrupt from a script
				// timeout ends the retries at once.
				if (Thread.interrupted()) {
					LOG.warn("Script timeout received - failed to openBrowser() for '" + browser + "' :(");
					throw new InternalException("Problem executing openBrowser() for '" + browser + "'", t);
				}
				// With the default of 5 attempts, failures 1 to 4 are logged and retried, and the
				// fifth is rethrown; in validator mode the first failure is final.
				if (openBrowserAttemptNum >= openBrowserMaxAttempts) {
					LOG.warn("Max attempts reached - failed to openBrowser() for ' " + browser + "' :(");
					throw new InternalException(t.getMessage());
				}
				LOG.warn("Exception while opening browser", t);
				LOG.warn("Try again to openBrowser() for '" + browser + "'..." );
			}

			// BrowserSetup returned null without throwing, which is reported as an unknown browser
			// name.
			if (webDriver == null && !attemptAgain) {
				throw new InternalException("openBrowser() failed.  Unknown browser '" + browser + "'.");
			}
		}
		
		if (webDriver != null) {
			webDriver.setWebmetricsControl( this, testContext );

			// The driver is wrapped as the active browser and given the current transaction's
			// counter, which is null if no transaction has begun yet.
			activeBrowser = new WebDriverActiveBrowser( webDriver );
			activeBrowser.setMonitoringUnitCounter(monitoringUnitCounter);
		}

		// Pushes the open step again so the HTTP client, which may have just been created,
		// attributes browser traffic to it.
		if (activeStep != null) {
			setActiveStepGlobal(activeStep);
		}

		return webDriver;
	}

	@Override
	public boolean isLoadTesting() {
		return globalTestContext.isLoadTesting();
	}

	@Override
	public long nextSequence(String sequenceName) {
		// Sequence numbers come only from a sequencer during load testing; otherwise 0 is
		// returned.
		if (globalTestContext.isLoadTesting() && sequencer != null) {
			return this.sequencer.nextSequence(sequenceName);
		} else {
			return 0;
		}
	}

	public void setSequencer(Sequencer sequencer) {
		this.sequencer = sequencer;
	}

	@Override
	public WebmetricsHttpClient openHttpClient() {
		// Lazily creates a single HTTP client and returns that same instance on later calls until
		// the control is discarded.
		if (activeHttpClient != null) {
			return activeHttpClient;
		}

		activeHttpClient = new WebmetricsHttpClient(streamManager, headerWriter,
				globalTestContext, testContext, dns);
		activeHttpClient.setMonitoringUnitCounter(monitoringUnitCounter);
		return activeHttpClient;
	}
	
	public WebmetricsConcurrentHttpExecutor createConcurrentHttpExecutor() {
		return createConcurrentHttpExecutor(null);
	}

	/**
	 * The first call builds the executor; later calls only make the existing one mimic the given
	 * browser's connections, where null means no browser name.
	 */
	public WebmetricsConcurrentHttpExecutor createConcurrentHttpExecutor(String browser) {
		if (concurrentHttp == null) {
			concurrentHttp = new WebmetricsConcurrentHttpExecutor(browser);
		} else {
			concurrentHttp.mimicBrowserConnections(browser);
		}
		return concurrentHttp;
	}

	/**
	 * Later calls resize the existing executor's total and per-host limits instead of creating a
	 * new one.
	 */
	public WebmetricsConcurrentHttpExecutor createConcurrentHttpExecutor( int maxTotalConcurrentRequests, int maxConcurrentRequestsPerHost ) {
		if (concurrentHttp == null) {
			concurrentHttp = new WebmetricsConcurrentHttpExecutor(maxTotalConcurrentRequests, maxConcurrentRequestsPerHost);
		} else {
			concurrentHttp.construct(maxTotalConcurrentRequests, maxConcurrentRequestsPerHost);
		}
		return concurrentHttp;
	}

	@Override
	public WebSocket openWebSocket(String url) {
		return openWebSocket(url, null);
	}

	@Override
	public WebSocket openWebSocket(String url, String version) {
		// Reuses the active HTTP client when there is one, or creates it.
		WebmetricsHttpClient httpClient = (WebmetricsHttpClient) getHttpClient();
		if (httpClient == null) {
			httpClient = openHttpClient();
		}

		WebmetricsWebSocket webSocket = WebmetricsWebSocket.newInstance(url, httpClient, version);
		
		// The step and transaction are attached before connect(), so traffic from the handshake is
		// attributed to them.
		if (activeStep != null)  {
			webSocket.setActiveStepIfNotSet(activeStep);
		}
		if (activeTransaction != null) {
			webSocket.setActiveTransactionIfNotSet(activeTransaction);
		}
		webSocket.connect();
		// Tracked so later step and transaction changes reach this socket and cleanup can close
		// it.
		synchronized (activeWebSockets) {
			activeWebSockets.add(webSocket);
		}
		return webSocket.getWebSocketInterface();
	}

	/**
	 * A WebDriver browser takes precedence over the Selenium API; with neither open, null is
	 * returned.
	 */
	public biz.teldeno.wpm.api.SeleniumFlash getFlashControl(String id) {
		if (webDriver != null) {
			return new WebmetricsFlashWebDriver(webDriver, id);
		} else if (seleniumAPI != null) {
			return new WebmetricsFlashSelenium(seleniumAPI, id);
		}
		return null;
	}
	
	@Override
	public DesktopController getDesktopController() throws Exception {
		// Created on first request and closed and dropped in cleanup.
		if (desktopController == null) {
			desktopController = new WebmetricsDesktopController(testContext.display, this);
		}
		return this.desktopController;
	}
	
	@Override
	public String getLocation() {
			return globalTestContext.getLocation();
	}

	@Override
	public TransactionImpl beginTransaction() {
		// Counted even when a transaction is already open, in which case the existing one is
		// returned unchanged.
		beginTransactionCalledByScript++;
		return beginTransactionImpl();
	}
	
	/**
	 * Starts a transaction only when none is active; otherwise it returns the active one, so
	 * repeated calls are harmless.
	 */
	protected TransactionImpl beginTransactionImpl() {
		if (activeTransaction == null) {
			// Pause totals and the monitoring-unit counter are per transaction, so they restart
			// here.
			txPauseTime = 0;
			stepPauseTime = 0;
			monitoringUnitCounter = new MonitoringUnitCounter();
			if (activeBrowser != null) {
				activeBrowser.setMonitoringUnitCounter(monitoringUnitCounter);
			}
			if (activeHttpClient != null) {
				activeHttpClient.setMonitoringUnitCounter(monitoringUnitCounter);
			}

			// The id joins the user number and the count of ended transactions, for example user 3
			// after 7 transactions gives "3-7"; endTransactionImpl increments the count.
			String txId = testContext.userNum+"-"+getTxCount();
			TransactionImpl newTransaction = new TransactionImpl(txId, script);
			newTransaction.setLocation(this.getLocation());
			newTransaction.setSuccess(true);

			newTransaction.setUserNum(testContext.userNum);
			
			if (browserName != null) {
				newTransaction.setBrowser(browserName);
			}
			
			// The transaction is made active before the reporter and listeners are told, so they
			// can read it through getActiveTransaction.
			setActiveTransactionGlobal(newTransaction);
			globalTestContext.getReporter().startTx();
			dispatchTransactionStartedEvent(activeTransaction);
			// The start time is taken after the listeners run, so their work is not part of the
			// transaction's duration.
			activeTransaction.setStart(new Date());
			beginTransactionLine = javaScriptExecutor.getCurrentLine();
		}
		return activeTransaction;
	}

	
	@Override
	public TransactionStepImpl beginStep() {
		beginStepCalledByScript++;
		return beginStepImpl(null, -1);
	}
	
	@Override
	public TransactionStepImpl beginStep(String label) {
		beginStepCalledByScript++;
		return beginStepImpl(label, -1);
	}

	@Override
	public TransactionStepImpl beginStep(String label, long timeoutInMilliseconds) {
		beginStepCalledByScript++;
		return beginStepImpl(label, timeoutInMilliseconds);
	}

	/**
	 * Opens a new step, pausing first if this is not the first step and starting a transaction if
	 * none is active; only one step may be open.
	 */
	public TransactionStepImpl beginStepImpl(String label, long timeoutInMilliseconds) {
		// Throws when a step begun earlier has not ended, naming its label and line; for example
		// beginStep("A") followed by beginStep("B") fails here.
		if(beginSteps != endSteps) {
			String currStep = beginStepLabel == null ? "" : "\"" + beginStepLabel + "\"";
			String nextStep = label == null ? "" : "\"" + label + "\"";
			throw new RuntimeException(String.format("beginStep(%s) at line %d is currently active. Please end it before beginStep(%s)", currStep, beginStepLine, nextStep));
		}
		
		/*
		 * if endStep has been called at least once (meaning this is not the
		 * first step in the test), pause the appropriate amount of time between
		 * steps:
		 */
		if (endStepCalledByScript > 0) {
			// Pause length is uniform between the global bounds; with globalPause(1000, 3000) and
			// nextDouble() giving 0.25, the pause is 1000 + 0.25 × 2000 = 1500 ms.
			Random r = new Random();
			long start = System.currentTimeMillis();
			try {
				long pause = globalPauseMin + (long)(r.nextDouble() * (globalPauseMax - globalPauseMin));
				// includeInTimeActive=true sleeps through activePause, which adds to neither pause
				// total; the txPauseTime addition below counts it as paused time of the
				// transaction only, since it falls between steps.
				pause(pause, true);
				// Only the transaction total grows here; the step total is reset when the new step
				// is created below.
				txPauseTime += pause;
			} catch (InterruptedException e) {
				// On interrupt, only the time actually slept is added before the interrupt is
				// rethrown wrapped in a RuntimeException.
				long end = System.currentTimeMillis();
				txPauseTime += (end - start);

				throw new RuntimeException(e);
			}
		}

		if (activeTransaction == null) {
			beginTransactionImpl();
		}

		// The raw label is kept for error messages; the filtered label, with newline, tab,
		// backslash and pipe each replaced by an underscore, goes into the step.
		beginStepLabel = label;

		// Filter undesirables from the label:
		label = StringUtils.replaceChars(label, "\n\t\\|", "____");

		// The counter is non-null here because a transaction was started above if needed.
		monitoringUnitCounter.incrementSteps();
		if (activeStep != null) {
			// Auto-close an open step.
			endStepImpl();
		}

		TransactionStepImpl newStep = new TransactionStepImpl(new Date(), label);
		newStep.setStepTimeout(timeoutInMilliseconds);
		// Pause time from before the step began does not count against it.
		stepPauseTime = 0;
		setActiveStepGlobal(newStep);
		beginSteps++;
		// Recorded for the messages in beginStepImpl and validateCorrectApiUsage.
		beginStepLine = javaScriptExecutor.getCurrentLine();
		return activeStep;
	}


	@Override
	public void endStep() {
		endStepCalledByScript++;
		endStepImpl();
	}

	/**
	 * Ends the active step if there is one; if its timeout has passed, the script is marked as
	 * timed out first.
	 */
	protected void endStepImpl() {
		if (activeStep != null) {
			if (activeStep.checkStepTimeout()) {
				javaScriptExecutor.timeoutScript();
			}

			// setState returns false when the step cannot move to Ended, and the thread then waits
			// in 50 ms polls until the executor reports it has stopped.
			if (activeStep.setState(TransactionStepImpl.StepState.Ended)) {
				do_endStep();
			} else {
				try {
					while (!this.javaScriptExecutor.isStopped()) {
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag so callers can still see the interrupt.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Finalises the step: keeps any end time already set, stores its pause time, adds it to the
	 * transaction, and tries to capture browser page timings.
	 */
	private void do_endStep() {
		if (activeStep != null) {
			if (activeStep.getEnd() == null) {
				activeStep.setEnd(new Date());
			}
			activeStep.setTimePaused(stepPauseTime);
			activeTransaction.addStep(activeStep);
			stepPauseTime = 0;

			if (webDriver != null && webDriver.isOpen() && !webDriver.wasForcedStop()) {
				try {
					@SuppressWarnings("rawtypes")
					AbstractMap timing = (AbstractMap)webDriver.executeScript( "return performance.timing;" );
					// If the page is not yet loaded, the current "performance.timing" data
					// will show values from the previous page...
					PageTimings timings = new PageTimings(timing);
					// Timings are kept only if navigation began at or after the step start; a
					// ClassCastException or WebDriverException leaves the step without timings.
					if ( timings.getNavigationStart() >= activeStep.getStart().getTime() ) {
						activeStep.setPageTimings(timings);
					}
				} catch (ClassCastException cce) {
				} catch (WebDriverException wde) {
				}
			}

			// Cleared before the browser is told the step ended, so the HTTP client and sockets
			// stop attributing traffic to it.
			setActiveStepGlobal(null);
			if (activeBrowser != null) {
				activeBrowser.endStep();
			}
			endSteps++;
		}
	}
	
	@Override
	public void pause(long pauseTimeInMs, boolean includeInTimeActive) throws InterruptedException {
		if (includeInTimeActive){
			activePause(pauseTimeInMs);
		} else {
			pause(pauseTimeInMs);
		}
	}

	@Override
	public void pause(long pauseTimeInMs) throws InterruptedException  {
		long start = System.currentTimeMillis();
		try {
			Thread.sleep(pauseTimeInMs);
			stepPauseTime += pauseTimeInMs;
			txPauseTime += pauseTimeInMs;
		} catch (InterruptedException e) {
			long end = System.currentTimeMillis();
			stepPauseTime += (end - start);
			txPauseTime += (end - start);
			throw e;
		}
	}
	
	/**
	 * Sleeps without touching the pause totals; an interrupt is swallowed but the thread's
	 * interrupt flag is set again.
	 */
	public void activePause(long pauseTimeInMs) {
		try {
			Thread.sleep(pauseTimeInMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Ends the active transaction, aborting any active HTTP requests.
	 * Use endTransaction(NativeObject) to control whether active requests are aborted.
	 */
	@Override
	public void endTransaction() {
		endTransactionCalledByScript++;
		endTransactionImpl(true, true, true, true);
	}

	@Override
	public void endTransaction(NativeObject params) {
		endTransactionCalledByScript++;
        // Both options default to true when the parameter object lacks them.
        boolean persist = RhinoUtils.bool(params, "persist", true);
		boolean abortActiveRequests = RhinoUtils.bool(params, "abortActiveRequests", true);
		endTransactionImpl(true, persist, abortActiveRequests, true);
	}

	/**
	 * record false ends the transaction without sending the ended event or recording it.
	 */
	public void endTransaction(boolean record) {
		endTransactionCalledByScript++;
		endTransactionImpl(record, true, true, true);
	}
	
	public void endTransaction(boolean record, boolean persist) {
		endTransactionCalledByScript++;
		endTransactionImpl(record, persist, true, true);
	}

	/**
	 * Ends the active transaction: fires the before-abort event, optionally aborts requests,
	 * closes the open step, cancels unfinished objects, and records the result when asked.
	 */
	public void endTransactionImpl(boolean record, boolean persist, boolean abortActiveRequests, boolean renableRequests) {
		Date endTime = new Date();

		if (activeTransaction != null) {
			// Listeners are notified before requests are aborted so they can still see what is in
			// flight.
			this.dispatchBeforeRequestsAbortedEvent(activeTransaction);
		}

		// Requests are aborted even when no transaction is active.
		if ((activeHttpClient != null) && abortActiveRequests) {
			activeHttpClient.abortActiveRequests();
		}

		if (activeTransaction != null) {
			// Incrementing here changes the id of the next transaction, built from getTxCount().
			userState.incrementTxCount();
	
			// Wrap this up:
			endStepImpl();
			activeTransaction.setEnd(endTime);
			activeTransaction.setTimePaused(txPauseTime);
			txPauseTime = 0;
			
			// Mark any objects that were still in progress as cancelled if we're voluntarily ending
			for (TransactionStepImpl step : activeTransaction.getSteps()) {
				for (TransactionStepObject apiObj : step.getObjects()) {
					TransactionStepObjectImpl obj = (TransactionStepObjectImpl)apiObj;
						// An object still carrying the SENTINEL status never completed; it gets an
						// end time, an active time of end minus start (for example 2500 ms for a
						// start 2.5 s earlier), a message and status INFAMOUS_MINUS_998.
						if (obj.getStatusCode() == WPMStatusCodes.SENTINEL) {
							// Mark object as cancelled (which is done by setting "end" to now)
							obj.setEnd(new Date());
							obj.setTimeActive(obj.getEnd().getTime() - obj.getStart().getTime());
							obj.setErrorMessage("Transaction ended");
							obj.setStatusCode(WPMStatusCodes.INFAMOUS_MINUS_998);
							LOG.severe("OBJECT ERROR: %d for %s", obj.getStatusCode(), obj.getUrl());
						}
				}
			}

			// When chill-out mode is on, a failed transaction is followed by a 3-second sleep
			// before it is reported.
			if (!activeTransaction.isSuccess() && this.globalTestContext.isChillout()) {
				try {
					Thread.sleep(3000); // Chillout
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		
			if (record) {
				this.dispatchTransactionEndedEvent(activeTransaction);
			}
			
			LoadTestSettingsImpl loadTestSettingsCopy = new LoadTestSettingsImpl(loadTestSettings);

			// Reporting needs both the caller's record flag and saveResults; the ended event above
			// depends only on record.
			if (record && saveResults) {
				monitoringUnitCounter.setBrowserUsed(browserUsed);

				globalTestContext.getReporter().recordTx(activeTransaction, logBuffer, monitoringUnitCounter,
						testContext.fullMode && activeBrowser != null, testContext.userNum, testContext.display,
						persist, loadTestSettingsCopy);
			}
			
			// The transaction is cleared whether or not it was recorded.
			setActiveTransactionGlobal(null);
			// Requests are enabled again only when they were aborted here and the caller asked;
			// reportError and cleanup pass false for renableRequests.
			if (renableRequests && (activeHttpClient != null)) {
				if (abortActiveRequests) {
					activeHttpClient.enableRequests();
				}
			}
		}
	}
	
    @Override
	public TransactionImpl getActiveTransaction() {
		return this.activeTransaction;
	}

	@Override
	public TransactionStepImpl getActiveStep() {
		return this.activeStep;
	}

	/**
	 * Sets the active step and pushes it to the HTTP client and to each open web socket through
	 * setActiveStepIfNotSet.
	 */
	private void setActiveStepGlobal(TransactionStepImpl newActiveStep) {
		activeStep = newActiveStep;
		if (activeHttpClient != null) {
			activeHttpClient.setActiveStep(newActiveStep);
		}
		synchronized (activeWebSockets) {
			for (WebmetricsWebSocket webSocket : activeWebSockets) {
				webSocket.setActiveStepIfNotSet(newActiveStep);
			}
		}
	}
	
	/**
	 * Same as setActiveStepGlobal but for the transaction; a null value clears it on the HTTP
	 * client too.
	 */
	private void setActiveTransactionGlobal(TransactionImpl newActiveTransaction) {
		activeTransaction = newActiveTransaction;
		if (activeHttpClient != null) {
			activeHttpClient.setActiveTransaction(newActiveTransaction);
		}
		
		synchronized (activeWebSockets) {
			for (WebmetricsWebSocket webSocket : activeWebSockets) {
				webSocket.setActiveTransactionIfNotSet(newActiveTransaction);
			}
		}
	}

	public WebmetricsSelenium getActiveSelenium() {
		return this.seleniumAPI;
	}
	
	public WebmetricsWebDriver getActiveWebDriver() {
		return this.webDriver;
	}

	@Override
	public void closeBrowser() {
		closeBrowser(false);
	}

	/**
	 * Closes the browser and detaches the HTTP client from the proxy, then runs cleanup for the
	 * last browser name before clearing the driver fields.
	 */
	private void closeBrowser(boolean isPostJob) {
		if (activeBrowser != null) {
			activeBrowser.closeBrowser();
			handler.setHttpClient(null);
		}
		
		if (browserName != null) {
			// From cleanup(), every cleanable for the test context is handled; otherwise only this
			// browser's artifacts and Windows artifacts are handled.
			if(isPostJob){
				Cleaner. cleanup(Cleanup.all(testContext)); // in case browser launcher wasn't on a tidy profile
			} else {
				Cleaner. cleanup(testContext,
						Cleanable.fromBrowser(browserName),
						Cleanable.WINDOWS_ARTIFACTS); // in case browser launcher wasn't on a tidy profile
			}
		}


		seleniumAPI = null;
		webDriver = null;
		browserName = null;
	}
	
	/**
	 * Closes every tracked socket and empties the list while holding its lock, so no step or
	 * transaction update runs at the same time.
	 */
	public void closeWebSockets() {
		synchronized (activeWebSockets) {
			for(WebmetricsWebSocket webSocket : activeWebSockets) {
				webSocket.close();
			}
			activeWebSockets.clear();
		}
	}

	public void closeHttpClient() {
		if (activeHttpClient != null) {
			activeHttpClient.shutdown();
		}
	}

	public void reportError(String errMsg, int errLineNumber, ScriptStackElement[] stack) {
		reportError(ErrorType.ScriptException, errMsg, errLineNumber, stack);
	}

	/**
	 * Marks the current or a newly started transaction as failed with the first error only, ends
	 * it without the normal recording, then sends the ended event and records it directly.
	 */
	public void reportError(ErrorType errType, String errMsg, int errLineNumber, ScriptStackElement[] stack) {
		WPMScriptStackElement[] newStack = convertScriptStack(stack);

		// The top frame of the filtered JavaScript stack wins over the given line number.
		if (newStack != null && newStack[0].getLineNumber() != errLineNumber) {
			// Prefer the line number from the JavaScript stack.
			errLineNumber = newStack[0].getLineNumber();
		}

		LOG.warn("ERROR: %s at line %s", errMsg, errLineNumber);
		
		
		// A transaction is started if needed so the error always has one to attach to.
		if (activeTransaction == null) {
			beginTransactionImpl();
		}
		// Kept in a local because endTransactionImpl clears activeTransaction.
		TransactionImpl lastTransaction = activeTransaction;

		if (lastTransaction.getErrorMessage() == null) {
			lastTransaction.setErrorMessage(errMsg);
			lastTransaction.setErrorType(errType);
			lastTransaction.setErrorLineNumber(errLineNumber);
			lastTransaction.setErrorStack(newStack);

			// This is really an error; set it.
			lastTransaction.setSuccess(false);
			
		}
		// record is false so endTransactionImpl does not report; requests are aborted and not
		// enabled again.
		endTransactionImpl(false, true, true, false);
		this.dispatchTransactionEndedEvent(lastTransaction);
		
		LoadTestSettingsImpl loadTestSettingsCopy = new LoadTestSettingsImpl(this.loadTestSettings);

		// Recording here ignores saveResults and always persists; the counter is still the ended
		// transaction's.
		monitoringUnitCounter.setBrowserUsed(browserUsed);
		globalTestContext.getReporter().recordTx(lastTransaction, logBuffer, monitoringUnitCounter,
				testContext.fullMode && activeBrowser != null, testContext.userNum, testContext.display,
				true, loadTestSettingsCopy);
	}

	/**
	 * Converts Rhino frames, keeping a file name only when it ends in ".js" and dropping frames
	 * from files ending in "_api" or "api_shim"; for frames test.js:12 and foo_api:40 only the
	 * first is kept.
	 */
	private WPMScriptStackElement[] convertScriptStack(ScriptStackElement[] mozillaStack) {
		if (mozillaStack == null) {
			return null;
		}

		List<WPMScriptStackElement> stack = new ArrayList<WPMScriptStackElement>();
		for(ScriptStackElement stackElement : mozillaStack) {
			String fileName = null;
			if (stackElement.fileName.endsWith(".js")) {
				fileName = stackElement.fileName;
			}
			
			if (stackElement.fileName.endsWith("_api")
					|| stackElement.fileName.endsWith("api_shim")) {
				continue;
			}
			stack.add(new WPMScriptStackElement(fileName, stackElement.functionName, stackElement.lineNumber));
		}
		
		// Returns null rather than an empty array, so callers keep their own line number.
		if (stack.size() == 0) {
			return null;
		}
		
		return stack.toArray(new WPMScriptStackElement[stack.size()]);
	}
	
	
	/**
	 * Ends and records any open transaction, then tears down sockets, browser, HTTP client,
	 * modules, proxy buffers and desktop controller, even if ending the transaction throws.
	 */
	public void cleanup() {
		try {
			endTransactionImpl(true, true, true, false);

		} finally {
			// Listeners get this event before anything is shut down.
			dispatchBeforeEnvironmentCleanupEvent();
			try {
				closeWebSockets();
			} catch (Exception e) { 
				LOG.severe("Problem shutting down web sockets", e);
			}
			
			try {
				// true selects the full post-job cleanup in closeBrowser.
				this.closeBrowser(true);
			} catch (Exception e) {
				LOG.severe("Problem shutting down browser: %s", e, e.getMessage());
			}
			
			try {
				closeHttpClient();
			} catch (Exception e) { 
				LOG.severe("Problem shutting down HTTP client", e);
			}

			// Shut down any modules the test script used.
			synchronized(modules) {
			for(WebmetricsModule module : modules.values()) {
				LOG.info("Shutting down " + module.getClass().getSimpleName());
				module.shutdown();
			}
			modules.clear();
			}
			
			if (handler != null) {
				handler.resetListenerBuffers();
			}
			
			if (desktopController != null) {
				LOG.info("Closing desktop controller");
				desktopController.close();
				desktopController = null;
			}
		}
	}

	/**
	 * Integer division by 1000 truncates; 1,500,000 bps sets 1500 kbps each way and 999 bps sets
	 * 0.
	 */
	public void setSimulatedBps(int simulatedBitsPerSecond) {
		// This is a convenience method for simultaneously setting
		// both upstream and downstream kbps
		setDownstreamKbps(simulatedBitsPerSecond / 1000L);
		setUpstreamKbps(simulatedBitsPerSecond / 1000L);
	}

	@Override
	public void setDownstreamKbps(long downstreamKbps) {
		// The first speed or latency setting switches to per-socket limiting unless a mode was
		// chosen earlier.
		useLegacyBandwidthLimitingIfNecessary();
		this.streamManager.setDownstreamKbps(downstreamKbps);
	}

	@Override
	public void setUpstreamKbps(long upstreamKbps) {
		useLegacyBandwidthLimitingIfNecessary();
		this.streamManager.setUpstreamKbps(upstreamKbps);
	}

	@Override
	public void setLatency(long latency) {
		useLegacyBandwidthLimitingIfNecessary();
		this.streamManager.setLatency(latency);
	}

	private void useLegacyBandwidthLimitingIfNecessary() {
		if (!bBandwidthModeSet) {
			this.streamManager.setBandwidthLimitMode(StreamManager.BandwidthLimitMode.OnPerSocket);
			bBandwidthModeSet = true;
		}
	}

	@Override
	public void setBandwidthLimitMode(String mode) {
		// Mode names are matched ignoring case, with "legacy" as another name for per-socket; an
		// unknown name throws before the flag is set.
		if (mode.equalsIgnoreCase("off")) {
			this.streamManager.setBandwidthLimitMode(StreamManager.BandwidthLimitMode.Off);
		} else if (mode.equalsIgnoreCase("on")) {
			this.streamManager.setBandwidthLimitMode(StreamManager.BandwidthLimitMode.On);
		} else if (mode.equalsIgnoreCase("legacy") || mode.equalsIgnoreCase("perSocket")) {
			this.streamManager.setBandwidthLimitMode(StreamManager.BandwidthLimitMode.OnPerSocket);
		} else {
			throw new IllegalArgumentException("Unknown BandwidthLimitMode ('" + mode + "'), valid options are 'on', 'off' and 'perSocket'");
		}
		
		bBandwidthModeSet = true;
	}
	

	@Override
	public int getUserNum() {
		return testContext.userNum;
	}
	
	@Override
	public int getTxCount() {
		return userState.getTxCount();
	}
	
	//Could cache this!
	@Override
	public String filePath(String name) {
		return downloader.getFilePath(script, name);
	}
	
	@Override
	public void log(String log) {
		// Messages are dropped when no log buffer has been set.
		if (this.logBuffer != null) {
			logBuffer.log(log);
		}
	}

	@Override
	public boolean isValidation() {
		return globalTestContext.isValidation();
	}
	
	@Override
	public boolean isScriptValidator() {
		return globalTestContext.isScriptValidator();
	}

	public void setLogBuffer(LogBuffer logBuffer) {
		this.logBuffer = logBuffer;
	}

	/**
	 * The name is resolved through the script loader, and the file must exist before the global
	 * context parses it.
	 */
	@Override
	public CSVTable getCSV(String name) {
		try {
			String path = filePath(name);
			if (path != null && new File(path).exists()) {
				return globalTestContext.getCSV(path);
			} else {
				throw new RuntimeException("Problem fetching CSV file");
			}
		} catch (IOException e) {
			// IOException messages have the agent directory replaced by %AGENTDIR%.
			throw new RuntimeException(e.getMessage().replaceAll("(?i)" + agentPath, "%AGENTDIR%"));
		}
	}

	@Override
	public CSVTable fileToCSV(DataFile dataFile) {
		// Only the file's name is used, so it is resolved again through filePath.
		return getCSV(((DataFileImpl) dataFile).getFile().getName());
	}
	
	public CSVTable getCSVSingleColumn(String name) {
		try {
			// Unlike getCSV, the path is not checked for existence before it is passed on.
			return globalTestContext.getCSVSingleColumn(filePath(name));
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage().replaceAll("(?i)" + agentPath, "%AGENTDIR%"));
		}
	}

	public CSVTable fileToCSVSingleColumn(DataFile dataFile) {
		return getCSVSingleColumn(((DataFileImpl) dataFile).getFile().getName());
	}

	/**
	 * The data file is closed before it is returned, and a null from the test context is returned
	 * as null; any exception becomes a generic RuntimeException.
	 */
	@Override
	public DataFile datafile(String name) {
		try {
			DataFile f = testContext.getDataFile(name);
			if (f != null) {
				f.close();
			}
			return f;
		} catch (Exception e) {
			throw new RuntimeException("Problem fetching file");
		}
	}

	@Deprecated
	public DataFile getFile(String name) {
		log("getFile() will be deprecated soon. Please change to using datafile()");
		return this.datafile(name);
	}

	/**
	 * Turns a stop or timeout into an error type and message, marks the transaction as stopped
	 * and, for a timeout, timed out, then reports it through reportError.
	 */
	public void stoppage(Throwable cause, TimeoutType timeoutType, boolean stopped, int lineNumber) {
		ErrorType errorType;
		String msg;
		if (timeoutType == TimeoutType.ScriptTimeout) {
			errorType = ErrorType.ScriptTimeout;
			msg = "Script took too long and reached timeout limit";
		}
		else if (timeoutType == TimeoutType.StepTimeout) {
			errorType = ErrorType.StepTimeout;
			String stepLabel = null;
			int stepId = 0;
			long stepTimeout = 0;
			if (activeTransaction != null) {
				// The running step is not yet in the transaction, so its number is the count plus
				// one; with two finished steps and label "Login" at 5000 ms, the message is "Step
				// 3 'Login' timed out after 5000 milliseconds" unless the step has a non-zero id.
				stepId = activeTransaction.getStepCount() + 1;
			}
			if (activeStep != null) {
				stepLabel = activeStep.getLabel();
				stepTimeout = activeStep.getStepTimeout();
				if (activeStep.getId() != 0) {
					stepId = activeStep.getId();
				}
			}
			// A cause whose message starts with "Connection refused" is reported with that message
			// instead of the step timeout text. A cause with a null message gets the step timeout text.
			if ( cause.getMessage() != null && cause.getMessage().startsWith( "Connection refused" ) ) {
				msg = cause.getMessage();
			} else {
				String stepString;
				if (TextUtils.stringSet(stepLabel)) {
					stepString = String.format("%d '%s'", stepId, stepLabel);
				} else {
					stepString = String.format("%d", stepId);
				}
				msg = String.format("Step %s timed out after %d milliseconds", stepString, stepTimeout);
			}
		}
		else if (timeoutType == TimeoutType.UserScriptTimeout) {
			errorType = ErrorType.UserScriptTimeout;
			msg = String.format("User started timeout limit of %d ms has been reached", userTimeoutInMs);
		}
		else if (stopped) {
			errorType = ErrorType.ScriptStopped;
			msg = "Stop requested";
		} else {
			errorType = ErrorType.ScriptException;
			msg = cause.getMessage();
		}

		// Ensures there is a transaction to flag.
		if (activeTransaction == null) {
			beginTransactionImpl();
		}

		if (activeTransaction != null) {
			activeTransaction.setStopped(true);
			if (timeoutType != TimeoutType.None) {
				activeTransaction.setTimedOut(true);
			}
		}

		// Only Rhino exceptions carry a script stack; other causes are reported without one.
		ScriptStackElement[] stack = null;
		if (cause instanceof JavaScriptException) {
			stack = ((JavaScriptException) cause).getScriptStack();
		} else if (cause instanceof RhinoException) {
			stack = ((RhinoException) cause).getScriptStack();
		}

		this.reportError(errorType, msg, lineNumber, stack);
	}

	/**
	 * Sets the stopped flag seen by the wait loops and shuts down the browser, HTTP client, DNS
	 * and modules; it does not end the transaction.
	 */
	public void forceStop() {
		this.stopped = true;
		if (this.activeBrowser != null) {
			this.activeBrowser.forceStop();
		}
		if (this.activeHttpClient != null) {
			this.activeHttpClient.shutdown();
		}
		if (this.dns != null) {
			this.dns.forceStop();
		}
		
		synchronized(modules) {
			for(WebmetricsModule module : modules.values()) {
				module.forceStop();
			}
		}
	}

	@Override
	public String[] findRegexMatches(String content, String regex) {
		// Null content gives an empty array; each match contributes its first capture group, so
		// for "a=1;a=2" and "a=(\d)" the result is ["1", "2"].
		if (content == null) return new String[0];
		List<String> matches = new ArrayList<String>();
		// Matcher.group(1) throws IndexOutOfBoundsException if the regex has no capturing group.
		Matcher matcher = globalTestContext.getPattern(regex).matcher(content);
		while (matcher.find()) {
			matches.add(matcher.group(1));
		}
		return matches.toArray(new String[matches.size()]);
	}

	@Override
	public void startTimeoutTimer(long timeoutInMs) throws Exception {
		// Values below 1 throw; while a timer is running, later calls are ignored, so the first
		// timeout stays in force.
		if(timeoutInMs >= 1) {
			if(this.userTimeoutInMs != -1) {
				// It's already set. They can't reset it!
			} else {
				this.userTimeoutInMs = timeoutInMs;
				this.userTimeoutStart = System.currentTimeMillis();  // This is the start
			}
		} else {
			throw new WebmetricsScriptException("Invalid timeout provided to timer.");
		}
	}

	@Override
	public void stopTimeoutTimer() {
		// Resets both fields to -1 only if a timer was running.
		if(this.userTimeoutInMs < 1) {
			// They haven't started it, so don't bother.
		} else {
			this.userTimeoutStart = -1;
			this.userTimeoutInMs = -1;
		}
	}

	public boolean isTimeoutTimerExceeded() {
		if(this.userTimeoutInMs < 1 ) {
			// They haven't set it, so don't bother
			return false;
		} else {			
			// Strictly greater: a 5000 ms timer reports exceeded from 5001 ms after its start.
			return (userTimeoutInMs < (System.currentTimeMillis() - userTimeoutStart));
		}
	}

	// Begin a timing for a given name
	@Override
	public void time(String name) {
		// Repeating a running name keeps its original start time.
		if(timeMap.containsKey(name)){
			//just leave the existing timer running
		} else {
			if((timeMap.size()) >= MAX_TIME_MAP_SIZE) {
				throw new WebmetricsScriptException("Cannot have more than " + MAX_TIME_MAP_SIZE + " timings started");
			}
			timeMap.put(name, System.currentTimeMillis());
		}
	}

	// End this timing
	@Override
	public long timeEnd(String name) {
		// Logs "name: N ms" to the script log, removes the timer and returns N; an unknown name
		// returns -1 and logs nothing.
		if(timeMap.containsKey(name)){
			long diff = System.currentTimeMillis() - timeMap.get(name);
			log(String.format("%s: %d ms", name, diff));
			timeMap.remove(name);
			return diff;
		} else {
			return -1;
		}
	}

	@Override
	public void waitForNetworkTrafficToStop(long quietPeriodInMs, long timeoutInMs) {
		long start = System.currentTimeMillis();
		boolean result = ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
			public boolean checkCondition(long elapsedTimeInMs) {
				if (stopped) {
					throw new StoppedExecutionException("Script stopped while waiting for network traffic to stop");
				}
				
				if (System.currentTimeMillis() - start < quietPeriodInMs) {
					return false;
				}
				
				if (activeHttpClient != null) {
					if (activeHttpClient.isNetworkActive()) {
						return false;
					}
					
					Date lastCompleted = activeHttpClient.getLastNetworkActivity();
					if (lastCompleted == null) {
						// No network traffic ever...
						return true;
					}
					
					return (System.currentTimeMillis() - lastCompleted.getTime()) >= quietPeriodInMs;
				}
				
				return true;
			}
		}, TimeUnit.MILLISECONDS, timeoutInMs);
		long end = System.currentTimeMillis();
		long time = end - start;
		// Success adds at most the quiet period to both pause totals; a quiet period of 2000 ms
		// and a 3500 ms wait add 2000 ms.
		if (result) {
			stepPauseTime += Math.min(quietPeriodInMs, time);
			txPauseTime += Math.min(quietPeriodInMs, time);
		}
		if (!result) {
			throw new RuntimeException("Timed out after " + timeoutInMs + " ms while waiting for network traffic to stop");
		}
	}
	
	/**
	 * The cast applies to timeout before doubling, so 30000 sets both HTTP client timeouts to
	 * 60000 ms.
	 */
	public void adjustBrowserTimeout(long timeout) {
		activeHttpClient.setConnectionTimeout(((int) timeout * 2));
		activeHttpClient.setSocketOperationTimeout(((int) timeout * 2));
	}

	
	public LockingChainingWriter getHeaderWriter() {
		return headerWriter;
	}
	
	/**
	 * Also passed to an existing HTTP client; a client created later gets it through
	 * openHttpClient.
	 */
	public void setHeaderWriter(LockingChainingWriter headerWriter) {
		this.headerWriter = headerWriter;
		if (activeHttpClient != null) {
			activeHttpClient.setHeaderWriter(headerWriter);
		}
	}

	public boolean isFullMode() {
		return this.testContext.fullMode;
	}

	/**
	 * Marks the stop as expected and records whether results should still be saved before stopping
	 * the executor.
	 */
	public void stopScript(boolean saveResults) {
		this.saveResults = saveResults;
		stopExpected();
		javaScriptExecutor.stop(true);
	}

	public Object commonJS(NativeObject o, String scriptName, String scriptContent) throws IOException {
		return javaScriptExecutor.importCommonJS(o, scriptName, scriptContent);
	}

    @Override
    public boolean waitFor(NativeFunction callback, long timeoutInMs) {
        // The callback is polled every 100 ms with the elapsed milliseconds; a Boolean result is
        // used as is, and any other non-null result counts as true.
        if (callback == null) {
            throw new RuntimeException("Must provide a callback");
        }
        return ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
            public boolean checkCondition(long elapsedTimeInMs) {
                if (stopped) {
                    throw new StoppedExecutionException("Script stopped while waiting for condition");
                }

                Context globalCtx = ContextFactory.getGlobal().enterContext();
                Object callbackRes = callback.call(globalCtx, new ImporterTopLevel(globalCtx), callback.getParentScope(), new Object[]{elapsedTimeInMs});
                if (callbackRes instanceof Boolean) {
                    return (Boolean)callbackRes;
                }
                return callbackRes != null;
            }
        }, TimeUnit.MILLISECONDS, timeoutInMs, TimeUnit.MILLISECONDS, 100L);
    }

    @Override
    public void assertTrue(boolean assertion) {
        // Throws a script exception when the condition is false.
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

    @Override
    public void assertFalse(boolean assertion) {
        if (assertion) {
            throw new WebmetricsScriptException("assertFalse() failed!");
        }
    }

    @Override
    public void assertFalse(boolean assertion, String message) {
        // The message is appended after the fixed prefix.
        if (assertion) {
            throw new WebmetricsScriptException("assertFalse() failed! " + message);
        }
    }

    @Override
    public void fail() {
        // Always throws, failing the script.
        throw new WebmetricsScriptException("script failed!");
    }

    @Override
    public void fail(String message) {
        throw new WebmetricsScriptException("script failed! " + message);
    }

    	@Override
	public TransactionImpl beginTransaction(NativeFunction transactionFunction) {
		return beginTransaction(transactionFunction, null);
	}

    	@Override
	public TransactionImpl beginTransaction(NativeFunction transactionFunction, NativeObject params) {
		if (transactionFunction == null) {
			throw new RuntimeException("Must provide a function");
		}

		if (stopped) {
			throw new StoppedExecutionException("Script stopped while waiting for condition");
		}

		TransactionImpl transaction = beginTransaction();

		Context globalCtx = ContextFactory.getGlobal().enterContext();
	    transactionFunction.call(globalCtx, new ImporterTopLevel(globalCtx), transactionFunction.getParentScope(), new Object[]{transaction});
		endTransaction(params);

		return transaction;
	}

	@Override
    public TransactionStepImpl beginStep(NativeFunction stepFunction) {
		return beginStep(null, -1, stepFunction);
	}

	@Override
    public TransactionStepImpl beginStep(String stepLabel, NativeFunction stepFunction) {
		return beginStep(stepLabel, -1, stepFunction);
	}

	@Override
    public TransactionStepImpl beginStep(String stepLabel, int timeout, NativeFunction stepFunction) {
	    if (stepFunction == null) {
			throw new RuntimeException("Must provide a function");
		}

		if (stopped) {
			throw new StoppedExecutionException("Script stopped while waiting for condition");
		}

		TransactionStepImpl step = beginStep(stepLabel, timeout);

		Context globalCtx = ContextFactory.getGlobal().enterContext();
	    stepFunction.call(globalCtx, new ImporterTopLevel(globalCtx), stepFunction.getParentScope(), new Object[]{step});
		endStep();

		return step;
	}

    @Override
	public void assertThrown(NativeFunction callback) {
        assertThrown(null, callback);
    }

    @Override
	public void assertThrown(String exceptionMessage, NativeFunction callback) {
        if (callback == null) {
            throw new RuntimeException("Must provide a function");
        }

		if (stopped) {
			throw new StoppedExecutionException("Script stopped while waiting for condition");
		}

		Context globalCtx = ContextFactory.getGlobal().enterContext();
        try {
            callback.call(globalCtx, new ImporterTopLevel(globalCtx), callback.getParentScope(), new Object[0]);
        } catch (Throwable e) {
            if (exceptionMessage != null && !e.getMessage().contains(exceptionMessage)) {
                throw new WebmetricsScriptException(String.format("Exception message '%s' does not contain '%s'", e.getMessage(), exceptionMessage));
            }
            return;
        }
        // Reached only when the callback returned normally.
        throw new WebmetricsScriptException("No exception was thrown when running callback");
	}

    @Override
	public void assertEquals(Object expected, Object actual) {
        if (expected == null && actual == null) {
            return;
        }
        if (expected != null && expected.equals(actual)) {
            return;
        }
        throw new WebmetricsScriptException(String.format("assertEquals() failed! Expected '%s' but was '%s'.", expected, actual));
    }

    @Override
	public void assertEquals(Object expected, Object actual, String message) {
        if (expected == null && actual == null) {
            return;
        }
        if (expected != null && expected.equals(actual)) {
            return;
        }
        throw new WebmetricsScriptException(message);
    }

    @Override
	public void assertNotEquals(Object expected, Object actual) {
        if (expected == null && actual != null) {
            return;
        }
        if (expected != null && !expected.equals(actual)) {
            return;
        }
        throw new WebmetricsScriptException("assertNotEquals() failed! Both objects are equal!");
    }

    @Override
	public void assertNotEquals(Object expected, Object actual, String message) {
        if (expected == null && actual != null) {
            return;
        }
        if (expected != null && !expected.equals(actual)) {
            return;
        }
        throw new WebmetricsScriptException(message);
    }


	/**
	 * Reads /js/modules/<name>.js from the classpath; any failure, including a missing resource,
	 * gives an empty string.
	 */
	public String getModuleSource(String moduleName) {
		try {
				return IOUtils.readFully(getClass().getResourceAsStream("/js/modules/" + moduleName + ".js"));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the cached module's JavaScript API, creating and caching the module on first use;
	 * "dns" is served from the dns field, and an unknown name gives null.
	 */
	public Object getModuleObject(String moduleName) {
		synchronized(modules) {
			WebmetricsModule module = null;
			if (modules.containsKey(moduleName)) {
				module = modules.get(moduleName);
				return module.getJavaScriptApi();
			}
			
			module = getModuleObjectInternal(moduleName);
			if (module != null) {
				modules.put(moduleName, module);
				return module.getJavaScriptApi();
			}
		}
	  
		if (moduleName.equals("dns")) {
			return dns.getJavaScriptApi();
		}
		return null;
	}

	/**
	 * Four module names are recognised; any other returns null.
	 */
	WebmetricsModule getModuleObjectInternal(String module) {
		if (module.equals("net")) {
			return new WebmetricsNetModule(dns, this, testContext);
		} else if (module.equals("ftp")) {
			return new WebmetricsFtpModule(dns, this, testContext);
		} else if (module.equals("webbot")) {
			return new WebmetricsWebBotModule(this, testContext);
		} else if (module.equals("sntp")) {
		    return new WebmetricsSntpModule(dns, this, testContext);
		}
		return null;
	}
	
	protected WebmetricsProxyHandler getWebmetricsProxyHandler() {
		return handler;
	}

	public HttpClient getHttpClient() {
		return activeHttpClient;
	}
	
	@Override
	public LoadTestSettings loadTestSettings() {
		// Both accessors return the same live settings object.
		return loadTestSettings;
	}
	
	public LoadTestSettingsImpl getLoadTestSettings() {
		return loadTestSettings;
	}

	/**
	 * Builds window placement JavaScript; for example position 0,0 and size 1024x768 give
	 * "window.moveTo(0,0); window.resizeTo(1024,768); window.focus();".
	 */
	private String getSeleneseSetupJavaScript() {
		// Position, resize and focus the browser window.
		return String.format( "window.moveTo(%d,%d); window.resizeTo(%d,%d); window.focus();", 
		                      AgentSettings.browserX(), AgentSettings.browserY(),
		                      AgentSettings.browserWidth(), AgentSettings.browserHeight() );
	}


	protected String getBrowserName() {
		return this.browserName;
	}
	
	/**
	 * Appends each listener; a listener registered twice is called twice.
	 */
	public void registerTransactionLifecycleEventListeners(Collection<TransactionLifecycleEventListener>newTransactionLifecycleEventListeners) {
		for (TransactionLifecycleEventListener transactionLifecycleEventListener : newTransactionLifecycleEventListeners) {
			transactionLifecycleEventListeners.add(transactionLifecycleEventListener);
		}
	}
	
	/**
	 * Sent when a transaction begins, and again when a browser opens while a transaction is
	 * active.
	 */
	private void dispatchTransactionStartedEvent(TransactionImpl tx) {
		for (TransactionLifecycleEventListener transactionLifecycleEventListener : transactionLifecycleEventListeners) {
			try {
				transactionLifecycleEventListener.transactionStarted(this, tx);
			} catch (Exception e) {
				LOG.warn("Failed to dispatch 'transaction started' event", e);
			}
		}
	}
	
	private void dispatchTransactionEndedEvent(TransactionImpl tx) {
		for (TransactionLifecycleEventListener transactionLifecycleEventListener : transactionLifecycleEventListeners) {
			try {
				transactionLifecycleEventListener.transactionEnded(this, tx);
			} catch (Exception e) {
				LOG.warn("Failed to dispatch 'transaction ended' event", e);
			}
		}
	}
	
	/**
	 * Fired before active HTTP requests are aborted at transaction end.
	 */
	private void dispatchBeforeRequestsAbortedEvent(TransactionImpl tx) {
		for (TransactionLifecycleEventListener transactionLifecycleEventListener : transactionLifecycleEventListeners) {
			try {
				transactionLifecycleEventListener.beforeHttpRequestsAborted(this, tx);
			} catch (Exception e) {
				LOG.warn("Failed to dispatch 'before requests aborted' event", e);
			}
		}
	}
	
	private void dispatchBeforeEnvironmentCleanupEvent() {
		for (TransactionLifecycleEventListener transactionLifecycleEventListener : transactionLifecycleEventListeners) {
			try {
				transactionLifecycleEventListener.beforeEnvironmentCleanup(this);
			} catch (Exception e) {
				LOG.warn("Failed to dispatch 'before environment cleanup' event", e);
			}
		}
	}
		
	/**
	 * Runs the same browser-specific cleanup as closeBrowser without closing the driver or
	 * clearing fields.
	 */
	public void forceKillBrowser() {
		if (browserName != null) {
			Cleaner. cleanup(testContext,
					Cleanable.fromBrowser(browserName),
					Cleanable.WINDOWS_ARTIFACTS); // in case browser launcher wasn't on a tidy profile		
		}
	}

	public int getBeginTransactionCalledByScript() {
		return beginTransactionCalledByScript;
	}
	public int getEndTransactionCalledByScript() {
		return endTransactionCalledByScript;
	}
	public int getBeginStepCalledByScript() {
		return beginStepCalledByScript;
	}
	public int getEndStepCalledByScript() {
		return endStepCalledByScript;
	}

	/**
	 * Checks the call counters in order and throws on the first problem; two beginTransaction
	 * calls with one endTransaction report the line of the last real transaction start.
	 */
	public void validateCorrectApiUsage() {
		if(getBeginTransactionCalledByScript() == 0) throw new ScriptValidationException("beginTransaction() never called");
		if(getEndTransactionCalledByScript() == 0) throw new ScriptValidationException("endTransaction() never called");
		if(getEndTransactionCalledByScript() != getBeginTransactionCalledByScript()) throw new ScriptValidationException(String.format("beginTransaction() at line %d has no matching endTransaction() call", beginTransactionLine));
		if(getBeginStepCalledByScript() == 0) throw new ScriptValidationException("beginStep() never called");
		if(getEndStepCalledByScript() == 0) throw new ScriptValidationException("endStep() never called");
		if(getBeginStepCalledByScript() != getEndStepCalledByScript()) {
			String currStep = beginStepLabel == null ? "" : "\"" + beginStepLabel + "\"";
			throw new ScriptValidationException(String.format("beginStep(%s) at line %d has no matching endStep() call", currStep, beginStepLine));
		}
	}
	
	/**
	 * True only if a browser was used and the current driver's underlying remote driver is a
	 * PhantomJSDriver.
	 */
	public boolean isPhantomJSBrowser(){
		if(browserUsed && (this.getActiveWebDriver() != null)){
			RemoteWebDriver driver = this.getActiveWebDriver()._getRemoteWebDriver();
			return (driver instanceof PhantomJSDriver);
		} else {
			return false;
		}
	}
	
	public boolean isDesktopVisibleBrowser(){
		// Any browser that was used and is not PhantomJS counts as visible on the desktop.
		return browserUsed && ! isPhantomJSBrowser();
	}

	@Override
	public void globalPause(long pauseTimeInMs) {
		// A negative value is first reported as an error, which ends the transaction as failed,
		// and then thrown; equal bounds make every step pause the same length.
		if (pauseTimeInMs < 0) {
			reportError("Pause duration should be non negative", 1, null);
			throw new WebmetricsScriptException(String.format("Pause duration should be non negative"));
		}
		this.globalPauseMin = pauseTimeInMs;
		this.globalPauseMax = pauseTimeInMs;
	}

	@Override
	public void globalPause(long min, long max) {
		// Only max below min is rejected, reported and thrown; otherwise the bounds are stored for
		// beginStepImpl.
		if ((max - min) < 0) {
			reportError("Maximum pause duration should be greater than Minimum pause duration, and both should be non negative", 1, null);
			throw new WebmetricsScriptException(String.format("Maximum pause duration should be greater than Minimum pause duration, and both should be non negative"));
		}
		this.globalPauseMin = min;
		this.globalPauseMax = max;
	}

	/**
	 * @return Returns the implementation version according to the agent JAR manifest.  
	 * Can return the empty string (but not null) if the JAR does not contain manifest file entries
	 * (while running inside the IDE, for example).
	 */
	@Override
	public String getVersion() {
		String version = getClass().getPackage().getImplementationVersion();
		if (version == null) {
			version = "";
		}
		return version;
	}

	@Override
	public void forEach(Object o, NativeFunction function) {
		// Null does nothing; a List gives one call per element, a Map one call per entry with key
		// and value, and an array one call per element.
		if (o == null) {
			return;
		}
		Context globalCtx = ContextFactory.getGlobal().enterContext();
		ImporterTopLevel level  = new ImporterTopLevel(globalCtx);
	    Scriptable scope = function.getParentScope();
	    if (o instanceof List) {
	    	for(Object e: (List<?>) o) {
	    		function.call(globalCtx, level, scope, new Object[] {e});
	    	}
	    	return;
	    } else if (o instanceof Map) {
	    	for(Object entryObject: ((Map<?,?>)o).entrySet()) {
	    		Map.Entry<?,?> entry = (Map.Entry<?, ?>) entryObject;
	    		function.call(globalCtx, level, scope, new Object[] {entry.getKey(), entry.getValue()});
	    	}
	    	return;
	    } else if (o.getClass().isArray()) {
	    	int len = Array.getLength(o);
	    	Class<?> cls = o.getClass();
	    	for (int i = 0; i < len; i++)
	    		function.call(globalCtx, level, scope, new Object[] {forEachGet(cls, o, i)});
	    	return;
	    }
	    
	    // Any other type is rejected.
	    throw new WebmetricsScriptException("invalid data type");
	}
	
	/**
	 * Reads one element and boxes it for the call; each primitive array type has its own branch,
	 * and anything else is treated as Object[].
	 */
	private Object forEachGet(Class<?> cls, Object array, int index) {
		if (int[].class == cls) {
			return ((int[])array)[index];
		} else if (float[].class == cls) {
			return ((float[])array)[index];
		} else if (boolean[].class == cls) {
			return ((boolean[])array)[index];
		} else if (char[].class == cls) {
			return ((char[])array)[index];
		} else if (double[].class == cls) {
			return ((double[])array)[index];
		} else if (long[].class == cls) {
			return ((long[])array)[index];
		} else if (short[].class == cls) {
			return ((short[])array)[index];
		} else if (byte[].class == cls) {
			return ((byte[])array)[index];
		} else {
			return ((Object[])array)[index];
		}
	}
}
