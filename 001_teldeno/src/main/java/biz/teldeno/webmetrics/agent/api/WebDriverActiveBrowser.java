/*
 * Adapts a WebmetricsWebDriver to the active-browser interface: close and force-stop go to the
 * driver, and each ended step adds a page view to the counter, which must be set before endStep.
 */
package biz.teldeno.webmetrics.agent.api;

/**
 * An active browser backed by Selenium WebDriver.
 */
public class WebDriverActiveBrowser implements ActiveBrowserInterface {

	private WebmetricsWebDriver driver;
    private MonitoringUnitCounter monitoringUnitCounter;
    private boolean closed = false;

    public WebDriverActiveBrowser(WebmetricsWebDriver driver) {
		this.driver = driver;
	}

    @Override
    public void closeBrowser() {
    	close();
    }

    @Override
    public void forceStop() {
    	driver.forceStop();
    }

    @Override
    public void setMonitoringUnitCounter(MonitoringUnitCounter monitoringUnitCounter) {
    	this.monitoringUnitCounter = monitoringUnitCounter;
    }
    
	@Override
	public void endStep() {
		// each ended step counts as a page view
		monitoringUnitCounter.incrementPageViews();
	}
	
    /**
     * The flag is checked and set under the lock so only the first call quits the driver; quit
     * itself runs outside the lock.
     */
    private void close() {
    	synchronized (this) {
    		if (closed) return;
    		closed = true;
    	}

        driver.quit();
    }

}
