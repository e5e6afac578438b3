/*
 * Loads the emulated browser profiles once, when the class is first used, from the classpath
 * resource /emulated_browsers.json into a static map keyed by short name. Lookups, membership
 * checks and the name list all read that map. If loading throws IOException, the failure is logged
 * and the map stays empty, so no name counts as emulated.
 */
package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

/**
 * Registry of emulated browser profiles, keyed by short name and loaded from /emulated_browsers.json.

 * See Browsers
 * 
 */
public class EmulatedBrowsers
{
    private static final Log LOG = new Log(EmulatedBrowsers.class);

    /**
     * Filled only by the static initializer and read by every public method.
     */
    private static HashMap<String,EmulatedBrowser> emulatedBrowsers = new HashMap<String, EmulatedBrowser>();

    static
    {
        loadEmulatedBrowserProfiles();
    }

    private static void loadEmulatedBrowserProfiles()
    {
        ObjectMapper mapper = new ObjectMapper();
        // JSON keys with no matching EmulatedBrowser field are ignored instead of failing the
        // whole load.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try
        {
            InputStream is = EmulatedBrowsers.class.getResourceAsStream("/emulated_browsers.json");
            List<EmulatedBrowser> browserList = mapper.readValue(is, TypeFactory.collectionType(List.class, EmulatedBrowser.class));

            for (EmulatedBrowser emulatedBrowser : browserList)
            {
                // If two profiles share a short name, the later one in the file replaces the
                // earlier one.
                emulatedBrowsers.put(emulatedBrowser.getShortName(), emulatedBrowser);
            }
        }
        catch (IOException e)
        {
            LOG.warn("Unable to load browser profiles.", e);
        }
    }

    public static EmulatedBrowser getEmulatedBrowser(String browser)
    {
        return emulatedBrowsers.get(browser);
    }

    public static boolean isEmulatedBrowser(String browser)
    {
        return emulatedBrowsers.containsKey(browser);
    }

    /**
     * True only on Windows, the same condition under which Browsers.allBrowsers adds emulated
     * names.
     */
    public static boolean isEmulatedBrowsingEnabled()
    {
        if (Os.isWin)
        {
            return true;
        }

        return false;
    }

    public static ArrayList<String> all()
    {
        // Returns a copy of the keys, so callers can change it without touching the registry.
        // Order follows HashMap iteration and is not defined.
        ArrayList<String> browsers = new ArrayList<String>();

        browsers.addAll(emulatedBrowsers.keySet());

        return browsers;
    }
}
