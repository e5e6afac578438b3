/*
 * A Firefox binary that carries an X display number and a lock for WebDriverFirefox to use. On
 * systems other than Windows it points DISPLAY at that display before launching.
 */
package biz.teldeno.webmetrics.agent.browser;

import biz.teldeno.webmetrics.core.util.Os;

import java.io.File;
import java.io.IOException;

import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.internal.Lock;

public class WebDriverFirefoxBinary extends FirefoxBinary {

    private int display;
    private Lock lock;

    public WebDriverFirefoxBinary(File browserLocation, int display, Lock lock) {
        super(browserLocation);
        this.display = display;
        this.lock = lock;
    }

    @Override
    public void startProfile(FirefoxProfile profile, File profileDir, String... commandLineFlags) throws IOException {
        if (!Os.isWin) {
            // For example, display 5 sets DISPLAY to ":5". This must happen before
            // super.startProfile starts the process.
            setEnvironmentProperty("DISPLAY", ":" + String.valueOf(display));
        }
        super.startProfile(profile, profileDir, commandLineFlags);
    }

    public Lock getLock() {
        return lock;
    }

    public int getDisplay() {
        return display;
    }

}
