package biz.teldeno.wpm.api;

import org.apache.http.cookie.Cookie;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

/**
 * Script-facing HTTP client. The overloads differ only in optional timeout, verification text,
 * body (noTag) and headers.
 */
public interface HttpClient {

    /**
     * @param retryCount number of times a request will be retried on error.
     */
    void setRetryCount(int retryCount);

    /**
     * Requests to hostname are sent to mappedIp instead.
     */
    void remapHost(String hostname, String mappedIp);

    void addRequestInterceptor(NativeFunction fun);
    void addResponseInterceptor(NativeFunction fun);

	void autoBasicAuthorization (String path, String username, String password);

    void createCookie(String name, String value, String domain);
    void createCookie(String name, String value, String path, String domain);
    void clearCookies();
    Cookie getCookie(String name);
    Cookie getCookie(String name, String domain);
    Cookie getCookie(String name, String path, String domain);
    /**
     * Rewrites request URLs, replacing search with replace.
     */
    void rewriteUrl(String search, String replace);

    /**
     *  @param regex to limit blacklisted urls by (null to blacklist all subsequent requests)
     */
    void blacklistRequests(String regex, int statusCode);
    /**
     * Applies a built-in blacklist of common URLs.
     */
    void blacklistCommonUrls();

    /**
     *
     * @param regexAry matches urls that are not to be skipped
     * if exists one element in collection, any requests not matching will be skipped
     */
    void whitelistRequests(String[] regexAry, int statusCode);

	HttpResponse get(String url);
	HttpResponse get(String url, int timeout);
	/**
	 * The two argument orders of timeout and verifyText are both accepted, so either order a
	 * script uses works.
	 */
	HttpResponse get(String url, int timeout, String verifyText);	
	HttpResponse get(String url, String verifyText);
	HttpResponse get(String url, String verifyText, int timeout);

	/**
	 * @param url
	 * @param verifyText - The text contained in the body that will be used to validate the response
	 * @param timeout - timeout in milliseconds
	 * @param noTag
	 * @return A {@link HttpResponse} representing the HTTP response
	 */
	HttpResponse get(String url, String verifyText, int timeout, String noTag);

	HttpResponse post(String url);
	HttpResponse post(String url, int timeout);
	HttpResponse post(String url, int timeout, String verifyText);
	/**
	 * noTag is the request body here, as in the put, del and options overloads below.
	 */
	HttpResponse post(String url, String noTag);
	HttpResponse post(String url, String noTag, NativeObject headers);
	HttpResponse post(String url, String noTag, int timeout, NativeObject headers);
	HttpResponse post(String url, String noTag, int timeout, String verifyText, NativeObject headers);

	HttpResponse put(String url, String noTag, NativeObject headers);
	HttpResponse put(String url, String noTag, int timeout, NativeObject headers);
	HttpResponse put(String url, String noTag, int timeout, String verifyText, NativeObject headers);

	HttpResponse del(String url);
	HttpResponse del(String url, int timeout);
	HttpResponse del(String url, int timeout, String verifyText);

	HttpResponse del(String url, String noTag);
	HttpResponse del(String url, String noTag, NativeObject headers);
	HttpResponse del(String url, String noTag, int timeout, NativeObject headers);
	HttpResponse del(String url, String noTag, int timeout, String verifyText, NativeObject headers);

	HttpResponse options(String url);
	HttpResponse options(String url, int timeout);
	HttpResponse options(String url, int timeout, String verifyText);

	HttpResponse options(String url, String noTag);
	HttpResponse options(String url, String noTag, NativeObject headers);
	HttpResponse options(String url, String noTag, int timeout, NativeObject headers);
	HttpResponse options(String url, String noTag, int timeout, String verifyText, NativeObject headers);

	HttpResponse head(String url);
	HttpResponse head(String url, int timeout);
	HttpResponse head(String url, int timeout, String verifyText);

	/**
	 * Configure whether redirects of URLs returning HTTP 301, 302 should be followed.
	 * @param setting - default value is 'true'
	 */
	void setFollowRedirects(boolean setting);

	/**
	 * Sets the request timeout in <code>millis</code>.
	 * @param millis time in msec.
	 */
	void setRequestTimeout(int millis);

	/**
	 * @param millis timeout in milliseconds
	 */
	void setSocketOperationTimeout(int millis);

	/**
	 * The timeout is in milliseconds, as for the other timeout setters.
	 */
	void setConnectionTimeout(int millis);
	
	/**
	 * Builds a request to configure before calling execute(), instead of sending it at once.
	 */
	HttpRequest newGet(String url);
	HttpRequest newPost(String url);
	HttpRequest newPut(String url);
	HttpRequest newDelete(String url);
	HttpRequest newOptions(String url);
	HttpRequest newHead(String url);

	void clearDNSCache();
	/**
	 * The DNS cache timeout is in seconds, unlike the other timeouts, which are in milliseconds.
	 */
	void setDNSCacheTimeout(int seconds);

	/**
	 * Despite its name, the parameter sets whether SSL certificates are checked.
	 */
	void setCheckValidSSL(boolean ignore);

    /**
     *
     * @param protocol default "TLS"
     * @param checkHostname default true
     * @param allowSelfSigned default true
     */
	void configureSSL(String protocol, boolean checkHostname, boolean allowSelfSigned);
}
