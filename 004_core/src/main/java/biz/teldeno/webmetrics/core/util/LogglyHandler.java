package biz.teldeno.webmetrics.core.util;

/**
 * Wraps the shared Loggly handler for use within this package.
 */

class LogglyHandler extends biz.teldeno.loggly.LogglyHandler {
    public LogglyHandler(String inputUrl) {
        super(inputUrl);
    }
    public LogglyHandler(String inputUrl, int maxThreads, int backlog) {
        super(inputUrl, maxThreads, backlog);
    }
}
