package biz.teldeno.webmetrics.agent.api;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * Retries a request that failed with an I/O error up to the configured number of times (scripts
 * set it with setRetryCount); a request that was aborted is not retried.
 */
public class HttpClientRequestRetryHandler implements org.apache.http.client.HttpRequestRetryHandler {

    /**
     * Volatile: set by the script, read on the threads that run requests.
     */
    private volatile int retryCount;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // executionCount starts at 1. Example: retryCount 2 retries after the first and second
        // failures, so at most three attempts; 0 never retries.
        if (executionCount > retryCount) {
            return false;
        }
        HttpRequest request = HttpClientContext.adapt(context).getRequest();
        if (request instanceof HttpUriRequest && ((HttpUriRequest) request).isAborted()) {
            return false;
        }
        return true;
    }
}
