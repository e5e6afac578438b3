/*
 * Names the supported browsers and answers which ones are real, which names are valid on the
 * current OS, and how variant names such as FF3 or IE8 map to a base name. Real browsers depend on
 * the OS: Firefox and Chrome everywhere, IE on Windows, Safari on OS X. PhantomJS and emulated
 * profiles are added to the valid names only on Windows.
 */
package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.core.util.Os;

import java.util.ArrayList;

/**
 * List of browsers
 * 
 */
public class Browsers
{
    public static final String PHANTOMJS = "PHANTOMJS";
    public static final String FIREFOX = "FF";
    public static final String FIREFOX3 = "FF3";
    public static final String CHROME = "CHROME";
    public static final String IE = "IE";
    public static final String IE8 = "IE8";
    public static final String SAFARI = "SAFARI";

    /**
     * Some browsers may actually be emulated.  This indicates whether the "browser" (real or emulated) can actually be launched on the current machine.
     * @param browser
     * @return true if the given real (not emulated) browser can be run in the current environment
     */
    public static boolean isRealBrowser(String browser)
    {
        // Falls back to FF3 anywhere and IE8 only on Windows, since neither is in the list.
        ArrayList<String> browsers = allRealBrowsers();

        if (browsers.contains(browser))
        {
            return true;
        }
        
        if (Os.isWin && browser.equals(IE8))
        {
            return true;
        }

        if (browser.equals(FIREFOX3))
        {
            return true;
        }

        return false;
    }

    public static boolean isBrowserName(String browser)
    {
        if (isRealBrowser(browser))
        {
            return true;
        }

        // Covers PHANTOMJS and emulated names, which allBrowsers includes only on Windows.
        return allBrowsers().contains(browser);
    }

    /**
     * The prefix match ignores case, so "ff3" becomes "FF" and, on Windows, "IE8" becomes "IE".
     * Other names, and null, are returned unchanged, with their case kept.
     */
    public static String normalizeBrowserName(String browser)
    {
        String name = browser;

        if (browser != null)
        {
            if (browser.toUpperCase().startsWith(FIREFOX))
            {
                name = FIREFOX;
            }
            else if (Os.isWin && browser.toUpperCase().startsWith(IE))
            {
                name = IE;
            }
        }

        return name;
    }

    public static ArrayList<String> allRealBrowsers()
    {
        // A new list is built on every call, so allBrowsers can append to it without changing
        // later results.
        ArrayList<String> browsers = new ArrayList<String>();

        browsers.add(Browsers.FIREFOX);
        browsers.add(Browsers.CHROME);

        if (Os.isWin)
        {
            browsers.add(Browsers.IE);
        }

        if (Os.isOSX)
        {
            browsers.add(Browsers.SAFARI);
        }

        return browsers;
    }

    public static ArrayList<String> allBrowsers()
    {
        ArrayList<String> browsers = allRealBrowsers();

        if (Os.isWin)
        {
            browsers.add(Browsers.PHANTOMJS);
            browsers.addAll(EmulatedBrowsers.all());
        }

        return browsers;
    }

    /**
     * Only emulated profiles that have a long name give a result; for example, longName "X" gives
     * "X (Emulated)". Real browser names return null.
     */
    public static String getLongName(String browser)
    {
        EmulatedBrowser profile = EmulatedBrowsers.getEmulatedBrowser(browser);

        if (profile != null)
        {
            String name = profile.getLongName();

            if (name != null)
            {
                return name + " (Emulated)";
            }
        }

        return null;
    }

    public static boolean isFirefox(String browser)
    {
        // Unlike normalizeBrowserName, this prefix check is case-sensitive, so "ff3" is not
        // matched.
        return browser.startsWith("FF");
    }
}
