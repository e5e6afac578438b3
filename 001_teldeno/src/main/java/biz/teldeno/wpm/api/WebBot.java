package biz.teldeno.wpm.api;

import org.mozilla.javascript.NativeFunction;

/**
 * Loads a page the way a browser would: the page, then its images, scripts, style sheets and
 * (when enabled) frames, over parallel connections.
 */
public interface WebBot {

    /**
     * Takes the user agent and connection limits of the named browser.
     */
    void emulateBrowser(String browser);

    void setMaxConnections(int maxConnections);

    void setMaxConnectionsPerHost(int maxConnectionsPerHost);

    void loadFrames(boolean loadSubFrames);

    void enableCache(boolean enableCache);

    void clearCache();

    void addHeader(String name, String value);

    void removeHeader(String name);

    void resetHeaders();

    void autoAddHeaders(boolean autoAdd);

    /**
     * Without a callback, only the page and what it references are loaded.
     */
    Response execute(HttpRequest request);

    /**
     * The callback gets each response and returns an array of further HttpRequests to load.
     */
    Response execute(HttpRequest request, NativeFunction callback);

    interface Response {
        /**
         * The first response that is not a redirect.
         */
        HttpResponse getResponse();
        /**
         * Every response including redirects, where getResponse gives the first non-redirect.
         */
        HttpResponse[] getResponses();
        long getLoadTime();
        /**
         * Throws unless some response body contains the text.
         */
        void searchString(String text);
        /**
         * Throws if some response body contains the text.
         */
        void errorString(String text);
        /**
         * The regex forms of searchString and errorString, with the same pass and fail rules.
         */
        void searchStringRegex(String regex);
        void errorStringRegex(String regex);
    }

}
