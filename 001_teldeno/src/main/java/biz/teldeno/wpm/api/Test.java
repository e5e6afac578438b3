package biz.teldeno.wpm.api;

import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

/**
 * The script's entry point to the test run: it opens browsers, HTTP clients and sockets, and
 * manages transactions and steps.
 */
public interface Test {

	WebDriver openBrowser();

	HttpClient openHttpClient();

	WebSocket openWebSocket(String location);

	DesktopController getDesktopController() throws Exception;

	String getLocation();

    Transaction beginTransaction();

	TransactionStep beginStep();

	TransactionStep beginStep(String name);

	/**
	 * The step timeout is given as a long; the unit is not stated in the interface.
	 */
	TransactionStep beginStep(String name, long timeout);

	void endStep();

	void pause(long millis) throws InterruptedException;

	/**
	 * Pauses for the given number of milliseconds; pause can be interrupted and then throws
	 * InterruptedException.
	 */
	void pause(long millis, boolean graceful) throws InterruptedException;

	void endTransaction();

	void endTransaction(NativeObject txOverrides);

	Transaction getActiveTransaction();

	TransactionStep getActiveStep();

	void closeBrowser();

	void setSimulatedBps(int bytesPerSec);
	
	/**
	 * Despite the names, the parameters of the Kbps setters are called bps.
	 */
	void setDownstreamKbps(long bps);
	
	void setUpstreamKbps(long bps);
	
	void setLatency(long latency);

	/**
	 * Returns a unique userNum, which starts at 1 and increments for each new user.
	 * After existing users finish, their userNum will be reused.
	 *
	 * @return thread number
	 */
	int getUserNum();

	/**
	 * Returns the transaction number for the current user.
	 * Starts at 1 and increments for each transaction the user performs
	 *
	 * @return transaction number for the current user
	 */
	int getTxCount();

	/**
	 * Return the executing TestCase directory path given the filename
	 * @param filename
	 */
	String filePath(String filename);

	void log(String text);

	/**
	 * Reports whether the run is a validation run.
	 */
	boolean isValidation();

	void stopExpected();

	void quickStop();

	/**
	 *
	 * @param filename
	 * @return null or {@link CSVTable}
	 */
	CSVTable getCSV(String filename);

	DataFile getFile(String location);

	void waitForNetworkTrafficToStop(long concurrencyCount, long timeout);

	String[] findRegexMatches(String regex, String lookFor);

	/**
	 * condition is a script function that waitFor checks repeatedly; the boolean result reports
	 * whether it held before the timeout.
	 */
	boolean waitFor(NativeFunction condition, long timeout);

	void assertTrue(boolean trueCondition, String errorMessage);

    void assertTrue(boolean b);

    void assertEquals(Object expected, Object actual);

    void assertNotEquals(Object expected, Object actual);

    void assertEquals(Object expected, Object actual, String message);

    void assertNotEquals(Object expected, Object actual, String message);

    void assertFalse(boolean b);

    void assertFalse(boolean b, String message);

    void assertThrown(NativeFunction callback);

    void assertThrown(String exceptionMessage, NativeFunction callback);

    void fail();

    void fail(String message);

	WebSocket openWebSocket(String location, String version);

	boolean isScriptValidator();

	boolean isLoadTesting();

	/**
	 * The next number of a sequence shared by the users of a load test (0 outside one).
	 */
	long nextSequence(String sequenceName);

	LoadTestSettings loadTestSettings();

	String getVersion();

	/**
	 * Loads the data file name + ".js" and makes what it evaluates to a global called name.
	 */
	void include(String name);

	DataFile datafile(String name);

	CSVTable fileToCSV(DataFile dataFile);

	/**
	 * The function forms run the function with the new transaction or step and end it when the
	 * function returns.
	 */
	Transaction beginTransaction(NativeFunction transactionFunction);

	Transaction beginTransaction(NativeFunction transactionFunction, NativeObject txOverrides);

	TransactionStep beginStep(NativeFunction stepFunction);

	TransactionStep beginStep(String name, NativeFunction stepFunction);

	TransactionStep beginStep(String name, int timeout, NativeFunction stepFunction);

	/**
	 * The pause made before every step after the first, fixed or picked between min and max.
	 */
	void globalPause(long millis);

	void globalPause(long min, long max);

	void setBandwidthLimitMode(String mode);

	void startTimeoutTimer(long timeoutInMs) throws Exception;

	void stopTimeoutTimer();

	void time(String name);

	long timeEnd(String name);

	void forEach(Object collection, NativeFunction function);
}
