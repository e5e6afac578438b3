/*
 * Wraps an already running RemoteWebDriver so that every WebDriver command passes through one
 * execute method. That method refuses commands after shutdown, drops navigations to file URLs,
 * answers the session-start command from the wrapped driver's capabilities, and hands page loads
 * that succeeded to a StepValidator. Logging and validation stay off until setWebmetricsControl
 * supplies the control and test context. An InterruptibleHttpClient, used by quit, forceStop,
 * wasForcedStop and enableRequests, lets an outside caller cut off traffic, and getSelenium layers
 * a Selenium-style API over this same wrapper.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.browser.InterruptibleHttpClient;
import biz.teldeno.webmetrics.agent.selenium.WebmetricsProxyHandler;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.wpm.api.HttpClient;
import biz.teldeno.wpm.api.WebDriver;

import com.thoughtworks.selenium.webdriven.WebDriverCommandProcessor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.ErrorHandler;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;
import org.openqa.selenium.remote.internal.JsonToWebElementConverter;

/*
 * User-facing Webmetrics wrapper around WebDriver.
 * Behaves just like WebDriver except for:
 *   Calls to getSelenium() return a Webmetrics-flavored Selenium whose navigation commands will be validated
 *   File URLs of any type will be ignored
 */
public class WebmetricsWebDriver extends RemoteWebDriver implements WebDriver {

  private static final Log LOG = new Log();
  /**
   * Global switch read by the three log helpers; while false, nothing is logged even after a
   * control has been set.
   */
  public static boolean LOG_COMMANDS = false;

  protected RemoteWebDriver driver;
  protected JsonToWebElementConverter converter;
  protected WebmetricsControl control;
  /**
   * Set by quit and by a socket timeout in execute; once true, every later execute call throws and
   * isOpen returns false.
   */
  protected boolean doneFor;
  protected InterruptibleHttpClient httpClient;
  protected WebDriverBackedSelenium webDriverBackedSelenium;

  public WebmetricsWebDriver(RemoteWebDriver driver, InterruptibleHttpClient hc) {
    this.driver = driver;
    // The converter is bound to this wrapper rather than the wrapped driver, so elements found
    // through it send their own commands back through execute here.
    this.converter = new JsonToWebElementConverter(this);
    this.doneFor = false; // have we been allowed to quit yet?
    this.httpClient = hc; // specialized httpClient we can cancel when necessary
    this.webDriverBackedSelenium = null;
    // startSession issues a newSession command through execute, which answers it locally instead
    // of opening a second session; control is still null here, so nothing is logged.
    startSession(driver.getCapabilities());
  }

  /**
   * Stays null until setWebmetricsControl runs; the navigation check in execute and the three
   * HTTP-check setters do nothing while it is null.
   */
  protected StepValidator stepValidator;

  protected void setWebmetricsControl(WebmetricsControl wc, TestContext testContext) {
    this.control = wc;
    this.stepValidator = new StepValidator(wc, testContext);
  }

  public RemoteWebDriver _getRemoteWebDriver() {
    return driver;
  }

  @Override
  public Capabilities getCapabilities() {
    return driver.getCapabilities();
  }

  @Override
  public ErrorHandler getErrorHandler() {
    return driver.getErrorHandler();
  }

  @Override
  public CommandExecutor getCommandExecutor() {
    return driver.getCommandExecutor();
  }

  @Override
  public SessionId getSessionId() {
    return driver.getSessionId();
  }


  @Override
  public WebmetricsSelenium getSelenium() {
    WebmetricsProxyHandler handler = control.getWebmetricsProxyHandler();
    WebDriverCommandProcessor proc = new WebDriverCommandProcessor("http://docs.seleniumhq.org/", this);
    WebDriverWrappedCommandProcessor wrappedProc = new WebDriverWrappedCommandProcessor(control, proc);
    // A new Selenium is built on each call and replaces the stored one, so forceStop only cleans
    // up the most recently returned instance.
    this.webDriverBackedSelenium = new WebDriverBackedSelenium(wrappedProc, handler, this);
    return this.webDriverBackedSelenium;
  }

  @Override
  public HttpClient getHttpClient() {
    return control.getHttpClient();
  }

  @Override
  public void quit() {
    // Set first so that commands issued during or after teardown are rejected by execute.
    doneFor = true;

    // restore http client in case anything subsequently wants to use it
    httpClient.enableRequests();
    driver.quit();
    try {
      // A failure while closing the client is ignored, because the browser has already been told
      // to quit.
      httpClient.close();
    } catch (IOException e) {
    }

  }

  @Override
  public void scrollTo(int x, int y) {
    // PhantomJS scrolls its page object through its own script channel; other browsers get
    // window.scrollTo, e.g. scrollTo(0, 500) runs "window.scrollTo(0, 500)".
    if (driver instanceof PhantomJSDriver) {
      String script = String.format("var page = this; page.scrollPosition = {left: %d, top: %d};", x, y);
      ((PhantomJSDriver) driver).executePhantomJS(script);
    } else {
      String script = String.format("window.scrollTo(%d, %d)", x, y);
      driver.executeScript(script);
    }
  }

