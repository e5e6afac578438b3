package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.HttpRequest;
import biz.teldeno.wpm.api.HttpResponse;

/**
 * Runs queued HTTP requests in parallel within connection limits, as a browser would.
 */
public interface ConcurrentHttpExecutor {

	/**
	 * Only queues the request; nothing is sent until execute().
	 */
	void addHttpRequest(HttpRequest request);

	/**
	 * Takes the total and per-host connection limits of the named browser.
	 */
	void mimicBrowserConnections(String browser);

	/**
	 * Total and per-host limits may also be set by hand instead of mimicking a browser.
	 */
	void setMaxConnections(int maxConnections);

	void setMaxConnectionsPerHost(int maxConnectionsPerHost);

	/**
	 * Runs every queued request and returns their responses in the order they were added.
	 */
	HttpResponse[] execute();
}
