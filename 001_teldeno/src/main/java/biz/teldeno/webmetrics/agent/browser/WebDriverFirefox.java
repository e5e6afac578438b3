/*
 * A Firefox driver that connects through a WebDriverNewProfileExtensionConnection, built from the
 * lock and display carried by its WebDriverFirefoxBinary, and keeps that connection so its command
 * executor can be read later.
 */
package biz.teldeno.webmetrics.agent.browser;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.firefox.ExtensionConnection;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.HttpCommandExecutor;

public class WebDriverFirefox extends FirefoxDriver {

    private WebDriverNewProfileExtensionConnection connection;

    public WebDriverFirefox(WebDriverFirefoxBinary binary, WebDriverFirefoxProfile profile, Capabilities desiredCapabilities) {
        super(binary, profile, desiredCapabilities);
    }

    @Override
    protected ExtensionConnection connectTo(FirefoxBinary binary, FirefoxProfile profile, String host) {
        WebDriverFirefoxBinary firefoxBinary = (WebDriverFirefoxBinary) binary;
        try {
            FirefoxBinary bin = binary == null ? new FirefoxBinary() : binary;
            // The connection is kept in a field so getHttpCommandExecutor can reach it.
            connection = new WebDriverNewProfileExtensionConnection(firefoxBinary.getLock(), bin, profile, host, firefoxBinary.getDisplay());            
            return connection;
        } catch (Exception e) {
            throw new WebDriverException(e);
        } finally {
            // The binary's lock is released whether or not the connection succeeds.
            firefoxBinary.getLock().unlock();
        }
    }

    /**
     * This only has a value after connectTo has run.
     */
    public HttpCommandExecutor getHttpCommandExecutor() {
        return connection.getCommandExecutor();
    }
}
