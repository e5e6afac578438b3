package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.TransactionReporter;
import biz.teldeno.wpm.api.CSVTable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.xbill.DNS.Cache;

/**
 * Run-wide settings and shared state for every script executor of this process: where results go,
 * what kind of run this is, what the HTTP client keeps in memory, and the caches the scripts share
 * (DNS answers, CSV tables, compiled patterns).
 */
public class GlobalTestContext {

	private final TransactionReporter reporter;
	private String location;
	private boolean scriptValidator;
	private boolean checkTimeout;
	private boolean loadTesting;
	private boolean chillout;
	private boolean cleanupSslAfterEachTest;
	private boolean captureHeadersInMemory;
	private boolean captureRequestContentsInMemory;
	private boolean captureFullContentInMemory;

	/**
	 * One DNS cache for every script of the process.
	 */
	private final Cache dnsCache = new Cache();
	private final Map<String, CSVTable> csvTables = new ConcurrentHashMap<String, CSVTable>();
	/**
	 * Separate from csvTables, as the same path read as a single column gives a different table.
	 */
	private final Map<String, CSVTable> singleColumnCsvTables = new ConcurrentHashMap<String, CSVTable>();
	private final Map<String, Pattern> patterns = new ConcurrentHashMap<String, Pattern>();

	/**
	 * @param reporter receives every recorded transaction; null where no script runs (the
	 * standalone proxy)
	 */
	public GlobalTestContext(TransactionReporter reporter) {
		this.reporter = reporter;
		if (reporter != null) {
			// init sees this context before any setter has run, so location and the flags still
			// hold their defaults.
			reporter.init(this);
		}
	}

	public TransactionReporter getReporter() {
		return reporter;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isScriptValidator() {
		return scriptValidator;
	}

	public void setScriptValidator(boolean scriptValidator) {
		this.scriptValidator = scriptValidator;
	}

	/**
	 * A validation run checks that the script used the API correctly; the script validator is
	 * such a run.
	 */
	public boolean isValidation() {
		return scriptValidator;
	}

	public boolean isCheckTimeout() {
		return checkTimeout;
	}

	public void setCheckTimeout(boolean checkTimeout) {
		this.checkTimeout = checkTimeout;
	}

	public boolean isLoadTesting() {
		return loadTesting;
	}

	/**
	 * Whether a failed transaction waits a little before it is recorded.
	 */
	public boolean isChillout() {
		return chillout;
	}

	public boolean isCleanupSslAfterEachTest() {
		return cleanupSslAfterEachTest;
	}

	public void captureHeadersInMemory() {
		// Capture flags only turn on; nothing here turns them off again.
		captureHeadersInMemory = true;
	}

	public boolean shouldCaptureHeadersInMemory() {
		return captureHeadersInMemory;
	}

	public void captureRequestContentsInMemory() {
		captureRequestContentsInMemory = true;
	}

	public boolean shouldCaptureRequestContentsInMemory() {
		return captureRequestContentsInMemory;
	}

	public void captureFullContentInMemory() {
		captureFullContentInMemory = true;
	}

	public boolean shouldCaptureFullContentInMemory() {
		return captureFullContentInMemory;
	}

	public Cache getDnsCache() {
		return dnsCache;
	}

	/**
	 * The table of a CSV file, read once and then shared by every script that asks for the same
	 * path.
	 */
	public CSVTable getCSV(String path) throws IOException {
		return getCSV(csvTables, path, false);
	}

	/**
	 * As getCSV, but every line after the first is one whole value.
	 */
	public CSVTable getCSVSingleColumn(String path) throws IOException {
		return getCSV(singleColumnCsvTables, path, true);
	}

	private static CSVTable getCSV(Map<String, CSVTable> cache, String path, boolean singleColumn) throws IOException {
		// Keyed by the path as given, so two spellings of one file are read and kept twice.
		CSVTable table = cache.get(path);
		if (table == null) {
			InputStream input = new FileInputStream(path);
			try {
				table = new CSVTableImpl(input, singleColumn);
			} finally {
				// Closed even when parsing fails; a failed read is not cached, so the next call
				// reads again.
				input.close();
			}
			cache.put(path, table);
		}
		return table;
	}

	public Pattern getPattern(String regex) {
		// Keyed by the exact regex text; an invalid regex throws PatternSyntaxException and is not
		// cached.
		Pattern pattern = patterns.get(regex);
		if (pattern == null) {
			pattern = Pattern.compile(regex);
			patterns.put(regex, pattern);
		}
		return pattern;
	}
}
