package biz.teldeno.webmetrics.agent.browser.cleanup;

import biz.teldeno.webmetrics.agent.browser.EmulatedBrowsers;

/**
 * Enum of items that can be cleaned up. High level component names are used
 * here, along with more detailed process and data entries.
 */
public enum Cleanable {

    FIREFOX,
    FIREFOX_PROCESS,
    FIREFOX_DATA,

    CHROME,
    CHROME_PROCESS,
    CHROME_DATA,

    IE,
    IE_PROCESS,
    IE_DATA,

    PHANTOMJS,
    PHANTOMJS_PROCESS,
    PHANTOMJS_DATA,

    ADOBEFLASH,
    ADOBEFLASH_PROCESS,
    ADOBEFLASH_DATA,

    ADOBEREADER,

    SILVERLIGHT,

    SCREENRECORDER,

    JAVA_APPLETS,

    WINDOWS_ARTIFACTS;

    /**
     * Return the enum value for a given browser name; unknown names map to
     * FIREFOX.
     */
    public static Cleanable fromBrowser(String browser) {
        // Throws on a null name. Matching is by prefix, so "FF36" gives FIREFOX and "IE11" gives
        // IE.
        browser = browser.toUpperCase();
        if (browser.startsWith("CHROME")) {
            return CHROME;
        }
        if (browser.startsWith("FF")) {
            return FIREFOX;
        }
        if (browser.startsWith("IE")) {
            return IE;
        }
        // Emulated browser names are checked after upper-casing.
        if (browser.equals("PHANTOMJS") || EmulatedBrowsers.isEmulatedBrowser(browser)) {
            return PHANTOMJS;
        }
        return FIREFOX;
    }
}
