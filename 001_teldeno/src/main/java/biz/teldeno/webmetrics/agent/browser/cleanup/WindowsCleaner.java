/*
 * Windows cleaner that collects the names of processes to kill for the groups a Cleanup requests,
 * reads the current user's processes from tasklist CSV output and kills those whose lower-case
 * image name is in that set. It can also warn about processes outside a fixed allow list. Data
 * cleanup deletes Flash, Chrome, IE and PhantomJS leftovers in directories built from APPDATA,
 * LOCALAPPDATA, USERPROFILE and TEMP, which the constructor reads once. The first
 * populateProcesses call fills the process list, and later calls in the same cleanupProcesses run
 * reuse it.
 */
package biz.teldeno.webmetrics.agent.browser.cleanup;

import biz.teldeno.webmetrics.agent.FileDeleteUtils;
import biz.teldeno.webmetrics.agent.api.CSVTableImpl;
import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.browser.PhantomJS;
import biz.teldeno.webmetrics.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WindowsCleaner extends Cleaner {
	private final static Log LOG = new Log(WindowsCleaner.class);

	/**
	 * These static matchers are shared by all instances and reset before each use; the second
	 * pattern accepts names ending in _Plugin, with or without .exe.
	 */
	private final static Matcher flashMatcher1 = Pattern.compile("^FlashPlayerPlugin_.*", Pattern.CASE_INSENSITIVE).matcher("");
	private final static Matcher flashMatcher2 = Pattern.compile("^FlashUtil.*_Plugin(\\.exe)?", Pattern.CASE_INSENSITIVE).matcher("");
	/**
	 * matches() requires the whole image name to be "applet" or "applet.exe" in any case, not just
	 * to contain it.
	 */
	private final static Matcher appletMatcher = Pattern.compile("applet(\\.exe)?", Pattern.CASE_INSENSITIVE).matcher("");

	// environment variables
	private String envAPPDATA;
	private String envAPPDATALOCAL;
	private String envUSERPROFILE;
	private String envTEMP = null;
	private Set<String> cleanProcesses;  // windows processes that should not be flagged

	/**
	 * Reads the environment once, with any trailing backslash removed, and builds the allow list
	 * used by isKnownProcess.
	 */
	WindowsCleaner() {
		envAPPDATA = getEnvOrNull("APPDATA");
		envAPPDATALOCAL = getEnvOrNull("LOCALAPPDATA");
		envUSERPROFILE = getEnvOrNull("USERPROFILE");
		envTEMP = getEnvOrNull("TEMP");

		// known processes, never reported as suspicious
		String[] cleanProcs = new String[]{
				"explorer.exe",
				"dwm.exe",
				"taskeng.exe",
				"wermgr.exe",
				"winlogon.exe",
				"csrss.exe",
				"wuauclt.exe",
				"tasklist.exe",
				"taskkill.exe",
				"java.exe",
				"cmd.exe",
				"conhost.exe",
				"agentlauncher.exe",
				"iexplore.exe",
				"winvnc.exe",
				"vmwaretray.exe",  // vmware vm
				"vmwareuser.exe",
				"taskhost.exe",
				"ctfmon.exe",
				"minicap.exe", // minicap
				"xendpriv.exe", // xen pv drivers
				"ruby.exe",
				"supertraceroute.exe",
				"ScreenRecorder.exe"
		};
		// turn all to lower case
		for (int i=0; i < cleanProcs.length; i++) {
			// Lower-casing matters because isKnownProcess compares against lower-cased image
			// names; without it ScreenRecorder.exe would never match.
			cleanProcs[i] = cleanProcs[i].toLowerCase();
		}

		cleanProcesses = new HashSet<String>(Arrays.asList(cleanProcs));
	}

	/**
	 * A defined LOCALAPPDATA selects the newer profile layout in cleanupIEData; when it is unset,
	 * the older Local Settings paths under USERPROFILE are used.
	 */
	private boolean isWindows2008() {
		return (envAPPDATALOCAL != null);
	}

	boolean isKnownProcess(CleanableProcess proc) {
		return cleanProcesses.contains(proc.getName().toLowerCase());
	}

	/**
	 * Does nothing when procs already holds entries, so repeated calls in one cleanup reuse the
	 * first tasklist output; an empty result is fetched again on the next call. If tasklist cannot
	 * be started, the failure is logged and the list stays empty.
	 */
	private void populateProcesses(List<CleanableProcess> procs) {
		if (!procs.isEmpty()){
			return;
		}

		ProcessBuilder pb = new ProcessBuilder("tasklist.exe", "/V", "/FO", "CSV");
		try {
			Process process = pb.start();
			try (InputStream input = process.getInputStream();) {
				CSVTableImpl csv = new CSVTableImpl(input);

				for (int i = 0; i < csv.size(); i++) {
					Map<String, String> row = csv.get(i);
					String owner = row.get("User Name");
					int pid = Integer.valueOf(row.get("PID"));
					String name = row.get("Image Name");

					// Strips the domain from the owner: 'HOST\agent' gives 'agent', and an owner
					// without a backslash is kept whole because indexOf returns -1 and the
					// substring starts at 0.
					String user = owner.substring(owner.indexOf("\\") + 1);
					if (user.equalsIgnoreCase(whoami())) {
						procs.add(new CleanableProcess(name.toLowerCase(), pid));
					}
				}
			}
		} catch (IOException e) {
			LOG.warn("Could not retrieve process list.", e);
		}
	}

	@Override
	void cleanupProcesses(Cleanup cleanup, boolean logSuspicious) {
		List<CleanableProcess> procs = new ArrayList<>();

		// names of processes to kill
		Set<String> set = new HashSet<String>();

		// Flash and applet names depend on which processes are running, so the list is fetched
		// here; the fixed names of the other groups go straight into the set.
		if (cleanup.contains(Cleanable.ADOBEFLASH, Cleanable.ADOBEFLASH_PROCESS, Cleanable.FIREFOX, Cleanable.FIREFOX_PROCESS, Cleanable.CHROME, Cleanable.CHROME_PROCESS, Cleanable.IE, Cleanable.IE_PROCESS)) {
			populateProcesses(procs);
			addAdobeFlashProcesses(set, procs);
		}

		if (cleanup.contains(Cleanable.ADOBEREADER, Cleanable.FIREFOX, Cleanable.FIREFOX_PROCESS, Cleanable.CHROME, Cleanable.CHROME_PROCESS, Cleanable.IE, Cleanable.IE_PROCESS)) {
			set.add("rdrcef.exe");
			set.add("acrord32.exe");
			set.add("reader_sl.exe");
		}

		if (cleanup.contains(Cleanable.FIREFOX, Cleanable.FIREFOX_PROCESS)) {
			set.add("plugin-container.exe");
			set.add("firefox.exe");
			set.add("firefox-bin.exe");
			set.add("mozilla-firefox.exe");
			set.add("crashreporter.exe");
			set.add("helper.exe");
			set.add("plugin-hang-ui.exe");
		}

		if (cleanup.contains(Cleanable.CHROME, Cleanable.CHROME_PROCESS)) {
			set.add("chromedriver.exe");
			set.add("chrome.exe");
		}

		if (cleanup.contains(Cleanable.IE, Cleanable.IE_PROCESS)) {
			set.add("iedriverserver.exe");
			set.add("iexplore.exe");
		}

		if (cleanup.contains(Cleanable.PHANTOMJS, Cleanable.PHANTOMJS_PROCESS)) {
			set.add("phantomjs.exe");
		}

		if (cleanup.contains(Cleanable.JAVA_APPLETS, Cleanable.FIREFOX, Cleanable.FIREFOX_PROCESS, Cleanable.CHROME, Cleanable.CHROME_PROCESS, Cleanable.IE, Cleanable.IE_PROCESS)) {
			populateProcesses(procs);
			addJavaApplets(set, procs);
		}

		if (cleanup.contains(Cleanable.SILVERLIGHT, Cleanable.FIREFOX, Cleanable.FIREFOX_PROCESS, Cleanable.CHROME, Cleanable.CHROME_PROCESS, Cleanable.IE, Cleanable.IE_PROCESS)) {
			set.add("agcp.exe");
		}

		if (cleanup.contains(Cleanable.WINDOWS_ARTIFACTS)) {
			set.add("werfault.exe");
			set.add("dinotify.exe");
			set.add("rundll32.exe");
			set.add("slui.exe");
			set.add("shutdown.exe");
			set.add("dllhost.exe");
			set.add("hudsuckr.exe");
		}

		if (cleanup.contains(Cleanable.SCREENRECORDER)) {
			TestContext context = cleanup.getContext();
			// The recorder name keeps its capitals here; lowerCaseSet converts it before matching.
			set.add("ScreenRecorder.exe");
			// finish() is called on the context's recording before the kill loop below, which then
			// kills any remaining ScreenRecorder.exe process.
			if(context != null && context.videoRecordingProcess != null){
				context.videoRecordingProcess.finish();
			}
		}

		// With an empty set, no list is fetched and no warnings are logged, even when
		// logSuspicious is true.
		if (!set.isEmpty()){
			populateProcesses(procs);
			// Process names are stored lower-cased, so the set must be too for contains to match.
			set = lowerCaseSet(set);
			for (CleanableProcess proc: procs) {
				if (set.contains(proc.getName())) {
					proc.kill();
				} else if (logSuspicious && !isKnownProcess(proc)) {
					LOG.warn("Unknown process %s", proc.toString());
				}
			}
		}
	}

	private Set<String> lowerCaseSet(Set<String> set) {
		Set<String> returnSet = new HashSet<>();
		for (String elm : set) {
			returnSet.add(elm.toLowerCase());
		}
		return returnSet;
	}

	/**
	 * Adds the exact names of running Flash plugin processes so the kill loop can match them by
	 * equality.
	 */
	private void addAdobeFlashProcesses(Set<String> set, List<CleanableProcess> procs) {
		for(CleanableProcess proc : procs){
			String name = proc.getName();
			if (flashMatcher1.reset(name).matches() || flashMatcher2.reset(name).matches()) {
				LOG.info("Found Flash Process: %s", proc.toString());
				set.add(name);
			}
		}
	}

	/**
	 * Adds the names of running processes that are exactly applet or applet.exe.
	 */
	private void addJavaApplets(Set<String> set, List<CleanableProcess> procs) {
		for (CleanableProcess proc : procs) {
			String name = proc.getName();
			if (appletMatcher.reset(name).matches()) {
				LOG.info("Found Java Applet: %s", proc.toString());
				set.add(name);
			}
		}
	}

	@Override
	void cleanupData(Cleanup cleanup) {
		if (cleanup.contains(Cleanable.ADOBEFLASH, Cleanable.ADOBEFLASH_DATA, Cleanable.FIREFOX, Cleanable.FIREFOX_DATA, Cleanable.CHROME, Cleanable.CHROME_DATA, Cleanable.IE, Cleanable.IE_DATA)) {
			cleanupAdobeFlashData();
		}
		if (cleanup.contains(Cleanable.CHROME, Cleanable.CHROME_DATA)) {
			// Removes TEMP entries named scoped_dir followed by two digit groups joined by an
			// underscore, for example scoped_dir1234_5678.
			FileDeleteUtils.DeleteContentMatchPattern(envTEMP, "scoped_dir\\d+_\\d+");
		}
		if (cleanup.contains(Cleanable.IE, Cleanable.IE_DATA)) {
			cleanupIEData();
		}
		if (cleanup.contains(Cleanable.PHANTOMJS, Cleanable.PHANTOMJS_DATA)) {
			// PhantomJS data is cleaned for user number 0, whatever the test context.
			PhantomJS.cleanup(0);
		}
	}

	/**
	 * Empties four Flash Player directories under APPDATA, then removes TEMP entries matching the
	 * plugtmp, fap*.tmp and fla*.tmp wildcards, each converted to a regular expression.
	 */
	private void cleanupAdobeFlashData() {
		//deleting Adobe Flash data files

		String dirAssetCache = envAPPDATA + "\\Adobe\\Flash Player\\AssetCache";
		String dirSharedObjects = envAPPDATA + "\\Macromedia\\Flash Player\\#SharedObjects";
		String dirMacromediaCom = envAPPDATA + "\\Macromedia\\Flash Player\\macromedia.com";
		String licenseDir = envAPPDATA + "\\Adobe\\Flash Player\\APSPrivateData2";

		FileDeleteUtils.DeleteDirContentRecursively(dirAssetCache);
		FileDeleteUtils.DeleteDirContentRecursively(dirSharedObjects);
		FileDeleteUtils.DeleteDirContentRecursively(dirMacromediaCom);
		FileDeleteUtils.DeleteDirContentRecursively(licenseDir);

		FileDeleteUtils.DeleteContentMatchPattern(envTEMP, FileDeleteUtils.WildcardToRegex("plugtmp"));
		FileDeleteUtils.DeleteContentMatchPattern(envTEMP, FileDeleteUtils.WildcardToRegex("fap*.tmp"));
		FileDeleteUtils.DeleteContentMatchPattern(envTEMP, FileDeleteUtils.WildcardToRegex("fla*.tmp"));

	}

	private void cleanupIEData() {
		// Matches TEMP entries named IE plus exactly five characters and .tmp, such as
		// IEab12c.tmp.
		FileDeleteUtils.DeleteContentMatchPattern(envTEMP, "IE.{5}\\.tmp");

		String dirTempFiles = envUSERPROFILE + "\\Local Settings\\Temporary Internet Files";
		String dirHistory = envUSERPROFILE + "\\Local Settings\\History";
		String dirCookies = envUSERPROFILE + "\\Cookies";

		if (isWindows2008()) {
			dirTempFiles = envAPPDATALOCAL + "\\Microsoft\\Windows\\Temporary Internet Files";
			dirHistory = envAPPDATALOCAL + "\\Microsoft\\Windows\\History";
			dirCookies = envAPPDATA + "\\Microsoft\\Windows\\Cookies";
		}

		FileDeleteUtils.DeleteDirContentRecursively(dirTempFiles);
		FileDeleteUtils.DeleteDirContentRecursively(dirHistory);
		FileDeleteUtils.DeleteDirContentRecursively(dirCookies);
	}

	/**
	 * Returns null when the variable is unset and strips one trailing backslash, so 'C:\Temp\'
	 * becomes 'C:\Temp' and the backslash suffixes appended elsewhere do not double the separator.
	 */
	private String getEnvOrNull(String param) {
		String s = null;
		s = System.getenv(param);

		// remove trailing '\'
		if (s != null) {
			int l = s.length();
			if (l > 0) {
				char ch = s.charAt(l - 1);
				if (ch == '\\') {
					s = s.substring(0, l - 1);
				}
			}
		}

		return s;
	}
}
