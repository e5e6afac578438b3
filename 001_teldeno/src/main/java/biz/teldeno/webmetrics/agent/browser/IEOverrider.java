package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.agent.selenium.SeleniumServerBundle;

import org.openqa.selenium.os.WindowsUtils;

/**
 * Overrides various IE HTTP plugin property values by storing them as string values
 * in the registry.
 * <p/>
 * The HTTP plugin is installed in IE, and when a HTTP request is emitted, the HTTP plugin
 * looks in the registry for the various properties. If values of certain names
 * are found in the registry, then their values will override 
 * that which IE provides to the HTTP request.
 * 
 */
public class IEOverrider {

	// IE override registry property organization:
	private static String REG_HKCU = "HKEY_CURRENT_USER";
	/**
	 * All override values live under this one key in HKEY_CURRENT_USER, so they apply only to the
	 * user the agent runs as. Each constant below is this key plus a value name.
	 */
	private static String REG_HTTP_PLUGIN_OVERRIDER_KEY = REG_HKCU +
			"\\Software\\Neustar\\WebMetrics\\HttpPlugin\\Overrider\\";
	
	// register value holding the user agent to use:
	private static String REG_OVERRIDE_USER_AGENT_VALUE = REG_HTTP_PLUGIN_OVERRIDER_KEY +
			"userAgent";
	
	// registry values meant to influence the values returned from the navigator.* properties
	// inside IE:
	private static String REG_OVERRIDE_NAVIGATOR_PLATFORM = REG_HTTP_PLUGIN_OVERRIDER_KEY +
			"window.navigator.platform";
	private static String REG_OVERRIDE_NAVIGATOR_APP_CODE_NAME = REG_HTTP_PLUGIN_OVERRIDER_KEY
			+ "window.navigator.appCodeName";
	private static String REG_OVERRIDE_NAVIGATOR_APP_NAME = REG_HTTP_PLUGIN_OVERRIDER_KEY +
			"window.navigator.appName";
	private static String REG_OVERRIDE_NAVIGATOR_APP_VERSION = REG_HTTP_PLUGIN_OVERRIDER_KEY +
			"window.navigator.appVersion";
	private static String REG_OVERRIDE_NAVIGATOR_APP_MINOR_VERSION =
			REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.appMinorVersion";
	private static String REG_OVERRIDE_NAVIGATOR_CPU_CLASS = REG_HTTP_PLUGIN_OVERRIDER_KEY +
			"window.navigator.cpuClass";
	private static String REG_OVERRIDE_NAVIGATOR_SYSTEM_LANGUAGE =
			REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.systemLanguage";
	private static String REG_OVERRIDE_NAVIGATOR_USER_LANGUAGE = REG_HTTP_PLUGIN_OVERRIDER_KEY
			+ "window.navigator.userLanguage";
	/**
	 * This value is separate from userAgent above. The two are written and cleared independently,
	 * so each must be requested on its own.
	 */
	private static String REG_OVERRIDE_NAVIGATOR_USER_AGENT = REG_HTTP_PLUGIN_OVERRIDER_KEY +
			"window.navigator.userAgent";

