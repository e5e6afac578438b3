/*
 * Fetches a page the way a browser would, for scripts that call the WebBot API. A call to execute
 * downloads a root request. Without a JavaScript callback, it also follows redirects and fetches
 * the images, scripts, frames, CSS and media that HTML responses refer to. With a callback, the
 * script chooses each next batch of requests instead. Requests are grouped into per-host queues,
 * and pooled worker threads drain those queues, limited per host by maxConnectionsPerHost and
 * across all hosts by a semaphore. Workers post each result to a blocking queue, and execute
 * consumes that queue until nothing is pending. Settings made through WebBotImpl are kept in
 * instance fields and apply to later execute calls, and a URL-keyed cache built from HTTP caching
 * headers stops cached URLs from being fetched again.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.util.BrowserInfoMap;
import biz.teldeno.webmetrics.agent.util.HttpClientUtils;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.wpm.api.HttpClient;
import biz.teldeno.wpm.api.HttpRequest;
import biz.teldeno.wpm.api.HttpResponse;
import biz.teldeno.wpm.api.WebBot;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.client.utils.DateUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;

/**
 * Implements WebBot api
 *
 */
public class WebmetricsWebBotModule implements WebmetricsModule {
	private static final Log LOG = new Log();
	/**
	 * Maps a lowercase tag name to the attributes that hold resource URLs and the resource type
	 * each one denotes; it is filled once by the static block and read by findResourceUrls.
	 */
	private static HashMap<String, LinkType[]> externalLinkMap = new HashMap<String, LinkType[]>();
	private WebBotImpl javaScriptApi;
	private WebmetricsControl control;
	private TestContext testContext;
	private ExecutorService threadPool;
	/**
	 * Global cap on requests in flight across all hosts: each worker acquires one permit per loop
	 * pass and releases it in its finally block.
	 */
	private Semaphore maxConnections;
	/**
	 * Upper bound on the number of workers serving one host queue, checked in addRequestPerHost
	 * before a new worker is submitted.
	 */
	private int maxConnectionsPerHost;
	/**
	 * Stays null until emulateBrowser runs; addHeaders sets User-Agent only when this is non-null.
	 */
	private String userAgent;
	/**
	 * Maps a URL to the download item that holds its response; it outlives single execute calls
	 * and is used by the loop in execute, not by the workers.
	 */
	private Map<String, DownloadItem> cache;
	/**
	 * Guards the shutdown flag, so that addDownloadItem sees a consistent value while shutdown or
	 * forceStop sets it.
	 */
	private Object shutdownLock = new Object();
	private boolean shutdown = false;
	private StepValidator stepValidator;
	/**
	 * Extra headers added to every request after the automatic ones; duplicate names are kept in
	 * insertion order.
	 */
	private ArrayList<Header> addHeaders;
	private boolean enableCache = true;
	private boolean loadFrames = true;
	private boolean autoAddHeaders = true;

	/**
	 * A name/value pair added through addHeader; removeHeader matches the name case-insensitively.
	 */
	private static class Header {
		String key;
		String value;

