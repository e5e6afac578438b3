/*
 * Static helpers for Apache HttpClient 4 with the older params API: building a client that many
 * threads can share through a pooled connection manager, running a GET that returns null instead
 * of throwing, releasing a response's content stream, tearing down a client's connections, and
 * building form-style request bodies from name/value pairs. Most helpers catch and log failures
 * rather than throw them, so getResponse and both prepareStringEntity methods can return null. The
 * methods share no mutable state; only constants and the logger are static.
 */
package biz.teldeno.webmetrics.agent.util;

import biz.teldeno.webmetrics.core.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpClientUtil {

	private static final Log LOG = new Log(HttpClientUtil.class);
	
	public static final String HEADER_USER_AGENT = "User-Agent";
	public static final String HEADER_ACCEPT = "Accept";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_LOCATION = "Location";
	public static final String HEADER_REFERER = "Referer";
	public static final String HEADER_COOKIE = "Cookie";
	public static final String HEADER_SET_COOKIE = "Set-Cookie";
	public static final String HEADER_CONNECTION = "Connection";

	public static final String MOZILLA_FIREFOX_USER_AGENT = "'Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3";
	public static final String ACCEPT_HTML_XHTML_XML = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
	public static final String CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded";
	public static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";

	private static final boolean USE_MULTI_THREADED_CONNECTION_MANAGER = true;
	/**
	 * Pool limits used by newThreadSafeHttpClient: at most 200 connections over all routes, 20 per
	 * route by default, and 50 for the one route it overrides.
	 */
	private static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 200;
	private static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 20;
	private static final int DEFAULT_MAX_CONN_PER_LOCALHOST_ROUTE = 50;

	/**
	 * The private constructor keeps the class from being instantiated; it holds only static
	 * members.
	 */
	@SuppressWarnings("unused")
	private HttpClientUtil() {};

	/**
	 * Close {@link HttpResponse}
	 * @param response HttpResponse
	 */
	public static void closeResponse(HttpResponse response) {
		if (response != null) {
			try {
				// Closing the entity's content stream is what lets HttpClient 4 hand the
				// connection back to its manager; a missing response, entity or stream is skipped,
				// and errors while closing are swallowed.
				if (response.getEntity() != null && response.getEntity().getContent() != null) {
					response.getEntity().getContent().close();
				}
			} catch (Exception ignore) {}
			response = null;
		}
	}

	/**
	 * Close {@link HttpClient} connection.
	 * @param httpClient HttpClient
	 */
	public static void closeConnection(HttpClient httpClient) {
		// The assert runs only when assertions are enabled; otherwise a null client fails at
		// getConnectionManager and the Throwable handler below logs it at debug level.
		assert httpClient != null;
		ClientConnectionManager ccm = null;
		try {
			ccm = httpClient.getConnectionManager();
			if (ccm != null) {
				ccm.closeExpiredConnections();
				// An idle time of 0 ms closes every connection that is idle in the pool right now,
				// not only long-idle ones.
				ccm.closeIdleConnections(0L, TimeUnit.MILLISECONDS);

				HttpRoute route = new HttpRoute(new HttpHost("locahost", 80));
				// Requests a connection for a fixed route, aborts that request, and releases any
				// connection it still hands back.
				ClientConnectionRequest req = ccm.requestConnection(route, null);

				if (req != null) {
					req.abortRequest();
					
					ManagedClientConnection conn = req.getConnection(0L, TimeUnit.MILLISECONDS);
					if (conn != null) {
						conn.releaseConnection();
					}
				}
			}
		} catch (IllegalStateException ise) {
			// The single-client manager's "connection still allocated" message is not logged; any
			// other IllegalStateException is logged as a warning.
			if (!ise.getMessage().contains("Invalid use of SingleClientConnManager: connection still allocated")) {
				LOG.warn(HttpClientUtil.class.getSimpleName() + " closeConnection() IllegalStateException: ", ise);
			}
		} catch (Throwable t) {
			// Any other failure is logged only when debug logging is enabled.
			if (LOG.isDebugEnabled())
				LOG.debug(HttpClientUtil.class.getSimpleName() + " closeConnection() EXCEPTION: ", t);
		} finally {
			httpClient = null;
		}
	}

	/**
	 * Get {@link HttpResponse} from {@link HttpClient} and given url
	 * @param client HttpClient
	 * @param url String
	 * @return HttpResponse, or null if the request failed
	 */
	public static HttpResponse getResponse(HttpClient client, String url) {
		// A malformed URL or a failure while executing ends up in the catch, is logged at debug
		// level, and gives null; a non-null response should go to closeResponse so its connection
		// is freed.
		HttpResponse response = null;
		assert url != null;
		HttpGet httpGet = null;
		try {
			httpGet = new HttpGet(url);
			response = client.execute(httpGet);
			httpGet = null;
		} catch (Exception ex) {
			if (LOG.isDebugEnabled())
				LOG.debug(HttpClientUtil.class.getSimpleName() +" getResponse() [" + (url != null ? url : "") + "] Exception: ", ex);
		} finally {
			httpGet = null;
		}
		return response;
	}

	/**
	 * Factory for creating a new {@link HttpClient} for multi-threaded (thread-safe) usage. Uses default {@link #DEFAULT_MAX_TOTAL_CONNECTIONS} and {@link #DEFAULT_MAX_CONNECTIONS_PER_ROUTE} values.
	 * @return HttpClient 
	 */
	public static HttpClient newThreadSafeHttpClient() {
		// One params object configures both the connection manager and the client, so the pool
		// limits set here apply to both.
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_TOTAL_CONNECTIONS);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS_PER_ROUTE);
		HttpHost localhost = new HttpHost("locahost", 80);
		// This one route gets a cap of 50 instead of the default of 20; the total of 200 still
		// bounds all routes together.
		connPerRoute.setMaxForRoute(new HttpRoute(localhost), DEFAULT_MAX_CONN_PER_LOCALHOST_ROUTE);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only http on port 80 and https on port 443 are registered, and these are the default
		// ports when a URL gives none.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		// ThreadSafeClientConnManager pools connections so that one client can serve requests from
		// several threads at once.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		HttpClient httpClient = new DefaultHttpClient(cm, params);		
		return httpClient;
	}
	
	/**
	 * Prepare {@link StringEntity} from given {@link NameValuePair} List
	 * @param valuePairs List<NameValuePair>
	 * @return StringEntity
	 */
	public static StringEntity prepareStringEntity(List<NameValuePair> valuePairs) {
		// Pairs are joined in list order as name=value separated by '&', each side URL-encoded as
		// UTF-8, with a null value written as empty; for example [("q","a b"),("n",null)] gives
		// "q=a+b&n=". A null or empty list gives an empty body.
		StringBuilder sb = new StringBuilder();
		if (valuePairs != null) {
			if (!valuePairs.isEmpty()) {
				boolean first = true;
				for (NameValuePair entry : valuePairs) {
					if (!first) {
						sb.append('&');
					} else {
						first = false;
					}
					String key = entry.getName();
					String value = entry.getValue();
					sb.append(encodeFormValue(key));
					sb.append('=');
					sb.append(encodeFormValue(value != null ? value : ""));
				}
			}
		}
		String s = sb.toString();
		
		StringEntity entity = null;
		try {
			// The encoded text is plain ASCII, so the entity's default charset leaves it
			// unchanged.
			entity = new StringEntity(s);
			entity.setContentType(CONTENT_TYPE_URL_ENCODED);
		} catch (UnsupportedEncodingException uee) {
			// If the entity cannot be built, the error is logged and null is returned.
			LOG.severe("prepareStringEntity() EXCEPTION: ", uee);
		}
		
		return entity;
	}
	
	/**
	 * Prepare {@link StringEntity} from given parameter Map of String name/value pairs.
	 * @param valuePairs Map<String,String>
	 * @return StringEntity
	 */
	public static StringEntity prepareStringEntity(Map<String, String> valuePairs) {
		// Entries are joined in the map's iteration order with no URL-encoding, and an empty or
		// null value writes only the key; with an ordered map {"a":"1","b":""} gives "a=1&b".
		// Unlike the list form, no content type is set.
		StringBuilder sb = new StringBuilder();
		if (valuePairs != null) {
			Set<Map.Entry<String, String>> set = valuePairs.entrySet();
			if (set != null) {
				if (!set.isEmpty()) {
					boolean first = true;
					for (Map.Entry<String, String> entry : set) {
						if (!first) {
							sb.append('&');
						} else {
							first = false;
						}
						String key = entry.getKey();
						String value = entry.getValue();
						sb.append(key);
						if (value != null && value.length() > 0) {
							sb.append('=');
							sb.append(value != null ? value : "");
						}
					}
				}
			}
		}
		String s = sb.toString();
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(s);
		} catch (UnsupportedEncodingException uee) {
			LOG.severe("prepareStringEntity() EXCEPTION: ", uee);
		}
		return entity;
	}

	/**
	 * Returns the input unchanged if UTF-8 is reported as unsupported; a null argument throws
	 * NullPointerException, and prepareStringEntity replaces null values with "" before calling.
	 */
	private static String encodeFormValue(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			return s;
		}
	}
}
