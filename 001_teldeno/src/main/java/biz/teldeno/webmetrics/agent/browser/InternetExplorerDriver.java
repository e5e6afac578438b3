package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.agent.config.Directories;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.ProcessUtils;

import java.io.File;

import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Internet Explorer (Windows only). Starting IE through its driver changes the user's Internet
 * Settings in the registry (the proxy among them); with backupRegistry those settings are saved
 * before the browser starts and put back when it quits, as the script validator runs on the
 * user's own machine.
 */
public class InternetExplorerDriver extends org.openqa.selenium.ie.InternetExplorerDriver {
	private static final Log LOG = new Log(InternetExplorerDriver.class);

	private static final String INTERNET_SETTINGS = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

	private final File registryBackup;

	public InternetExplorerDriver(DesiredCapabilities capabilities, boolean backupRegistry) {
		// super(...) must come first, so the export runs inside its argument, before IE starts.
		super(backupRegistry(capabilities, backupRegistry));
		// Has to name the same file that backupRegistry exported to.
		this.registryBackup = backupRegistry ? backupFile() : null;
	}

	private static File backupFile() {
		return new File(Directories.getTmpDir(), "ie_internet_settings.reg");
	}

	/**
	 * Runs before the driver starts (hence static, in the constructor's argument).
	 */
	private static DesiredCapabilities backupRegistry(DesiredCapabilities capabilities, boolean backupRegistry) {
		if (backupRegistry) {
			File backup = backupFile();
			// A stale file is removed first, so a failed export leaves nothing for quit() to
			// import.
			backup.delete();
			LOG.info("Saving Internet Settings to %s", backup);
			// "/y" overwrites the file without prompting.
			ProcessUtils.runSafely("reg", "export", INTERNET_SETTINGS, backup.getAbsolutePath(), "/y");
		}
		return capabilities;
	}

	@Override
	public void quit() {
		try {
			super.quit();
		} finally {
			if (registryBackup != null && registryBackup.exists()) {
				LOG.info("Restoring Internet Settings from %s", registryBackup);
				ProcessUtils.runSafely("reg", "import", registryBackup.getAbsolutePath());
			}
		}
	}
}
