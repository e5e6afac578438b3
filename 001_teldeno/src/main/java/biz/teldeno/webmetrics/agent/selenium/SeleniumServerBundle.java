/*
 * Groups one running Selenium server with its proxy handler, driver resource handler and port. It
 * also holds per-run browser overrides and a cache of Firefox profiles keyed by Firefox version.
 * setJSParamsMap fills the overrides from a parameter map. Callers then read each override through
 * a getter, test it with an is-method, which is true when the value is non-null, and clear it with
 * a reset method. getProfile builds profiles from the current user-agent override, the Selenium
 * port and the configured base profile directory, and reuses a cached profile only while it
 * reports shouldReuse.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.browser.WebDriverFirefoxProfile;
import biz.teldeno.webmetrics.agent.config.AgentSettings;

import java.io.IOException;
import java.util.HashMap;

import org.openqa.selenium.server.SeleniumDriverResourceHandler;
import org.openqa.selenium.server.SeleniumServer;

public class SeleniumServerBundle
{
	private SeleniumServer seleniumServer;
	private WebmetricsProxyHandler proxyHandler;
	private SeleniumDriverResourceHandler driverHandler;
	/**
	 * Port the Selenium server listens on; it is passed into every Firefox profile built here.
	 */
	private int seleniumPort;
	/** 
	 * Firefox profiles, mapped by the version of firefox the profile is compatible with.
	 */
	private HashMap<String, WebDriverFirefoxProfile> profiles;
	
	/**
	 * Each override is null when unset, and null is exactly what every is-method tests for.
	 */
	private String overriddenUserAgent = null;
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
	 * Keys read by setJSParamsMap; the window.navigator keys are looked up verbatim under their
	 * dotted names.
	 */
	public static final String JSPARAM_USER_AGENT = "userAgent";
	public static final String JSPARAM_BROWSER = "browser";

	public static final String JSPARAM_WINDOW_NAVIGATOR_PLATFORM = "window.navigator.platform";
	public static final String JSPARAM_WINDOW_NAVIGATOR_APP_CODE_NAME = "window.navigator.appCodeName";
	public static final String JSPARAM_WINDOW_NAVIGATOR_APP_NAME  = "window.navigator.appName";
	public static final String JSPARAM_WINDOW_NAVIGATOR_APP_VERSION  = "window.navigator.appVersion";
	public static final String JSPARAM_WINDOW_NAVIGATOR_APP_MINOR_VERSION   = "window.navigator.appMinorVersion";
	public static final String JSPARAM_WINDOW_NAVIGATOR_CPU_CLASS   = "window.navigator.cpuClass";
	public static final String JSPARAM_WINDOW_NAVIGATOR_SYSTEM_LANGUAGE   = "window.navigator.systemLanguage";
	public static final String JSPARAM_WINDOW_NAVIGATOR_USER_LANGUAGE   = "window.navigator.userLanguage";
	public static final String JSPARAM_WINDOW_NAVIGATOR_USER_AGENT   = "window.navigator.userAgent";

    /**
     * SeleniumServerFactory constructs this only after the server has started; the profile cache
     * starts empty.
     */
    public SeleniumServerBundle(SeleniumServer seleniumServer, WebmetricsProxyHandler proxyHandler,
			SeleniumDriverResourceHandler driverHandler, int seleniumPort) {
		this.seleniumServer = seleniumServer;
		this.proxyHandler = proxyHandler;
		this.driverHandler = driverHandler;
		this.seleniumPort = seleniumPort;
        profiles =  new HashMap<String, WebDriverFirefoxProfile>();
	}

    public SeleniumServer getSeleniumServer() {
		return seleniumServer;
	}

	public WebmetricsProxyHandler getProxyHandler() {
		return proxyHandler;
	}

	public SeleniumDriverResourceHandler getDriverHandler() {
		return driverHandler;
	}

	public int getSeleniumPort() {
		return seleniumPort;
	}

	/**
	 * Replaces every override at once: a key missing from the map resets that override to null, so
	 * an empty map clears them all. A key mapped to null also leaves null.
	 */
	public void setJSParamsMap(HashMap<String, String> jsParams){
		overriddenUserAgent = jsParams.containsKey(JSPARAM_USER_AGENT) ? jsParams.get(JSPARAM_USER_AGENT) : null;
		overriddenBrowser = jsParams.containsKey(JSPARAM_BROWSER) ? jsParams.get(JSPARAM_BROWSER) : null;
		overriddenWindowNavigatorPlatform = jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_PLATFORM) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_PLATFORM) : null;
		overriddenWindowNavigatorAppCodeName = jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_APP_CODE_NAME) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_APP_CODE_NAME) : null;
		overriddenWindowNavigatorAppName = jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_APP_NAME) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_APP_NAME) : null;
		overriddenWindowNavigatorAppVersion = jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_APP_VERSION) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_APP_VERSION) : null;
		overriddenWindowNavigatorAppMinorVersion = jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_APP_MINOR_VERSION) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_APP_MINOR_VERSION) : null;
		overriddenWindowNavigatorCpuClass = jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_CPU_CLASS) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_CPU_CLASS) : null;
		overriddenWindowNavigatorSystemLanguage = jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_SYSTEM_LANGUAGE) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_SYSTEM_LANGUAGE) : null;
		overriddenWindowNavigatorUserLanguage = jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_USER_LANGUAGE) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_USER_LANGUAGE) : null;
		overriddenWindowNavigatorUserAgent = jsParams.containsKey(JSPARAM_WINDOW_NAVIGATOR_USER_AGENT) ? jsParams.get(JSPARAM_WINDOW_NAVIGATOR_USER_AGENT) : null;
	}
	
	/**
	 * Read by getProfile only when it creates a profile, so a change affects only profiles built
	 * afterwards.
	 */
	public String getOverriddenUserAgent()
	{
		return overriddenUserAgent;
	}
	
	public boolean isUserAgentOverridden()
	{
		return null != overriddenUserAgent;
	}
	
	/**
	 * Clears only this field. A profile already built received the value as a constructor
	 * argument, so clearing the field does not reach it.
	 */
	public void resetUserAgent()
	{
		overriddenUserAgent = null;
	}
	
	/**
	 * Each window.navigator property below has its own getter, is-method and reset method, one set
	 * per JSPARAM_WINDOW_NAVIGATOR_* key, all following the null-means-unset rule.
	 */
	public String getOverriddenWindowNavigatorPlatform()
	{
		return overriddenWindowNavigatorPlatform;
	}
	
	public boolean isOverriddenWindowNavigatorPlatform()
	{
		return null != overriddenWindowNavigatorPlatform;
	}
	
	public void resetOverriddenWindowNavigatorPlatform()
	{
		overriddenWindowNavigatorPlatform = null;
	}

	public String getOverriddenWindowNavigatorAppCodeName()
	{
		return overriddenWindowNavigatorAppCodeName;
	}
	
	public boolean isOverriddenWindowNavigatorAppCodeName()
	{
		return null != overriddenWindowNavigatorAppCodeName;
	}
	
	public void resetOverriddenWindowNavigatorAppCodeName()
	{
		overriddenWindowNavigatorAppCodeName = null;
	}

	public String getOverriddenWindowNavigatorAppName()
	{
		return overriddenWindowNavigatorAppName;
	}
	
	public boolean isOverriddenWindowNavigatorAppName()
	{
		return null != overriddenWindowNavigatorAppName;
	}
	
	public void resetOverriddenWindowNavigatorAppName()
	{
		overriddenWindowNavigatorAppName = null;
	}

	public String getOverriddenWindowNavigatorAppVersion()
	{
		return overriddenWindowNavigatorAppVersion;
	}
	
	public boolean isOverriddenWindowNavigatorAppVersion()
	{
		return null != overriddenWindowNavigatorAppVersion;
	}
	
	public void resetOverriddenWindowNavigatorAppVersion()
	{
		overriddenWindowNavigatorAppVersion = null;
	}

	public String getOverriddenWindowNavigatorAppMinorVersion()
	{
		return overriddenWindowNavigatorAppMinorVersion;
	}
	
	public boolean isOverriddenWindowNavigatorAppMinorVersion()
	{
		return null != overriddenWindowNavigatorAppMinorVersion;
	}
	
	public void resetOverriddenWindowNavigatorAppMinorVersion()
	{
		overriddenWindowNavigatorAppMinorVersion = null;
	}

	public String getOverriddenWindowNavigatorCpuClass()
	{
		return overriddenWindowNavigatorCpuClass;
	}
	
	public boolean isOverriddenWindowNavigatorCpuClass()
	{
		return null != overriddenWindowNavigatorCpuClass;
	}
	
	public void resetOverriddenWindowNavigatorCpuClass()
	{
		overriddenWindowNavigatorCpuClass = null;
	}

	public String getOverriddenWindowNavigatorSystemLanguage()
	{
		return overriddenWindowNavigatorSystemLanguage;
	}
	
	public boolean isOverriddenWindowNavigatorSystemLanguage()
	{
		return null != overriddenWindowNavigatorSystemLanguage;
	}
	
	public void resetOverriddenWindowNavigatorSystemLanguage()
	{
		overriddenWindowNavigatorSystemLanguage = null;
	}

	public String getOverriddenWindowNavigatorUserLanguage()
	{
		return overriddenWindowNavigatorUserLanguage;
	}
	
	public boolean isOverriddenWindowNavigatorUserLanguage()
	{
		return null != overriddenWindowNavigatorUserLanguage;
	}
	
	public void resetOverriddenWindowNavigatorUserLanguage()
	{
		overriddenWindowNavigatorUserLanguage = null;
	}

	public String getOverriddenWindowNavigatorUserAgent()
	{
		return overriddenWindowNavigatorUserAgent;
	}
	
	public boolean isOverriddenWindowNavigatorUserAgent()
	{
		return null != overriddenWindowNavigatorUserAgent;
	}
	
	public void resetOverriddenWindowNavigatorUserAgent()
	{
		overriddenWindowNavigatorUserAgent = null;
	}

	/**
	 * Filled from the browser key and follows the same null-means-unset rule as the other
	 * overrides.
	 */
	public String getOverriddenBrowser()
	{
		return overriddenBrowser;
	}
	
	public boolean isBrowserOverridden()
	{
		return null != overriddenBrowser;
	}
	
	public void resetBrowser()
	{
		overriddenBrowser = null;
	}
	
    /**
     * Returns the cached profile for firefoxVersion when one exists and shouldReuse is true.
     * Otherwise it discards that profile and builds a new one; a version not seen before always
     * gets a fresh profile.
     */
    public WebDriverFirefoxProfile getProfile(String firefoxVersion, TestContext testContext) throws IOException {
        WebDriverFirefoxProfile profile = profiles.get(firefoxVersion);
        if (profile == null || !profile.shouldReuse()) {
            // sessions,profile's directories should be explicitly deleted (there may be no destructors in Java guaranteeing this order)
            if (profile != null)
            {
	            // The entry is nulled before delete. If delete or the new profile's construction
	            // then throws, the map no longer holds the discarded profile, and the next call
	            // sees null and builds afresh.
	            profiles.put(firefoxVersion, null);

	            profile.delete();
            }

            // Uses the user-agent override as it stands at this call and the firefox.profile.dir
            // value from AgentSettings, which may be null.
            profile = new WebDriverFirefoxProfile(seleniumPort,
                    overriddenUserAgent,
                    AgentSettings.getFirefoxProfile());
            profiles.put(firefoxVersion, profile);
        }

        return profile;
    }

    /** Clear firefox profile and set it to null */
	public void clearProfile(String browser){
           WebDriverFirefoxProfile profile = profiles.get(browser);
           if (profile!=null){
                profiles.remove(browser);
                profile.delete();
                profile=null;
           }
    }
}
