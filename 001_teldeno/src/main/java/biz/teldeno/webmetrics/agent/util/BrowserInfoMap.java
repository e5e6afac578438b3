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

    /**
     * The table below stays within both limits: at most 52 connections and 9 per host.
     */
    private static final int MAX_CONNECTIONS_LIMIT = 52;

    private static final int MAX_CONNECTIONS_PER_HOST_LIMIT = 10;

    private static final BrowserInfoMap INSTANCE = new BrowserInfoMap();

    public static class BrowserInfo {
        public final int maxConnections;
        public final int maxConnectionsPerHost;
        /**
         * The User-Agent to send when emulating the browser.
         */
        public final String userAgent;

        BrowserInfo(int maxConnections, int maxConnectionsPerHost, String userAgent) {
            this.maxConnections = maxConnections;
            this.maxConnectionsPerHost = maxConnectionsPerHost;
            this.userAgent = userAgent;
        }
    }

    /**
     * Lookups are case-sensitive. Several spellings share one BrowserInfo object.
     */
    private final Map<String, BrowserInfo> browsers = new HashMap<String, BrowserInfo>();

    private BrowserInfoMap() {
        // Arguments are total connections, connections per host, then User-Agent. A later put of
        // the same name replaces an earlier one.
        put(new BrowserInfo(27, 6,
            "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:47.0) Gecko/20100101 Firefox/47.0"), "FF", "firefox", "FireFox");
        put(new BrowserInfo(21, 6, "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko)"
            + " Chrome/51.0.2704.103 Safari/537.36"), "chrome", "CHROME", "Chrome");
        put(new BrowserInfo(35, 6,
            "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)"), "ie", "IE", "IE8", "IE9");
        put(new BrowserInfo(17, 6,
            "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; Trident/6.0)"), "IE10");
        put(new BrowserInfo(32, 6,
            "Opera/9.80 (Windows NT 6.1; WOW64) Presto/2.12.388 Version/12.18"), "opera", "OPERA", "Opera");
        put(new BrowserInfo(52, 6, "Mozilla/5.0 (iPhone; CPU iPhone OS 5_1 like Mac OS X) AppleWebKit/534.46"
            + " (KHTML, like Gecko) Version/5.1 Mobile/9B176 Safari/7534.48.3"), "ios", "iOS", "iOS5");
        put(new BrowserInfo(30, 4, "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_3 like Mac OS X; en-us)"
            + " AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8J2 Safari/6533.18.5"), "iOS4");
        put(new BrowserInfo(32, 6, "Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; Galaxy Nexus Build/IMM76B)"
            + " AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"), "android", "Android", "Android4");
        put(new BrowserInfo(10, 9, "Mozilla/5.0 (Linux; U; Android 2.3.6; en-us; Nexus S Build/GRK39F)"
            + " AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"), "Android2.3");
        put(new BrowserInfo(32, 8,
            "Opera/9.80 (Android 4.1.2; Linux; Opera Mobi/ADR-1305251841) Presto/2.11.355 Version/12.10"), "operamobile", "OperaMobile");
    }

    private void put(BrowserInfo info, String... names) {
        for (String name : names) {
            browsers.put(name, info);
        }
    }

    /**
     * Built once at class load; the map is only written in the constructor.
     */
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
        // A sorted copy, so callers cannot change the map. Upper-case names sort before lower-case
        // ones.
        return new TreeSet<String>(browsers.keySet());
    }

    public int getMaxConnectionsLimit() {
        return MAX_CONNECTIONS_LIMIT;
    }

    public int getMaxConnectionsPerHostLimit() {
        return MAX_CONNECTIONS_PER_HOST_LIMIT;
    }
}
