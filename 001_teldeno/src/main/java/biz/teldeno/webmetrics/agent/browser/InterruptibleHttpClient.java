package biz.teldeno.webmetrics.agent.browser;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client that a WebDriver's command executor talks to its driver server through. A
 * command that hangs (a hung browser) can be cut off: interrupt() aborts every request in flight
 * and refuses new ones until enableRequests().
 */
@SuppressWarnings("deprecation")
public class InterruptibleHttpClient implements HttpClient, Closeable {

	private final CloseableHttpClient client;
	/**
	 * Requests between begin() and end(). Guarded by its own monitor, which interrupt() also
	 * holds.
	 */
	private final Set<HttpRequest> activeRequests = new HashSet<HttpRequest>();
	private volatile boolean requestsDisabled = false;

	public InterruptibleHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

	public void interrupt() {
		// The flag is set before the set is walked. A request registered before this point is
		// aborted by the loop, and any later one is refused in begin(), so none slips through.
		requestsDisabled = true;
		synchronized (activeRequests) {
			for (HttpRequest request : activeRequests) {
				// Requests of neither type cannot be aborted and run until they end or time out.
				if (request instanceof HttpUriRequest) {
					((HttpUriRequest) request).abort();
				} else if (request instanceof AbortableHttpRequest) {
					((AbortableHttpRequest) request).abort();
				}
			}
		}
	}

	public void enableRequests() {
		// New requests are allowed again. Requests aborted earlier stay aborted.
		requestsDisabled = false;
	}

	public boolean areRequestsDisabled() {
		return requestsDisabled;
	}

	@Override
	public void close() throws IOException {
		client.close();
	}

	private void begin(HttpRequest request) throws IOException {
		synchronized (activeRequests) {
			// The check and the add happen under the same lock that interrupt() holds while
			// aborting.
			if (requestsDisabled) {
				throw new IOException("Requests to the browser are disabled (the browser was stopped)");
			}
			activeRequests.add(request);
		}
	}

	private void end(HttpRequest request) {
		synchronized (activeRequests) {
			activeRequests.remove(request);
		}
	}

	@Override
	public HttpParams getParams() {
		return client.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		// Delegates to the tracked overload, so the request is registered once.
		return execute(request, (HttpContext) null);
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		begin(request);
		try {
			return client.execute(request, context);
		} finally {
			// Always removed, whether the request succeeded, failed or was aborted. Once the
			// response is returned, reading its entity is no longer covered by interrupt().
			end(request);
		}
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
		return execute(target, request, (HttpContext) null);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		begin(request);
		try {
			return client.execute(target, request, context);
		} finally {
			end(request);
		}
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
		return execute(request, responseHandler, null);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException {
		begin(request);
		try {
			// With a handler, the request stays in the set until the handler is done, so
			// interrupt() also aborts reading the body.
			return client.execute(request, responseHandler, context);
		} finally {
			end(request);
		}
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException {
		return execute(target, request, responseHandler, null);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException {
		begin(request);
		try {
			return client.execute(target, request, responseHandler, context);
		} finally {
			end(request);
		}
	}
}
