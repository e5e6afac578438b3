/*
 * Extends the Selenium Firefox profile with fixed preferences for measuring page loads: optional
 * routing of HTTP and SSL through a local proxy port, no automatic updates, no disk cache or
 * favicons, script access to several DOM properties, an optional user agent, and optional Firebug
 * with NetExport auto-export. The profile directory is laid out once and then reused. Later
 * layouts only rewrite user preferences. clean clears per-run state files instead of removing the
 * directory, which only delete does. A use counter and a one-shot flag let the owner decide when
 * to rebuild or clean.
 */
package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;
import biz.teldeno.webmetrics.core.util.ThreadUtils;
import biz.teldeno.webmetrics.core.util.URLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.server.browserlaunchers.ResourceExtractor;

public class WebmetricsFirefoxProfile extends FirefoxProfile {
    private static final Log LOG = new Log(WebmetricsFirefoxProfile.class);

    /**
     * Set to true by the first call to isCleaned and never reset.
     */
    private boolean cleanedOnce = false;
    /**
     * Atomic so that concurrent calls to shouldReuse each get a distinct count.
     */
    private AtomicInteger profileUseCount = new AtomicInteger();
    public static final int PROFILE_REBUILD_COUNT = 500;

    /**
     * Null until the first layoutOnDisk call stores the directory the parent created; every later
     * layout returns this same directory.
     */
    private File profileDir;

    private boolean installFirebug;
    /**
     * firebugInstalled makes installFirebug do its work once per profile, and
     * currentlyInstallingFirebug blocks re-entry while extensions are being added.
     */
    private boolean firebugInstalled;
    private boolean currentlyInstallingFirebug;
    private String browserVersion;

    private static final String FIREBUG_FOLDER = "firefox";
    /**
     * Extension archives looked up on the classpath under the folder above, in this order.
     */
    private static final String[] FIREBUG_FILES = {"firebug-1.9.2.xpi", "netExport-0.8b21.xpi"};

        /**
     * Init the Firefox Profile.
     *
     * @param seleniumPort Selenium proxy port to override
     * @param firebug      enable firebug
     * @param browserVersion Version of browser
     * @param userAgentOverride UserAgent to set on the profile
     */
    public WebmetricsFirefoxProfile(int seleniumPort, int display, boolean firebug, String browserVersion, String userAgentOverride) {
        this.browserVersion = browserVersion;
        // set the proxy.
        if (seleniumPort > 0) {
            // Reached only for a positive port; zero or a negative port leaves the browser
            // connecting directly. Plain HTTP and SSL share one localhost port.
            setPreference("network.proxy.type", 1);
            setPreference("network.proxy.http", "localhost");
            setPreference("network.proxy.http_port", seleniumPort);
            setPreference("network.proxy.ssl", "localhost");
            setPreference("network.proxy.ssl_port", seleniumPort);
        }
        // disable automatic updates
        setPreference("app.update.enabled", false);
        setPreference("app.update.auto", false);
        setPreference("app.update.silent", false);

        setPreference("extensions.update.enabled", false);
        setPreference("extensions.update.autoUpdateDefault", false);

        // give scripts all access to these DOM properties by default
        setPreference("capability.policy.default.HTMLDocument.readyState", "allAccess");
        setPreference("capability.policy.default.HTMLDocument.compatMode", "allAccess");
        setPreference("capability.policy.default.Document.compatMode", "allAccess");
        setPreference("capability.policy.default.Location.href", "allAccess");
        setPreference("capability.policy.default.Window.pageXOffset", "allAccess");
        setPreference("capability.policy.default.Window.pageYOffset", "allAccess");
        setPreference("capability.policy.default.Window.frameElement", "allAccess");
        setPreference("capability.policy.default.Window.frameElement.get", "allAccess");
        setPreference("capability.policy.default.Window.QueryInterface", "allAccess");
        setPreference("capability.policy.default.Window.mozInnerScreenY", "allAccess");
        setPreference("capability.policy.default.Window.mozInnerScreenX", "allAccess");

        // Nothing is cached in the profile directory, which is reused between runs; caching stays
        // in memory only.
        setPreference("browser.cache.disk.enable", false);
        setPreference("browser.cache.memory.enable", true);

        // turn off site/favicon caching.
        setPreference("browser.chrome.site_icons", false);
        setPreference("browser.chrome.favicons", false);

        setPreference("dom.ipc.plugins.enabled.libflashplayer.so", false);

        // A null override keeps the browser's own user agent.
        if (userAgentOverride != null) {
            setPreference("general.useragent.override", userAgentOverride);
        }

        this.installFirebug = firebug;
        // Runs before any directory exists; the flags it sets make the later call from
        // layoutOnDisk do nothing.
        if (this.installFirebug) {
            this.installFirebug();
        }
    }

