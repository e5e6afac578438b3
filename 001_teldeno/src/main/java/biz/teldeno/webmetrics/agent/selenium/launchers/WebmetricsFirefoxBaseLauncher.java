package biz.teldeno.webmetrics.agent.selenium.launchers;

import biz.teldeno.webmetrics.agent.browser.BrowserLocator;
import biz.teldeno.webmetrics.agent.browser.WebDriverFirefoxProfile;
import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.browserlaunchers.locators.BrowserInstallation;
import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.browserlaunchers.AbstractBrowserLauncher;
import org.openqa.selenium.server.browserlaunchers.InvalidBrowserExecutableException;

/**
 * Selenium RC launcher of the agent's Firefox: "*bm-firefox <display>|<path>" (see
 * BrowserLocator.getSeleniumRCBrowserLaunchString) starts Firefox on X display :display with the
 * agent's profile, whose proxy is this Selenium server. One profile is kept per display and
 * Firefox version (browserVersion, set by the subclass), until reset after a failed launch.
 */
public abstract class WebmetricsFirefoxBaseLauncher extends AbstractBrowserLauncher {
	private static final Log LOG = new Log(WebmetricsFirefoxBaseLauncher.class);

	/**
	 * Shared by all launchers and keyed by "display|browserVersion", e.g. "2|FF". Every access
	 * locks the map itself.
	 */
	private static final Map<String, WebDriverFirefoxProfile> profiles = new HashMap<String, WebDriverFirefoxProfile>();

	protected String browserVersion = "FF";

	private final int display;
	private final String browserLocation;
	private Process process;

	public WebmetricsFirefoxBaseLauncher(Capabilities browserOptions, RemoteControlConfiguration configuration,
			String sessionId, String browserString) throws InvalidBrowserExecutableException {
		super(sessionId, configuration, browserOptions);
		// "3|/opt/ff/firefox" gives display 3 and that path. "|/opt/ff/firefox" gives display 0.
		// With no bar, the whole string is the path on display 0.
		int bar = browserString == null ? -1 : browserString.indexOf('|');
		// A display part that is not a number throws NumberFormatException.
		display = bar > 0 ? Integer.parseInt(browserString.substring(0, bar).trim()) : 0;
		String location = bar >= 0 ? browserString.substring(bar + 1).trim() : browserString;
		// A missing path, an empty one or the text "null" falls back to the located Firefox.
		if (location == null || location.isEmpty() || location.equals("null")) {
			location = BrowserLocator.getBrowserLocation("FF");
		}
		if (location == null || !new File(location).exists()) {
			throw new InvalidBrowserExecutableException("Firefox not found at " + location);
		}
		browserLocation = location;
	}

	public WebmetricsFirefoxBaseLauncher(Capabilities browserOptions, RemoteControlConfiguration configuration,
			String sessionId, BrowserInstallation browserInstallation) {
		super(sessionId, configuration, browserOptions);
		display = 0;
		browserLocation = browserInstallation.launcherFilePath();
	}

	/**
	 * Drops the profile of this display and version, so that the next launch lays out a new one.
	 */
	public static void reset(int display, String browser) {
		WebDriverFirefoxProfile profile;
		// Only the map removal is done under the lock; the profile is deleted on disk after the
		// lock is released.
		synchronized (profiles) {
			profile = profiles.remove(display + "|" + browser);
		}
		if (profile != null) {
			profile.delete();
		}
	}

	private WebDriverFirefoxProfile getProfile() {
		synchronized (profiles) {
			String key = display + "|" + browserVersion;
			WebDriverFirefoxProfile profile = profiles.get(key);
			// A profile that must not be reused is deleted and replaced by a new one built on this
			// server's port.
			if (profile == null || !profile.shouldReuse()) {
				if (profile != null) {
					profile.delete();
				}
				profile = new WebDriverFirefoxProfile(getPort(), null, AgentSettings.getFirefoxProfile());
				profiles.put(key, profile);
			}
			return profile;
		}
	}

	@Override
	protected void launch(String url) {
		File profileDir = getProfile().layoutOnDisk();
		// -no-remote makes Firefox start its own instance with this profile instead of handing the
		// URL to a running one.
		ProcessBuilder builder = new ProcessBuilder(browserLocation, "-no-remote", "-profile", profileDir.getAbsolutePath(), url);
		if (Os.isLinux) {
			builder.environment().put("DISPLAY", ":" + display);
		}
		// Output is discarded so the child never stalls on a full pipe.
		builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		LOG.info("Launching %s [%d] with %s", browserVersion, display, url);
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new RuntimeException("Unable to launch " + browserLocation, e);
		}
	}

	@Override
	public void close() {
		// Only the process is stopped; the profile stays in the map for the next launch. Nulling
		// it makes a second close do nothing.
		if (process != null) {
			process.destroy();
			process = null;
		}
	}
}
