package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.agent.api.RequestCallback;
import biz.teldeno.webmetrics.agent.api.RequestError;
import biz.teldeno.webmetrics.agent.api.WebmetricsHttpClient;
import biz.teldeno.webmetrics.agent.api.WebmetricsHttpRequest;
import biz.teldeno.webmetrics.agent.config.Directories;
import biz.teldeno.webmetrics.core.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.openqa.jetty.http.HttpConnection;
import org.openqa.jetty.http.HttpFields;
import org.openqa.jetty.http.HttpListener;
import org.openqa.jetty.http.HttpRequest;
import org.openqa.jetty.http.HttpResponse;
import org.openqa.jetty.http.SocketListener;
import org.openqa.jetty.jetty.Server;
import org.openqa.selenium.server.ProxyHandler;
import org.openqa.selenium.server.browserlaunchers.ResourceExtractor;

import cybervillains.ca.KeyStoreManager;

/**
 * The proxy the browser is pointed at (the Selenium RC server's proxy). Every request the browser
 * makes is replayed through the agent's WebmetricsHttpClient, so that it is timed and recorded
 * like a script's own request, and the response is streamed back to the browser. HTTPS (CONNECT)
 * is relayed through one WebmetricsHttpListener per host, which answers with a certificate made
 * for that host by Selenium's CyberVillains CA and hands the decrypted requests back here.
 * Without an HTTP client (no browser open) requests are proxied directly, unrecorded.
 */
public class WebmetricsProxyHandler extends ProxyHandler {
	private static final Log LOG = new Log(WebmetricsProxyHandler.class);

	/**
	 * Both are multiplied by the header buffer multiplier. With 4, the buffer is 65536 bytes and
	 * the reserve 2048.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;
	private static final int BUFFER_RESERVE = 512;
	/**
	 * Used as both the key store password and the key password of every relay.
	 */
	private static final String KEYSTORE_PASSWORD = "password";

	/** Headers of one connection (RFC 7230 6.1) that a proxy does not pass on. */
	private static final Set<String> HOP_BY_HOP = new HashSet<String>();
	static {
		// Stored in lower case, so every lookup lower-cases the header name first.
		for (String header : new String[] { "connection", "keep-alive", "proxy-connection", "proxy-authenticate",
				"proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade" }) {
			HOP_BY_HOP.add(header);
		}
	}

	private final Object cleanupLock = new Object();
	/**
	 * Keyed "host:port". Concurrent because getListeners() hands out the live map, which is read
	 * outside the lock.
	 */
	private final Map<String, WebmetricsHttpListener> listeners = new ConcurrentHashMap<String, WebmetricsHttpListener>();
	/**
	 * Read once per request, so the null check and the replay use the same client.
	 */
	private volatile WebmetricsHttpClient httpClient;
	/**
	 * Only ever replaced as a whole, never changed in place, so proxy threads iterate it without
	 * locking.
	 */
	private volatile Map<String, String> extraHeaders = Collections.emptyMap();
	private Server jettyServer;

	public WebmetricsProxyHandler() {
		super(true, "", "", false, false, 0, new Object());
	}

	public void setJettyServer(Server jettyServer) {
		this.jettyServer = jettyServer;
	}

	/**
	 * The port the proxy listens on (the Selenium server's port).
	 */
	public int getPort() {
		// Returns the first listener's port. It is 0 when there is no server or no listener.
		if (jettyServer != null) {
			for (HttpListener listener : jettyServer.getListeners()) {
				return listener.getPort();
			}
		}
		return 0;
	}

