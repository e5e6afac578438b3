/*
 * Runs a batch of queued HTTP requests on a shared thread pool, capping both the number of
 * requests in flight overall and the number in flight per host. execute() groups the queue by
 * host, starting requests as soon as the limits allow, then blocks on a semaphore until every
 * request has reported back. Each worker calls handleHttpResponse, which stores the response at
 * the request's queue position, returns the global and per-host slots, and starts the next waiting
 * request for the same host or, failing that, for any host. Limits come either from a browser
 * profile in BrowserInfoMap or from explicit values, both checked against that map's ceilings.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.util.BrowserInfoMap;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.wpm.api.HttpRequest;
import biz.teldeno.wpm.api.HttpResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Executes queued HTTP requests concurrently, limiting the total number of connections and the number of
 * connections per host.
 */
public class WebmetricsConcurrentHttpExecutor implements ConcurrentHttpExecutor {

    private static final Log LOG = new Log(WebmetricsConcurrentHttpExecutor.class);

    private static final String defaultBrowser = "firefox";

    /**
     * Singleton that supplies per-browser connection limits and the upper bounds that construct
     * enforces.
     */
    private static BrowserInfoMap browserConcurrencyMap;
    static {
        browserConcurrencyMap = BrowserInfoMap.getInstance();
    }

    /**
     * Static, so every executor instance submits its workers to the same pool, which creates
     * threads as needed.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Holds the configured total limit before a run and the number of free slots during one;
     * setMaxConnectionsPerHost passes its current value back into construct as the total.
     */
    private int remainingConnections;
    private int maxConnectionsPerHost;
    
    private int totalRequests;
    private LinkedList<HttpRequest> allRequests;
    private HashMap<String, RequestsToHost> hostMap;
    private HttpResponse[] responses;
    /**
     * Besides its flag, this object is the monitor that orders execute's hand-off against
     * responses arriving from workers.
     */
    private AtomicBoolean bStopped = new AtomicBoolean();
    private Semaphore semaphore; 
    
    public WebmetricsConcurrentHttpExecutor(String browser) {
        mimicBrowserConnections(browser);
    }

    public WebmetricsConcurrentHttpExecutor(int maxConnections, int maxConnectionsPerHost) {
        construct(maxConnections, maxConnectionsPerHost);
    }
    
    protected void construct(int maxConnections, int maxConnectionsPerHost) {
        // Only zero or a value above the map's ceiling is rejected here; for example, with a
        // ceiling of 6, a request for 8 throws.
        if (maxConnections == 0 || browserConcurrencyMap.getMaxConnectionsLimit() < maxConnections) {
            throw new IllegalStateException("Requested maxConnections (" + maxConnections
                + ") has to be between 1 and " + browserConcurrencyMap.getMaxConnectionsLimit());
        }

        if (maxConnectionsPerHost == 0 || browserConcurrencyMap.getMaxConnectionsPerHostLimit() < maxConnectionsPerHost) {
            throw new IllegalStateException("Requested maxConnectionsPerHost (" + maxConnectionsPerHost
                + ") has to be between 1 and " + browserConcurrencyMap.getMaxConnectionsPerHostLimit());
        }

        remainingConnections = maxConnections;
        this.maxConnectionsPerHost = maxConnectionsPerHost;
    }
    
    @Override
    public void addHttpRequest(HttpRequest request) {
        if (allRequests == null) {
            allRequests = new LinkedList<HttpRequest>();
        }
        
        allRequests.add(request);
    }

    @Override
    public void mimicBrowserConnections(String browser) {
        // A null or empty browser name falls back to the firefox profile.
        if (browser == null || browser.isEmpty()) {
            browser = defaultBrowser;
        }

        BrowserInfoMap.BrowserInfo cap = browserConcurrencyMap.getBrowserCapability(browser);

        if (cap != null) {
            construct(cap.maxConnections, cap.maxConnectionsPerHost);
        } else {
            String message = "Requested browser (" + browser + ") not supported.";
            message += " Valid choices are: " + browserConcurrencyMap.getBrowsers();

            throw new IllegalStateException(message);
        }
    }

    @Override
    public void setMaxConnections(int maxConnections) {
        construct(maxConnections, maxConnectionsPerHost);
    }

