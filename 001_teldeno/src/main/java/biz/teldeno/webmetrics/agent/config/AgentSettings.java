/*
 * Holds agent-wide settings in static state: a string map loaded at class initialization from
 * config.properties under the user's home .wpm directory, plus typed flags, a default proxy port
 * and an abuse blacklist. Callers read map entries through getString, getInt and isSet, or through
 * typed accessors such as getProxyBasePort, which parse the string value on each call. setConfig
 * and setConfigProperties add to or overwrite the same map. Methods that touch the map synchronize
 * on the class. Browser window geometry is fixed per operating system and is not read from the
 * map.
 */
package biz.teldeno.webmetrics.agent.config;

import biz.teldeno.webmetrics.agent.util.BlackListNode;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;
import biz.teldeno.webmetrics.core.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AgentSettings
{
    protected static final Log LOG = new Log();
	/**
	 * Keys and values from the properties file and from later setConfig or setConfigProperties
	 * calls; a later put for the same key overwrites the earlier value.
	 */
	private static Map<String, String> config = new HashMap<String, String>();
			
    private static BlackListNode abuseBlacklist = new BlackListNode();
	private static boolean bAggressiveProcessCleanUp = false;
	private static boolean bLogSuspiciousProcesses = false;
	/**
	 * Fallback for getProxyBasePort when proxy.port is missing or is not an integer.
	 */
	private static int defaultProxyPort = 4445;
	private static boolean bReuseFireFoxProfile = false;
	/**
	 * Set only from firefox.profile.dir during class initialization; it stays null when the file
	 * or the key is absent.
	 */
	private static File firefoxProfile = null;
	private static InetAddress testNetworkBindAddress = null;
	private static String[] testNetworkDnsServers = null;


    static {
        // configFile() creates the .wpm directory as a side effect, even when no config file
        // exists yet.
        File configFile = AgentSettings.configFile();
        if (configFile.exists()) {
            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(configFile);
                props.load(fis);
            } catch (IOException e) {
                // Thrown from a static initializer, this reaches the first user of the class as
                // ExceptionInInitializerError.
                throw new RuntimeException("Could not load properties " + configFile.getAbsolutePath());
            } finally {
                try {
                    if (null != fis) {
                        fis.close();
                        fis = null;
                    }
                } catch (IOException ioex) { // ignored
                	fis = null;
                }
            }

            // Every loaded entry is copied into the shared map before derived fields are read from
            // it.
            for (Map.Entry<Object,Object> entry : props.entrySet()) {
            	config.put(entry.getKey().toString(), entry.getValue().toString());
            }

            // Runs only when the file exists, so with no file firefoxProfile keeps its null
            // default.
            loadSettingsFromConfig();
        }
    }

	public static synchronized void setAbuseBlacklist(BlackListNode newAbuseBlackList)
	{
        abuseBlacklist = newAbuseBlackList;
    }

	public static BlackListNode getAbuseBlacklist()
	{
        return abuseBlacklist;
    }

    public static File configFile() {

        String userHome = System.getProperty("user.home");
        File settingsDir = new File(userHome, ".wpm");
        // mkdirs runs on every lookup and its result is ignored, so a directory that cannot be
        // created only shows up when the file is opened.
        settingsDir.mkdirs();
        return new File(settingsDir, "config.properties");
    }

    /**
     * Entries whose key or value is not a String are skipped. firefoxProfile is not recomputed
     * here, so a firefox.profile.dir set through this method does not change getFirefoxProfile.
     */
    public static synchronized void setConfigProperties(Properties properties) {
        for (Map.Entry<Object,Object> property : properties.entrySet()) {
            Object key = property.getKey();
            Object value = property.getValue();
            if (key instanceof String && value instanceof String) {
                config.put((String)key, (String)value);
            }
        }
    }	

	/**
	 * Windows gets origin 0,0 and a 1280x996 window; any other system gets 1,1 and 1021x737.
	 */
	public static int browserX() {
        if (Os.isWin)
        	return 0;
        else 
        	return 1;
    }

    public static int browserY() {
        if (Os.isWin)
        	return 0;
        else 
        	return 1;
    }
	
	
    public static int browserWidth() {
        if (Os.isWin)
        	return 1280;
        else 
        	return 1021;
	}
	
    public static int browserHeight() {
        if (Os.isWin)
        	return 996;
        else 
        	return 737;
    }
	
	public static void setAggressiveProcessCleanUp(boolean b) {
        bAggressiveProcessCleanUp = b;
    }

	public static boolean getAggressiveProcessCleanUp() {
        return bAggressiveProcessCleanUp;
    }

    public static void setLogSuspiciousProcesses(boolean b) {
        bLogSuspiciousProcesses = b;
    }	

    public static boolean getLogSuspiciousProcesses() { 
        return bLogSuspiciousProcesses;
    }
	
	public static void setDefaultProxyPort(int port) {
		defaultProxyPort = port;
	}
	
	public static synchronized String getString(String property) {
		return config.get(property);
	}

	public static synchronized boolean isSet(String key) {
		return config.containsKey(key);
	}

	/**
	 * A missing key passes null to Integer.parseInt, which throws NumberFormatException, as a
	 * non-numeric value does.
	 */
	public static synchronized int getInt(String property) {
		// TODO: add error checking
		return Integer.parseInt(getString(property));
	}

	public static synchronized void setConfig(String key, String value) {
		config.put(key, value);
	}

	/**
	 * Parsed on every call: proxy.port=5000 gives 5000, while proxy.port=abc or no key gives
	 * defaultProxyPort, which is 4445 unless setDefaultProxyPort changed it.
	 */
	public static int getProxyBasePort() {
		String basePort = getString("proxy.port");
		if (basePort != null) {
			try {
				return Integer.parseInt(basePort);
			} catch (NumberFormatException e) {
				// Ignore, use default base port
			}
		}
		return defaultProxyPort;
	}

	public static boolean reuseFireFoxProfile() {
		return bReuseFireFoxProfile;
	}

	public static File getFirefoxProfile() {
		return firefoxProfile;
	}

	private static void loadSettingsFromConfig() {
		String firefoxProfileDir = getString("firefox.profile.dir");
		if (firefoxProfileDir != null) {
			firefoxProfile = new File(firefoxProfileDir);
		}
	}

	/**
	 * Resolves the name again on every call and logs each attempt. A value rejected by
	 * TextUtils.stringSet, or a host that cannot be resolved, yields null.
	 */
	public static InetAddress getTestNetworkBindAddress() {
		String testNetworkBindName = getString("test.local.address");
		if (testNetworkBindName != null && TextUtils.stringSet(testNetworkBindName)) {
			LOG.info("Setting test local bind address: %s", testNetworkBindName);
			try {
				return InetAddress.getByName(testNetworkBindName);
			} catch (UnknownHostException e) {
				LOG.severe("Unknown host exception for test local address bind: %s", e, testNetworkBindName);
			}
		}
		return null;
	}

	/**
	 * Splits on commas without trimming, so "a, b" yields "a" and " b"; a missing value yields
	 * null rather than an empty array.
	 */
	public static String[] getTestNetworkDnsServers() {
		String testDnsServers = getString("test.dns.servers");
		if (testDnsServers != null &&  TextUtils.stringSet(testDnsServers)) {
			return testDnsServers.split(",");
		}
		return null;
	}
}