	/**
	 * The HTTP client that replays the browser's requests; null to proxy directly.
	 */
	public void setHttpClient(WebmetricsHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Headers added to every request the proxy replays.
	 */
	public void setExtraHeaders(Map<String, String> extraHeaders) {
		this.extraHeaders = new HashMap<String, String>(extraHeaders);
	}

	/**
	 * The SSL relays by "host:port"; the live map.
	 */
	public Map<String, WebmetricsHttpListener> getListeners() {
		return listeners;
	}

	/**
	 * Held while relays are created or cleaned up.
	 */
	public Object getCleanupLock() {
		return cleanupLock;
	}

	public void adjustListenerBuffers() {
		// With 1, the buffer is 16384 bytes and the reserve 512.
		adjustListenerBuffers(1);
	}

	/**
	 * Sizes the buffers of the proxy's connections, which bound the size of the request headers
	 * a browser may send, to a multiple of the default.
	 */
	public void adjustListenerBuffers(int headerBufferMultiplier) {
		if (jettyServer == null) {
			return;
		}
		for (HttpListener listener : jettyServer.getListeners()) {
			if (listener instanceof SocketListener) {
				((SocketListener) listener).setBufferSize(BUFFER_SIZE * headerBufferMultiplier);
				((SocketListener) listener).setBufferReserve(BUFFER_RESERVE * headerBufferMultiplier);
			}
		}
	}

	/**
	 * Back to the default buffers after a script that asked for bigger ones.
	 */
	public void resetListenerBuffers() {
		adjustListenerBuffers();
	}

	@Override
	public void handleConnect(HttpRequest request, HttpResponse response) throws IOException {
		// The CONNECT target is "host:port": "example.com:8443" gives port 8443, and with no colon
		// the port is 443. A port that is not a number throws NumberFormatException here, outside
		// the try below.
		String hostPort = request.getURI().toString();
		String host = hostPort;
		int port = 443;
		int colon = hostPort.lastIndexOf(':');
		if (colon > 0) {
			host = hostPort.substring(0, colon);
			port = Integer.parseInt(hostPort.substring(colon + 1));
		}
		// Refused before any relay is built.
		if (isForbidden("https", host)) {
			sendForbid(response);
			return;
		}
		try {
			HttpConnection connection = request.getHttpConnection();
			WebmetricsHttpListener listener = getOrCreateListener(connection.getListener(), host, port);
			listener.touch();
			connection.forceClose();
			connection.setHttpTunnel(new WebmetricsHttpTunnel(connection, listener));
			response.setStatus(HttpResponse.__200_OK);
			response.setContentLength(0);
			request.setHandled(true);
		} catch (Exception e) {
			// Any failure while setting up the relay is answered with 500 and the exception text.
			LOG.warn("Error during CONNECT to %s", e, hostPort);
			response.sendError(HttpResponse.__500_Internal_Server_Error, e.toString());
		}
	}

	private WebmetricsHttpListener getOrCreateListener(HttpListener parent, String host, int port) throws Exception {
		// The lookup, the build and the put all hold the lock, so two CONNECTs to the same host
		// cannot both rebuild the folder. Cleanup, which takes the same lock, cannot delete the
		// folder mid-build.
		synchronized (cleanupLock) {
			String key = host + ":" + port;
			WebmetricsHttpListener listener = listeners.get(key);
			if (listener == null) {
				listener = new WebmetricsHttpListener(parent, host, port);
				// One folder per proxy port and host, for example
				// seleniumSslSupport/4444/example.com_443. Servers on different ports never share
				// a folder.
				File root = new File(Directories.getTmpDir(), "seleniumSslSupport/" + getPort() + "/" + host + "_" + port);
				// a folder no listener holds is left over from an earlier run: its maps name a
				// certificate whose key is no longer in the extracted key store
				FileUtils.deleteQuietly(root);
				root.mkdirs();
				ResourceExtractor.extractResourcePath(WebmetricsProxyHandler.class, "/sslSupport", root);
				// A certificate for this host, signed by the CyberVillains CA; the CA's own key is
				// taken out so that the listener serves the host's key.
				KeyStoreManager manager = new KeyStoreManager(root,
						"http://127.0.0.1:" + getPort() + "/selenium-server/sslSupport/blank_crl.pem");
				manager.getCertificateByHostname(host);
				// the CA puts its Bouncy Castle first among the providers, whose RSASSA-PSS signer
				// fails in a TLS 1.3 handshake (no SecureRandom given): it goes last, asked by name
				Provider bouncyCastle = Security.getProvider("BC");
				if (bouncyCastle != null) {
					Security.removeProvider("BC");
					Security.addProvider(bouncyCastle);
				}
				manager.getKeyStore().deleteEntry(KeyStoreManager._caPrivKeyAlias);
				// Written to disk before the relay is given the key store's path.
				manager.persist();
				listener.setKeystore(new File(root, "cybervillainsCA.jks").getAbsolutePath());
				listener.setPassword(KEYSTORE_PASSWORD);
				listener.setKeyPassword(KEYSTORE_PASSWORD);
				listener.setRoot(root.getPath());
				// Put only once fully configured, so readers of the live map never see a
				// half-built relay.
				listeners.put(key, listener);
			}
			return listener;
		}
	}

	@Override
	protected long proxyPlainTextRequest(URL url, HttpRequest request, HttpResponse response) throws IOException {
		WebmetricsHttpClient client = httpClient;
		// A method with no request class, or a URL that is no valid URI, is proxied directly and
		// not recorded.
		HttpRequestBase method = client == null ? null : newMethod(request.getMethod(), url);
		if (method == null) {
			return super.proxyPlainTextRequest(url, request, response);
		}

		boolean upgrade = request.containsField("Upgrade");
		for (Enumeration<?> names = request.getFieldNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String lower = name.toLowerCase();
			// Host is left to the client, which takes it from the URL.
			if (lower.equals("host") || (HOP_BY_HOP.contains(lower) && !isKept(lower, upgrade))) {
				continue;
			}
			// Every value of a repeated header is copied, in order.
			for (Enumeration<?> values = request.getFieldValues(name); values.hasMoreElements();) {
				method.addHeader(name, (String) values.nextElement());
			}
		}
		for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
			// Replaces any header of the same name the browser sent.
			method.setHeader(header.getKey(), header.getValue());
		}

		WebmetricsHttpRequest req = new WebmetricsHttpRequest(method, client, -1, true);
		// The body is streamed from the browser, and the response is written straight to the
		// browser's output.
		req.setRequestInputStream(request.getInputStream());
		req.setOutputStream(response.getOutputStream());
		req.setRequestCallback(new ProxyCallback(request, response));
		client.execute(req, true);
		request.setHandled(true);
		return 0;
	}

