package biz.teldeno.wpm.api;

/**
 * Browser handle that also exposes the Selenium API and the browser's HttpClient.
 */
public interface WebDriver {

	Selenium getSelenium();

	HttpClient getHttpClient();

    void failOnHttpError(boolean val);

    /**
     * Fails the test only on the listed status codes, unlike the all-or-nothing failOnHttpError.
     */
    void failOnHttpErrors(int[] errCodes);

    /**
     * Turns off the HTTP status checks made after each navigation.
     */
    void disableHttpChecks();

    void scrollTo(int x, int y);
}
