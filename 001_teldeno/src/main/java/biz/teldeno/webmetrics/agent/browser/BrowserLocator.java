/*
 * Resolves filesystem paths for browser executables and their driver helpers, and verifies them
 * before a run. Most lookups consult AgentSettings first, then per-OS default install paths, and
 * some then scan the PATH directories. checkBrowserConfiguration ties these together: it maps
 * emulated browsers to the PHANTOMJS key and checks that the browser file exists. For CHROME and
 * IE it also checks the matching driver, throwing BrowserCheckException with a message that points
 * at the config file. The host OS is read from the static Os flags.
 */
package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.core.util.Os;

import java.io.File;

public class BrowserLocator {
	private static final String FIREFOX_LOCATION_OS_X = "/Applications/Firefox.app/Contents/MacOS/firefox-bin";
	private static final String SAFARI_LOCATION_OS_X = "/Applications/Safari.app/Contents/MacOS/Safari";

	private static final String FIREFOX_LOCATION_LINUX = "/opt/firefox/current/firefox-bin";
	private static final String FIREFOX3_LOCATION_LINUX = "/opt/firefox/firefox-3.6.25/firefox-bin";
	private static final String CHROME_LOCATION_LINUX = "/usr/bin/google-chrome";

	private static final String CHROME_LOCATION_OS_X = "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome";

	/**
	 * These Windows defaults are computed once, when the class loads, by probing the disk, so a
	 * later install is not seen while the class stays loaded.
	 */
	private static final String FIREFOX_LOCATION_WIN = programFilesDir("Mozilla Firefox\\firefox.exe");
	private static final String FIREFOX3_LOCATION_WIN = programFilesDir("Mozilla Firefox 3\\firefox.exe");

	private static final String CHROME_LOCATION_WIN_DIR = programFilesDir("Google\\Chrome\\Application");
	private static final String CHROME_LOCATION_WIN = CHROME_LOCATION_WIN_DIR + "\\chrome.exe";
	private static final String IE_LOCATION_WIN = programFilesDir("Internet Explorer\\iexplore.exe");

	public static final String CHROME_DRIVER_LOCATION_SETTING = "chromeDriverLocation";
	public static final String CHROME_DRIVER_WIN_EXECUTABLE = "chromedriver.exe";
	public static final String CHROME_DRIVER_LINUX = "/opt/chrome/chromedriver";
	public static final String CHROME_DRIVER_OS_X = "/usr/local/bin/chromedriver";
	public static final String AGENT_DIRECTORY_WIN = "c:\\wm\\agent";
	
	public static final String PHANTOMJS_EXEC_PATH_WIN = "c:\\wm\\agent\\phantomjs.exe";
	public static final String PHANTOMJS_EXEC_PATH_LINUX = "/usr/bin/phantomjs";

	
	/**
	 * Tries the settings key as given and then lowercased, e.g. "CHROME" then "chrome"; only if
	 * neither is set does it fall back to an OS default, which is null for unknown keys or an
	 * unsupported OS.
	 */
	public static String getBrowserLocation(String browser) {
		String location = AgentSettings.getString(browser);
		if(location==null)
			location = AgentSettings.getString(browser.toLowerCase());
		if(location!=null)
			return location;
		
		// Any key starting with FF counts as a Firefox variant; the defaults below are returned
		// without checking that they exist, except for the PhantomJS and Firefox probing.
		if(browser.startsWith("FF")) {
			location = getFirefoxLocation(browser);
		} else if("IE".equals(browser)) {
			location = getIELocation();
		} else if("CHROME".equals(browser)) {
			location = getChromeLocation();
		} else if("SAFARI".equals(browser)) {
			location = getSafariLocation();
		} else if("PHANTOMJS".equals(browser)) {
			location = getPhantomJSLocation();
		}
		
		if(location!=null)
			return location;
		
		return null;
	}

	/**
	 * "FF3" must be tested before the general FF prefix, otherwise it would map to "bm-firefox".
	 */
	public static String getSeleniumRCBrowserName(String browser) {
		if(browser.equals("FF3"))
			return "bm-firefox3";
		else if(browser.startsWith("FF"))
			return "bm-firefox";
		else if(browser.equals("IE"))
			return "iexplore";
		else if(browser.equals("SAFARI"))
			return "safari";
		
		return "unknown";
	}
	
