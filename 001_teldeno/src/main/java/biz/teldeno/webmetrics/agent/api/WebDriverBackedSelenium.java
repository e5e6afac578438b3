package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.selenium.WebmetricsProxyHandler;

import org.openqa.selenium.WebDriver;

/**
 * A selenium object backed by a WebDriver.  
 */
public class WebDriverBackedSelenium extends WebmetricsSelenium {
    
    /**
     * The WebDriver that this class is backed by.
     */
    private WebDriver driver;
    
    /**
     * Creates a new WebDriverBackedSelenium, with the specified
     * Web Driver command processor
     * @param commandProcessor an instance of the WebDriverWrappedCommandProcessor.
     * @param handler the proxy handler for this selenium instance.
     * @param driver the backing driver for this selenium instance.
     */
    public WebDriverBackedSelenium(WebDriverWrappedCommandProcessor commandProcessor,
            WebmetricsProxyHandler handler, WebDriver driver) {
        // The command processor goes to the superclass, while the driver is kept here for
        // getWebDriver.
        super(commandProcessor, handler);
        this.driver = driver;
    }
    
    /**
     * Returns the driver exactly as passed to the constructor, including null.
     */
    @Override
    public WebDriver getWebDriver() {
        return driver;
    }

}
