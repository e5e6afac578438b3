/*
 * Holds one running Selenium server together with its proxy handler, driver handler, port, display
 * number and the Firefox profiles built for it, one per browser key. setJSParamsMap copies
 * recognised keys from a parameter map into override fields. Each override can then be read,
 * tested for presence (non-null) or reset to null on its own. getProfile hands out a cached
 * profile per browser, building a new one from the current port, display, Firebug flag and
 * user-agent override when none is cached or the cached one reports it should not be reused.
 * clearProfile drops and deletes a cached profile. The profile map is a plain HashMap with no
 * locking of its own.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.agent.WebmetricsFirefoxProfile;

import java.io.IOException;
import java.util.HashMap;

import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.server.SeleniumServer;

/**
 * Maintains maps of the selenium components for a given monitor
 *
 */
public class SeleniumServerBundle {
	private SeleniumServer seleniumServer;
	private WebmetricsProxyHandler proxyHandler;
	private WebmetricsDriverHandler driverHandler;
	private int seleniumPort;
	private int display;
	/**
	 * Keyed by browser string. A key can map to null for a moment inside getProfile, or stay null
	 * if building the replacement profile fails, and getProfile treats that the same as a missing
	 * entry.
	 */
	private HashMap<String, WebmetricsFirefoxProfile> profiles;
	/**
	 * Each override field uses null to mean "not overridden"; only setJSParamsMap and the matching
	 * reset method change it after construction.
	 */
	private String overriddenUserAgent = null;
	private String overriddenProfilePath = null;
	private String overriddenBrowser = null;
	private String overriddenWindowNavigatorPlatform = null;
	private String overriddenWindowNavigatorAppCodeName = null;
	private String overriddenWindowNavigatorAppName = null;
	private String overriddenWindowNavigatorAppVersion = null;
	private String overriddenWindowNavigatorAppMinorVersion = null;
	private String overriddenWindowNavigatorCpuClass = null;
	private String overriddenWindowNavigatorSystemLanguage = null;
	private String overriddenWindowNavigatorUserLanguage = null;
	private String overriddenWindowNavigatorUserAgent = null;
	/**
	 * Exact keys looked up in the map passed to setJSParamsMap; a key missing from that map clears
	 * its override rather than leaving the old value.
	 */
	public static final String JSPARAM_USER_AGENT = "userAgent";
	public static final String JSPARAM_BROWSER = "browser";
	public static final String JSPARAM_WINDOW_NAVIGATOR_PLATFORM = "window.navigator.platform";
	public static final String JSPARAM_WINDOW_NAVIGATOR_APP_CODE_NAME = "window.navigator.appCodeName";
	public static final String JSPARAM_WINDOW_NAVIGATOR_APP_NAME = "window.navigator.appName";
	public static final String JSPARAM_WINDOW_NAVIGATOR_APP_VERSION = "window.navigator.appVersion";
	public static final String JSPARAM_WINDOW_NAVIGATOR_APP_MINOR_VERSION = "window.navigator.appMinorVersion";
	public static final String JSPARAM_WINDOW_NAVIGATOR_CPU_CLASS = "window.navigator.cpuClass";
	public static final String JSPARAM_WINDOW_NAVIGATOR_SYSTEM_LANGUAGE = "window.navigator.systemLanguage";
	public static final String JSPARAM_WINDOW_NAVIGATOR_USER_LANGUAGE = "window.navigator.userLanguage";
	public static final String JSPARAM_WINDOW_NAVIGATOR_USER_AGENT = "window.navigator.userAgent";
	/**
	 * Read only when getProfile builds a new profile, so changing it does not affect profiles
	 * already cached.
	 */
	private boolean installFirebug;
	
	/**
	 * Only stores the given parts and starts with an empty profile map; it does not start the
	 * server or create any profile.
	 */
	public SeleniumServerBundle(SeleniumServer seleniumServer, WebmetricsProxyHandler proxyHandler, WebmetricsDriverHandler driverHandler, int seleniumPort, int display, boolean installFirebug) {
		this.seleniumServer = seleniumServer;
		this.proxyHandler = proxyHandler;
		this.driverHandler = driverHandler;
		this.seleniumPort = seleniumPort;
		this.display = display;
		this.installFirebug = installFirebug;
		this.profiles = new HashMap<String, WebmetricsFirefoxProfile>();
	}