    @Override
    public void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
        construct(remainingConnections, maxConnectionsPerHost);
    }

    /**
     * Execute all queued requests.
     */
    @Override
    public HttpResponse[] execute() {
        
        HttpResponse[] result = null; 

        if (allRequests != null && allRequests.size() != 0) { 
            totalRequests = allRequests.size();
            // Worked example for the semaphore below: with 3 requests it starts at -2 permits, and
            // the three releases from handleHttpResponse bring it to 1, so acquire returns only
            // after all three have reported.
            responses = new HttpResponse[totalRequests];
            // acquire() only succeeds once every request has released a permit
            semaphore = new Semaphore(1-totalRequests);
            synchronized (bStopped) {
                bStopped.set(false);
            }
    
            // Dispatch starts while the queue is being grouped, so early requests may finish
            // before later ones are added.
            splitHttpRequestsPerHost();
            
            try {
                // An interrupt is swallowed here, and execute then returns whatever responses have
                // arrived, with unfilled slots left null.
                semaphore.acquire();
            } catch (java.lang.InterruptedException ignorable) {}
            
            // Once this flag is set under the lock, any response that arrives later is dropped
            // instead of written into the array being returned.
            synchronized (bStopped) {
                bStopped.set(true);
                result = responses;
                hostMap = null;
                responses = null;
            }
        }
        
        // An empty or never-filled queue yields a zero-length array, not null.
        return (result != null) ? result : new HttpResponse[0];
    }
    
    private synchronized void splitHttpRequestsPerHost() {

        hostMap = new HashMap<String, RequestsToHost>();
        Iterator it = allRequests.iterator();

        int index = 0;
        while (it.hasNext()) {
            // The cast requires every queued request to be a WebmetricsHttpRequest; any other type
            // throws ClassCastException and stops the split.
            WebmetricsHttpRequest req = (WebmetricsHttpRequest) it.next();
            String host = req.getMethod().getURI().getHost();

            RequestsToHost hostRequests = null;
            if (hostMap.containsKey(host)) {
                hostRequests = hostMap.get(host);
            } else {
                hostRequests = new RequestsToHost(this.maxConnectionsPerHost);
                hostMap.put(host, hostRequests);
            }
            hostRequests.add(index, req);
            
            processNextHttpRequest(host);
            index++;
        }

        // don't clear "responses" until the last request completes
        allRequests.clear();
    }
    
    /**
     * Returns true only when a request was submitted; it returns false when no global slot is
     * free, the host is unknown, or the host has no free slot or no waiting request.
     */
    private synchronized boolean processNextHttpRequest(String host) {
        if (remainingConnections > 0) {
            if (hostMap.containsKey(host)) {
                RequestsToHost requestsToHost = hostMap.get(host);
                RequestsToHost.Request nextReq = requestsToHost.next();
                if (nextReq != null) { 
                    threadPool.submit(new HttpWorkerThread(host, nextReq));
                    remainingConnections--;
                    return true;
                }
            }
        }   
        
        return false;
    }
    
    /**
     * Because this holds the bStopped monitor, execute cannot pass its final block until the
     * handler returns, even though the semaphore is released first.
     */
    private synchronized void handleHttpResponse(int index, String host, HttpResponse response) {
        synchronized (bStopped) {
            totalRequests--;
            semaphore.release();
            remainingConnections++;
    
            if (bStopped.get()) {
                return; // late response after all requests have been executed
            }
            
            responses[index] = response;
    
            if (hostMap.containsKey(host)) {
                RequestsToHost requestsToHost = hostMap.get(host);
    
                requestsToHost.requestCompleted();
            }
            
            // The freed slot goes first to the same host; only if that host cannot use it are all
            // hosts offered a slot.
            boolean thisHostHadRequestWaiting = processNextHttpRequest(host);
            
            if (!thisHostHadRequestWaiting) {
                String[] hostsArray = hostMap.keySet().toArray(new String[0]);
                for (String checkHost : hostsArray) {
                    processNextHttpRequest(checkHost);
                }
            }        
        }
    }
    
    /**
     * FIFO queue of one host's pending requests, paired with that host's count of free slots.
     */
    private class RequestsToHost {
        
        LinkedList<Request> requests;
        int remainingConnectionsToHost;
        
        public RequestsToHost(int maxConnectionsToHost) {
            remainingConnectionsToHost = maxConnectionsToHost;
        }
        
        public void add(int index, HttpRequest request) {
            if (requests == null) { 
                requests = new LinkedList<Request>();
            }
            
            requests.add(new Request(index, request));
        }

        /**
         * With a per-host limit of 2 and five queued requests, two calls return requests and the
         * third returns null until requestCompleted frees a slot.
         */
        public Request next() {
            if ((remainingConnectionsToHost > 0) && (requests != null) && (requests.size() > 0)) {
                Request req = requests.remove();
                remainingConnectionsToHost--;
                
                return req;
            } else {
                return null;
            }
        }
        
        public void requestCompleted() {
            remainingConnectionsToHost++;
        }
        
        /**
         * Keeps the request's position in the original queue so its response lands in the matching
         * slot of the result array.
         */
        private class Request {
            int index;
            HttpRequest req;

            public Request(int index, HttpRequest req) {
                this.index = index;
                this.req = req;
            }
        }

    }
    
    /**
     * Runs one request on a pool thread and reports its result back through handleHttpResponse.
     */
    private class HttpWorkerThread implements Runnable {

        private String host;
        private RequestsToHost.Request request;

        public HttpWorkerThread(String host, RequestsToHost.Request request) {
            this.host = host;
            this.request = request;
        }

        @Override
        public void run() {
            // Set only after execute succeeds, so if handleHttpResponse itself throws, the catch
            // block does not report the same request a second time.
            boolean isReleased = false;
            try {
                HttpResponse response = request.req.execute();
                isReleased = true;
                handleHttpResponse(request.index, host, response);
            } catch (Exception e) {
                LOG.warn("got an exception while executing a concurrent http request", e);
                // A failed request still releases its permit and returns its slots so execute() is
                // not left waiting; its response stays null.
                if (!isReleased) {
                    handleHttpResponse(request.index, host, null);
                }
            }
        }
    }
}