	/**
	 * e.g. "FF" with display 1 yields "*bm-firefox 1|" followed by the resolved path; a null
	 * location is appended as the text "null".
	 */
	public static String getSeleniumRCBrowserLaunchString(String browser, int display) {
		return    "*" + getSeleniumRCBrowserName(browser) + " "
				+ String.valueOf(display)
				+ "|" + getBrowserLocation(browser);
	}
	
	/**
	 * Order of lookup: the chromeDriverLocation setting, then on Windows the agent directory, the
	 * Chrome application folder and PATH; on Linux and macOS a fixed path, then PATH. Returns null
	 * on any other OS or when nothing is found.
	 */
	public static String getChromeDriverLocation() {
		String location;

		location = AgentSettings.getString(CHROME_DRIVER_LOCATION_SETTING);
		if(location!=null) {
			return location;
		}
		
		if(Os.isWin) {
			String exeName = AGENT_DIRECTORY_WIN + "\\" + CHROME_DRIVER_WIN_EXECUTABLE;
			if(new File(exeName).exists())
				return exeName;
			exeName = CHROME_LOCATION_WIN_DIR + "\\" + CHROME_DRIVER_WIN_EXECUTABLE;
			if(new File(exeName).exists())
				return exeName;
			location = findInPath(CHROME_DRIVER_WIN_EXECUTABLE);
		} else if(Os.isLinux) {
			if(new File(CHROME_DRIVER_LINUX).exists()) {
				location = CHROME_DRIVER_LINUX;
			} else {
				location = findInPath("chromedriver");
			}
		} else if(Os.isOSX) {
			if(new File(CHROME_DRIVER_OS_X).exists()) {
				location = CHROME_DRIVER_OS_X;
			} else {
				location = findInPath("chromedriver");
			}
		}

		return location;
	}
	
	/**
	 * A fixed path is tried only on Windows and Linux; macOS and other hosts go straight to the
	 * PATH search.
	 */
	private static String getPhantomJSLocation() {
		String location = null;
		
		if(Os.isWin) {
			location = PHANTOMJS_EXEC_PATH_WIN;
		}
		else if(Os.isLinux) {
			location = PHANTOMJS_EXEC_PATH_LINUX;			
		}
		
		if(location != null && fileExists(location)) {
			return location;
		}
		
		if(Os.isWin) {
			return findInPath("phantomjs.exe");
		} else {
			return findInPath("phantomjs");
		}
	}
	
	/**
	 * When no candidate file exists, the primary default path is still returned on Linux and
	 * Windows, and macOS always gets its fixed path; existence is checked later by
	 * checkBrowserConfiguration.
	 */
	private static String getFirefoxLocation(String browser) {
		if(Os.isLinux) {
			if("FF3".equals(browser)) {
				if(fileExists(FIREFOX3_LOCATION_LINUX))
					return FIREFOX3_LOCATION_LINUX;
			} else if("FF".equals(browser)) {
				if(fileExists(FIREFOX_LOCATION_LINUX))
					return FIREFOX_LOCATION_LINUX;
				else if(fileExists(FIREFOX3_LOCATION_LINUX))
					return FIREFOX3_LOCATION_LINUX;
			}
			return FIREFOX_LOCATION_LINUX;
		} else if(Os.isWin) {
			if("FF3".equals(browser)) {
				if(fileExists(FIREFOX3_LOCATION_WIN))
					return FIREFOX3_LOCATION_WIN;
			} else if("FF".startsWith(browser)) {
				if(fileExists(FIREFOX_LOCATION_WIN))
					return FIREFOX_LOCATION_WIN;
				else if(fileExists(FIREFOX3_LOCATION_WIN))
					return FIREFOX3_LOCATION_WIN;
			}
			return FIREFOX_LOCATION_WIN;
		} else if(Os.isOSX) {
			return FIREFOX_LOCATION_OS_X;
		}
		return null;
	}

	//
	// Windows Helpers
	//
	
