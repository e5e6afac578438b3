/*
 * Linux cleaner that lists the current user's processes with ps and kills those whose names match
 * the groups a Cleanup requests: browsers, plugins, PhantomJS or the screen recorder. It also
 * deletes Flash storage under the home directory and browser scratch entries in the agent temp
 * directory. cleanupProcesses builds its list through populateProcesses and then tests each name
 * against every requested group, so one process can be killed by more than one branch. cleanupData
 * runs apart from process cleanup and does not use the process list.
 */
package biz.teldeno.webmetrics.agent.browser.cleanup;

import biz.teldeno.webmetrics.agent.FileDeleteUtils;
import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.browser.PhantomJS;
import biz.teldeno.webmetrics.agent.config.Directories;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.ProcessUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class LinuxCleaner extends Cleaner {
	private final static Log LOG = new Log(LinuxCleaner.class);

	private final Pattern flashPattern1 = Pattern.compile("^FlashPlayerPlugin_.*", Pattern.CASE_INSENSITIVE);
	private final Pattern flashPattern2 = Pattern.compile("^FlashUtil.*_Plugin", Pattern.CASE_INSENSITIVE);
	private final Pattern appletPattern = Pattern.compile("applet_launched|JavaAppletPlugin|java.applet.host", Pattern.CASE_INSENSITIVE);

	/**
	 * Fills procs only when it is empty and a context is given, so a prefilled list or a null
	 * context means no ps call. Each ps line is user|command|pid with padded columns, so the
	 * fields are trimmed. For example, '  agent|firefox  | 4321' becomes a process named firefox
	 * with pid 4321 when whoami() returns agent.
	 */
	void populateProcesses(TestContext context, List<CleanableProcess> procs) {
		if (procs.isEmpty() && context != null) {
			// list user, command and pid of every process
			String content = ProcessUtils.runSafely("ps",
					"--no-headers",
					"-eo",
					"%U|%c|%p");
			// runSafely gives null when ps cannot be run; the list then stays empty and nothing is
			// killed.
			if (content == null) {
				return;
			}
			String[] lines = content.split("\n");
			for (String line : lines) {
				String[] split = line.split("\\|");
				split = new String[] { split[0].trim(), split[1].trim(), split[2].trim() };
				if (split[0].equalsIgnoreCase(whoami())) {
					procs.add(new CleanableProcess(split[1].toLowerCase(), Integer.valueOf(split[2])));
				}
			}
		}
	}

	/**
	 * Treats every process as known, so the unknown-process warning in cleanupProcesses is never
	 * logged on Linux.
	 */
	boolean isKnownProcess(CleanableProcess proc) {
		return true;
	}

	@Override
	void cleanupProcesses(Cleanup cleanup, boolean logSuspicious) {
		List<CleanableProcess> procs = new ArrayList<>();
		populateProcesses(cleanup.getContext(), procs);

		// Matchers are created once per call and reset for each name; names are already
		// lower-cased, which the CASE_INSENSITIVE patterns accept.
		Matcher flashMatcher1 = flashPattern1.matcher("");
		Matcher flashMatcher2 = flashPattern2.matcher("");
		Matcher appletMatcher = appletPattern.matcher("");

		// iterate over each process, kill the matching ones
		for (CleanableProcess proc : procs) {
			String name = proc.getName();
			if (cleanup.contains(Cleanable.ADOBEFLASH, Cleanable.ADOBEFLASH_PROCESS, Cleanable.FIREFOX, Cleanable.FIREFOX_PROCESS, Cleanable.CHROME, Cleanable.CHROME_PROCESS)) {
				// matches() needs the whole name to fit, so the second pattern only takes names
				// ending in _Plugin.
				if (flashMatcher1.reset(name).matches() || flashMatcher2.reset(name).matches()) {
					// kill flashplayer
					LOG.info("Found Flash Process: %s", proc.toString());
					// Flash processes are killed through ProcessUtils, with its result logged, and
					// are also marked killed through proc.kill().
					LOG.info(ProcessUtils.killSafely(proc.getPid()));
					proc.kill();
				}
			}

			if (cleanup.contains(Cleanable.FIREFOX, Cleanable.FIREFOX_PROCESS)) {
				if (name.contains("firefox") || name.contains("evince")) {
					proc.kill();
				}
			}

			if (cleanup.contains(Cleanable.CHROME, Cleanable.CHROME_PROCESS)) {
				if (name.contains("chrome")) {
					proc.kill();
				}
			}

			if (cleanup.contains(Cleanable.PHANTOMJS, Cleanable.PHANTOMJS_PROCESS)) {
				if (name.contains("phantomjs")) {
					proc.kill();
				}
			}

			if (cleanup.contains(Cleanable.JAVA_APPLETS, Cleanable.FIREFOX, Cleanable.FIREFOX_PROCESS, Cleanable.CHROME, Cleanable.CHROME_PROCESS)) {
				// The whole name must equal one of the three alternatives; the unescaped dots in
				// the last one match any character.
				if (appletMatcher.reset(name).matches()) {
					LOG.info("Found Java Applet: %s", proc.toString());
					proc.kill();
				}
			}

			if (cleanup.contains(Cleanable.SCREENRECORDER)) {
				if(name.contains("flv2rec.py")){
					proc.kill();
				}
			}

			// Only processes still alive after all the checks above are considered for the
			// warning.
			if (proc.isAlive() && logSuspicious && !isKnownProcess(proc)) {
				LOG.warn("Unknown process: %s", proc.toString());
			}
		}
	}

	@Override
	void cleanupData(Cleanup cleanup) {
		// adobe flash
		if (cleanup.contains(Cleanable.ADOBEFLASH, Cleanable.ADOBEFLASH_DATA, Cleanable.FIREFOX, Cleanable.FIREFOX_DATA, Cleanable.CHROME, Cleanable.CHROME_DATA)) {
			cleanupAdobeFlash();
		}

		// firefox and chrome
		File tmp = new File(Directories.getTmpDir());
		// listFiles returns null when the temp directory is missing or unreadable; in that case,
		// and when it is empty, only the log line below is written and the PhantomJS cleanup is
		// skipped too.
		File[] files = tmp.listFiles();
		if (files != null && files.length != 0) {
			for (File file : files) {
				String name = file.getName();
				if (cleanup.contains(Cleanable.FIREFOX, Cleanable.FIREFOX_DATA)) {
					if (name.endsWith("webdriver-profile") || name.startsWith("plugtmp")) {
						// TODO: verify success
						FileUtils.deleteQuietly(file);
					}
				}
				if (cleanup.contains(Cleanable.CHROME, Cleanable.CHROME_DATA)) {
					if (name.startsWith(".com.google.Chrome")) {
						FileUtils.deleteQuietly(file);
					}
				}
			}
			
			if (cleanup.contains(Cleanable.PHANTOMJS, Cleanable.PHANTOMJS_DATA)) {
				TestContext context = cleanup.getContext();
				if (context != null) {
					// PhantomJS data is cleaned for the user number taken from the test context,
					// so nothing is removed when the context is null.
					PhantomJS.cleanup(context.userNum);
				}
			}
		} else {
			LOG.info("No files found in %s yet", Directories.getTmpDir());
		}
	}

	/**
	 * Empties four Flash Player storage directories under the user's home directory.
	 */
	private void cleanupAdobeFlash() {
		String home = System.getProperty("user.home");

		FileDeleteUtils.DeleteDirContentRecursively(home + "/.adobe/Flash_Player/APSPrivateData2");
		FileDeleteUtils.DeleteDirContentRecursively(home + "/.adobe/Flash_Player/AssetCache");
		FileDeleteUtils.DeleteDirContentRecursively(home + "/.macromedia/Flash_Player/macromedia.com");
		FileDeleteUtils.DeleteDirContentRecursively(home + "/.macromedia/Flash_Player/#SharedObjects");
	}
}