	public SeleniumServer getSeleniumServer() {
		return seleniumServer;
	}
	public WebmetricsProxyHandler getProxyHandler() {
		return proxyHandler;
	}
	public WebmetricsDriverHandler getDriverHandler() {
		return driverHandler;
	}
	public int getSeleniumPort() {
		return seleniumPort;
	}

	public boolean getInstallFirebug() {
		return installFirebug;
	}

	public void setInstallFirebug(boolean firebug) {
		this.installFirebug = firebug;
	}

	/**
	 * Replaces all eleven overrides at once. A present key gives its value, which may itself be
	 * null, and an absent key resets the field to null. For example, after a map with only
	 * "userAgent" set, passing a map holding only "browser" leaves the user agent cleared. A null
	 * map throws NullPointerException.
	 */
	public void setJSParamsMap(HashMap<String, String> jsParams) {
		this.overriddenUserAgent = (jsParams.containsKey(JSPARAM_USER_AGENT) ? jsParams.get(JSPARAM_USER_AGENT) : null);
		this.overriddenBrowser = (jsParams.containsKey(JSPARAM_BROWSER) ? jsParams.get(JSPARAM_BROWSER) : null);
		this.overriddenWindowNavigatorPlatform = (jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_PLATFORM) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_PLATFORM) : null);
		this.overriddenWindowNavigatorAppCodeName = (jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_APP_CODE_NAME) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_APP_CODE_NAME) : null);
		this.overriddenWindowNavigatorAppName = (jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_APP_NAME) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_APP_NAME) : null);
		this.overriddenWindowNavigatorAppVersion = (jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_APP_VERSION) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_APP_VERSION) : null);
		this.overriddenWindowNavigatorAppMinorVersion = (jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_APP_MINOR_VERSION) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_APP_MINOR_VERSION) : null);
		this.overriddenWindowNavigatorCpuClass = (jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_CPU_CLASS) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_CPU_CLASS) : null);
		this.overriddenWindowNavigatorSystemLanguage = (jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_SYSTEM_LANGUAGE) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_SYSTEM_LANGUAGE) : null);
		this.overriddenWindowNavigatorUserLanguage = (jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_USER_LANGUAGE) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_USER_LANGUAGE) : null);
		this.overriddenWindowNavigatorUserAgent = (jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_USER_AGENT) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_USER_AGENT) : null);
	}

	public String getOverriddenUserAgent() {
		return overriddenUserAgent;
	}
	/**
	 * A key present with a null value still counts as not overridden here, since only non-null is
	 * tested.
	 */
	public boolean isUserAgentOverridden() {
		return (null != this.overriddenUserAgent);
	}
	public void resetUserAgent() {
		this.overriddenUserAgent = null;
	}
	
	public String getOverriddenWindowNavigatorPlatform() {
		return overriddenWindowNavigatorPlatform;
	}
	public boolean isOverriddenWindowNavigatorPlatform() {
		return (null != overriddenWindowNavigatorPlatform);
	}
	public void resetOverriddenWindowNavigatorPlatform() {
		this.overriddenWindowNavigatorPlatform = null;
	}
	
	public String getOverriddenWindowNavigatorAppCodeName() {
		return overriddenWindowNavigatorAppCodeName;
	}
	public boolean isOverriddenWindowNavigatorAppCodeName() {
		return (null != overriddenWindowNavigatorAppCodeName);
	}
	public void resetOverriddenWindowNavigatorAppCodeName() {
		this.overriddenWindowNavigatorAppCodeName = null;
	}

	public String getOverriddenWindowNavigatorAppName() {
		return overriddenWindowNavigatorAppName;
	}
	public boolean isOverriddenWindowNavigatorAppName() {
		return (null != overriddenWindowNavigatorAppName);
	}
	public void resetOverriddenWindowNavigatorAppName() {
		this.overriddenWindowNavigatorAppName = null;
	}
	
	public String getOverriddenWindowNavigatorAppVersion() {
		return overriddenWindowNavigatorAppVersion;
	}
	public boolean isOverriddenWindowNavigatorAppVersion() {
		return (null != overriddenWindowNavigatorAppVersion);
	}
	public void resetOverriddenWindowNavigatorAppVersion() {
		this.overriddenWindowNavigatorAppVersion = null;
	}
	
	public String getOverriddenWindowNavigatorAppMinorVersion() {
		return overriddenWindowNavigatorAppMinorVersion;
	}
	public boolean isOverriddenWindowNavigatorAppMinorVersion() {
		return (null != overriddenWindowNavigatorAppMinorVersion);
	}
	public void resetOverriddenWindowNavigatorAppMinorVersion() {
		this.overriddenWindowNavigatorAppMinorVersion = null;
	}
	
	public String getOverriddenWindowNavigatorCpuClass() {
		return overriddenWindowNavigatorCpuClass;
	}
	public boolean isOverriddenWindowNavigatorCpuClass() {
		return (null != overriddenWindowNavigatorCpuClass);
	}
	public void resetOverriddenWindowNavigatorCpuClass() {
		this.overriddenWindowNavigatorCpuClass = null;
	}
	
	public String getOverriddenWindowNavigatorSystemLanguage() {
		return overriddenWindowNavigatorSystemLanguage;
	}
	public boolean isOverriddenWindowNavigatorSystemLanguage() {
		return (null != overriddenWindowNavigatorSystemLanguage);
	}
	public void resetOverriddenWindowNavigatorSystemLanguage() {
		this.overriddenWindowNavigatorSystemLanguage = null;
	}
	
	public String getOverriddenWindowNavigatorUserLanguage() {
		return overriddenWindowNavigatorUserLanguage;
	}
	public boolean isOverriddenWindowNavigatorUserLanguage() {
		return (null != overriddenWindowNavigatorUserLanguage);
	}
	public void resetOverriddenWindowNavigatorUserLanguage() {
		this.overriddenWindowNavigatorUserLanguage = null;
	}
	
	/**
	 * Kept apart from the "userAgent" override: only the latter is handed to new profiles in
	 * getProfile.
	 */
	public String getOverriddenWindowNavigatorUserAgent() {
		return overriddenWindowNavigatorUserAgent;
	}
	public boolean isOverriddenWindowNavigatorUserAgent() {
		return (null != overriddenWindowNavigatorUserAgent);
	}
	public void resetOverriddenWindowNavigatorUserAgent() {
		this.overriddenWindowNavigatorUserAgent = null;
	}

	public String getOverriddenBrowser() {
		return overriddenBrowser;
	}
	public boolean isBrowserOverridden() {
		return (null != this.overriddenBrowser);
	}
	public void resetBrowser() {
		this.overriddenBrowser = null;
	}
	
	/**
	 * For example, the first call for "firefox" builds a profile and caches it. Later calls return
	 * that same instance while shouldReuse() is true. Once it is false, the old profile is deleted
	 * and a new one replaces it. The user-agent override is captured when a profile is built, so a
	 * cached profile keeps the value it was built with. An IOException from building or deleting
	 * is passed to the caller.
	 */
	public FirefoxProfile getProfile(String browser) throws IOException {
		WebmetricsFirefoxProfile profile = this.profiles.get(browser);
		if (null == profile || !profile.shouldReuse()) {
			if (null != profile) {
				// The entry is nulled before delete, so if delete or the new constructor throws,
				// the map no longer points at a deleted profile and the next call rebuilds.
				this.profiles.put(browser, null);
				profile.delete();
			}
			profile = new WebmetricsFirefoxProfile(seleniumPort, display, installFirebug, browser, this.overriddenUserAgent);
			this.profiles.put(browser, profile);
		}
		
		return profile;
	}
	
	/**
	 * Does nothing for a browser with no cached profile. The entry is removed before delete, so
	 * the next getProfile for that browser always builds a fresh profile.
	 */
	public void clearProfile(String browser) {
		WebmetricsFirefoxProfile profile = this.profiles.get(browser);
		if (profile != null) {
			// this profile can't be reused
			this.profiles.remove(browser);
			profile.delete();
			// Help java in getting rid of our profile
			profile = null;
		}
	}
}
