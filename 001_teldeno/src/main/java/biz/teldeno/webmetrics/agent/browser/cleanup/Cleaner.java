/*
 * Picks one platform cleaner when the class loads and sends every cleanup request to it, but only
 * while aggressive process cleanup is enabled. Processes are handled before data. It also prunes
 * SSL support files and stale listeners for a proxy handler, and caches the current username.
 */
package biz.teldeno.webmetrics.agent.browser.cleanup;

import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.agent.config.Directories;
import biz.teldeno.webmetrics.agent.selenium.WebmetricsHttpListener;
import biz.teldeno.webmetrics.agent.selenium.WebmetricsProxyHandler;
import biz.teldeno.webmetrics.core.util.DateUtils;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.Os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Cleans up leftover browser processes and data, using a platform specific
 * implementation.
 */
public abstract class Cleaner {

    private static final Log LOG = new Log(Cleaner.class);
    /**
     * The singleton cleaner
     */
    private static Cleaner cleaner = Os.isWin ? new WindowsCleaner()
            : Os.isOSX ? new OSXCleaner() : new LinuxCleaner();
    /**
     * Cached result of whoami(), null until the first call.
     */
    private static String whoami;

    /**
     * Get the username of the person running this application
     *
     * @return The username
     */
    static String whoami() {
        if (whoami != null) {
            return whoami;
        }
        ProcessBuilder pb = new ProcessBuilder("whoami");
        Process p = null;
        try {
            p = pb.start();
            try (InputStream in = p.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read = in.read(buffer, 0, buffer.length);
                whoami = new String(buffer, 0, read).trim();
            }
            whoami = whoami.substring(whoami.indexOf('\\') + 1);
        } catch (IOException ex) {
            LOG.warn("Could not get username from `whoami`. Falling back on Java property");
            // Used only when the command cannot be run; the fallback is cached just like command
            // output.
            whoami = System.getProperty("user.name");
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return whoami;
    }

    /**
     * Cleans up the processes and data of the given cleanables
     *
     * @see Cleanable
     */
    public static void cleanup(TestContext context, Cleanable... cleanables) {
        cleanup(new Cleanup(context, cleanables));
    }

    public static void cleanup(Cleanable... cleanables) {
        cleanup(new Cleanup(cleanables));
    }

    /**
     * Does nothing while aggressive cleanup is off. Otherwise it kills processes before deleting
     * data, and passes on the setting for logging suspicious processes.
     */
    public static void cleanup(Cleanup cleanables) {
        if (AgentSettings.getAggressiveProcessCleanUp()) {
            cleaner.cleanupProcesses(cleanables, AgentSettings.getLogSuspiciousProcesses());
            cleaner.cleanupData(cleanables);
        }
    }

    /**
     * Deletes SSL support files without a listener and cleans up listeners not
     * accessed for a day.
     */
    public static void cleanupSSL(WebmetricsProxyHandler handler) {
        if (!AgentSettings.getAggressiveProcessCleanUp()) {
            return;
        }
        if (handler == null) {
            return;
        }
        // Everything below runs under the handler's cleanup lock, including removals from its
        // listener map.
        synchronized (handler.getCleanupLock()) {
            Map<String, WebmetricsHttpListener> handlerListeners = handler.getListeners();
            Map<String, WebmetricsHttpListener> listenersByRoot = new HashMap<>();
            Collection<WebmetricsHttpListener> listeners = handlerListeners.values();
            File tmp = new File(Directories.getTmpDir(), "seleniumSslSupport/" + handler.getPort());
            File[] files = Directories.listQuietly(tmp);
            // An absent or empty directory ends the pass before any listener is checked, so stale
            // listeners are only expired when files exist.
            if (files == null || files.length == 0) {
                LOG.info("No files found in %s - no SSL to cleanup", tmp.getAbsolutePath());
                return;
            }
            for (WebmetricsHttpListener listener : listeners) {
                // A later listener with the same root replaces an earlier one.
                listenersByRoot.put(listener.getRoot(), listener);
            }
            Date cutoffDate = DateUtils.daysAgo(1);
            for (File file : files) {
                // Matching uses the exact path string, so a listener root must be written in the
                // same form as the file path under tmp.
                String root = file.getPath();
                WebmetricsHttpListener listener = listenersByRoot.get(root);
                // Files without a listener are deleted. A listener last accessed before one day
                // ago is cleaned up and removed from the handler's map by host and port, and its
                // file is not deleted in this pass.
                if (listener == null) {
                    FileUtils.deleteQuietly(file);
                } else {
                    Date listenerDate = listener.getLastAccessed();
                    if (listenerDate.before(cutoffDate)) {
                        listener.cleanup();
                        handlerListeners.remove(listener.getHostWithPort());
                    }
                }
            }
        }
    }

    abstract void cleanupProcesses(Cleanup cleanables, boolean logSuspiciousProcesses);

    abstract void cleanupData(Cleanup cleanables);

}
