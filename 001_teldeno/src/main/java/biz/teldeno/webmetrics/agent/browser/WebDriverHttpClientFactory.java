package biz.teldeno.webmetrics.agent.browser;

import org.apache.http.client.HttpClient;
import org.openqa.selenium.remote.internal.HttpClientFactory;

/**
 * Installed by BrowserSetup as Selenium's default HTTP client factory: every WebDriver gets its
 * own InterruptibleHttpClient, with a 3 minute read timeout instead of Selenium's 3 hours, so that
 * a hung browser command ends.
 */
public class WebDriverHttpClientFactory extends HttpClientFactory {

	/**
	 * Both values are in milliseconds: 120000 to connect, and 180000 without data before a read
	 * fails.
	 */
	private static final int CONNECTION_TIMEOUT = 2 * 60 * 1000;
	private static final int SOCKET_TIMEOUT = 3 * 60 * 1000;

	@Override
	public HttpClient getHttpClient() {
		return new InterruptibleHttpClient(createHttpClient(null, CONNECTION_TIMEOUT, SOCKET_TIMEOUT));
	}
}
