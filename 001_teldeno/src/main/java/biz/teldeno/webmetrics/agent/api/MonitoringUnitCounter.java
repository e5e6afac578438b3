package biz.teldeno.webmetrics.agent.api;

/**
 * Counts what one transaction used (steps, requests, page views, whether a real browser ran), the
 * units a monitoring run is measured in. A new counter is made for every transaction.
 */
public class MonitoringUnitCounter {

	private int steps;
	private int requests;
	private int pageViews;
	private boolean browserUsed;

	/**
	 * Synchronized so that counts from concurrent threads are not lost, because ++ is a separate
	 * read and write.
	 */
	public synchronized void incrementSteps() {
		steps++;
	}

	public synchronized void incrementRequests() {
		requests++;
	}

	public synchronized void incrementPageViews() {
		pageViews++;
	}

	public boolean isBrowserUsed() {
		return browserUsed;
	}

	public void setBrowserUsed(boolean browserUsed) {
		this.browserUsed = browserUsed;
	}
}