  @Override
  protected Response execute(String driverCommand, Map<String, ?> parameters) {
    if (doneFor) {
      throw new WebDriverException("WebDriver API called after shut down!");
    }

    // throwaway navigation to file URL -- many commands won't do this (click something, send keys, etc)
    // do not allow this
    if (driverCommand.equals("get")) {
      try {
        URL url = new URL((String) parameters.get("url"));
        if (url.getProtocol().equals("file")) {
          // Returning null skips both the browser and the step validation, so the page stays where
          // it was.
          return null;
        }
      } catch (Exception e) {
        // an unparseable URL is passed on to the driver as is
      }
    }

    if (driverCommand.equals("newSession")) {
      // fake this response
      Response r = new Response();
      Map m = new HashMap();
      m.putAll(driver.getCapabilities().asMap());
      // The faked capabilities carry the platform as a string rather than the enum value.
      m.put("platform", driver.getCapabilities().getPlatform().toString());
      r.setValue(m);
      r.setSessionId(driver.getSessionId().toString());
      r.setStatus(200);
      return r;
    }

    long start = System.currentTimeMillis();
    SessionId sessionId = driver.getSessionId();
    Command command = new Command(sessionId, driverCommand, (Map) parameters);
    Response full;

    try {
      logRequest(sessionId, command);

      full = driver.getCommandExecutor().execute(command);

      // no response to convert or check
      if (full == null) {
        logResponse(sessionId, full);
        return null;
      }

      // Turns any element references in the JSON value into WebElements tied to this wrapper.
      Object rawValue = converter.apply(full.getValue());

      full.setValue(rawValue);
      logResponse(sessionId, full);
    } catch (SocketTimeoutException e) {
      // A read timeout marks the driver as finished, so later commands fail at once instead of
      // waiting again.
      doneFor = true;
      logException(sessionId, command.getName(), e);
      throw new WebDriverException(e);
    } catch (RuntimeException e) {
      logException(sessionId, command.getName(), e);
      throw e;
    } catch (Exception e) {
      logException(sessionId, command.getName(), e);
      throw new WebDriverException(e);
    }

    // Validation runs only after the page load returned without an exception, and before the
    // response status is checked.
    if (driverCommand.equals("get")) {
      if (stepValidator != null) {
        String url = parameters.get("url").toString();
        stepValidator.validateNavigationToURL(url);
      }
    }
    ErrorHandler eHandler = driver.getErrorHandler();
    boolean includeServerErrors = false;
    eHandler.setIncludeServerErrors(includeServerErrors);
    // throwIfResponseFailed returns the response when it succeeded and otherwise throws; it is
    // given the milliseconds elapsed since start.
    return eHandler.throwIfResponseFailed(full, System.currentTimeMillis() - start);
  }

  private void logResponse(SessionId sessionId, Response response) {
    // Nothing is logged before setWebmetricsControl, which includes the newSession issued by the
    // constructor.
    if (control == null) {
      return;
    }
    if (LOG_COMMANDS) {
      LOG.info("webdriver: %s", response);
    }
  }

  private void logException(SessionId sessionId, String commandName, Exception e) {
    if (control == null) {
      return;
    }

    // Exceptions raised after shutdown, such as the one that follows a socket timeout, are not
    // logged.
    if (!doneFor) {
      if (LOG_COMMANDS) {
        LOG.info("webdriver: Exception while processing command %s", e, commandName);
      }
    }
  }

  private void logRequest(SessionId sessionId, Command command) {
    if (control == null) {
      return;
    }
    Map<String, ?> params = command.getParameters();
    if (LOG_COMMANDS) {
      if (params != null && params.size() > 0) {
        LOG.info("webdriver: %s %s", command.getName(), new JSONObject((Map) params).toString());
      } else {
        LOG.info("webdriver: %s", command.getName());
      }
    }

  }

  /**
   * Checks if the wrapped RemoteWebDriver's session has not yet quit.
   *
   * @return True if the wrapped RemoteWebDriver's session has not yet quit.
   */
  public boolean isOpen() {
    return !doneFor;
  }

  // for convenience, fix a URL with a protocol prefix (helpful if driver will complain that's missing)
  @Override
  public void get(String url) {
    if (!url.contains("://")) {
      super.get("http://" + url);
    } else {
      super.get(url);
    }
  }

  @Override
  public void failOnHttpError(boolean b) {
    if (stepValidator != null) {
      stepValidator.failOnHttpError(b);
    }
  }

  @Override
  public void failOnHttpErrors(int[] codes) {
    if (stepValidator != null) {
      stepValidator.failOnHttpErrors(codes);
    }
  }

  @Override
  public void disableHttpChecks() {
    if (stepValidator != null) {
      stepValidator.disableHttpChecks();
    }
  }


  /**
   * Cleans up the current Selenium instance, then interrupts the HTTP client so that requests in
   * progress are cut off.
   */
  public void forceStop() {
    if (webDriverBackedSelenium != null) {
      webDriverBackedSelenium.cleanup();
    }
    httpClient.interrupt();
  }

  public boolean wasForcedStop() {
    return httpClient.areRequestsDisabled();
  }

  /**
   * Turns requests on the client back on after forceStop, as quit also does before it shuts the
   * browser down.
   */
  public void enableRequests() {
    httpClient.enableRequests();
  }

}