	/**
	 * Creates and sets override for HTTP_USER_AGENT, which is consumed by the
	 * http plugin.
	 * <p/>
	 * Note: that the user agent can be retrieved from the registry via property "userAgent".
	 * 
	 * @param userAgent
	 *            - the user agent to override with
	 */
	static void overrideUserAgent(String userAgent) {
		// Writes the value as a string and replaces any earlier override of the same name.
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_USER_AGENT_VALUE, userAgent);
	}

	/**
	 * Clears any current user agent override registry value that may have been set, otherwise a
	 * no-op.
	 */
	static void clearUserAgentOverride() {
		// Deletes only when the value exists, so clearing an override that was never set does
		// nothing.
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_USER_AGENT_VALUE)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_USER_AGENT_VALUE);
		}
	}

	/**
	 * The navigator.* setters and clearers below follow the same pattern. A setter replaces the
	 * stored value, and a clearer deletes the value only when it is present.
	 */
	static void overrideWindowNavigatorPlatform(String value) {
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_NAVIGATOR_PLATFORM, value);
	}

	static void clearWindowNavigatorPlatformOverride() {
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_PLATFORM)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_PLATFORM);
		}
	}

	static void overrideWindowNavigatorAppCodeName(String value) {
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_NAVIGATOR_APP_CODE_NAME, value);
	}

	static void clearWindowNavigatorAppCodeNameOverride() {
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_APP_CODE_NAME)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_APP_CODE_NAME);
		}
	}

	static void overrideWindowNavigatorAppName(String value) {
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_NAVIGATOR_APP_NAME, value);
	}

	static void clearWindowNavigatorAppNameOverride() {
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_APP_NAME)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_APP_NAME);
		}
	}

	static void overrideWindowNavigatorAppVersion(String value) {
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_NAVIGATOR_APP_VERSION, value);
	}

	static void clearWindowNavigatorAppVersionOverride() {
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_APP_VERSION)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_APP_VERSION);
		}
	}

	static void overrideWindowNavigatorAppMinorVersion(String value) {
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_NAVIGATOR_APP_MINOR_VERSION, value);
	}

	static void clearWindowNavigatorAppMinorVersionOverride() {
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_APP_MINOR_VERSION)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_APP_MINOR_VERSION);
		}
	}

	static void overrideWindowNavigatorCpuClass(String value) {
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_NAVIGATOR_CPU_CLASS, value);
	}

	static void clearWindowNavigatorCpuClassOverride() {
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_CPU_CLASS)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_CPU_CLASS);
		}
	}

	static void overrideWindowNavigatorSystemLanguage(String value) {
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_NAVIGATOR_SYSTEM_LANGUAGE, value);
	}

	static void clearWindowNavigatorSystemLanguageOverride() {
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_SYSTEM_LANGUAGE)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_SYSTEM_LANGUAGE);
		}
	}

	static void overrideWindowNavigatorUserLanguage(String value) {
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_NAVIGATOR_USER_LANGUAGE, value);
	}

	static void clearWindowNavigatorUserLanguageOverride() {
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_USER_LANGUAGE)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_USER_LANGUAGE);
		}
	}

	static void overrideWindowNavigatorUserAgent(String value) {
		WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_NAVIGATOR_USER_AGENT, value);
	}

	static void clearWindowNavigatorUserAgentOverride() {
		if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_USER_AGENT)) {
			WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_USER_AGENT);
		}
	}

	/**
	 * Clears all override values in the registry.
	 */
	static void clearAll() {
		// These calls clear every value that override(bundle) can set. A new override value needs
		// a matching clear call here, or it stays in the registry across runs.
		clearUserAgentOverride();
		clearWindowNavigatorPlatformOverride();
		clearWindowNavigatorAppCodeNameOverride();
		clearWindowNavigatorAppNameOverride();
		clearWindowNavigatorAppVersionOverride();
		clearWindowNavigatorAppMinorVersionOverride();
		clearWindowNavigatorCpuClassOverride();
		clearWindowNavigatorSystemLanguageOverride();
		clearWindowNavigatorUserLanguageOverride();
		clearWindowNavigatorUserAgentOverride();
	}

	/**
	 * Sets override registry values based on the SeleniumServerBundle's override parameters.
	 * <p/>
	 * Each registry override value is set only if the bundle requests that override.
	 * 
	 * @param bundle
	 *            - the bundle holding the requested overrides
	 */
	static void override(SeleniumServerBundle bundle) {
		// An override the bundle does not request is left untouched, not cleared. A value from a
		// previous run remains unless clearAll ran first.
		if (bundle.isUserAgentOverridden()) {
			overrideUserAgent(bundle.getOverriddenUserAgent());
		}
		if (bundle.isOverriddenWindowNavigatorPlatform()) {
			overrideWindowNavigatorPlatform(bundle.getOverriddenWindowNavigatorPlatform());
		}
		if (bundle.isOverriddenWindowNavigatorAppCodeName()) {
			overrideWindowNavigatorAppCodeName(bundle.getOverriddenWindowNavigatorAppCodeName());
		}
		if (bundle.isOverriddenWindowNavigatorAppName()) {
			overrideWindowNavigatorAppName(bundle.getOverriddenWindowNavigatorAppName());
		}
		if (bundle.isOverriddenWindowNavigatorAppVersion()) {
			overrideWindowNavigatorAppVersion(bundle.getOverriddenWindowNavigatorAppVersion());
		}
		if (bundle.isOverriddenWindowNavigatorAppMinorVersion()) {
			overrideWindowNavigatorAppMinorVersion(bundle.getOverriddenWindowNavigatorAppMinorVersion());
		}
		if (bundle.isOverriddenWindowNavigatorCpuClass()) {
			overrideWindowNavigatorCpuClass(bundle.getOverriddenWindowNavigatorCpuClass());
		}
		if (bundle.isOverriddenWindowNavigatorSystemLanguage()) {
			overrideWindowNavigatorSystemLanguage(bundle.getOverriddenWindowNavigatorSystemLanguage());
		}
		if (bundle.isOverriddenWindowNavigatorUserLanguage()) {
			overrideWindowNavigatorUserLanguage(bundle.getOverriddenWindowNavigatorUserLanguage());
		}
		if (bundle.isOverriddenWindowNavigatorUserAgent()) {
			overrideWindowNavigatorUserAgent(bundle.getOverriddenWindowNavigatorUserAgent());
		}
	}

}
