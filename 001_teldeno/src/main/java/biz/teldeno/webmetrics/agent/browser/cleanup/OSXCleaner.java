/*
 * Mac OS X cleaner that only removes data: when Flash, Firefox or Chrome cleanup is requested, it
 * empties four Flash Player storage directories under the user's Library folder, and its process
 * cleanup does nothing.
 */
package biz.teldeno.webmetrics.agent.browser.cleanup;

import biz.teldeno.webmetrics.agent.FileDeleteUtils;
import biz.teldeno.webmetrics.core.util.Log;

public class OSXCleaner extends Cleaner {
	private final static Log LOG = new Log(OSXCleaner.class);

	/**
	 * Every process counts as known, though no process cleanup here consults it.
	 */
	boolean isKnownProcess(CleanableProcess proc) {
		return true;
	}

	@Override
	void cleanupProcesses(Cleanup cleanup, boolean logSuspicious) {
	}

	@Override
	void cleanupData(Cleanup cleanup) {
		if (cleanup.contains(Cleanable.ADOBEFLASH, Cleanable.ADOBEFLASH_DATA, Cleanable.FIREFOX, Cleanable.FIREFOX_DATA, Cleanable.CHROME, Cleanable.CHROME_DATA)) {
			cleanupAdobeFlash();
		}
	}

	private void cleanupAdobeFlash() {
		String home = System.getProperty("user.home");

		FileDeleteUtils.DeleteDirContentRecursively(home + "/Library/Caches/Adobe/Flash Player/APSPrivateData2");
		FileDeleteUtils.DeleteDirContentRecursively(home + "/Library/Caches/Adobe/Flash Player/AssetCache");
		FileDeleteUtils.DeleteDirContentRecursively(home + "/Library/Preferences/Macromedia/Flash Player/#SharedObjects");
		FileDeleteUtils.DeleteDirContentRecursively(home + "/Library/Preferences/Macromedia/Flash Player/macromedia.com");
	}
}
