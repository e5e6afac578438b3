/*
 * Extends Selenium's driver resource handler so that, after each request is handled normally, its
 * "cmd" parameter, when present, is passed to an optional callback.
 */
package biz.teldeno.webmetrics.agent.selenium;

import java.io.IOException;

import org.openqa.jetty.http.HttpException;
import org.openqa.jetty.http.HttpRequest;
import org.openqa.jetty.http.HttpResponse;
import org.openqa.selenium.remote.server.DriverSessions;
import org.openqa.selenium.server.SeleniumDriverResourceHandler;
import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.browserlaunchers.BrowserLauncherFactory;

public class WebmetricsDriverHandler extends SeleniumDriverResourceHandler {

	private CommandCallback callback;

	public WebmetricsDriverHandler(SeleniumServer remoteControl,
			DriverSessions webdriverSessions) {
		super(remoteControl, new BrowserLauncherFactory(webdriverSessions));
	}

	/**
	 * The callback runs only after super.handle returns, so a request that throws never reaches
	 * it, and requests without "cmd" are skipped.
	 */
	@Override
	public void handle(String pathInContext, String pathParams,
			HttpRequest req, HttpResponse res) throws HttpException,
			IOException {
		super.handle(pathInContext, pathParams, req, res);
		if (callback != null) {
			String cmd = req.getParameter("cmd");
			if (cmd != null) {
				callback.command(cmd);
			}
		}
	}

	/**
	 * Passing null turns command reporting off.
	 */
	public void setCallback(CommandCallback callback) {
		this.callback = callback;
	}

	/**
	 * Receives the raw "cmd" value of each handled request.
	 */
	public interface CommandCallback {

		public void command(String command);
	}
}