    /**
     * Counts every call, including the first, and the counter is never reset. Calls 1 to 499
     * return false, and call 500 and every later call return true.
     */
    public boolean shouldReuse() {
        return (profileUseCount.incrementAndGet() >= PROFILE_REBUILD_COUNT);
    }

    /**
     * Returns false only on the first call and true on every later one, so a caller can run a
     * one-time step by acting on false.
     */
    public boolean isCleaned() {
        if(cleanedOnce) {
            return true;
        }
        cleanedOnce = true;
        return false;
    }

    /**
     * After installing, removes the source if it is a directory whose name starts with "unzip" and
     * ends with "stream". The finally block makes this happen even when the parent install throws.
     * Any other file or directory passed in is left in place.
     */
    @Override
    public void addExtension(File extensionToInstall) throws IOException {
        try {
            super.addExtension(extensionToInstall);
        } finally {
            if (extensionToInstall.isDirectory() && extensionToInstall.getName().startsWith("unzip") && extensionToInstall.getName().endsWith("stream")) {
                FileHandler.delete(extensionToInstall);
            }
        }
    }

    /**
     * Replaces the parent's directory removal with cache clearing, so callers of clean keep the
     * profile on disk for reuse. Permanent removal goes through delete.
     */
    @Override
    public void clean(File profileDir) {
        clearCaches(profileDir);
    }

    /**
     * Delete all the stuff that may cause residual problems between usages of the profile.
     *
     * @param profileDir
     */
    public void clearCaches(File profileDir) {
        // Files are resolved against the directory stored by layoutOnDisk. Each deletion is
        // independent, so a locked or missing file does not stop the rest, and the Flash cache
        // cleanup runs last.
        deleteFile("content-prefs.sqlite");
        deleteFile("cookies.sqlite");
        deleteFile("downloads.sqlite");
        deleteFile("formhistory.sqlite");
        deleteFile("permissions.sqlite");
        deleteFile("places.sqlite");
        deleteFile("search.sqlite");
        deleteFile("urlclassifier3.sqlite");
        deleteFile("webappsstore.sqlite");
        deleteFile("prefs.js");
        deleteFile("sessionstore.js");
        SystemCleanup.clearAdobeFlashCacheFiles();
    }

    /**
     * Deletes the file from the Firefox profile dir if it exists.
     * Will retry for 0 - 5 seconds to perform the deletion if on Windows
     * this is due to Windows holding file locks as opposed to *nix
     *
     * @param fileName File to remove from disk
     */
    private void deleteFile(String fileName) {
        // Missing files are skipped silently. A file still present after the attempts is logged,
        // never thrown.
        File file = new File(getProfileDir(), fileName);

        long timeoutMilliSecs = 0L;

        if (file.exists()) {
            /*
             * This is a patch for windows, sleep for 500 milliseconds
             * since windows holds file locks while the linux os frees them
             */
            if (Os.isWin) {
                // Makes up to ten attempts with 500 ms sleeps. Each failure adds 500 to the total,
                // so after the tenth failure the total reaches 5000 and the loop ends about five
                // seconds in. Other platforms try once.
                while (timeoutMilliSecs < 5000L) {
                    boolean deleted = file.delete();
                    if (!deleted) {
                        LOG.warn("Sleeping a bit while trying to delete %s from Firefox profile...", fileName);
                        ThreadUtils.sleep(TimeUnit.MILLISECONDS, 500L);
                        timeoutMilliSecs += 500L;
                    } else {
                        break;
                    }
                }
            } else {
                file.delete();
            }

            if (file.exists()) {
                LOG.warn("Unable to delete %s from Firefox profile", fileName);
            }
        }
    }