		Header(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Defaults are 35 connections overall and 6 per host; the cached thread pool creates threads
	 * on demand, one per active host worker.
	 */
	public WebmetricsWebBotModule(WebmetricsControl control, TestContext testContext) {
		this.control = control;
		this.testContext = testContext;
		javaScriptApi = new WebBotImpl();
		threadPool = Executors.newCachedThreadPool();
		maxConnections = new Semaphore(35);
		maxConnectionsPerHost = 6;
		cache = new HashMap<String, DownloadItem>();
		stepValidator = new StepValidator(control, testContext);
		addHeaders = new ArrayList<Header>();
	}

	/**
	 * Reuses the control's current client and opens one only when none exists; the cast requires
	 * the control to hand out a WebmetricsHttpClient.
	 */
	private WebmetricsHttpClient getHttpClient() {
		WebmetricsHttpClient httpClient = (WebmetricsHttpClient) control.getHttpClient();
		if (httpClient == null) {
			return control.openHttpClient();
		}
		return httpClient;
	}

	@Override
	public Object getJavaScriptApi() {
		return javaScriptApi;
	}


	/**
	 * Setting the flag stops addDownloadItem from queuing discovered resources;
	 * ExecutorService.shutdown lets workers already submitted finish but rejects new submissions.
	 */
	@Override
	public void shutdown() {
		synchronized (shutdownLock) {
			shutdown = true;
			threadPool.shutdown();
		}
	}

	/**
	 * Does exactly what shutdown does: it sets the flag and shuts the pool down without
	 * interrupting running workers.
	 */
	@Override
	public void forceStop() {
		synchronized (shutdownLock) {
			shutdown = true;
			threadPool.shutdown();
		}
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * The object handed to scripts: its setters write the module's fields, which the next execute
	 * call reads.
	 */
	class WebBotImpl implements WebBot {

		/**
		 * An unknown browser name raises a RuntimeException listing the valid names; otherwise it
		 * applies that browser's connection limits, prepares the client and records the user agent
		 * that addHeaders will send.
		 */
		@Override
		public void emulateBrowser(String browser) {
			WebmetricsHttpClient client = getHttpClient();
			BrowserInfoMap browserInfoMap = BrowserInfoMap.getInstance();
			BrowserInfoMap.BrowserInfo browserInfo = browserInfoMap.getBrowserCapability(browser);
			if (browserInfo == null) {
				throw new RuntimeException(String.format("Unknown browser %s.  Must be one of: %s", browser, browserInfoMap.getBrowsers()));
			}
			setMaxConnectionsPerHost(browserInfo.maxConnectionsPerHost);
			setMaxConnections(browserInfo.maxConnections);
			client.prepareForEmulatedBrowser(browser);
			userAgent = browserInfo.userAgent;
		}

		@Override
		public void setMaxConnections(int maxConnections) {
			// Installs a new semaphore with the given permit count; with 0 permits, workers block
			// in acquire and no request is sent.
			WebmetricsWebBotModule.this.maxConnections = new Semaphore(maxConnections);
		}

		@Override
		public void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
			WebmetricsWebBotModule.this.maxConnectionsPerHost = maxConnectionsPerHost;
		}

		@Override
		public void loadFrames(boolean loadSubFrames) {
			// When false, HTML responses are not parsed, so only the root and its redirect chain
			// are fetched.
			loadFrames = loadSubFrames;
		}

		@Override
		public void enableCache(boolean enableCache) {
			// Turning this off only stops new entries; URLs already cached still skip fetching in
			// addDownloadItem until clearCache runs.
			WebmetricsWebBotModule.this.enableCache = enableCache;
		}

		@Override
		public void clearCache() {
			cache.clear();
		}

		@Override
		public void addHeader(String name, String value) {
			addHeaders.add(new Header(name, value));
		}

		@Override
		public void removeHeader(String name) {
			// Removes only the first header whose name matches ignoring case; later headers with
			// the same name stay.
			Header headerToRemove = null;
			for (Header header: addHeaders) {
				if (header.key.equalsIgnoreCase(name)) {
					headerToRemove = header;
					break;
				}
			}

			if (headerToRemove != null) {
				addHeaders.remove(headerToRemove);
			}
		}

		@Override
		public void resetHeaders() {
			addHeaders.clear();
		}

		@Override
		public void autoAddHeaders(boolean autoAdd) {
			autoAddHeaders = autoAdd;
		}

		@Override
		public WebBot.Response execute(HttpRequest request) {
			return execute(request, null);

		}

		@Override
		public WebBot.Response execute(HttpRequest request, NativeFunction callback) {
			// Every response goes into the result in arrival order, and the loop runs until
			// pendingList is empty.
			long startTime = System.currentTimeMillis();
			// Each item a worker takes produces exactly one HostResponse, with a null response on
			// failure; the loop's counting through pendingList relies on this.
			BlockingQueue<HostResponse> resultQ = new LinkedBlockingQueue<HostResponse>();
			ArrayList<DownloadItem> pendingList = new ArrayList<WebmetricsWebBotModule.DownloadItem>();
			DownloadItem rootItem = new DownloadItem(request);
			pendingList.add(rootItem);
			HttpClient client = getHttpClient();
			// Created per call, so host queues and their worker counts are not shared between
			// execute calls.
			Map<String, HostRequestQueue> hostRequestQueueMap = new HashMap<String, HostRequestQueue>();
			addRequestPerHost(rootItem, hostRequestQueueMap, resultQ);
			WebmetricsWebBotModule.Response result = new WebmetricsWebBotModule.Response();
			while (pendingList.size() > 0) {
				try {
					HostResponse hostResponse = resultQ.take();
					// DownloadItem does not override equals, so the item is removed by identity.
					pendingList.remove(hostResponse.item);
					hostResponse.item.response = hostResponse.response;
					// A null response marks a failed request: the item is dropped from pending and
					// nothing is cached or followed from it.
					if (hostResponse.response != null) {
						result.responses.add(hostResponse.response);
					}
					if (callback != null) {
						// In callback mode nothing is cached or followed automatically; only the
						// requests the callback returns are fetched.
						callJavaScript(callback, hostRequestQueueMap, resultQ, hostResponse, pendingList);
					}
					else {
						if (enableCache && hostResponse.response != null) {
							addToCache(hostResponse.item);
						}
						if (hostResponse.response != null) {
							// A redirect target becomes a new item with the same resource type, so
							// it keeps the same Accept header and the same exemption from the
							// duplicate check.
							if (HttpClientUtils.isRedirect(hostResponse.response.getRawResponse())) {
								String location = HttpClientUtils.getRedirectLocation(hostResponse.response.getUrl(), hostResponse.response.getRawResponse());
								addDownloadItem(client, hostRequestQueueMap, resultQ, pendingList, hostResponse, new DownloadItem(hostResponse.item.type, location));
							}
							else if (loadFrames && isHtml(hostResponse.response)) {
								// Only HTML responses are parsed, so a frame loaded as HTML is
								// parsed in turn and its resources are fetched too.
								addResourceUrlsToDownloadQueue(client, hostRequestQueueMap, resultQ, hostResponse, pendingList);
							}
						}
					}
				} catch (InterruptedException e) {
					// Interruption ends the wait early; the result then holds only the responses
					// received so far.
					break;
				}
			}
			// Wall-clock milliseconds from the start of the call until the last pending result was
			// handled, including parsing and callback time.
			result.loadTime = System.currentTimeMillis() - startTime;
			stepValidator.validateNavigationToURL(rootItem.url);
			return result;
		}
	}

	/**
	 * Find urls of sub-resources inside response and add them to download queue
	 * @param client
	 * @param hostRequestQueueMap
	 * @param resultQ
	 * @param hostResponse
	 * @param pendingList
	 */
	private void addResourceUrlsToDownloadQueue(final HttpClient client, final Map<String, HostRequestQueue> hostRequestQueueMap, final BlockingQueue<HostResponse> resultQ, final HostResponse hostResponse, final ArrayList<DownloadItem> pendingList) {
		// Every URL found in the body is passed through addDownloadItem, with this response's item
		// used as the Referer source.
		findResourceUrls(hostResponse.item.request, hostResponse.response, new ItemConsumer() {

			@Override
			public void add(DownloadItem item) {
				addDownloadItem(client, hostRequestQueueMap, resultQ, pendingList, hostResponse, item);

			}
		});
	}
	/**
	 * Call Javascript callback for this response
	 * @param callback
	 * @param hostRequestQueueMap
	 * @param resultQ
	 * @param hostResponse
	 * @param pendingList
	 */
	private void callJavaScript(NativeFunction callback, Map<String, HostRequestQueue> hostRequestQueueMap, BlockingQueue<HostResponse> resultQ, HostResponse hostResponse, ArrayList<DownloadItem> pendingList) {
		// Enters a Rhino context on the thread running execute and calls the callback with the
		// response as its only argument; the scope is a new ImporterTopLevel and `this` is the
		// callback's parent scope.
		Context globalCtx = ContextFactory.getGlobal().enterContext();
		Object newRequests = callback.call(globalCtx, new ImporterTopLevel(globalCtx), callback.getParentScope(), new Object[] {hostResponse.item.response});
		if (globalCtx != null) {
		    // The callback must return a JavaScript array of WebmetricsHttpRequest objects; any
		    // other value, including the undefined value of a callback that returns nothing,
		    // raises a RuntimeException.
		    if (newRequests instanceof NativeArray) {
		        NativeArray array = (NativeArray) newRequests;
		        for (int i = 0; i < array.size(); i++) {
		            Object obj = array.get(i);
		            if (obj instanceof WebmetricsHttpRequest) {
		            	WebmetricsHttpRequest r = (WebmetricsHttpRequest) obj;
		            	DownloadItem item = new DownloadItem(r);
		            	// Requests from the callback skip the shutdown, duplicate and cache
		            	// checks; each is marked pending before it is queued, so the loop waits
		            	// for it.
		            	pendingList.add(item);
		        		addRequestPerHost(item, hostRequestQueueMap, resultQ);

		            }
		            else {
		            	throw new RuntimeException(String.format("Expecting HttpRequest but got: %s", obj.toString()));
		            }
		        }
		    }
		    else {
		    	throw new RuntimeException(String.format("Expecting array of HttpRequests but got: %s", newRequests.toString()));

		    }
		}
	}

	/**
	 * Return true if url is in item list
	 * @param items
	 * @param url
	 * @return
	 */
	private boolean isUrlInList(List<DownloadItem> items, String url) {
		// Case-insensitive linear scan, so each check costs time proportional to the number of
		// pending items.
		for (DownloadItem item: items) {
			if (url.equalsIgnoreCase(item.url)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Stores info about item to be downloaded
	 */
	private static class DownloadItem {
		ResourceType type;
		String url;
		WebmetricsHttpRequest request;
		WebmetricsHttpResponse response;
		/**
		 * Leaves request null; addDownloadItem builds a GET for the URL only once it decides to
		 * fetch it.
		 */
		DownloadItem(ResourceType type, String url) {
			this.type = type;
			this.url = url;
		}

		public DownloadItem(HttpRequest request) {
			this.request = (WebmetricsHttpRequest) request;
			this.url = this.request.getUrl();
			this.type = ResourceType.ANY;
		}

	}

	/**
	 * return true if url exists in the cache
	 * @param url
	 * @return
	 */
	private boolean isCached(String url) {
		// Exact, case-sensitive key match, unlike the case-insensitive isUrlInList.
		return cache.containsKey(url);
	}

	/**
	 * add to cache unless expires is 0 or -1 or cache control is no-cache or no-store or pragma is no-cache
	 * @param item
	 * @return
	 */
	private boolean addToCache(DownloadItem item) {
		// For example, "Cache-Control: public, max-age=0" splits into "public" and "max-age=0",
		// the age 0 fails the age > 0 test, and false is returned without storing anything.
		WebmetricsHttpResponse response = item.response;
		// RFC 2616, section 14.32
		String pragma = response.getHeader("Pragma");
        if (pragma != null) {
            String[] values = pragma.split(",");
            for (String value : values) {
                value = value.trim();
                if (value.equalsIgnoreCase("no-cache")) {
                	return false;
                }
            }
        }
        boolean ignoreExpires = false;
		// RFC 2616, section 14.9
        String cacheControl = response.getHeader("Cache-Control");
        if(cacheControl != null) {
            String[] values = cacheControl.split(",");
            for (String value : values) {
                value = value.trim().toLowerCase();
                if (value.equals("no-cache")) {
                	return false;
                }
                if (value.equals("no-store")) {
                	return false;
                }
                // A token without "=" has only one part and is skipped here.
                String[] set = value.split("=");
                if (set.length > 1) {
                	String key = set[0].trim();
                	if (key.trim().equals("max-age")) {
                		// Any max-age, even one that cannot be parsed, makes Expires irrelevant;
                		// "max-age=3600" caches the response even when Expires lies in the past.
                		ignoreExpires = true;
                		Integer age = null;
                		try {
                			age = Integer.valueOf(set[1].trim());
                		} catch (NumberFormatException e) {
                			// an unparseable max-age is ignored
                		}
                		if (age != null && age <= 0) {
                			return false;
                		}
                	}
                }
            }
        }
		// The reference time is the response's Date header, or the local clock when that header is
		// missing or cannot be parsed.
		if (!ignoreExpires) {
			// RFC 2616 section 14.21
			Date now = null;
			String date = response.getHeader("Date");
			if (date != null) {
				now = DateUtils.parseDate(date);
			}
			if (now == null) {
				now = new Date();
			}

			String expires = response.getHeader("Expires");
			if (expires != null) {
				expires = expires.trim();

	            // "0", "-1", an unparseable date or a date before the reference time all prevent
	            // caching; a missing Expires header does not.
	            if (expires.equals("0") || expires.equals("-1")) {
	            	return false;
	            }

	            Date expiryDate = DateUtils.parseDate(expires);
	            if (expiryDate == null) {
	            	return false;
	            }

	            if (expiryDate.before(now)) {
	            	return false;
	            }
			}
		}

		// Replaces any earlier entry for the same URL.
		cache.put(item.url, item);
		return true;
	}

	/**
	 * One attribute of a tag that holds a resource URL, and the resource type fetched from it.
	 */
	private static class LinkType {
		String attr;
		ResourceType resourceType;
		LinkType(String attr, ResourceType resourceType) {
			this.attr = attr;
			this.resourceType = resourceType;
		}
	}

	static {
		// Each attribute value is resolved to an absolute URL, and only attributes that are
		// present yield an item; frame and iframe are typed HTML, so they are parsed again once
		// loaded.
		externalLinkMap.put("applet", new LinkType[] {new LinkType("archive", ResourceType.MEDIA)});
		externalLinkMap.put("bgsound", new LinkType[] {new LinkType("src", ResourceType.MEDIA)});
		externalLinkMap.put("body", new LinkType[] {new LinkType("background", ResourceType.IMAGE)});
		externalLinkMap.put("embed", new LinkType[] {new LinkType("src", ResourceType.MEDIA)});
		externalLinkMap.put("frame", new LinkType[] {new LinkType("src", ResourceType.HTML)});
		externalLinkMap.put("iframe", new LinkType[] {new LinkType("src", ResourceType.HTML)});
		externalLinkMap.put("img", new LinkType[] {new LinkType("src", ResourceType.IMAGE), new LinkType("usemap", ResourceType.MEDIA)});
		externalLinkMap.put("input", new LinkType[] {new LinkType("src", ResourceType.IMAGE), new LinkType("usemap", ResourceType.MEDIA)});
		externalLinkMap.put("object", new LinkType[] {new LinkType("archive", ResourceType.MEDIA)});
		externalLinkMap.put("script", new LinkType[] {new LinkType("src", ResourceType.SCRIPT)});
		externalLinkMap.put("table", new LinkType[] {new LinkType("background", ResourceType.IMAGE)});
		externalLinkMap.put("td", new LinkType[] {new LinkType("background", ResourceType.IMAGE)});
		externalLinkMap.put("th", new LinkType[] {new LinkType("background", ResourceType.IMAGE)});
		externalLinkMap.put("tr", new LinkType[] {new LinkType("background", ResourceType.IMAGE)});
	}
	/**
	 * Add item to pending list and download queue unless shut down, already pending (non-HTML) or cached
	 * @param client
	 * @param hostRequestQueueMap
	 * @param resultQ
	 * @param pendingList
	 * @param hostResponse
	 * @param item
	 */
	private void addDownloadItem(HttpClient client, Map<String, HostRequestQueue> hostRequestQueueMap, BlockingQueue<HostResponse> resultQ, List<DownloadItem> pendingList, HostResponse hostResponse, DownloadItem item) {
		// Checks in order: shutdown, then whether a non-HTML URL is already pending, then the
		// cache. Two img tags with the same src on one page give one fetch, because pending items
		// are removed only by the execute loop and not during the parse.
		synchronized (shutdownLock) {
			if (shutdown) {
				return;
			}
		}
		if (item.type != ResourceType.HTML && isUrlInList(pendingList, item.url)) {
			return;
		}
		if (!isCached(item.url)) {

			item.request = (WebmetricsHttpRequest) client.newGet(item.url);
			// The Referer is the URL of the item whose response led to this one: the page, or the
			// redirecting URL.
			item.request.addRequestHeader("Referer", hostResponse.item.url);
			// The item is marked pending before it is queued, so execute keeps waiting until its
			// result arrives.
			pendingList.add(item);
			addRequestPerHost(item, hostRequestQueueMap, resultQ);
		}
	}


	/**
	 * For example, "  img\a.png " becomes "img/a.png".
	 */
	private String cleanUrl(String url) {
		// trim and turn backslashes into forward slashes
		url = url.trim();
		url = url.replace("\\", "/");
		return url;
	}
	/**
	 * Returns "" when the attribute is absent; callers treat "" as meaning no URL.
	 */
	private String absUrl(Element element, String attr ) {
        if (element.hasAttr(attr)) {
            return absUrl(element.baseUri(), element.attr(attr));
        }
        else
            return "";
	}
	/**
	 * When the base cannot be parsed, the value must be an absolute URL itself and is not cleaned.
	 * Any failure to parse yields "".
	 */
	private String absUrl(String baseUrl, String url) {
		try {
			URL base;
			URL abs;
            try {
            	base = new URL(baseUrl);

            } catch (MalformedURLException e) {
            	abs = new URL(url);
            	return abs.toExternalForm();
            }

            if (url.startsWith("?"))
                url = base.getPath() + url;
            abs = new URL(base, cleanUrl(url));

            return abs.toExternalForm();
		} catch (MalformedURLException e) {
			return "";
		}
	}

	/**
	 * Parses the body with jsoup, using the request URI as the base for relative links, and
	 * reports each URL to the consumer in document order as elements are entered.
	 */
	private void findResourceUrls(final WebmetricsHttpRequest request, final WebmetricsHttpResponse httpResponse, final ItemConsumer consumer) {
		URI uri = request.getMethod().getURI();
		String html = httpResponse.getBody();
		Document doc = Jsoup.parse(html, uri.toString());
		NodeTraversor nt = new NodeTraversor(new NodeVisitor() {

			@Override
			public void head(Node node, int depth) {
				if (!(node instanceof Element)) {
					return;
				}
				Element element = (Element) node;
				String tag = element.tagName().toLowerCase();
				LinkType[] linkTypes = externalLinkMap.get(tag);
				if (linkTypes != null) {
					for (LinkType linkAttr: linkTypes) {
						String url = absUrl(element, linkAttr.attr);
						if (!url.isEmpty()) {
							consumer.add(new DownloadItem(linkAttr.resourceType, url));
						}
					}
				}
				if (tag.equals("applet")) {
					String codebase = absUrl(element, "codebase");
					if (!codebase.isEmpty()) {
						String code = element.attr("code");
						if (!code.endsWith(".class")) {
							code += ".class";
						}
						consumer.add(new DownloadItem(ResourceType.MEDIA, codebase + code));
					}
				} else if (tag.equals("link")) {
					String url = absUrl(element, "href");
					if (!url.isEmpty() && (url.endsWith(".css") || url.indexOf(".css?") > 0)) {
						consumer.add(new DownloadItem(ResourceType.CSS, url));
					}
				}
			}

			@Override
			public void tail(Node node, int depth) {
			}

		});

		nt.traverse(doc);

	}

	/**
	 * Compares only the media type before the first ';', ignoring case and whitespace: "text/html;
	 * charset=UTF-8" is HTML, and a missing Content-Type is not.
	 */
	private boolean isHtml(WebmetricsHttpResponse httpResponse) {
		String contentType = httpResponse.getContentType();
		if (contentType == null) {
			return false;
		}
		int comma = contentType.indexOf(';');
		if (comma > 0) {
			contentType = contentType.substring(0, comma);
		}
		if (contentType.trim().equalsIgnoreCase("text/html")) {
			return true;
		}
		return false;
	}

	/**
	 * Host queues are keyed by URI host. Enqueuing and the worker-count check happen under the
	 * queue's lock, the same lock a worker holds while it finds the queue empty and exits, so a
	 * new item is either seen by a running worker or starts a new one.
	 */
	private void addRequestPerHost(DownloadItem item, Map<String, HostRequestQueue> hostRequestQueueMap, BlockingQueue<HostResponse> resultQ) {
		URI uri = item.request.getMethod().getURI();
		String hostname = uri.getHost();
		WebmetricsHttpRequest request = item.request;
		HostRequestQueue hostQueue = hostRequestQueueMap.get(hostname);
		if (hostQueue == null) {
			hostQueue = new HostRequestQueue();
			hostRequestQueueMap.put(hostname, hostQueue);
		}

		// Headers are added once here, before the item becomes visible to any worker.
		addHeaders(request, item.type);
		synchronized (hostQueue) {
			hostQueue.add(item);
			if (hostQueue.getNumActiveThreads() < maxConnectionsPerHost) {
				hostQueue.increaseNumActiveThreads();
				threadPool.submit(new HttpWorkerThread(hostQueue, resultQ));
			}
		}
	}

	/**
	 * Pending items for one host plus a count of its live workers; the count is read and changed
	 * only while the queue's own monitor is held.
	 */
	private class HostRequestQueue {
	    private BlockingQueue<DownloadItem> requests;
	    private int numActiveThreads;
		public HostRequestQueue() {
			requests = new LinkedBlockingQueue<DownloadItem>();
		}
        public void add(DownloadItem request) {
           requests.add(request);
        }

        public BlockingQueue<DownloadItem> getQueue() {
            return requests;
        }
        public void decreaseNumActiveThreads() {
        	numActiveThreads --;
        }
        public void increaseNumActiveThreads() {
        	numActiveThreads ++;
        }

        public int getNumActiveThreads() {
            return numActiveThreads;
        }
	 }
	/**
	 * Receives each resource found by findResourceUrls.
	 */
	interface ItemConsumer {
		void add(DownloadItem item);
	}

	/**
	 * Pairs an item with its response, which is null when the request threw.
	 */
	private class HostResponse {
		WebmetricsHttpResponse response;
		DownloadItem item;
	    HostResponse(DownloadItem item, WebmetricsHttpResponse response) {
	    	this.item = item;
	        this.response = response;
	    }
	}

	enum ResourceType {
		ANY,
		HTML,
		IMAGE,
		CSS,
		MEDIA,
		SCRIPT
	}
	private void addHeaders(HttpRequest request, ResourceType type) {
		if (autoAddHeaders) {
			if (!request.hasHeader("Accept-Encoding")) {
				request.addRequestHeader("Accept-Encoding", "gzip,deflate");
			}

			if (getUserAgent() != null && !request.hasHeader("User-Agent")) {
				request.addRequestHeader("User-Agent", getUserAgent());
			}

			if (!request.hasHeader("Pragma")) {
				request.addRequestHeader("Pragma", "no-cache");
			}

			if (!request.hasHeader("Accept-Language")) {
				request.addRequestHeader("Accept-Language", "en-US,en");
			}

			if (!request.hasHeader("Accept")) {
				// HTML asks for markup types, CSS asks for text/css, and every other type accepts
				// anything.
				switch (type) {
				case ANY:
					request.addRequestHeader("Accept", "*/*");
					break;
				case HTML:
					request.addRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml");
					break;
				case IMAGE:
					request.addRequestHeader("Accept", "*/*");
					break;
				case SCRIPT:
					request.addRequestHeader("Accept", "*/*");
					break;
				case MEDIA:
					request.addRequestHeader("Accept", "*/*");
					break;
				case CSS:
					request.addRequestHeader("Accept", "text/css");
					break;
				}
			}

		}

		for (Header header: addHeaders) {
			request.addRequestHeader(header.key, header.value);
		}
	}
	/**
	 * Serves one host queue, taking items one at a time until the queue is empty and then ending.
	 */
	private class HttpWorkerThread implements Runnable {

		private HostRequestQueue hostRequestQueue;
		private BlockingQueue<HostResponse> resultQ;

		public HttpWorkerThread(HostRequestQueue hostRequestQueue, BlockingQueue<HostResponse> resultQ) {
			this.hostRequestQueue = hostRequestQueue;
			this.resultQ = resultQ;
		}

		@Override
		public void run() {
			boolean running = true;
			while (running) {
				DownloadItem item = null;
	    		try {
	    			// The permit is taken before polling and released in finally on every pass,
	    			// including the pass that returns on an empty queue.
	    			maxConnections.acquire();
	    			BlockingQueue<DownloadItem> requestQ = hostRequestQueue.getQueue();
	    			synchronized (hostRequestQueue) {
	    				// A zero-wait poll under the lock, so the empty check and the decrement
	    				// are atomic with respect to addRequestPerHost.
	    				item = requestQ.poll(0, TimeUnit.MILLISECONDS);
	    				if (item == null) {
	    					running = false;
	    					hostRequestQueue.decreaseNumActiveThreads();
	    					return;
	    				}
	    			}

	    			HttpResponse response = item.request.execute();
	    			resultQ.put(new HostResponse(item, (WebmetricsHttpResponse) response));
				} catch (Exception e) {
					LOG.warn("got an exception while executing a http request: " + e.getMessage());
					if (item != null) {
						resultQ.offer(new HostResponse(item, null));
					}
				} finally {
					maxConnections.release();
				}

			}
		}
	}
	/**
	 * Holds the responses in the order they arrived; getResponse returns the first one whose
	 * status is not a redirect, or the last one when all are redirects.
	 */
	class Response implements WebBot.Response {
		ArrayList<HttpResponse> responses = new ArrayList<HttpResponse>();
		/**
		 * Stays -1 until execute fills it in at the end of the load.
		 */
		long loadTime = -1;
		@Override
		public HttpResponse getResponse() {
			if (responses.size() == 0) {
				return null;
			}
			int i = 0;
			HttpResponse response = null;
			while ((response == null || HttpClientUtils.isRedirect(response.getStatusCode())) && i < responses.size()) {
				response = responses.get(i);
				i++;
			}
			return response;
		}

		@Override
		public HttpResponse[] getResponses() {
			return responses.toArray(new HttpResponse[responses.size()]);
		}

		@Override
		public long getLoadTime() {
			return loadTime;
		}

		@Override
		public void searchString(String text) {
			// Plain, case-sensitive substring search over every body; it throws only when no body
			// contains the text.
			for (HttpResponse response: responses) {
				if (response.getBody() != null && response.getBody().indexOf(text) >= 0) {
					return;
				}
			}
			throw new RuntimeException(String.format("Unable to find text '%s'", text));

		}

		@Override
		public void errorString(String text) {
			// Throws as soon as any body contains the text.
			for (HttpResponse response: responses) {
				if (response.getBody() != null && response.getBody().indexOf(text) >= 0) {
					throw new RuntimeException(String.format("Found error text '%s'", text));
				}
			}


		}

		@Override
		public void searchStringRegex(String regex) {
			// Pattern.compile throws PatternSyntaxException for an invalid expression; a match may
			// occur anywhere in a body.
			Pattern p = Pattern.compile(regex);
			for (HttpResponse response: responses) {
				if (response.getBody() != null && p.matcher(response.getBody()).find()) {
					return;
				}
			}
			throw new RuntimeException(String.format("Unable to find text matching regex '%s'", regex));
		}

		@Override
		public void errorStringRegex(String regex) {
			Pattern p = Pattern.compile(regex);
			for (HttpResponse response: responses) {
				if (response.getBody() != null && p.matcher(response.getBody()).find()) {
					throw new RuntimeException(String.format("Found error text matching regex '%s'", regex));
				}
			}

		}
	}


}
