/*
 * Builds a Firefox profile for test runs, setting its preferences in the constructor and writing
 * it to disk on demand. When a proxy port is given, every protocol goes through localhost on that
 * port. Updates, sync, disk cache, the listed plugins, geolocation and saved passwords are turned
 * off, and browsing data is cleared on shutdown. The first layoutOnDisk call creates the directory
 * and adds cert8.db and a localstore.rdf holding the configured window size and position; later
 * calls only refresh user.js. clearCaches works on that laid-out directory, so layoutOnDisk must
 * have run first.
 */
package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.agent.browser.cleanup.Cleanable;
import biz.teldeno.webmetrics.agent.browser.cleanup.Cleaner;
import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;
import biz.teldeno.webmetrics.core.util.ThreadUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.server.browserlaunchers.ResourceExtractor;

public class WebDriverFirefoxProfile extends FirefoxProfile {

    private static final Log LOG = new Log(WebDriverFirefoxProfile.class);
    /**
     * Set by the first isCleaned call and stays true afterwards.
     */
    private boolean cleanedOnce = false;
    /**
     * Counts shouldReuse calls for the life of this profile; only shouldReuse changes it.
     */
    private AtomicInteger profileUseCount = new AtomicInteger();

    /**
     * The shouldReuse call number at which reuse stops.
     */
    public static final int PROFILE_REBUILD_COUNT = 500;

    /**
     * Directory returned by layoutOnDisk. It is separate from the constructor argument given to
     * super and stays null until the first layout, which is how layoutOnDisk tells a first layout
     * from a refresh.
     */
    private File profileDir;

    public WebDriverFirefoxProfile(int seleniumPort, String userAgentOverride, File profileDir) {
        super(profileDir);
        // A port of zero or less leaves Firefox's own proxy settings untouched.
        if (seleniumPort > 0) {
            setPreference("network.proxy.type", 1);
            setPreference("network.proxy.share_proxy_settings", true);
            // For "ssl" this sets network.proxy.ssl to localhost and network.proxy.ssl_port to the
            // port, then sets the same pair under network.proxy.backup.
            for (String protocol : new String[]{"http", "ssl", "ftp", "socks"}) {
                setPreference(new StringBuilder().append("network.proxy.").append(protocol).toString(), "localhost");
                setPreference(new StringBuilder().append("network.proxy.").append(protocol).append("_port").toString(), seleniumPort);
                setPreference(new StringBuilder().append("network.proxy.backup.").append(protocol).toString(), "localhost");
                setPreference(new StringBuilder().append("network.proxy.backup.").append(protocol).append("_port").toString(), seleniumPort);
            }
        }
        // Together these make Firefox accept certificates it cannot validate, without assuming the
        // issuer is untrusted.
        setAssumeUntrustedCertificateIssuer(false);
        setAcceptUntrustedCertificates(true);
        setPreference("app.update.enabled", false);
        setPreference("app.update.auto", false);
        setPreference("app.update.silent", false);
        setPreference("extensions.update.enabled", false);
        setPreference("extensions.update.autoUpdateDefault", false);
        // Grants the allAccess policy on each listed DOM property.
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
        setPreference("browser.cache.disk.enable", false);
        setPreference("browser.cache.memory.enable", true);
        setPreference("browser.chrome.site_icons", false);
        setPreference("browser.chrome.favicons", false);
        setPreference("plugin.state.npctrl", 2);
        setPreference("plugin.state.flash", 2);
        setPreference("plugin.state.directorshockwave", 2);
        setPreference("plugin.state.np32dsw", 2);
        setPreference("dom.ipc.plugins.enabled.libflashplayer.so", false);
        setPreference("browser.newtabpage.directory.source", "data:application/json,{}");
        setPreference("geo.enabled", false);
        setPreference("browser.search.geoip.url", "");
        // A null override keeps Firefox's own user agent string.
        if (userAgentOverride != null) {
            setPreference("general.useragent.override", userAgentOverride);
        }
        setPreference("privacy.cpd.passwords", false);
        setPreference("security.password_lifetime", Integer.MAX_VALUE);
        setPreference("services.sync.enabled", false);
        setPreference("services.sync.serverURL", "");
        setPreference("identity.fxaccounts.auth.uri", "");
        setPreference("identity.fxaccounts.remote.force_auth.uri", "");
        setPreference("identity.fxaccounts.remote.signin.uri", "");
        setPreference("identity.fxaccounts.remote.signup.uri", "");
        setPreference("identity.fxaccounts.settings.uri", "");
        setPreference("services.sync.engine.addons", false);
        setPreference("services.sync.engine.bookmarks", false);
        setPreference("services.sync.engine.history", false);
        setPreference("services.sync.engine.passwords", false);
        setPreference("services.sync.engine.prefs", false);
        setPreference("services.sync.engine.tabs", false);
        setPreference("signon.autofillForms", false);
        setPreference("signon.rememberSignons", false);
        // Sanitizing on shutdown is switched on, and each clearOnShutdown entry selects one kind
        // of data it removes.
        setPreference("privacy.sanitize.sanitizeOnShutdown", true);
        setPreference("privacy.clearOnShutdown.cookies", true);
        setPreference("privacy.clearOnShutdown.downloads", true);
        setPreference("privacy.clearOnShutdown.cache", true);
        setPreference("privacy.clearOnShutdown.formData", true);
    }

