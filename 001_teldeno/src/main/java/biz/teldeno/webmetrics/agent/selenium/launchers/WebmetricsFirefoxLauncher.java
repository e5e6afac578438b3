/*
 * Firefox launcher that differs from its base launcher only in tagging itself with the browser
 * version "FF". Both constructors pass their arguments to the base constructor and then set the
 * inherited browserVersion field.
 */
package biz.teldeno.webmetrics.agent.selenium.launchers;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.browserlaunchers.locators.BrowserInstallation;
import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.browserlaunchers.InvalidBrowserExecutableException;

public class WebmetricsFirefoxLauncher extends WebmetricsFirefoxBaseLauncher {
	/**
	 * Variant driven by a browser string; the base constructor may reject it with
	 * InvalidBrowserExecutableException.
	 */
	public WebmetricsFirefoxLauncher(Capabilities browserOptions,
			RemoteControlConfiguration configuration,
			String sessionId, String browserString)
			throws InvalidBrowserExecutableException {
		super(browserOptions, configuration, sessionId, browserString);
		// Assigned after super() returns, so the base constructor runs before this tag is set.
		browserVersion = "FF";
	}

	public WebmetricsFirefoxLauncher(Capabilities browserOptions,
			RemoteControlConfiguration configuration,
			String sessionId,
			BrowserInstallation browserInstallation) {
		super(browserOptions, configuration, sessionId, browserInstallation);
		browserVersion = "FF";
	}
}
