/*
 * Runs a batch of queued HTTP requests in parallel on a shared thread pool, capping both the total
 * number of open requests and the number per host, taken from a browser profile or set directly.
 * addHttpRequest queues requests; execute groups them by host, starts as many as the limits allow,
 * and blocks until all have reported back. Each worker stores its response at its request's
 * original index and gives its slots back under the executor's monitor, which lets the next
 * waiting request for that host start, or failing that one for any other host. Responses come back
 * in request order, with null where a request threw.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.ThreadUtils;
import biz.teldeno.wpm.api.HttpRequest;
import biz.teldeno.wpm.api.HttpResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

	public class WebmetricsConcurrentHttpExecutor implements ConcurrentHttpExecutor {
		
		private static final Log LOG = new Log(WebmetricsConcurrentHttpExecutor.class);
				
		private static final String defaultBrowser = "FireFox";
		
		/**
		 * Static, so every executor shares one cached pool that adds threads as needed;
		 * concurrency is limited only by the slot counters below.
		 */
		private static ExecutorService threadPool = Executors.newCachedThreadPool();
		
		/**
		 * Upper bounds that construct enforces on every limit, whether it comes from a browser
		 * profile or is set directly.
		 */
		private static final int maxConnectionsLimit = 52;
		
		private static final int maxConnectionsToHostLimit = 10;
		
		/**
		 * Free connection slots: set to the total limit by construct, lowered on each dispatch and
		 * raised on each completion, both under the monitor.
		 */
		private int remainingConnections;
		
		private int maxConnectionsPerHost;
		
		// total and per host connection limits per browser
		private static HashMap<String, BrowserCapability> browserConcurrencyMap = new HashMap<String, BrowserCapability>();
		static {
			// Each entry is (total, per host). Lookup is case-sensitive, so several spellings map
			// to the same values.
			browserConcurrencyMap.put("FF", new BrowserCapability(27, 6));
			browserConcurrencyMap.put("firefox", new BrowserCapability(27, 6));
			browserConcurrencyMap.put("FireFox", new BrowserCapability(27, 6));
			
			browserConcurrencyMap.put("chrome", new BrowserCapability(21, 6));
			browserConcurrencyMap.put("CHROME", new BrowserCapability(21, 6));
			browserConcurrencyMap.put("Chrome", new BrowserCapability(21, 6));
			
			browserConcurrencyMap.put("ie", new BrowserCapability(35, 6));
			browserConcurrencyMap.put("IE", new BrowserCapability(35, 6));
			browserConcurrencyMap.put("IE8", new BrowserCapability(35, 6));
			browserConcurrencyMap.put("IE9", new BrowserCapability(35, 6));
			browserConcurrencyMap.put("IE10", new BrowserCapability(17, 6));
			
			browserConcurrencyMap.put("opera", new BrowserCapability(32, 6));
			browserConcurrencyMap.put("OPERA", new BrowserCapability(32, 6));
			browserConcurrencyMap.put("Opera", new BrowserCapability(32, 6));
			
			browserConcurrencyMap.put("ios", new BrowserCapability(52, 6));
			browserConcurrencyMap.put("iOS", new BrowserCapability(52, 6));
			browserConcurrencyMap.put("iOS4", new BrowserCapability(30, 4));
			browserConcurrencyMap.put("iOS5", new BrowserCapability(52, 6));
			
			browserConcurrencyMap.put("android", new BrowserCapability(32, 6));
			browserConcurrencyMap.put("Android", new BrowserCapability(32, 6));
			browserConcurrencyMap.put("Android2.3", new BrowserCapability(10, 9));
			browserConcurrencyMap.put("Android4", new BrowserCapability(32, 6));
			
			browserConcurrencyMap.put("operamobile", new BrowserCapability(32, 8));
			browserConcurrencyMap.put("OperaMobile", new BrowserCapability(32, 8));
		}

		private static class BrowserCapability {
			 int maxConnections;
			 
			 int maxConnectionsPerHost;
			 
			 public BrowserCapability(int maxConnections, int maxConnectionsPerHost) {
				 this.maxConnections = maxConnections;
				 this.maxConnectionsPerHost = maxConnectionsPerHost;
			 }
		}
		
		// list of all pending HttpRequests
		private LinkedList<HttpRequest> allRequests;
		
		// HashMap of any pending HttpRequests per host
		private HashMap<String, RequestsToHost> hostMap;
		
		// store the total number of requests the current run has
		private int totalRequests;
		
		// store all responses
		private HttpResponse [] responses;
		
		public WebmetricsConcurrentHttpExecutor(String browser) {
			mimicBrowserConnections(browser);
		}
		
		public WebmetricsConcurrentHttpExecutor(int maxConnections, int maxConnectionsPerHost) {
			construct(maxConnections, maxConnectionsPerHost);
		}
		
		/**
		 * Zero, or more than 52 total or more than 10 per host, throws IllegalStateException
		 * before anything is assigned, so the previous limits stay in place.
		 */
		protected void construct(int maxConnections, int maxConnectionsPerHost) {
			
			if(maxConnections == 0 || maxConnectionsLimit < maxConnections) {
				String message = "Requested maxConnections (" + maxConnections + ") has to be between 1 and " + maxConnectionsLimit;
				throw new IllegalStateException(message);
			}
			
			if(maxConnectionsPerHost == 0 || maxConnectionsToHostLimit < maxConnectionsPerHost) {
				String message = "Requested maxConnectionsPerHost (" + maxConnectionsPerHost + ") has to be between 1 and " + maxConnectionsToHostLimit;
				throw new IllegalStateException(message);
			}
			
			remainingConnections = maxConnections;
			this.maxConnectionsPerHost = maxConnectionsPerHost;
			
		}
		
		/**
		 * The list is created on first use; requests wait in it until the next execute.
		 */
		public void addHttpRequest(HttpRequest request) {
			if(allRequests == null) {
				allRequests = new LinkedList<HttpRequest>();
			}
			
			allRequests.add(request);
		}

		/**
		 * Example: null or "" selects "FireFox", which gives 27 total and 6 per host. "firefox"
		 * works too, but "Firefox" is not a key and throws with the list of valid names.
		 */
		public void mimicBrowserConnections(String browser) {
			
			if(browser == null || browser.isEmpty()) {
				browser = defaultBrowser;
			}
			
			if(browserConcurrencyMap.containsKey(browser) == true) {
				BrowserCapability browserCapability = browserConcurrencyMap.get(browser);
				construct(browserCapability.maxConnections, browserCapability.maxConnectionsPerHost);
			} else {
				String message = "Requested browser (" + browser + ") not supported.";
				message += " Valid choices are: " + browserConcurrencyMap.keySet().toString();
				throw new IllegalStateException(message);
			}
		}
		
		public void setMaxConnections(int maxConnections) {
			construct(maxConnections, maxConnectionsPerHost);
		}
		
		public void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
			construct(remainingConnections, maxConnectionsPerHost);
		}
		
        /**
         * With nothing queued this returns an empty array. Otherwise it sizes responses to the
         * queue, dispatches, and waits until every request has reported back or the thread is
         * interrupted; after an interrupt, slots of unfinished requests stay null.
         */
        public HttpResponse[] execute() {
        	
        	HttpResponse[] result = null;
        	
        	if(allRequests != null && allRequests.size() != 0) {
        		
        		totalRequests = allRequests.size();
        		responses = new HttpResponse[totalRequests];
        		
	        	// split them per host
	        	splitHttpRequestsPerHost();
	        	
				// The condition reads totalRequests without the lock. A request whose worker
				// throws still decrements it and leaves a null response in its slot.
				ThreadUtils.waitFor(
					new ThreadUtils.WaitCondition() {
						public boolean checkCondition(long elapsedTimeInMs) {
							return (Thread.currentThread().isInterrupted() || (totalRequests == 0));
						}
					}
				);
					
				// Setting responses to null ends the run: workers still running now hold a
				// different array, so they cannot write into the returned one.
				synchronized(this) {
					result = responses;
					
					hostMap = null;
					responses = null;
				}
        	}
        	
            return (result != null) ? result : new HttpResponse[0];
        }

        /**
         * Runs under the monitor, so workers that finish early block in handleHttpResponse until
         * all requests are grouped. Each request keeps its queue position as its index in
         * responses. Example with 2 total and 1 per host, and requests to a, a, b: index 0 (a)
         * starts, index 1 (a) waits for a's host slot, and index 2 (b) takes the last connection.
         */
        private synchronized void splitHttpRequestsPerHost() {
        	hostMap = new HashMap<String, RequestsToHost>();
        	int index = 0;
        	for(Iterator<HttpRequest> iter = allRequests.iterator(); iter.hasNext();) {
        		// Only WebmetricsHttpRequest instances can be grouped; any other HttpRequest type
        		// fails this cast.
        		WebmetricsHttpRequest req = (WebmetricsHttpRequest)iter.next();
        		String host = req.getMethod().getURI().getHost();
        		RequestsToHost hostRequests = null;
        		if(hostMap.containsKey(host) == true) {
        			hostRequests = hostMap.get(host);
        		} else {
        			hostRequests = new RequestsToHost(maxConnectionsPerHost);
        			hostMap.put(host, hostRequests);
        		}
        		hostRequests.add(index, req);
        		
        		// try and process it immediately
        		processNextHttpRequest(host);
        		
        		index++;
        	}
        	// we don't need this one anymore
        	allRequests.clear();
        }

        /**
         * Starts the host's oldest waiting request only if both a total slot and a host slot are
         * free. The return value tells handleHttpResponse whether it still needs to scan other
         * hosts.
         */
        private synchronized boolean processNextHttpRequest(String host) {
    		if(remainingConnections > 0 && hostMap.containsKey(host) == true) {
    			RequestsToHost requestsToHost = hostMap.get(host);
    			RequestsToHost.Request nextReq = requestsToHost.next();
    			if(nextReq != null) {
    				threadPool.submit(new HttpWorkerThread(host, nextReq));
    				remainingConnections--;
    				return true;
    			}
    		}
    		
    		return false;
        }

        /**
         * Continuing the example: when index 0 finishes, responses[0] is set, the open count drops
         * from 3 to 2, a's host slot and a total slot are freed, and index 1 starts.
         */
        private synchronized void handleHttpResponse(int index, String host, HttpResponse response) {
        	// store the response at the position of its request
    		responses[index] = response;
    		totalRequests--;
    		
    		// the connection is free again
    		remainingConnections++;
    		
    		if(hostMap.containsKey(host) == true) {
    			RequestsToHost requestsToHost = hostMap.get(host);
    			requestsToHost.requestCompleted();
    		}
    		
    		// the thread just got one more connection, try and see whether we can service somebody with it
    		boolean thisHostHadRequestWaiting = processNextHttpRequest(host);
    		
    		// Only when this host had nothing to start is the freed slot offered to the other
    		// hosts in turn; each call starts at most one request.
    		if(thisHostHadRequestWaiting == false) {
    			// how about any other host where we could make use of the spare connection
    			for(String checkHost : hostMap.keySet().toArray(new String [0])) {
    				processNextHttpRequest(checkHost);
    			}
    		}
        }

        /**
         * FIFO queue of one host's waiting requests with its own free-slot counter. It is touched
         * only from synchronized methods of the executor.
         */
        private class RequestsToHost {
        	
        	private class Request {
        		int index;
        		HttpRequest req;
        		public Request(int index, HttpRequest req) {
        			this.index = index;
        			this.req = req;
        		}
        	}
        	
        	LinkedList<Request> requests;
        	
        	int remainingConnectionsToHost;
        	
        	public RequestsToHost(int maxConnectionsToHost) {
        		remainingConnectionsToHost = maxConnectionsToHost;
        	}
        	
        	public void add(int index, HttpRequest request) {
        		
        		if(requests == null) {
        			requests = new LinkedList<Request>();
        		}
        		
				requests.add(new Request(index, request));
        	}
        	
        	/**
        	 * Takes the oldest waiting request and uses one host slot, or returns null and changes
        	 * nothing when no slot is free or nothing waits.
        	 */
        	public Request next() {
        		Request req = null;
        		
        		if(remainingConnectionsToHost > 0) { 
        			if(requests != null && requests.size() > 0) {
        				req = requests.remove();
        				remainingConnectionsToHost--;
        			}
        		}
        		
        		return req;
        	}
        	
        	public void requestCompleted() {
        		remainingConnectionsToHost++;
        	}
        	
        }
        
        /**
         * Captures the responses array current at creation, which ties the worker to one run of
         * execute.
         */
        private class HttpWorkerThread implements Runnable {
        	
        	private String host;
        	private RequestsToHost.Request request;
        	private HttpResponse[] runResponses;
        	
        	public HttpWorkerThread(String host, RequestsToHost.Request request) {
        		this.host = host;
        		this.request = request;
        		this.runResponses = responses;
        	}
        	
        	public void run() {
        		HttpResponse response = null;
        		try {
        			// On an exception the response stays null, but the slots are still released below.
        			response = request.req.execute();
        		}
        		catch(Exception e) {
        			LOG.warn("got an exception while executing a concurrent http request: " + e.getMessage());
        		}
        		// The identity check tells whether execute has already returned this request's
        		// run.
        		synchronized(WebmetricsConcurrentHttpExecutor.this) {
        			if(runResponses != responses) {
        				// the run of this request has already returned, only give back the connection
        				remainingConnections++;
        				// hostMap is null between runs; while a later run is active, the freed
        				// connection is offered to that run's hosts.
        				if(hostMap != null) {
        					for(String checkHost : hostMap.keySet().toArray(new String [0])) {
        						processNextHttpRequest(checkHost);
        					}
        				}
        				return;
        			}
        			handleHttpResponse(request.index, host, response);
        		}
        	}
        	
        } 
	
}
