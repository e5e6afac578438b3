package biz.teldeno.webmetrics.agent.api;

/**
 * The browser a script has open, as the control sees it: closed at the end, stopped by force on a
 * timeout, and told of each ended step so that it can count page views.
 */
public interface ActiveBrowserInterface {

	/**
	 * Used at the end of a run; forceStop is for a browser stuck on a timeout.
	 */
	void closeBrowser();

	void forceStop();

	void setMonitoringUnitCounter(MonitoringUnitCounter monitoringUnitCounter);

	/**
	 * Called once for every step that ends.
	 */
	void endStep();
}
