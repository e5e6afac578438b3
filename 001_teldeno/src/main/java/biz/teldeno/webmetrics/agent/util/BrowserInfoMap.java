package biz.teldeno.webmetrics.agent.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * How many connections each browser opens in total and per host, by the names scripts use for
 * the browser (looked up exactly, so each spelling has its own entry).
 */
public class BrowserInfoMap {

    private static final int MAX_CONNECTIONS_LIMIT = 52;

    private static final int MAX_CONNECTIONS_PER_HOST_LIMIT = 10;

    private static final BrowserInfoMap INSTANCE = new BrowserInfoMap();

    public static class BrowserInfo {
        public final int maxConnections;
        public final int maxConnectionsPerHost;
        /**
         * The User-Agent to send when emulating the browser; null to keep the client's own.
         */
        public final String userAgent;

        BrowserInfo(int maxConnections, int maxConnectionsPerHost, String userAgent) {
            this.maxConnections = maxConnections;
            this.maxConnectionsPerHost = maxConnectionsPerHost;
            this.userAgent = userAgent;
        }
    }

    private final Map<String, BrowserInfo> browsers = new HashMap<String, BrowserInfo>();

    private BrowserInfoMap() {
        put(new BrowserInfo(27, 6, null), "FF", "firefox", "FireFox");
        put(new BrowserInfo(21, 6, null), "chrome", "CHROME", "Chrome");
        put(new BrowserInfo(35, 6, null), "ie", "IE", "IE8", "IE9");
        put(new BrowserInfo(17, 6, null), "IE10");
        put(new BrowserInfo(32, 6, null), "opera", "OPERA", "Opera");
        put(new BrowserInfo(52, 6, null), "ios", "iOS", "iOS5");
        put(new BrowserInfo(30, 4, null), "iOS4");
        put(new BrowserInfo(32, 6, null), "android", "Android", "Android4");
        put(new BrowserInfo(10, 9, null), "Android2.3");
        put(new BrowserInfo(32, 8, null), "operamobile", "OperaMobile");
    }

    private void put(BrowserInfo info, String... names) {
        for (String name : names) {
            browsers.put(name, info);
        }
    }

    public static BrowserInfoMap getInstance() {
        return INSTANCE;
    }

    /**
     * @return the browser's figures, or null for a name that is not known
     */
    public BrowserInfo getBrowserCapability(String browser) {
        return browsers.get(browser);
    }

    public Set<String> getBrowsers() {
        return new TreeSet<String>(browsers.keySet());
    }

    public int getMaxConnectionsLimit() {
        return MAX_CONNECTIONS_LIMIT;
    }

    public int getMaxConnectionsPerHostLimit() {
        return MAX_CONNECTIONS_PER_HOST_LIMIT;
    }
}
