/*
 * Holds a browser name and a WebmetricsControl and, once open() has asked the control to start
 * that browser, forwards nearly every WebDriver, RemoteWebDriver and Webmetrics call to the
 * returned WebmetricsWebDriver. The driver field is empty until open() runs, so all of the
 * forwarding methods need open() to have been called first. Closing goes back through the control
 * rather than to the driver. execute, which is protected on the driver, is exposed publicly here,
 * so callers can send raw commands through the driver's checks.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.HttpClient;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Keyboard;
import org.openqa.selenium.interactions.Mouse;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.ErrorHandler;
import org.openqa.selenium.remote.FileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;

public class WebmetricsWebDriverDelegate {
  
  /**
   * Not final because it only exists once the control has started the browser.
   */
  private WebmetricsWebDriver driver;
  private final WebmetricsControl webmetricsControl;
  private final String browser;
  
  public WebmetricsWebDriverDelegate(WebmetricsControl webmetricsControl, String browser) {
    this.webmetricsControl = webmetricsControl;
    this.browser = browser;
  }
  
  public WebmetricsWebDriver open() {
    // Each call asks the control for a new browser and overwrites the stored driver, so after a
    // second open() the earlier driver can no longer be reached from here.
    driver = webmetricsControl.openBrowser(browser);
    return driver;
  }
  
  public WebmetricsWebDriver open(String url) {
    open();
    driver.get(url);
    return driver;
  }
  
  public Set<String> getWindowHandles() {
    return driver.getWindowHandles();
  }
  
  public Keyboard getKeyboard() {
    return driver.getKeyboard();
  }
  
  public List<WebElement> findElementsByPartialLinkText(String using) {
    return driver.findElementsByPartialLinkText(using);
  }
  
  public List<WebElement> findElementsByXPath(String using) {
    return driver.findElementsByXPath(using);
  }
  
  public Mouse getMouse() {
    return driver.getMouse();
  }
  
  public Object executeAsyncScript(String script, Object... args) {
    return driver.executeAsyncScript(script, args);
  }
  
  public WebDriver.TargetLocator switchTo() {
    return driver.switchTo();
  }
  
  public WebElement findElementByName(String using) {
    return driver.findElementByName(using);
  }
  
  public FileDetector getFileDetector() {
    return driver.getFileDetector();
  }
  
  public WebDriver.Navigation navigate() {
    return driver.navigate();
  }
  
  public List<WebElement> findElementsByTagName(String using) {
    return driver.findElementsByTagName(using);
  }
  
  public void close() {
    // Closing is handed to the control rather than the driver; quit, further down, shuts the
    // driver down directly instead.
    webmetricsControl.closeBrowser();
  }
  
  public WebElement findElementByPartialLinkText(String using) {
    return driver.findElementByPartialLinkText(using);
  }
  
  public WebElement findElementByCssSelector(String using) {
    return driver.findElementByCssSelector(using);
  }
  
  public List<WebElement> findElementsByName(String using) {
    return driver.findElementsByName(using);
  }
  
  public WebElement findElementByClassName(String using) {
    return driver.findElementByClassName(using);
  }
  
  public WebElement findElementByTagName(String using) {
    return driver.findElementByTagName(using);
  }
  
  public List<WebElement> findElementsByCssSelector(String using) {
    return driver.findElementsByCssSelector(using);
  }
  
  public WebElement findElementByXPath(String using) {
    return driver.findElementByXPath(using);
  }
  
  public void setLogLevel(Level level) {
    driver.setLogLevel(level);
  }
  
  public WebDriver.Options manage() {
    return driver.manage();
  }
  
  public List<WebElement> findElementsByClassName(String using) {
    return driver.findElementsByClassName(using);
  }
  
  public String getWindowHandle() {
    return driver.getWindowHandle();
  }
  
  public String getPageSource() {
    return driver.getPageSource();
  }
  
  public Object executeScript(String script, Object... args) {
    return driver.executeScript(script, args);
  }
  
  public List<WebElement> findElementsByLinkText(String using) {
    return driver.findElementsByLinkText(using);
  }
  
  @Override
  public String toString() {
    // Returns the driver's description rather than one for this delegate.
    return driver.toString();
  }
  
  // WebmetricsWebDriver

  public void setWebmetricsControl(WebmetricsControl wc, TestContext testContext) {
    // Until this runs, the driver skips logging and the HTTP-error checks on page loads.
    driver.setWebmetricsControl(wc, testContext);
  }
  
  public RemoteWebDriver _getRemoteWebDriver() {
    return driver._getRemoteWebDriver();
  }
  
  public Capabilities getCapabilities() {
    return driver.getCapabilities();
  }
  
  public ErrorHandler getErrorHandler() {
    return driver.getErrorHandler();
  }
  
  public CommandExecutor getCommandExecutor() {
    return driver.getCommandExecutor();
  }
  
  public SessionId getSessionId() {
    return driver.getSessionId();
  }
  
  public WebmetricsSelenium getSelenium() {
    // Each call builds a new Selenium on the driver and makes it the one that forceStop cleans up.
    return driver.getSelenium();
  }
  
  public HttpClient getHttpClient() {
    return driver.getHttpClient();
  }
  
  public void quit() {
    // Afterwards isOpen returns false and any further command on the driver throws.
    driver.quit();
  }
  
  public void scrollTo(int x, int y) {
    driver.scrollTo(x, y);
  }
  
  public Response execute(String driverCommand, Map<String, ?> parameters) {
    // Reachable because this class shares the driver's package; raw commands pass the same
    // shutdown, file-URL and validation checks as the typed methods.
    return driver.execute(driverCommand, parameters);
  }
  
  public boolean isOpen() {
    return driver.isOpen();
  }
  
  public void get(String url) {
    driver.get(url);
  }
  
  public void failOnHttpError(boolean b) {
    driver.failOnHttpError(b);
  }
  
  public void failOnHttpErrors(int[] codes) {
    driver.failOnHttpErrors(codes);
  }
  
  public void disableHttpChecks() {
    driver.disableHttpChecks();
  }
  
  public void forceStop() {
    // Cleans up the driver's latest Selenium and interrupts its HTTP client; wasForcedStop then
    // reports whether that client's requests are disabled.
    driver.forceStop();
  }
  
  public boolean wasForcedStop() {
    return driver.wasForcedStop();
  }
  
  public void enableRequests() {
    // Lets the interrupted client send requests again.
    driver.enableRequests();
  }

  // RemoteWebDriver

  public void setFileDetector(FileDetector detector) {
    driver.setFileDetector(detector);
  }
  
  public void setErrorHandler(ErrorHandler handler) {
    driver.setErrorHandler(handler);
  }
  
  // WebDriver

  public String getTitle() {
    return driver.getTitle();
  }
  
  public String getCurrentUrl() {
    return driver.getCurrentUrl();
  }
  
  public <X> X getScreenshotAs(OutputType<X> outputType) throws WebDriverException {
    return driver.getScreenshotAs(outputType);
  }
  
  public List<WebElement> findElements(By by) {
    return driver.findElements(by);
  }
  
  public WebElement findElement(By by) {
    // Element lookups go through the driver's execute, so they throw once the driver has quit or
    // timed out.
    return driver.findElement(by);
  }

  public WebElement findElementById(String using) {
    return driver.findElementById(using);
  }
  
  public List<WebElement> findElementsById(String using) {
    return driver.findElementsById(using);
  }
  
  public WebElement findElementByLinkText(String using) {
    return driver.findElementByLinkText(using);
  }
  
  
  
}
