/*
 * Builds the messages shown when a browser setup check fails. Instances come only from the static
 * factories, because the constructor is private. Each factory composes a not-found sentence, with
 * or without the searched location. It then adds an example settings entry whose path style
 * depends on the host OS, and for some cases a download hint.
 */
package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.core.util.Os;

public class BrowserCheckException extends Exception {
	private BrowserCheckException(String message) {
		super(message);
	}
	
	/**
	 * Used for emulated browsers: browser is the requested name, and settingName is the settings
	 * key shown lowercased, e.g. "PHANTOMJS" gives "phantomjs = /path/to/phantomjs" on a
	 * non-Windows host.
	 */
	public static BrowserCheckException getEmulatedBrowserNotFoundException(String browser, String location, String settingName) {
		String message = null;
		
		// location is null when nothing was configured or found, so the sentence then leaves out
		// the "at" clause.
		if(location==null) {
			message = String.format("Unable to find PhantomJS for browser '%s'.\n\n", browser);
		} else {
			message = String.format("Unable to find PhantomJS for browser '%s' at '%s'.\n\n", browser, location);
		}

		String fmt;
		if(Os.isWin) {
			fmt = "%s = c:/path/to/phantomjs.exe";
		} else {
			fmt = "%s = /path/to/phantomjs";
		}

		// fmt is spliced into the format string before formatting, so its %s takes the second
		// argument, the settings key, while the first %s takes the config file's absolute path.
		message += String.format("Set the path to PhantomJS in '%s' as follows:\n\n" + fmt + "\n\n", AgentSettings.configFile().getAbsolutePath(), settingName.toLowerCase());
		message += "We use a custom build of PhantomJS for Mobile Monitoring:\n\n" +
				"Download the current version from here: \n\n" +
				"   http://agent-downloads.example/tools/windows/phantomjs.exe";
		return new 	BrowserCheckException(message);
	}

	public static BrowserCheckException getBrowserNotFoundException(String browser, String location) {
		String message = null;
		
		if(location==null) {
			message = String.format("Unable to find browser '%s'.\n\n", browser);
		} else {
			message = String.format("Unable to find browser '%s' at location '%s'.\n\n", browser, location);
		}

		String fmt;
		if(Os.isWin) {
			fmt = "%s = c:/path/to/browser.exe";
		} else {
			fmt = "%s = /path/to/browser_exe";
		}

		// Here the key shown is the browser name lowercased, and the message ends right after the
		// example entry, with no trailing blank lines or download hint.
		message += String.format("Set the browser location of the browser in '%s' as follows:\n\n" + fmt, AgentSettings.configFile().getAbsolutePath(), browser.toLowerCase());
		return new 	BrowserCheckException(message);
	}
	
	/**
	 * The setting name is inserted as given, not lowercased, unlike the other factories.
	 */
	public static BrowserCheckException getChromeDriverNotFoundException(String setttingName, String location) {
		String message = null;
		
		if(location==null) {
			message = String.format("Unable to find Chrome Driver in PATH.\n\n");
		} else {
			message = String.format("Unable to find Chrome Driver at '%s'.\n\n", location);
		}

		String fmt;
		if(Os.isWin) {
			fmt = "%s = c:/path/to/chromedriver.exe";
		} else {
			fmt = "%s = /path/to/chromedriver";
		}

		message += String.format("Set the path to Chrome Driver in '%s' as follows:\n\n" + fmt + "\n\n", AgentSettings.configFile().getAbsolutePath(), setttingName);
		message += "The latest Chrome Driver can be downloaded from:\n\n" +
				"   http://code.google.com/p/chromedriver/downloads/list";
		return new 	BrowserCheckException(message);
	}

	/**
	 * Takes no arguments because the message only asks for the driver executable to be on the
	 * PATH.
	 */
	public static BrowserCheckException getIEDriverServerNotFoundException() {
		String message = "Unable to find launch Internet Explorer.\n\n" +
				"To use Internet Explorer in a script 'IEDriverServer.exe' must " + 
				"be in the PATH.\n\n" +
				"The latest IEDriverServer.exe can be downloaded from\n\n"+
				"  https://code.google.com/p/selenium/downloads/list";
		
		return new BrowserCheckException(message);
	}	
}
