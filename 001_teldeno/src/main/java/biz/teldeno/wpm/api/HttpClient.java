/*
 * Declares an HTTP client for scripts running in Rhino. Requests go out through one-shot methods
 * that return an HttpResponse or through new* methods that return an HttpRequest. The client also
 * holds settings shared across requests: cookies, URL rewriting, blacklists and whitelists,
 * interceptors, timeouts, DNS caching and SSL.
 */
package biz.teldeno.wpm.api;

import org.apache.http.cookie.Cookie;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

public interface HttpClient {

    void setRetryCount(int maxRetries);

    void remapHost(String host, String newHost);

    /**
     * Interceptors are passed as Rhino NativeFunction objects, so script code supplies them.
     */
    void addRequestInterceptor(NativeFunction request);

    void addResponseInterceptor(NativeFunction request);

    void autoBasicAuthorization(String user, String password, String host);

    void createCookie(String name, String value, String domain);

    void createCookie(String name, String value, String domain, String path);

    void clearCookies();

    /**
     * Across the three overloads, cookie lookups narrow by name, then domain, then path, and they
     * return the Apache HttpClient Cookie type.
     */
    Cookie getCookie(String name);

    Cookie getCookie(String name, String domain);

    Cookie getCookie(String name, String domain, String path);

    void rewriteUrl(String originalUrl, String modifiedUrl);

    void blacklistRequests(String url, int status);

    void blacklistCommonUrls();

    void blacklistRealUserUrls();

    void clearBlacklist();

    void addPointOfFailureRequests(String url);

    /**
     * This takes several domains with a single status code in one call, whereas blacklistRequests
     * takes one URL.
     */
    void whitelistRequests(String[] domain, int statusCode);

    void clearWhitelist();

    HttpResponse get(String url);

    /**
     * Extra request data for the one-shot methods is a Rhino NativeObject, that is, a script
     * object.
     */
    HttpResponse get(String url, NativeObject additionalObjects);

    HttpResponse post(String url);

    HttpResponse post(String url, NativeObject postBody);

    HttpResponse put(String url, NativeObject postBody);

    HttpResponse del(String url);

    HttpResponse del(String url, NativeObject postBody);

    HttpResponse options(String url);

    HttpResponse options(String url, NativeObject postBody);

    HttpResponse head(String url);

    HttpResponse head(String url, NativeObject postBody);

    void setFollowRedirects(boolean followRedirects);

    void setRequestTimeout(int timeout);

    void setSocketOperationTimeout(int timeout);

    void setConnectionTimeout(int timeout);

    /**
     * These return an HttpRequest rather than a response and also cover PATCH and TRACE, which
     * have no one-shot form.
     */
    HttpRequest newGet(String url);

    HttpRequest newPost(String url);

    HttpRequest newPut(String url);

    HttpRequest newDelete(String url);

    HttpRequest newOptions(String url);

    HttpRequest newHead(String url);

    HttpRequest newPatch(String url);

    HttpRequest newTrace(String url);

    void clearDNSCache();

    void setDNSCacheTimeout(int timeout);

    void setCheckValidSSL(boolean checkValidSSL);

    void configureSSL(String sslProtocol);

    void configureSSL(String sslProtocol, boolean peerVerification);

    void useClientCertificates(String keyStore, String type, String password);

    void setEnableSNI(boolean enableSNI);

    boolean getEnableSNI();

}
