/*
 * Writes and deletes string values in the Windows registry, all under one key in
 * HKEY_CURRENT_USER, with one value per browser property: a user agent plus nine window.navigator
 * fields. Each property has an override method that writes its value and a clear method that
 * deletes it if present. override(bundle) writes only the properties the bundle flags, and
 * clearAll deletes all ten. Because override never removes values, a value written in an earlier
 * call stays in place until a clear runs, so calling clearAll before override leaves only the
 * bundle's choices.
 */
package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.agent.selenium.SeleniumServerBundle;

import org.openqa.selenium.os.WindowsUtils;

public class IEOverrider {
    private static String REG_HKCU = "HKEY_CURRENT_USER";
    /**
     * The path ends with a backslash, so each constant below is this key path followed directly by
     * the value name.
     */
    private static String REG_HTTP_PLUGIN_OVERRIDER_KEY = REG_HKCU + "\\Software\\Neustar\\WebMetrics\\HttpPlugin\\Overrider\\";

    /**
     * Stored under the name "userAgent". It is separate from the window.navigator.userAgent value
     * further down, and the two are written and cleared independently.
     */
    private static String REG_OVERRIDE_USER_AGENT_VALUE = REG_HTTP_PLUGIN_OVERRIDER_KEY + "userAgent";

    /**
     * Each value name is the literal navigator property path, dots included, appended to the key
     * path.
     */
    private static String REG_OVERRIDE_NAVIGATOR_PLATFORM = REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.platform";
    private static String REG_OVERRIDE_NAVIGATOR_APP_CODE_NAME = REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.appCodeName";
    private static String REG_OVERRIDE_NAVIGATOR_APP_NAME = REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.appName";
    private static String REG_OVERRIDE_NAVIGATOR_APP_VERSION = REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.appVersion";
    private static String REG_OVERRIDE_NAVIGATOR_APP_MINOR_VERSION = REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.appMinorVersion";
    private static String REG_OVERRIDE_NAVIGATOR_CPU_CLASS = REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.cpuClass";
    private static String REG_OVERRIDE_NAVIGATOR_SYSTEM_LANGUAGE = REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.systemLanguage";
    private static String REG_OVERRIDE_NAVIGATOR_USER_LANGUAGE = REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.userLanguage";
    private static String REG_OVERRIDE_NAVIGATOR_USER_AGENT = REG_HTTP_PLUGIN_OVERRIDER_KEY + "window.navigator.userAgent";

    /**
     * Writes the value as a string and replaces any value already stored under that name.
     */
    static void overrideUserAgent(String userAgent) {
        WindowsUtils.writeStringRegistryValue(REG_OVERRIDE_USER_AGENT_VALUE, userAgent);
    }

    /**
     * Checks that the value exists before deleting it, so clearing an override that was never set
     * does nothing. Every clear method below follows this same pattern.
     */
    static void clearUserAgentOverride() {
        if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_USER_AGENT_VALUE)) {
            WindowsUtils.deleteRegistryValue(REG_OVERRIDE_USER_AGENT_VALUE);
        }
    }

    /**
     * Each navigator override method below writes its argument unchanged to its own value name,
     * with no checking of the content.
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

    /**
     * Removes only the navigator userAgent value. The top-level userAgent value is cleared by
     * clearUserAgentOverride.
     */
    static void clearWindowNavigatorUserAgentOverride() {
        if (WindowsUtils.doesRegistryValueExist(REG_OVERRIDE_NAVIGATOR_USER_AGENT)) {
            WindowsUtils.deleteRegistryValue(REG_OVERRIDE_NAVIGATOR_USER_AGENT);
        }
    }

    /**
     * Runs all ten clear methods in field order. Since each checks for existence first, calling
     * this when nothing is set makes no change.
     */
    static void clearAll() {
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
     * Each property is written only when its is-flag returns true. For example, a bundle that
     * flags only the platform causes one registry write, and any other values left from earlier
     * calls keep their old contents.
     */
    static void override(SeleniumServerBundle bundle){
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