    /**
     * The first call creates the directory through the parent, then adds the certificate database,
     * the window geometry file and, if requested, Firebug. Later calls return the same directory
     * and only rewrite user.js through the parent's updateUserPrefs.
     */
    @Override
    public File layoutOnDisk() {
        if (profileDir == null) {
            profileDir = super.layoutOnDisk();

            try {
                // Copies cert8.db from the classpath into the new directory. A failure is logged
                // and layout continues without it.
                ResourceExtractor.extractResourcePath(
                        ResourceExtractor.class,
                        "/customProfileDirCUSTFFCHROME/cert8.db",
                        new File(profileDir, "cert8.db"));
            } catch (IOException e) {
                LOG.severe("ResourceExtractor.extractResourcePath failed!: " + e);
            }

            writeLocalStoreFile(profileDir);

            // Does nothing if the constructor already installed Firebug, because firebugInstalled
            // is then true.
            if (this.installFirebug) {
                this.installFirebug();
            }
        } else {
            File userPrefs = new File(profileDir, "user.js");
            updateUserPrefs(userPrefs);
        }


        return profileDir;
    }

    /**
     * Renders the classpath template firefox/localstore.rdf with the configured width, height and
     * screen position as strings. The result is written into the profile as localstore.rdf, which
     * gives the main window its size and placement. Any failure, including template loading, is
     * logged and the profile is used without the file.
     */
    private void writeLocalStoreFile(File profileDir) {
        /*
         *
         * <RDF:Description RDF:about="chrome://browser/content/browser.xul#main-window"
            screenX="0.000000"
            screenY="0.000000"
            width="1015"
            height="750"
            sizemode="normal"/>

         */

        VelocityContext velocityContext = new VelocityContext();
        velocityContext.put("width", String.valueOf(AgentSettings.browserWidth()));
        velocityContext.put("height", String.valueOf(AgentSettings.browserHeight()));
        velocityContext.put("screenX",  String.valueOf(AgentSettings.browserX()));
        velocityContext.put("screenY",  String.valueOf(AgentSettings.browserY()));

        VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("resource.loader", "class");
        velocityEngine.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");

        try {
            FileWriter writer = new FileWriter(new File(profileDir, "localstore.rdf"));
            velocityEngine.init();
            velocityEngine.mergeTemplate("firefox/localstore.rdf", "ISO-8859-1", velocityContext, writer);
            writer.close();
        } catch (Exception e) {
            LOG.severe("Unable to write local store template!", e);
        }
    }

    /**
     * Each archive that resolves to an existing file is added through addExtension. A missing
     * resource is skipped, and an IOException is logged so one bad archive does not stop the
     * other. Preferences are set and the flags updated even when no archive was added.
     */
    protected void installFirebug() {
        if (this.installFirebug && !this.firebugInstalled && !this.currentlyInstallingFirebug) {
            this.currentlyInstallingFirebug = true;
            for (int i = 0; i < FIREBUG_FILES.length; i++) {
                try {
                    URL u = WebmetricsFirefoxProfile.class.getResource("/" + FIREBUG_FOLDER + "/" + FIREBUG_FILES[i]);
                    if (u != null) {
                        File from = URLUtils.toFile(u);
                        // A null conversion result or a path that does not exist is skipped.
                        if ((from != null) && from.exists()) {
                            this.addExtension(from);
                        }
                    }
                } catch (IOException e) {
                    LOG.severe("Firebug layout exception for " + FIREBUG_FILES[i] + " : " + e.getMessage(), e);
                }
            }
            this.configureFirebug();
            this.firebugInstalled = true;
            this.currentlyInstallingFirebug = false;
        }
    }

    /**
     * Permanently delete profile
     */
    public void delete() {
        // Calls the parent's clean directly, bypassing the override above that only clears caches.
        super.clean(profileDir);
    }

    private File getProfileDir() {
        return profileDir;
    }

    /**
     * Turns Firebug on for all sites and sets NetExport to write results to a file automatically,
     * with no preview or confirmation and never to a server. The page-load timeout is 1500 ms.
     */
    public void configureFirebug() {
        if(LOG.isDebugEnabled()) LOG.info("configureFirebug() BEGIN");

        this.setPreference("extensions.firebug.currentVersion", "9.99");

        // Firebug: set default enabled FB for all sites
        this.setPreference("extensions.firebug.onByDefault", true);
        this.setPreference("extensions.firebug.net.enableSites", true);

        // NetExport: auto-export to file
        this.setPreference("extensions.firebug.netexport.alwaysEnableAutoExport", true);
        this.setPreference("extensions.firebug.netexport.autoExportToFile", true);

        this.setPreference("extensions.firebug.netexport.autoExportToServer", false);

        this.setPreference("extensions.firebug.netexport.showPreview", false);
        this.setPreference("extensions.firebug.netexport.sendToConfirmation", false);

        // NetExport page load timeout, in milliseconds
        this.setPreference("extensions.firebug.netexport.pageLoadedTimeout", 1500);
    }
}