    /**
     * With reuse enabled, each call increments the counter and returns true while the count is
     * below PROFILE_REBUILD_COUNT. Calls 1 to 499 return true, and the 500th and every later call
     * return false. With reuse disabled it returns false without counting.
     */
    public boolean shouldReuse() {
        if (AgentSettings.reuseFireFoxProfile()) {
            return this.profileUseCount.incrementAndGet() < PROFILE_REBUILD_COUNT;
        }
        return false;
    }

    /**
     * Test-and-set: the first call marks the profile as cleaned and returns false, and every later
     * call returns true.
     */
    public boolean isCleaned() {
        if (this.cleanedOnce) {
            return true;
        }
        this.cleanedOnce = true;
        return false;
    }

    /**
     * The finally block runs whether or not installation succeeds. It deletes the passed file only
     * when it is a directory whose name starts with "unzip" and ends with "stream".
     */
    public void addExtension(File extensionToInstall) throws IOException {
        try {
            super.addExtension(extensionToInstall);
        } finally {
            if ((extensionToInstall.isDirectory()) && (extensionToInstall.getName().startsWith("unzip"))
                    && (extensionToInstall.getName().endsWith("stream"))) {
                FileHandler.delete(extensionToInstall);
            }
        }
    }

    /**
     * Overrides the inherited clean so that it only clears caches in this profile's laid-out
     * directory. The argument is not consulted, and delete reaches the inherited version through
     * super.
     */
    public void clean(File profileDir) {
        clearCaches(profileDir);
    }

    /**
     * Removes each named SQLite database, with its -shm and -wal companions where they are listed,
     * plus prefs.js and sessionstore.js from the directory held by this object. It then asks
     * Cleaner for Adobe Flash data cleanup, which does nothing unless aggressive cleanup is
     * enabled.
     */
    public void clearCaches(File profileDir) {
        deleteFile("content-prefs.sqlite");
        deleteFile("cookies.sqlite");
        deleteFile("cookies.sqlite-shm");
        deleteFile("cookies.sqlite-wal");
        deleteFile("downloads.sqlite");
        deleteFile("formhistory.sqlite");
        deleteFile("permissions.sqlite");
        deleteFile("places.sqlite");
        deleteFile("places.sqlite-shm");
        deleteFile("places.sqlite-wal");
        deleteFile("search.sqlite");
        deleteFile("urlclassifier3.sqlite");
        deleteFile("webappsstore.sqlite");
        deleteFile("webappsstore.sqlite-shm");
        deleteFile("webappsstore.sqlite-wal");
        deleteFile("prefs.js");
        deleteFile("sessionstore.js");

        Cleaner.cleanup(Cleanable.ADOBEFLASH_DATA);
    }

    /**
     * Files that are not present are skipped. On Windows a failed delete is retried every 500 ms
     * while less than 5000 ms have passed, so attempts happen at 0, 500 … 4500 ms: up to ten tries
     * over about five seconds. Other systems get one attempt. A file that still exists afterwards
     * is only logged.
     */
    private void deleteFile(String fileName) {
        File file = new File(getProfileDir(), fileName);
        if (file.exists()) {
            if (Os.isWin) {
                long timeoutMilliSecs = 0L;
                while ((timeoutMilliSecs < 5000L) && (!file.delete())) {
                    LOG.warn("Sleeping a bit while trying to delete %s from Firefox profile...", new Object[]{fileName});
                    ThreadUtils.sleep(TimeUnit.MILLISECONDS, 500L);
                    timeoutMilliSecs += 500L;
                }
            } else {
                file.delete();
            }
            if (file.exists()) {
                LOG.warn("Unable to delete %s from Firefox profile", new Object[]{fileName});
            }
        }
    }

    /**
     * The first call lays out the inherited profile, extracts cert8.db from the classpath into it
     * and writes localstore.rdf. A failed extraction is logged and layout continues. Later calls
     * return the same directory and pass its user.js to updateUserPrefs.
     */
    public File layoutOnDisk() {
        if (this.profileDir == null) {
            this.profileDir = super.layoutOnDisk();
            try {
                ResourceExtractor.extractResourcePath(ResourceExtractor.class, "/customProfileDirCUSTFFCHROME/cert8.db",
                        new File(this.profileDir, "cert8.db"));
            } catch (IOException e) {
                LOG.severe("ResourceExtractor.extractResourcePath failed!: " + e, new Object[0]);
            }
            writeLocalStoreFile(this.profileDir);
        } else {
            File userPrefs = new File(this.profileDir, "user.js");
            updateUserPrefs(userPrefs);
        }
        return this.profileDir;
    }

    /**
     * Renders the classpath template firefox/localstore.rdf in ISO-8859-1, filling width, height,
     * screenX and screenY as strings from AgentSettings. A new engine that loads only from the
     * classpath is built and initialised on each call, and any failure is logged rather than
     * thrown.
     */
    private void writeLocalStoreFile(File profileDir) {
        VelocityContext velocityContext = new VelocityContext();
        velocityContext.put("width", String.valueOf(AgentSettings.browserWidth()));
        velocityContext.put("height", String.valueOf(AgentSettings.browserHeight()));
        velocityContext.put("screenX", String.valueOf(AgentSettings.browserX()));
        velocityContext.put("screenY", String.valueOf(AgentSettings.browserY()));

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
     * Hands the laid-out directory to the inherited clean, bypassing the override above, which
     * only clears caches.
     */
    public void delete() {
        super.clean(this.profileDir);
    }

    private File getProfileDir() {
        return this.profileDir;
    }
}
