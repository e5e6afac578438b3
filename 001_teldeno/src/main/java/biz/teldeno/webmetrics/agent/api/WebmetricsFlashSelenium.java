/*
 * Drives a Flash object through WebmetricsSelenium. The constructor fails fast unless an element
 * with that id exists, and each call evaluates the JavaScript built by the base class in the page,
 * returning the result as text.
 */
package biz.teldeno.webmetrics.agent.api;

public class WebmetricsFlashSelenium extends SeleniumFlash {
    private WebmetricsSelenium selenium;

    public WebmetricsFlashSelenium(WebmetricsSelenium selenium, String flashObjectId) {
        this.selenium = selenium;
        this.flashObjectId = flashObjectId;

        if (!selenium.isElementPresent(String.format("//*[@id='%s']", flashObjectId))) {
            throw new RuntimeException("Flash object not found with ID " + flashObjectId);
        }

        flashJSStringPrefix = getPrefix(flashObjectId);
    }

    @Override
    public String call(String functionName, String... args) {
        return selenium.getEval(jsForFunction(functionName, args));
    }
}
