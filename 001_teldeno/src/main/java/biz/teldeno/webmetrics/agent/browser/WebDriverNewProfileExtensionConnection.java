/*
 * Opens the Firefox extension connection with its port search shifted by display number. After
 * start it reads the parent's private delegate by reflection, so callers can reach the HTTP
 * command executor through getCommandExecutor.
 */
package biz.teldeno.webmetrics.agent.browser;

import java.io.IOException;
import java.lang.reflect.Field;

import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.internal.NewProfileExtensionConnection;
import org.openqa.selenium.internal.Lock;
import org.openqa.selenium.remote.HttpCommandExecutor;

public class WebDriverNewProfileExtensionConnection extends NewProfileExtensionConnection {

    private int display;
    private HttpCommandExecutor executor;

    public WebDriverNewProfileExtensionConnection(Lock lock, FirefoxBinary bin, FirefoxProfile profile, String host, int display) throws Exception {
        super(lock, bin, profile, host);

        this.display = display;
    }

    /**
     * Each display gets its own block of 200 ports. For port 7055, display 1 searches from 7055,
     * display 2 from 7255 and display 3 from 7455.
     */
    protected int determineNextFreePort(int port) {
        return super.determineNextFreePort(port + ((this.display - 1) * 200));
    }

    /**
     * The delegate field is read only after super.start() returns. If the field is absent or
     * cannot be read, executor stays null.
     */
    public void start() throws IOException {
        super.start();
        Field clientField;
        try {
            clientField = NewProfileExtensionConnection.class.getDeclaredField("delegate");
            clientField.setAccessible(true);
            Object executor = clientField.get(this);

            this.executor = ((HttpCommandExecutor) executor);
        } catch (NoSuchFieldException e) {
            // executor stays null if the delegate can't be read
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Null before start, or when the reflective read failed.
     */
    public HttpCommandExecutor getCommandExecutor() {
        return this.executor;
    }
}