	/**
	 * The body framing headers go along (the client builds the relayed body from them), and so do
	 * the headers of a WebSocket upgrade.
	 */
	private static boolean isKept(String header, boolean upgrade) {
		// A plain request drops "Connection: keep-alive", while a request carrying Upgrade keeps
		// both Upgrade and Connection.
		return header.equals("transfer-encoding") || (upgrade && (header.equals("upgrade") || header.equals("connection")));
	}

	/**
	 * Null for a method the client has no request for.
	 */
	private static HttpRequestBase newMethod(String method, URL url) {
		URI uri;
		try {
			uri = url.toURI();
		} catch (URISyntaxException e) {
			return null;
		}
		switch (method.toUpperCase()) {
		case "GET":
			return new HttpGet(uri);
		case "POST":
			return new HttpPost(uri);
		case "PUT":
			return new HttpPut(uri);
		case "DELETE":
			return new HttpDelete(uri);
		case "HEAD":
			return new HttpHead(uri);
		case "OPTIONS":
			return new HttpOptions(uri);
		case "PATCH":
			return new HttpPatch(uri);
		case "TRACE":
			return new HttpTrace(uri);
		default:
			return null;
		}
	}

	/**
	 * Writes the response the client reads back to the browser.
	 */
	private static class ProxyCallback implements RequestCallback {
		private final HttpRequest request;
		private final HttpResponse response;
		/**
		 * Set in handleStatusLine and read in handleHeaders, which relies on the status line
		 * arriving first.
		 */
		private boolean switchingProtocols;

		ProxyCallback(HttpRequest request, HttpResponse response) {
			this.request = request;
			this.response = response;
		}

		@Override
		public void handleStatusLine(StatusLine statusLine) {
			// 101 answers a WebSocket upgrade, and the browser must get that response's Upgrade
			// and Connection headers.
			switchingProtocols = statusLine.getStatusCode() == HttpResponse.__101_Switching_Protocols;
			response.setStatus(statusLine.getStatusCode());
			// the server's own Date and Server headers replace the ones this proxy set by default
			response.removeField(HttpFields.__Date);
			response.removeField(HttpFields.__Server);
			// Without a reason phrase, the reason already set on the response stays.
			if (statusLine.getReasonPhrase() != null) {
				response.setReason(statusLine.getReasonPhrase());
			}
		}

		@Override
		public void handleHeaders(Header[] headers) {
			for (Header header : headers) {
				String lower = header.getName().toLowerCase();
				// All other hop-by-hop headers, Transfer-Encoding among them, belong to the
				// server's connection to this proxy and are dropped.
				if (HOP_BY_HOP.contains(lower)
						&& !(switchingProtocols && (lower.equals("upgrade") || lower.equals("connection")))) {
					continue;
				}
				response.addField(header.getName(), header.getValue());
			}
		}

		@Override
		public boolean reportHeader(Header header) {
			return true;
		}

		/**
		 * A request that got no response is answered with 502 and the agent's reason, as long as
		 * nothing has been sent to the browser yet.
		 */
		@Override
		public void reportError(RequestError error) {
			if (response.isCommitted()) {
				return;
			}
			try {
				// The agent's own message is preferred, with the reason phrase as the fallback.
				String reason = error.errorMessage != null ? error.errorMessage : error.reasonPhrase;
				response.sendError(HttpResponse.__502_Bad_Gateway, reason);
			} catch (IOException e) {
				LOG.info("Could not send the error to the browser: %s", e.getMessage());
			}
		}

		@Override
		public void earlyCommit() throws IOException {
			// Sends the status line and headers to the browser now, ahead of the body.
			response.commit();
		}

		@Override
		public void setSocketTimeout(int timeout) throws IOException {
			Object connection = request.getHttpConnection().getConnection();
			// Applied to the browser's connection only when it is a Socket. Otherwise the call
			// does nothing.
			if (connection instanceof Socket) {
				((Socket) connection).setSoTimeout(timeout);
			}
		}
	}
}
