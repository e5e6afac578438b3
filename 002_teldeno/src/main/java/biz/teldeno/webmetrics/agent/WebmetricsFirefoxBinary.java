/*
 * Firefox binary that points Firefox at a given X display on non-Windows systems and skips
 * cleaning a WebmetricsFirefoxProfile already marked cleaned. It also runs the Firefox system
 * cleanup after each quit.
 */
package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.core.util.Os;

import java.io.File;
import java.io.IOException;

import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxProfile;

public class WebmetricsFirefoxBinary extends FirefoxBinary {

    private int display;
    public WebmetricsFirefoxBinary(File browserLocation, int display) {
        super(browserLocation);
        this.display = display;
    }

    @Override
    public void startProfile(FirefoxProfile profile, File profileDir, String... commandLineFlags) throws IOException {
        if (!Os.isWin) {
            // Set before super.startProfile, so the launched process sees it. For example, display
            // 3 becomes ":3".
            setEnvironmentProperty("DISPLAY", ":" + String.valueOf(display));
        }
        super.startProfile(profile, profileDir, commandLineFlags);
    }

    @Override
    public void clean(FirefoxProfile profile, File profileDir) throws IOException {
        // Only a WebmetricsFirefoxProfile can skip the clean. Any other profile type is always
        // passed to super.clean.
        if (profile instanceof WebmetricsFirefoxProfile) {
            WebmetricsFirefoxProfile bmfp = (WebmetricsFirefoxProfile) profile;

            if (!bmfp.isCleaned()) {
                super.clean(profile, profileDir);
            }

        }
        else {
            super.clean(profile, profileDir);
        }
    }

    @Override
    public void quit() {
        super.quit();
        // Runs after super.quit, so killing helper processes and deleting Flash data happen after
        // the browser has been told to exit.
        SystemCleanup.firefoxCleanup();
    }
}
