package biz.teldeno.webmetrics.agent;

import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.internal.NewProfileExtensionConnection;
import org.openqa.selenium.internal.Lock;

/**
 * Offsets the extension port by the display number so that
 * browser instances on different displays get different port numbers.
 */
public class WebmetricsNewProfileExtensionConnection extends NewProfileExtensionConnection {

    /**
     * Spaces ports 200 apart per display. Display 1 gets no offset; display 3 asks for 7055 + 400
     * = 7455. Display 0 would shift the search down by 200.
     */
    private int display;

    public WebmetricsNewProfileExtensionConnection(Lock lock, FirefoxBinary bin, FirefoxProfile profile, String host, int display) throws Exception{
        super(lock, bin, profile, host);
        this.display = display;
    }

    @Override
    protected int determineNextFreePort(int port) {
        return super.determineNextFreePort(port + (display - 1) * 200);
    }
}
