/*
 * Drives a Flash object through WebDriver. It locates the element by id, then runs the JavaScript
 * built by the base class through executeScript, returning the result's text, or null when the
 * script returns nothing.
 */
package biz.teldeno.webmetrics.agent.api;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class WebmetricsFlashWebDriver extends SeleniumFlash {
    private WebDriver driver;

    @Override
    protected String getPrefix(String flashObjectId) {
        return "return window.document.getElementById(\"" + flashObjectId + "\").";
    }

    public WebmetricsFlashWebDriver(WebDriver driver, String flashObjectId) {
        this.driver = driver;
        this.flashObjectId = flashObjectId;

        WebElement element = driver.findElement(By.id(flashObjectId));
        if (element == null)
            throw new RuntimeException("Flash object not found with ID " + flashObjectId);

        flashJSStringPrefix = getPrefix(flashObjectId);
    }

    @Override
    public String call(String functionName, String... args) {
        return eval(jsForFunction(functionName, args));
    }

    private String eval(String script) {
        JavascriptExecutor js = (JavascriptExecutor) driver;
        Object obj = js.executeScript(script);

        if (obj == null)
            return null;

        return obj.toString();
    }
}
