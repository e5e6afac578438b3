package biz.teldeno.webmetrics.agent.api;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;

/**
 * An {@link HttpProcessor} that interceptors can still be added to after the client is built
 * (scripts add theirs with addRequestInterceptor/addResponseInterceptor).  Interceptors run in
 * the order they were added.
 */
public class HttpClientProcessor implements HttpProcessor {

    /**
     * Copy-on-write: adding during a request is allowed, and that request's loop keeps the list it
     * started with.
     */
    private final List<HttpRequestInterceptor> requestInterceptors = new CopyOnWriteArrayList<HttpRequestInterceptor>();
    private final List<HttpResponseInterceptor> responseInterceptors = new CopyOnWriteArrayList<HttpResponseInterceptor>();

    public void addInterceptor(HttpRequestInterceptor interceptor) {
        // Same as addRequestInterceptor.
        addRequestInterceptor(interceptor);
    }

    public void addRequestInterceptor(HttpRequestInterceptor interceptor) {
        requestInterceptors.add(interceptor);
    }

    public void addResponseInterceptor(HttpResponseInterceptor interceptor) {
        responseInterceptors.add(interceptor);
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        for (HttpRequestInterceptor interceptor : requestInterceptors) {
            // An exception from one interceptor stops the rest and fails the request.
            interceptor.process(request, context);
        }
    }

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        for (HttpResponseInterceptor interceptor : responseInterceptors) {
            interceptor.process(response, context);
        }
    }
}
