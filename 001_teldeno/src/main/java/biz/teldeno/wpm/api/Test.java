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

	File getFile(String location);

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
}
