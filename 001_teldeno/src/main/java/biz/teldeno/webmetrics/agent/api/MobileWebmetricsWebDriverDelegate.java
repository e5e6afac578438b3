package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.browser.EmulatedBrowsers;

/**
 * The script's "mobile" object: opens an emulated mobile browser (a device profile of
 * EmulatedBrowsers, such as a phone's screen size and user agent) instead of a desktop browser.
 */
public class MobileWebmetricsWebDriverDelegate {

	private final WebmetricsControl webmetricsControl;

	public MobileWebmetricsWebDriverDelegate(WebmetricsControl webmetricsControl) {
		this.webmetricsControl = webmetricsControl;
	}

	/**
	 * An unknown device name fails before any browser opens, and the error lists every valid name.
	 */
	public WebmetricsWebDriver open(String device) {
		if (!EmulatedBrowsers.isEmulatedBrowser(device)) {
			throw new WebmetricsScriptException("Unknown mobile device '" + device + "', valid choices are: "
					+ EmulatedBrowsers.all());
		}
		return webmetricsControl.openBrowser(device);
	}

	/**
	 * The device's browser is opened first and the url loaded in it; an unknown device fails
	 * before anything loads.
	 */
	public WebmetricsWebDriver open(String device, String url) {
		WebmetricsWebDriver driver = open(device);
		driver.get(url);
		return driver;
	}
}
