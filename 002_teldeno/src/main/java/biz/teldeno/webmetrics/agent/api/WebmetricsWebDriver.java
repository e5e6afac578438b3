/*
 * Wraps an already-started RemoteWebDriver so that each WebDriver command is run against the
 * wrapped driver's session, logged, converted into elements bound to this wrapper, and checked
 * against the HTTP responses recorded in the active transaction step. The constructor calls
 * startSession, which reaches execute with "newSession"; that command is answered locally from the
 * wrapped driver's capabilities and session id rather than sent anywhere. setWebmetricsControl
 * must be called before any other command runs, because logging, the HTTP checks, getSelenium and
 * getHttpClient all read from the control. Once quit or a socket timeout sets doneFor, every later
 * command is rejected. failOnHttpError and failOnHttpErrors choose which recorded statuses make a
 * "get" fail.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.selenium.WebmetricsProxyHandler;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.wpm.api.HttpClient;
import biz.teldeno.wpm.api.TransactionStepObject;
import biz.teldeno.wpm.api.WebDriver;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriverCommandProcessor;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.ErrorHandler;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;
import org.openqa.selenium.remote.internal.JsonToWebElementConverter;

public class WebmetricsWebDriver extends RemoteWebDriver implements WebDriver {

	private static final Log LOG = new Log(WebmetricsWebDriver.class);
	protected RemoteWebDriver driver;
	protected JsonToWebElementConverter converter;
	protected WebmetricsControl control;
	protected boolean doneFor; //if this is true, either the script shut down, or a command timed out
	protected boolean shouldFailOnHttpError = false; //holds our in-test prefs for whether or not to fail on any http 400/500 errors
	protected HashSet<Integer> httpStatusCodesToFailOnSet; //in-test prefs for which http errors to explicitly fail on

	/**
	 * The converter is built on this wrapper, not on the wrapped driver, so elements in responses
	 * are bound to this object and their commands also pass through execute. The wrapped driver
	 * must already hold a session, since startSession reads its capabilities and session id.
	 */
	public WebmetricsWebDriver(RemoteWebDriver driver) {
		this.driver = driver;
		this.converter = new JsonToWebElementConverter(this);
		this.doneFor = false;
		// LOG is static, so each new wrapper resets the level shared by all instances.
		LOG.setLevel(Level.WARNING);
		startSession(driver.getCapabilities());
	}

	/**
	 * Until this is set, control is null, and any command other than newSession fails when
	 * logRequest reads the display.
	 */
	protected void setWebmetricsControl(WebmetricsControl control) {
		this.control = control;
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
		// Each call builds a new command processor and Selenium facade over this wrapper, so
		// Selenium-style calls also go through execute.
		WebmetricsProxyHandler handler = control.getWebmetricsProxyHandler();
		WebDriverWrappedCommandProcessor cmdProcessor = new WebDriverWrappedCommandProcessor(control, new WebDriverCommandProcessor("", this));
		return new WebDriverBackedSelenium(cmdProcessor, handler, this);
	}

	@Override
	public HttpClient getHttpClient() {
		return control.getHttpClient();
	}
	
	@Override
	public void quit() {
		// The flag is set before the wrapped driver quits, so any command issued afterwards is
		// rejected by execute.
		doneFor = true;
		driver.quit();
	}

	@Override
	protected Response execute(String driverCommand, Map<String, ?> parameters) {
		if (doneFor) {
			throw new WebDriverException("WebDriver API called after shut down!");			
		}
		
		// The newSession reply is synthesized: the wrapped driver's capabilities are copied,
		// platform is stored as a string, and the wrapped session id is reused, so both objects
		// share one browser session.
		if (driverCommand.equals("newSession")) {
			Response response = new Response();
			Map<String, Object> caps = new HashMap<String, Object>();
			caps.putAll(driver.getCapabilities().asMap());
			caps.put("platform", driver.getCapabilities().getPlatform().toString());
			response.setValue(caps);
			response.setSessionId(driver.getSessionId().toString());
			response.setStatus(200);
			return response;
		} else {
			// The start time gives the elapsed milliseconds passed to the error handler at the
			// end.
			long start = System.currentTimeMillis();
		
			Response response;
			SessionId sessionId = driver.getSessionId();
			Command command = new Command(sessionId, driverCommand, (Map<String, ?>) parameters);

			try {
				logRequest(sessionId, command);
				// The command goes straight to the wrapped driver's executor, so error checking
				// happens only at the end of this method.
				response = driver.getCommandExecutor().execute(command);
				// A null response is logged and returned as null, skipping element conversion, the
				// HTTP checks and error handling.
				if (response == null) {
					logResponse(sessionId, response);
					return null;
				}
				Object value = converter.apply(response.getValue());
				response.setValue(value);
				logResponse(sessionId, response);
			} catch (SocketTimeoutException e) {
				// A socket timeout marks the wrapper as finished, so later commands fail at the
				// doneFor check and no further exceptions are logged.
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
			
			//on a "get" command, fail with an HttpErrorException if an HTTP error we fail on was received,
			//or, if no failure prefs have been set, if the page load received *no* valid (2xx) response
			if (driverCommand.equals("get")) {
				BaseTransactionStep activeStep = control.getActiveStep();
				if (activeStep != null) {
					// Example: with neither fail method called, a step whose objects all have
					// status 404 has no 2xx object, so the get throws. After
					// failOnHttpErrors({500}), the same step passes, because 404 is not in the
					// set.
					if (shouldFailOnHttpError == false && (httpStatusCodesToFailOnSet == null || httpStatusCodesToFailOnSet.isEmpty())) {
						//case: no failOnHttpError* method has been called in this test
						if (atLeastOneValidHttpResponseObject() == false) {
							//yep, we should throw an exception.
							throw new HttpErrorException(String.format("No valid HTTP Response received while navigating to URL '%s'", parameters.get("url")));
						}
					} else if (atLeastOneErrorHttpResponseObject()) {
						//case: we're failing on any 4xx/5xx HTTP error OR we're failing on a member of "httpStatusCodesToFailOnSet"
						throw new HttpErrorException(String.format("One (or more) HTTP Response Error received while navigating to URL '%s'", parameters.get("url")));
					}
				}
			}
			
			
			ErrorHandler eHandler = driver.getErrorHandler();
			// Server errors are not included, and throwIfResponseFailed raises an exception for a
			// failed status and otherwise returns the response.
			eHandler.setIncludeServerErrors(false); 
			return eHandler.throwIfResponseFailed(response,System.currentTimeMillis() - start);
		}
	}

	private void logResponse(SessionId sessionId, Response response) {
		LOG.info("[%d]: Response: %s", sessionId, control.getDisplay(), response);
	}

	private void logException(SessionId sessionId, String name, Exception e) {
		if (!doneFor) {
			LOG.warn("webdriver [%d]: Exception while processing command %s", e, control.getDisplay(), name);
		}
	}

	private void logRequest(SessionId sessionId, Command command) {
		Map<String, ?> params = command.getParameters();

		if (params != null && params.size() > 0) {
			LOG.info("webdriver [%d]: %s %s", control.getDisplay(), command.getName(), new JSONObject(params).toString());
		} else {
			LOG.info("webdriver [%d]: %s", control.getDisplay(), command.getName());
		}
	}
	
	public boolean isOpen() {
		return !doneFor;
	}
	
	@Override
	public void get(final String url) {
		if (url.contains("://") == false) {
			super.get("http://" + url);
		} else {
			super.get(url);
		}
	}

	@Override
	public void failOnHttpError(boolean shouldFailOnHttpError) {
		// Clearing the code set keeps only one failure mode active at a time.
		this.shouldFailOnHttpError = shouldFailOnHttpError;
		if (this.httpStatusCodesToFailOnSet != null) {
			this.httpStatusCodesToFailOnSet.clear();
		}
	}
	
	@Override
	public void failOnHttpErrors(int[] failOnHttpErrorCodes) {
		// The set is created lazily and replaced rather than extended, so each call discards codes
		// from earlier calls and turns off blanket 4xx/5xx failure.
		if (this.httpStatusCodesToFailOnSet == null) {
			this.httpStatusCodesToFailOnSet = new HashSet<Integer>();
		}
		this.httpStatusCodesToFailOnSet.clear();
		for (int errorCode : failOnHttpErrorCodes) {
			this.httpStatusCodesToFailOnSet.add(errorCode);
		}
		//can only listen for one of these two assertions
		this.shouldFailOnHttpError = false;
	}
	
	/**
	 * Walks the active step's recorded objects and returns true at the first one that should fail
	 * the test: any 400–599 status when blanket mode is on, or any status in the code set.
	 */
	private boolean atLeastOneErrorHttpResponseObject() {
		WebmetricsHttpClient httpClient = (WebmetricsHttpClient)this.control.getHttpClient();
		BaseTransactionStep activeStep = this.control.getActiveStep();
		if (activeStep != null) {
			Iterator<TransactionStepObject> objIter = activeStep.getObjects().iterator();
			while (objIter.hasNext()) {
				TransactionStepObject obj = objIter.next();
				int httpStatusCode = obj.getStatusCode();
				String url = obj.getUrl();
				// An object whose status equals the blacklist or whitelist mock code for its URL
				// is skipped in both modes, so a mocked response never causes a failure.
				if (httpClient != null && (httpStatusCode == httpClient.blackListMockCode(url) || httpStatusCode == httpClient.whitelistMockCode(url))) {
					//status code should be ignored
					continue;
				}
				if (shouldFailOnHttpError && httpStatusCode >= 400 && httpStatusCode < 600) {
					//status code indicated an error
					return true;
				}
				if (httpStatusCodesToFailOnSet != null && httpStatusCodesToFailOnSet.contains(Integer.valueOf(httpStatusCode))) {
					//status code should be "failed" on
					return true;
				}
			}
		}
		return false; //got nothing that indicates a bad transaction
	}
	
	/**
	 * Returns true at the first object with a 200–299 status. An absent step or an empty object
	 * list gives false.
	 */
	private boolean atLeastOneValidHttpResponseObject() {
		BaseTransactionStep activeStep = this.control.getActiveStep();
		if (activeStep != null) {
			Iterator<TransactionStepObject> objIter = activeStep.getObjects().iterator();
			while (objIter.hasNext()) {
				TransactionStepObject obj = objIter.next();
				int httpStatusCode = obj.getStatusCode();
				if (httpStatusCode >= 200 && httpStatusCode < 300) {
					//highly likely that this response was valid
					return true; //got one, that's good enough
				}
			}
		}
		return false; //no object with valid status code found
	}
}