	private static String programFilesDir(String exe) {
		// Prefers the Program Files folder, then Program Files (x86); if neither holds the file,
		// or the host is not Windows, the first candidate is still returned, so the result is
		// never null.
		String exeUnderProgramFiles = "c:\\Program Files\\" + exe;
		if(Os.isWin) {
			if(new File(exeUnderProgramFiles).exists())
				return exeUnderProgramFiles;
			String exeUnderProgramFilesX86 = "c:\\Program Files (x86)\\" + exe;
			if(new File(exeUnderProgramFilesX86).exists())
				return exeUnderProgramFilesX86;
		}

		return exeUnderProgramFiles;
	} 
		
	//
	// Chrome Helpers
	//
	
	private static String getChromeLocation() {
		// Returns fixed per-OS paths without checking that they exist.
		if(Os.isWin) {
			return CHROME_LOCATION_WIN;
		} else if(Os.isLinux) {
			return CHROME_LOCATION_LINUX;
		} else if(Os.isOSX) { 
			return CHROME_LOCATION_OS_X;
		}
		return null;
	}

	//
	// Internet Explorer
	//
	
	public static String getIELocation() {
		if(Os.isWin) {
			return IE_LOCATION_WIN;
		}
		
		return null;
	}

	public static String getIEDriverLocation() {
		if(Os.isWin) {
			// The IE driver is only searched for on PATH, and only on Windows.
			return findInPath("IEDriverServer.exe");
		}
		
		return null;
	}

	//
	// SafariDriver
	//
	
	public static String getSafariLocation() {
		if(Os.isOSX)
			return SAFARI_LOCATION_OS_X;
		return null;
	}

	//
	// Search for an executable file in PATH.
	// Returns the full path if found, otherwise null
	//
	
	public static String findInPath(String command) {
		// Returns null when PATH is unset.
		String pathEnv = System.getenv("PATH");
		if(pathEnv == null)
			return null;

		String[] paths = pathEnv.split(File.pathSeparator);

		// Entries are checked in PATH order, so the first match wins; the command must include any
		// extension such as .exe, and exists() also accepts a directory of that name.
		for(String path : paths) {
			File file = new File(path, command);
			if(file.exists())
				return file.getPath();
		}


		return null;
	}
	
	//
	// Check for File Existance
	//
	
	private static boolean fileExists(String path) {
		return new File(path).exists(); 
	}
	
	//
	// Make sure the browser and other supporting executable are installed.
	// Throw an exception if something is missing.
	//
	
	public static void checkBrowserConfiguration(String browser) throws BrowserCheckException {
		// Emulated browsers are validated as the PHANTOMJS key, while the original name is kept
		// for the error message and the driver checks.
		String checkBrowser = browser;
		boolean isEmulatedBrowser = EmulatedBrowsers.isEmulatedBrowser(browser);;

		if(isEmulatedBrowser)
			checkBrowser = "PHANTOMJS";

		String browserLocation = getBrowserLocation(checkBrowser);
		// checkBrowser is passed as the setting name, so an emulated-browser message shows the
		// PHANTOMJS key.
		if(browserLocation==null || !fileExists(browserLocation)) {
			if(isEmulatedBrowser)
				throw BrowserCheckException.getEmulatedBrowserNotFoundException(browser, browserLocation, checkBrowser);
			else
				throw BrowserCheckException.getBrowserNotFoundException(browser, browserLocation);
		}

		// Driver checks compare the original browser name exactly, so emulated browsers and other
		// spellings skip them.
		if(browser.equals("CHROME")) {
			String chromeDriverLocation = getChromeDriverLocation();
			if(chromeDriverLocation==null || !fileExists(chromeDriverLocation)) {
				throw BrowserCheckException.getChromeDriverNotFoundException(CHROME_DRIVER_LOCATION_SETTING, chromeDriverLocation);
			}
		}

		if(browser.equals("IE")) {
			String ieDriverLocation = getIEDriverLocation();
			if(ieDriverLocation==null || !fileExists(ieDriverLocation)) {
				throw BrowserCheckException.getIEDriverServerNotFoundException();				
			}
		}
	}
}
