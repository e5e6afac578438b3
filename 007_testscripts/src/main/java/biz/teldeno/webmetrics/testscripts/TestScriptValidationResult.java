package biz.teldeno.webmetrics.testscripts;

import java.util.Vector;

/**
 * Counters start at zero and are accumulated with the add and inc methods while a validation run
 * reports progress.
 */
public class TestScriptValidationResult {
	
	/** Features are commands and input/output aspects of the script run */
	protected Vector<String> features;
	
	/** Was a screenshot taken successfully? */
	protected boolean screenshotTaken;
	
	/** Was a screenvideo taken successfully? */
	protected boolean screenVideoTaken;
	
	/** The number of transactions the script performed */
	protected long transactionCount;
	
	/** The number of page views the script performed */
	protected long pageViews;
	
	/** the number of steps the script had **/
	protected long stepsCount;
	
	/** was the HAR file available? **/
	protected boolean harFileAvailable;
	
	/** was the run log available? **/
	protected boolean logFileAvailable;
	
	/** was the transaction log available? **/
	protected boolean transactionLogAvailable;
	
	/** how many requests were captured during the run **/
	protected long requestCount;
	
	/**
	 * What script was validated.
	 */
	protected String scriptId;


	public TestScriptValidationResult() {
		features = new Vector<String>();
		screenshotTaken = false;
		screenVideoTaken = false;
		transactionCount = 0;
		pageViews = 0;
		stepsCount = 0;
		harFileAvailable = false;
		logFileAvailable = false;
		// transactionLogAvailable is left at its default of false, so it matches the other flags.
		requestCount = 0;
	}

	public Vector<String> getFeatures() {
		return features;
	}

	public void setFeatures(Vector<String> features) {
		this.features = features;
	}
	
	/**
	 * Keeps features unique while preserving first-seen order. The check is linear, and it throws
	 * if features was set to null.
	 */
	public void addFeature( String feature ) {
		if(!features.contains(feature))
			features.add( feature );
	}

	public void setScreenshotTaken(boolean screenshotTaken) {
		this.screenshotTaken = screenshotTaken;
	}

	public boolean isScreenshotTaken() {
		return screenshotTaken;
	}
	
	public void setScreenVideoTaken(boolean screenVideoTaken) {
		this.screenVideoTaken = screenVideoTaken;
	}
	
	public boolean isScreenVideoTaken() {
		return screenVideoTaken;
	}

	public long getTransactionCount() {
		return transactionCount;
	}

	public void setTransactionCount(long transactionCount) {
		this.transactionCount = transactionCount;
	}
	
	/**
	 * Adds an int to a long total, so the sum itself does not overflow at int range.
	 */
	public void addPageViews(int pageViews) {
		this.pageViews += pageViews;
	}

	public long getPageViews() {
		// Falls back to the step count when no page views were recorded. For example, with 0 views
		// and 4 steps it returns 4; with 2 views and 4 steps it returns 2.
		if(this.pageViews == 0 && this.stepsCount > 0)
			return( this.stepsCount );
		return pageViews;
	}
	
	public void addRequests( int requests ) {
		requestCount += requests;
	}

	public long getRequestCount() {
		return( requestCount );
	}
	
	public void addStepsCount(int steps) {
		this.stepsCount += steps;
	}

	public long getStepsCount() {
		return stepsCount;
	}
	
	public void incTransaction() {
		this.transactionCount++;
	}

	public void setPageViews(int pageViews) {
		this.pageViews = pageViews;
	}

	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}

	public void setStepsCount(int stepsCount) {
		this.stepsCount = stepsCount;
	}

	public String getScriptId() {
		return scriptId;
	}

	public void setScriptId( String scriptId ) {
		this.scriptId = scriptId;
	}

	public boolean isHarFileAvailable() {
		return harFileAvailable;
	}

	public void setHarFileAvailable(boolean harFileAvailable) {
		this.harFileAvailable = harFileAvailable;
	}

	public boolean isLogFileAvailable() {
		return logFileAvailable;
	}
	
	public void setLogFileAvailable(boolean logFileAvailable) {
		this.logFileAvailable = logFileAvailable;
	}

	public boolean isTransactionLogAvailable() {
		return transactionLogAvailable;
	}

	public void setTransactionLogAvailable(boolean transactionLogAvailable) {
		this.transactionLogAvailable = transactionLogAvailable;
	}

}
