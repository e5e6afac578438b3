/*
 * Runs HTTP requests for monitoring scripts and for proxied browser traffic on top of a pooled
 * Apache HttpClient, and records timings, byte counts, headers and parameters for each request as
 * an object on the active transaction step. The script-facing get/post/put/del/options/head
 * helpers build a WebmetricsHttpRequest through the newX factories, which repair and check the URL
 * first. execute(req) then applies rewrite rules, blacklist, whitelist and point-of-failure
 * mocking, sends the request, copies the body, follows redirects by recursion and builds a
 * WebmetricsHttpResponse. The subclassed connection manager and request executor write blocked,
 * send and wait times into RequestInfo, and pass a WebSocket's upgraded socket to the tunnel
 * through a ThreadLocal. The activeRequests set, the webSockets list and the allowNewRequests flag
 * are shared across threads and let abortActiveRequests and shutdown stop work in flight.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.api.CustomSSLSocketFactory.SSLAlgorithm;
import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.agent.ntlm.JCIFSEngine;
import biz.teldeno.webmetrics.agent.util.BlackListNode;
import biz.teldeno.webmetrics.agent.util.BrowserInfoMap;
import biz.teldeno.webmetrics.agent.util.HttpClientUtils;
import biz.teldeno.webmetrics.agent.util.RequestLock;
import biz.teldeno.webmetrics.agent.util.RhinoUtils;
import biz.teldeno.webmetrics.agent.util.UrlRegexResponseList;
import biz.teldeno.webmetrics.core.io.CappedByteArrayOutputStream;
import biz.teldeno.webmetrics.core.io.ClonedInputStream;
import biz.teldeno.webmetrics.core.io.LockingChainingWriter;
import biz.teldeno.webmetrics.core.rhino.StoppedExecutionException;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.LogUtil;
import biz.teldeno.wpm.api.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ConnectException;
import java.net.IDN;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.DeflateInputStream;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.protocol.RequestAcceptEncoding;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.RequestAuthCache;
import org.apache.http.client.protocol.RequestClientConnControl;
import org.apache.http.client.protocol.RequestExpectContinue;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.ConnectionRequest;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.util.EntityUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.openqa.jetty.http.BufferedOutputStream;
import org.openqa.jetty.http.HttpInputStream;
import org.openqa.jetty.http.HttpOutputStream;
import org.openqa.jetty.util.LineInput;

public class WebmetricsHttpClient implements HttpClient, NetworkEnabled {
    /**
     * Chunk size in bytes for the body copy loop in copyWithStats, used after the first byte has
     * been read on its own.
     */
    private static final int BUFFER = 8192;
    /**
     * Recorded request bodies longer than this many characters are cut to their first 65,000
     * characters before being stored on the step object.
     */
    private static final int MAX_POST_BODY_LEN_TO_RECORD = 65000;
    private static final Log LOG = new Log(WebmetricsHttpClient.class);

    /**
     * Socket of a connection that was upgraded to a WebSocket on this thread.
     */
    private static final ThreadLocal<Socket> upgradeConnectionSocket = new ThreadLocal<Socket>();

    /**
     * execute throws IllegalStateException once depth reaches this value. Depth starts at 1, so
     * one call makes at most nine requests and the ninth redirect in a row fails.
     */
    private static final int MAX_REDIRECT = 10;
    
    /**
     * When true, execute logs when each call depth begins and how long it took; it is public,
     * static and not final, so it can be switched on while running.
     */
    public static boolean LOG_TIMINGS = false;

    /**
     * Chooses which scheme execute puts into the context as "preemptive-auth"; NONE, or the
     * initial null, leaves the attribute unset.
     */
    private enum AuthType {
        NONE,
        BASIC,
        NTLM
    }

    /**
     * Requests in flight, guarded by synchronizing on the set itself; checkTimeout,
     * abortActiveRequests0 and isNetworkActive iterate it under that lock.
     */
    private final Set<ActiveRequest> activeRequests = new HashSet<ActiveRequest>();

    /**
     * Protocol handed to the SSL socket factory; every configureSSL call overwrites it before
     * building a new factory.
     */
    private SSLAlgorithm sslAlgorithm = SSLAlgorithm.TLSv1;
    private boolean checkValidSSL = false;

    /**
     * Current https factory, replaced by each configureSSL call; the connect override in the
     * connection manager asks it whether a failed SSL connect has a fallback.
     */
    private CustomSSLSocketFactory sslSocketFactory;
    private StreamManager streamManager;
    private MonitoringUnitCounter monitoringUnitCounter;
    private PoolingHttpClientConnectionManager httpClientConnMgr;
    private CloseableHttpClient httpClient;
    /**
     * Mutable builder from which execute builds a fresh RequestConfig for every request, so the
     * timeout, proxy and cookie-spec setters apply from the next request on.
     */
    private RequestConfig.Builder httpClientConfig = RequestConfig.custom();
    private HttpClientProcessor httpProcessor;
    private HttpClientRequestRetryHandler httpClientRetryHandler;
    /**
     * Internal map of the socket factory registry, taken by reflection so configureSSL can put a
     * new "https" entry after the registry has been built.
     */
    private Map<String, ConnectionSocketFactory> httpClientConnectionRegistry;
    /**
     * Proxy requests get this store in place of basicCookieStore, so the script's cookies are not
     * used for them.
     */
    private BlankCookieStore blankCookieStore;
    /**
     * Script cookie store: the client's default store, and the one the createCookie, getCookie and
     * clearCookies helpers work on.
     */
    private BasicCookieStore basicCookieStore;
    private WildcardMatchingCredentialsProvider httpClientCredsProvider;
    private boolean enableSNI = true;
    /**
     * Time of the latest request start or end or WebSocket transfer, set through
     * setLastNetworkActivity.
     */
    private Date lastNetworkActivity = null;
    /**
     * Step and transaction that new requests are recorded into; execute reads both once at the
     * start of each request.
     */
    private TransactionStepImpl activeStep;
    private TransactionImpl activeTransaction;
    /**
     * Pattern lists read in execute: a blacklist match or a URL off the whitelist gets a mock
     * status code, and a point-of-failure match hangs the request.
     */
    private UrlRegexResponseList blacklistEntries = null;
    private UrlRegexResponseList whitelistEntries = null;
    private UrlRegexResponseList spofEntries = null;
    /**
     * Copy-on-write so execute can iterate the rules while rewriteUrl or shutdown change the list
     * on another thread.
     */
    private List<RewriteRule> rewriteRules = new CopyOnWriteArrayList<RewriteRule>();
    /**
     * Milliseconds after which ActiveRequest.checkTimeout aborts a request; -1, set by the
     * constructor, turns the check off.
     */
    private int requestTimeout;
    private LockingChainingWriter headerWriter;
    private GlobalTestContext gtc;
    private TestContext testContext;
    private boolean decompress = true;
    /**
     * Set to false by abortActiveRequests0; execute then refuses new requests and isStopped
     * reports true until enableRequests sets it back.
     */
    private AtomicBoolean allowNewRequests = new AtomicBoolean(true);
    /**
     * Lets shutdown run its teardown only on the first call.
     */
    private boolean shutdown = false;
    /**
     * Counted up and down around each top-level execute; waitShutdownLock waits on it for up to
     * one second.
     */
    private RequestLock requestLock = new RequestLock();
    private AuthType authType;
    /**
     * When false, a redirect response is handed back to the caller instead of being followed;
     * status and location checks need it to be false.
     */
    private boolean followRedirects = true;
    private WebmetricsDns dns;
    /**
     * Sockets being tunnelled right now, guarded by synchronizing on the list;
     * abortActiveRequests0 closes every one of them.
     */
    private ArrayList<Socket> webSockets = new ArrayList<Socket>();


    /**
     * Builds the whole client once: socket factory registry, instrumented pool and executor,
     * cookie and credential stores, interceptor chain, default request settings and an optional
     * proxy read from agent settings.
     */
    public WebmetricsHttpClient(StreamManager streamManager, LockingChainingWriter headerWriter, GlobalTestContext gtc,
            TestContext testContext, WebmetricsDns dns) {

        this.headerWriter = headerWriter;
        this.gtc = gtc;
        this.testContext = testContext;
        this.dns = dns;

        // Pool lookups go through the shared WebmetricsDns, so remapHost, cache timeouts and cache
        // clearing apply to every connection the pool opens.
        WebmetricsDnsResolver hostNameResolver = new WebmetricsDnsResolver(dns);

        this.streamManager = streamManager;

        // Blacklisted from the start: a URL matching an http host of exactly ten lowercase letters
        // followed by "/" gets a mock 404 and is never sent; clearBlacklist also removes this
        // entry.
        blacklistRequests("http://[a-z]{10}/", 404);

        // Only plain http is registered here; the https entry is put into the same map by the
        // configureSSL call below.
        Registry<ConnectionSocketFactory> httpClientConnectionFactoryRegistry =
                RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new SimulatedSocketFactory(streamManager))
                .build();

        // Reach into the registry's map so that configureSSL can swap the "https" factory later
        try {
            Field clientField = Registry.class.getDeclaredField("map");
            clientField.setAccessible(true);
            Object obj = clientField.get(httpClientConnectionFactoryRegistry);
            httpClientConnectionRegistry = (Map)obj;
        } catch (Exception e) {
            LOG.severe("Unable to access 'map' of Registry, so configureSSL won't work!", e);
        }
        // Puts the https factory for the default protocol into the map; it has to run after the
        // map has been captured and before any https request.
        configureSSL(sslAlgorithm.getProtocolName());

        // Subclassed only to retry SSL connects and to time waits for a pooled connection;
        // pooling, limits and routing are inherited unchanged.
        httpClientConnMgr = new PoolingHttpClientConnectionManager(httpClientConnectionFactoryRegistry, hostNameResolver) {
            // Retry the connect once when the SSL socket factory has a fallback for the route
            @Override
            public void connect(HttpClientConnection managedConn,
                    HttpRoute route,
                    int connectTimeout,
                    HttpContext context) throws IOException {
                // Up to two attempts: an SSLException is rethrown at once unless the current
                // factory reports a fallback for this route, in which case the loop connects
                // again.
                for (int i = 0;i < 2;i++) {
                    try {
                        super.connect(managedConn, route, connectTimeout, context);
                        return;
                    } catch (SSLException e) {
                        if (!sslSocketFactory.hasFallbackFor(route)) {
                            throw e;
                        }
                    }
                }
            }

            /**
             * Overridden so that we can measure the time blocked waiting for a connection.  See 
             * {@link RequestInfo#blocked(Date, Date)}
             */
            @Override
            public ConnectionRequest requestConnection(HttpRoute route, Object state) {
                // The pool's own request is wrapped so the time spent in get(), including waiting
                // for a free connection under the per-route and total limits, is stored as blocked
                // time.
                final ConnectionRequest wrapped = super.requestConnection(route, state);
                return new ConnectionRequest() {

                    // finally records the blocked span even when get times out, is interrupted or
                    // fails.
                    @Override
                    public HttpClientConnection get(long timeout, TimeUnit tunit)
                            throws InterruptedException, ExecutionException,
                            ConnectionPoolTimeoutException {
                        Date start = new Date();
                        try {
                            return wrapped.get(timeout, tunit);
                        } finally {
                            RequestInfo.get().blocked(start, new Date());
                        }
                    }

                    @Override
                    public boolean cancel() {
                        return wrapped.cancel();
                    }
                };
            }
        };

        // Pool limits start at the global maxima; prepareForBrowser and prepareForEmulatedBrowser
        // later replace them with the caps of a named browser.
        BrowserInfoMap concurrencyInfo = BrowserInfoMap.getInstance();
        httpClientConnMgr.setDefaultMaxPerRoute(concurrencyInfo.getMaxConnectionsPerHostLimit());
        httpClientConnMgr.setMaxTotal(concurrencyInfo.getMaxConnectionsLimit());
        
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        
        httpClientBuilder.setConnectionManager(httpClientConnMgr);
        httpClientBuilder.setRequestExecutor(new HttpRequestExecutor() {

            /**
             * Overridden so that we can measure the "send time" of the request.  See
             * {@link RequestInfo#send(Date, Date)}
             */
            @Override
            protected HttpResponse doSendRequest(HttpRequest request,
                    HttpClientConnection conn, HttpContext context)
                    throws IOException, HttpException {
                // Send time spans the inherited write of request line, headers and body on this
                // connection.
                Date start = new Date();
                HttpResponse response = super.doSendRequest(request, conn, context);
                RequestInfo.get().send(start, new Date());
                return response;
            }

            /**
             * Overridden so that we can measure the "wait time", i.e. TTFB, and keep the socket
             * of a WebSocket upgrade.  See {@link RequestInfo#wait(Date, Date)}
             */
            @Override
            protected HttpResponse doReceiveResponse(HttpRequest request,
                    HttpClientConnection conn, HttpContext context)
                    throws HttpException, IOException {
                Date start = new Date();
                HttpResponse response = null;
                int statusCode = 0;
                // Reads responses until a final one: 1xx answers such as 100 Continue are read and
                // dropped, except 101 Switching Protocols, which is returned. Example: 100
                // followed by 200 goes round twice and returns the 200.
                while (response == null || (statusCode < HttpStatus.SC_OK && statusCode != HttpStatus.SC_SWITCHING_PROTOCOLS)) {
                    response = conn.receiveResponseHeader();
                    // canResponseHaveBody from the library rules out a body for HEAD requests and
                    // for 204, 205 and 304 answers, so no entity is read for them.
                    if (canResponseHaveBody(request, response)) {
                        conn.receiveResponseEntity(response);
                    }
                    statusCode = response.getStatusLine().getStatusCode();
                }

                // For a 101 answering a WebSocket upgrade request, the raw socket is kept in the
                // thread-local for tunnelWebSocketTraffic, which runs later in the same execute
                // call on this thread.
                if (statusCode == HttpStatus.SC_SWITCHING_PROTOCOLS && isWebSocketUpgrade(request)) {
                    ManagedHttpClientConnection socket = (ManagedHttpClientConnection)conn;
                    setUpgradeConnectionSocket(socket.getSocket());
                }

                // Wait time runs from before the first header read to after the final response's
                // headers, so it includes any 1xx answers that were skipped.
                RequestInfo.get().wait(start, new Date());
                return response;
            }

            @Override
            public void preProcess(HttpRequest request, HttpProcessor processor,
                    HttpContext context) throws HttpException, IOException {
                // The library's preProcess sets HTTP_REQUEST in the context to the request it is
                // given, so the earlier value is saved here and put back after the interceptors
                // have run.
                Object o = context.getAttribute(HttpCoreContext.HTTP_REQUEST);
                if (o != null && o instanceof HttpRequest) {
                    // Carry the original request's User-Agent over and restore the original request afterwards
                    HttpRequest origRequest = (HttpRequest)o;
                    Header userAgent = origRequest.getLastHeader(HTTP.USER_AGENT);
                    if (userAgent != null) {
                        request.setHeader(HTTP.USER_AGENT, userAgent.getValue());
                    }
                    super.preProcess(request, processor, context);
                    context.setAttribute(HttpCoreContext.HTTP_REQUEST, origRequest);
                } else {
                    super.preProcess(request, processor, context);
                }

            }
        });

        // One provider serves script Basic auth, proxy credentials and PreemptiveAuth, which
        // fetches it from the context under CREDS_PROVIDER.
        httpClientCredsProvider = new WildcardMatchingCredentialsProvider();
        httpClientBuilder.setDefaultCredentialsProvider(httpClientCredsProvider);

        basicCookieStore = new BasicCookieStore();
        httpClientBuilder.setDefaultCookieStore(basicCookieStore);
        // Created once here and only used by execute, for proxy requests.
        blankCookieStore = new BlankCookieStore();


        // The builder is given this processor at setHttpProcessor below, so only the interceptors
        // added here and by addRequestInterceptor or addResponseInterceptor run; PreemptiveAuth is
        // added first.
        httpProcessor = new HttpClientProcessor();
        httpProcessor.addInterceptor(new PreemptiveAuth());
        httpProcessor.addInterceptor(new RequestContent());
        httpProcessor.addInterceptor(new RequestTargetHost());
        httpProcessor.addInterceptor(new RequestClientConnControl());
        httpProcessor.addInterceptor(new RequestExpectContinue());
        httpProcessor.addInterceptor(new RequestAddCookies());
        httpProcessor.addInterceptor(new RequestAcceptEncoding());
        httpProcessor.addInterceptor(new RequestAuthCache());
        httpProcessor.addResponseInterceptor(new ResponseProcessCookies());

        // Outgoing connections bind to this local address when the agent setting is present.
        if (AgentSettings.getTestNetworkBindAddress() != null) {
            httpClientConfig.setLocalAddress(AgentSettings.getTestNetworkBindAddress());
        }

        // The "easy" cookie spec skips cookie validation
        Registry<CookieSpecProvider> cookieSpecProviderRegistry = RegistryBuilder.<CookieSpecProvider>create()
                .register("easy", new CookieSpecProvider() {
                    public CookieSpec create(HttpContext context) {
                        return new DefaultCookieSpec() {
                            @Override
                            public void validate(Cookie cookie, CookieOrigin origin)
                                    throws MalformedCookieException {
                                // Do nothing
                            }
                        };
                    }
                })
                .register("default", new DefaultCookieSpecProvider())
                .build();

        httpClientBuilder.setDefaultCookieSpecRegistry(cookieSpecProviderRegistry);

        // Library redirects are off because execute follows redirects itself, counting depth and
        // turning a redirected POST into a GET.
        httpClientConfig.setRedirectsEnabled(false);
        // Starts with the validating cookie spec; prepareForBrowser switches to "easy" and
        // prepareForEmulatedBrowser back to "default".
        httpClientConfig.setCookieSpec("default");
        // Connect and read timeouts of 60 seconds until setConnectionTimeout or
        // setSocketOperationTimeout change them for later requests.
        httpClientConfig.setConnectTimeout(60 * 1000);
        httpClientConfig.setSocketTimeout(60 * 1000);
        
        httpClientBuilder.setHttpProcessor(httpProcessor);

        httpClientRetryHandler = new HttpClientRequestRetryHandler();
        // No automatic retries unless a script calls setRetryCount.
        httpClientRetryHandler.setRetryCount(0);
        httpClientBuilder.setRetryHandler(httpClientRetryHandler);

        httpClient = httpClientBuilder.build();

        // Paired with HttpClientInterrupter.release in shutdown.
        HttpClientInterrupter.watch(this);

        // -1 turns off request-level timeout aborts until a script sets a value.
        setRequestTimeout(-1);

        // Optional proxy from agent settings; the port defaults to 80, and when a user is set the
        // credentials are stored for the proxy host on any port (-1).
        if (AgentSettings.isSet("script.proxy.host")) {
            String host = AgentSettings.getString("script.proxy.host");
            String user = AgentSettings.getString("script.proxy.user");
            String password = AgentSettings.getString("script.proxy.password");
            int port = 80;
            if (AgentSettings.isSet("script.proxy.port")) {
                port = AgentSettings.getInt("script.proxy.port");
            }
            HttpHost proxy = new HttpHost(host, port);
            httpClientConfig.setProxy(proxy);
            
            LOG.warn("using proxy: " + proxy);
            if (user != null) {
                LOG.info("using proxy username " + user);

                httpClientCredsProvider.setCredentials(new AuthScope(host, -1), new UsernamePasswordCredentials(user, password));
            }
        }
    }

    @Override
    public void setRetryCount(int count) {
        httpClientRetryHandler.setRetryCount(count);
    }

    /**
     * Makes later lookups of source resolve to target through the shared DNS object used by the
     * pool.
     */
    @Override
    public void remapHost(String source, String target) {
        dns.remapHost(source, target);
    }

    /**
     * Wraps a script function as a request interceptor; each call enters a Rhino context on the
     * calling thread and passes the live HttpRequest to the function, which can then change it
     * before it is sent.
     */
    @Override
    public void addRequestInterceptor(final NativeFunction callback) {
        HttpRequestInterceptor reqInterceptor = new HttpRequestInterceptor() {

            @Override
            public void process(HttpRequest request, HttpContext context)
                    throws HttpException, IOException {
                Context globalCtx = ContextFactory.getGlobal().enterContext();
                callback.call(globalCtx, new ImporterTopLevel(globalCtx), callback.getParentScope(), new Object[]{request});
            }

        };
        httpProcessor.addRequestInterceptor(reqInterceptor);
    }

    /**
     * Same as addRequestInterceptor, for responses: the script function receives each HttpResponse
     * as the response interceptors run.
     */
    @Override
    public void addResponseInterceptor(final NativeFunction callback) {
        HttpResponseInterceptor resInterceptor = new HttpResponseInterceptor() {

            @Override
            public void process(HttpResponse response, HttpContext context)
                    throws HttpException, IOException {
                Context globalCtx = ContextFactory.getGlobal().enterContext();
                callback.call(globalCtx, new ImporterTopLevel(globalCtx), callback.getParentScope(), new Object[]{response});
            }

        };
        httpProcessor.addResponseInterceptor(resInterceptor);
    }

    /**
     * Delegates with a null path, so the stored cookie carries only a domain.
     */
    @Override
    public void createCookie(String name, String value, String domain) {
        createCookie(name, value, domain ,null);
    }

    /**
     * The domain, and the path when given, are set both as properties and as explicit attributes,
     * so cookie specs that ask whether the attribute was present see it as set.
     */
    @Override
    public void createCookie(String name, String value, String domain, String path) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        cookie.setAttribute(ClientCookie.DOMAIN_ATTR, domain);
        if (path != null) {
            cookie.setPath(path);
            cookie.setAttribute(ClientCookie.PATH_ATTR, path);
        }
        basicCookieStore.addCookie(cookie);
    }

    @Override
    public void clearCookies() {
        basicCookieStore.clear();
    }

    @Override
    public Cookie getCookie(String name) {
        return getCookie(name, null, null);
    }

    @Override
    public Cookie getCookie(String name, String domain) {
        return getCookie(name, domain, null);
    }

    /**
     * Returns the first stored cookie with that name; a null domain or path matches any value.
     * Example: getCookie("sid", null, "/") returns the first "sid" cookie with path "/" in any
     * domain, or null.
     */
    @Override
    public Cookie getCookie(String name, String domain, String path) {
        for (Cookie cookie : basicCookieStore.getCookies()) {
            if (cookie.getName().equals(name) &&
                    ((domain == null || domain.equals(cookie.getDomain())) &&
                    (path == null || path.equals(cookie.getPath())))) {
                return cookie;
            }
        }
        return null;
    }

    @Override
    public biz.teldeno.wpm.api.HttpResponse get(String url) {
        return get(url, null, -1);
    }

    /**
     * Reads statusCode, text and location from the script object; a missing key gives -1 or null,
     * and execute treats -1 and null as no check.
     */
    @Override
    public biz.teldeno.wpm.api.HttpResponse get(String url, NativeObject verifyParams) {
        int expectedStatusCode = RhinoUtils.integer(verifyParams, "statusCode", -1);
        String verificationText = RhinoUtils.string(verifyParams, "text", null);
        String expectedLocation = RhinoUtils.string(verifyParams, "location", null);

        WebmetricsHttpRequest req = newGet(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);

        return req.execute();
    }

    /**
     * Deprecated positional overloads funnel into the four-argument form below, passing -1 or null
     * for whatever they leave out.
     */
    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse get(String url, int statusCode) {
        return get(url, null, statusCode);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse get(String url, int statusCode, String expectedLocation) {
        return get(url, null, statusCode, expectedLocation);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse get(String url, String verificationText) {
        return get(url, verificationText, -1);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse get(String url, String verificationText, int expectedStatusCode) {
        return get(url, verificationText, expectedStatusCode, null);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse get(String url, String verificationText,
            int expectedStatusCode, String expectedLocation) {
        WebmetricsHttpRequest req = newGet(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);

        return req.execute();
    }

    /**
     * Passes a null text, which runs down the deprecated overloads to the five-argument form with
     * no checks and no parameters.
     */
    @Override
    public biz.teldeno.wpm.api.HttpResponse post(String url) {
        return post(url, (String)null);
    }

    /**
     * Like get, plus an optional "params" object whose entries are added as request parameters
     * before the request runs.
     */
    @Override
    public biz.teldeno.wpm.api.HttpResponse post(String url, NativeObject verifyParams) {
        int expectedStatusCode = RhinoUtils.integer(verifyParams, "statusCode", -1);
        String verificationText = RhinoUtils.string(verifyParams, "text", null);
        String expectedLocation = RhinoUtils.string(verifyParams, "location", null);
        NativeObject paramsNO = RhinoUtils.map(verifyParams, "params", null);

        WebmetricsHttpRequest req = newPost(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        req.addRequestParameters(paramsNO);

        return req.execute();
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse post(String url, String verificationText) {
        return post(url, verificationText, (NativeObject)null);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse post(String url, String verificationText, NativeObject paramsNO) {
        return post(url, verificationText, -1, paramsNO);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse post(String url, String verificationText, int expectedStatusCode, NativeObject paramsNO) {
        return post(url, verificationText, expectedStatusCode, null, paramsNO);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse post(String url, int expectedStatusCode) {
        return post(url, (String)null, expectedStatusCode, null, (NativeObject)null);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse post(String url, int expectedStatusCode, String expectedLocation) {
        return post(url, (String)null, expectedStatusCode, expectedLocation, (NativeObject)null);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse post(String url, String verificationText,
            int expectedStatusCode, String expectedLocation, NativeObject paramsNO) {
        WebmetricsHttpRequest req = newPost(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        req.addRequestParameters(paramsNO);
        return req.execute();
    }

    /**
     * Same keys as post; PUT has no shorter overload, so the script object carries every option.
     */
    @Override
    public biz.teldeno.wpm.api.HttpResponse put(String url, NativeObject verifyParams) {
        int expectedStatusCode = RhinoUtils.integer(verifyParams, "statusCode", -1);
        String verificationText = RhinoUtils.string(verifyParams, "text", null);
        String expectedLocation = RhinoUtils.string(verifyParams, "location", null);
        NativeObject paramsNO = RhinoUtils.map(verifyParams, "params", null);

        WebmetricsHttpRequest req = newPut(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        req.addRequestParameters(paramsNO);

        return req.execute();
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse put(String url, String verificationText, NativeObject paramsNO) {
        return put(url, verificationText, -1, null, paramsNO);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse put(String url, String verificationText, int expectedStatusCode, NativeObject paramsNO) {
        return put(url, verificationText, expectedStatusCode, null, paramsNO);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse put(String url, String verificationText,
            int expectedStatusCode, String expectedLocation, NativeObject paramsNO) {
        WebmetricsHttpRequest req = newPut(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        req.addRequestParameters(paramsNO);
        return req.execute();
    }

    /**
     * Delegates with a null verification text, so no status, text or location checks are made.
     */
    @Override
    public biz.teldeno.wpm.api.HttpResponse del(String url) {
        return del(url, (String)null);
    }

    @Override
    public biz.teldeno.wpm.api.HttpResponse del(String url, NativeObject verifyParams) {
        int expectedStatusCode = RhinoUtils.integer(verifyParams, "statusCode", -1);
        String verificationText = RhinoUtils.string(verifyParams, "text", null);
        String expectedLocation = RhinoUtils.string(verifyParams, "location", null);

        WebmetricsHttpRequest req = newDelete(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        return req.execute();
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse del(String url, String verificationText) {
        return del(url, verificationText, -1);
    }
    
    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse del(String url, String verificationText, NativeObject paramsNO) {
        return del(url, verificationText, -1, paramsNO);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse del(String url, String verificationText, int expectedStatusCode, NativeObject paramsNO) {
        return del(url, verificationText, expectedStatusCode, null, paramsNO);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse del(String url, int expectedStatusCode) {
        return del(url, (String)null, expectedStatusCode, null, (NativeObject)null);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse del(String url, String verificationText, int expectedStatusCode) {
        return del(url, verificationText, expectedStatusCode, (String)null);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse del(String url, int expectedStatusCode, String expectedLocation) {
        return del(url, (String)null, expectedStatusCode, expectedLocation);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse del(String url, String verificationText,
            int expectedStatusCode, String expectedLocation) {
        WebmetricsHttpRequest req = newDelete(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);

        return req.execute();
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse del(String url, String verificationText,
            int expectedStatusCode, String expectedLocation, NativeObject paramsNO) {
        WebmetricsHttpRequest req = newDelete(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);

        return req.execute();
    }

    @Override
    public biz.teldeno.wpm.api.HttpResponse options(String url) {
        return options(url, (String)null);
    }

    /**
     * Reads the same three keys as get and builds an OPTIONS request through newOptions.
     */
    @Override
    public biz.teldeno.wpm.api.HttpResponse options(String url, NativeObject verifyParams) {
        int expectedStatusCode = RhinoUtils.integer(verifyParams, "statusCode", -1);
        String verificationText = RhinoUtils.string(verifyParams, "text", null);
        String expectedLocation = RhinoUtils.string(verifyParams, "location", null);

        WebmetricsHttpRequest req = newOptions(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        return req.execute();
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse options(String url, String verificationText) {
        return options(url, verificationText, -1);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse options(String url, String verificationText, int expectedStatusCode) {
        return options(url, verificationText, expectedStatusCode, (String)null);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse options(String url, String verificationText, NativeObject paramsNO) {
        return options(url, verificationText, -1, paramsNO);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse options(String url, String verificationText, int expectedStatusCode, NativeObject paramsNO) {
        return options(url, verificationText, expectedStatusCode, null, paramsNO);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse options(String url, int expectedStatusCode) {
        return options(url, null, expectedStatusCode);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse options(String url, int expectedStatusCode, String expectedLocation) {
        return options(url, null, expectedStatusCode, expectedLocation, null);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse options(String url, String verificationText,
            int expectedStatusCode, String expectedLocation, NativeObject paramsNO) {
        WebmetricsHttpRequest req = newOptions(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        return req.execute();
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse options(String url, String verificationText,
            int expectedStatusCode, String expectedLocation) {
        WebmetricsHttpRequest req = newOptions(url);
        req.setVerificationText(verificationText);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        return req.execute();
    }

    /**
     * Passes -1, so no status check is done.
     */
    @Override
    public biz.teldeno.wpm.api.HttpResponse head(String url) {
        return head(url, -1);
    }

    /**
     * Only statusCode and location are read; a "text" key in the object is ignored.
     */
    @Override
    public biz.teldeno.wpm.api.HttpResponse head(String url, NativeObject verifyParams) {
        int expectedStatusCode = RhinoUtils.integer(verifyParams, "statusCode", -1);
        String expectedLocation = RhinoUtils.string(verifyParams, "location", null);

        WebmetricsHttpRequest req = newHead(url);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        return req.execute();
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse head(String url, int statusCode) {
        return head(url, statusCode, null);
    }

    @Deprecated
    public biz.teldeno.wpm.api.HttpResponse head(String url, int expectedStatusCode, String expectedLocation) {
        WebmetricsHttpRequest req = newHead(url);
        req.setExpectedStatusCode(expectedStatusCode);
        req.setExpectedLocation(expectedLocation);
        return req.execute();
    }

    private URI validateAndCreateUri(String url, String method) {
        try {
            if (!url.contains("://")) {
                url = "http://" + url;
            }

            URI uri = makeUri(url);
            checkAbuseBlackList(uri, method);

            return uri;

        } catch (URISyntaxException e) {
            throw reportBadURI(url, method);
        }

    }

    /**
     * When the host matches the agent's abuse blacklist, records an error object on the step and
     * header log and throws AbuseDetectedException.
     */
    private void checkAbuseBlackList(URI uri, String method) {
        String host = uri.getHost();
        BlackListNode abuseBlacklist = AgentSettings.getAbuseBlacklist();

        // See if the host we are requesting is on the abuse blacklist
        if (abuseBlacklist.match(host)) {
            throw reportAbuseDetected(host, method);
        }
    }

    /**
     * Each factory checks the URL before a request object exists, so a bad or blocked URL fails
     * here rather than inside execute; GET, POST, PUT and DELETE take the capture flag from the
     * global test context.
     */
    @Override
    public WebmetricsHttpRequest newGet(String url) {
        URI uri = validateAndCreateUri(url, "GET");
        return new WebmetricsHttpRequest(new HttpGet(uri), this, -1,
                gtc.shouldCaptureRequestContentsInMemory());
    }

    @Override
    public WebmetricsHttpRequest newPost(String url) {
        URI uri = validateAndCreateUri(url, "POST");
        return new WebmetricsHttpRequest(new HttpPost(uri), this, -1,
                gtc.shouldCaptureRequestContentsInMemory());
    }

    @Override
    public WebmetricsHttpRequest newPut(String url) {
        URI uri = validateAndCreateUri(url, "PUT");
        return new WebmetricsHttpRequest(new HttpPut(uri), this, -1,
                gtc.shouldCaptureRequestContentsInMemory());
    }

    @Override
    public WebmetricsHttpRequest newDelete(String url) {
        URI uri = validateAndCreateUri(url, "DELETE");
        return new WebmetricsHttpRequest(new HttpDelete(uri), this, -1,
                gtc.shouldCaptureRequestContentsInMemory());
    }

    /**
     * OPTIONS, HEAD, PATCH and TRACE take the capture flag from whether a header writer is
     * attached.
     */
    @Override
    public WebmetricsHttpRequest newOptions(String url) {
        URI uri = validateAndCreateUri(url, "OPTIONS");
        return new WebmetricsHttpRequest(new HttpOptions(uri), this, -1,
                headerWriter != null);
    }

    @Override
    public WebmetricsHttpRequest newHead(String url) {
        URI uri = validateAndCreateUri(url, "HEAD");
        return new WebmetricsHttpRequest(new HttpHead(uri), this, -1,
                headerWriter != null);
    }

    @Override
    public WebmetricsHttpRequest newPatch(String url) {
        URI uri = validateAndCreateUri(url, "PATCH");
        return new WebmetricsHttpRequest(new HttpPatch(uri), this, -1,
                headerWriter != null);
    }

    @Override
    public WebmetricsHttpRequest newTrace(String url) {
        URI uri = validateAndCreateUri(url, "TRACE");
        return new WebmetricsHttpRequest(new HttpTrace(uri), this, -1,
                headerWriter != null);
    }

    /**
     * Percent-encodes characters that java.net.URI rejects, and patches the host and port
     * via reflection when URI cannot parse them itself. Reflection failures are ignored.
     */
    private URI makeUri(String url) throws URISyntaxException {
        // Builds the escaped string one character at a time; characters not listed, including
        // non-ASCII ones, are copied unchanged.
        String cleanUrl = "";
        int ilen = url.length();
        for (int i = 0; i < ilen; i++) {
            char c = url.charAt(i);
            switch (c) {
            case ' ':
                cleanUrl += "%20";
                break;
            case '"':
                cleanUrl += "%22";
                break;
            case '{':
                cleanUrl += "%7B";
                break;
            case '}':
                cleanUrl += "%7D";
                break;
            case '>':
                cleanUrl += "%3E";
                break;
            case '<':
                cleanUrl += "%3C";
                break;
            case '\\':
                cleanUrl += "%5C";
                break;
            case '^':
                cleanUrl += "%5E";
                break;
            case '|':
                cleanUrl += "%7C";
                break;
            case '`':
                cleanUrl += "%60";
                break;
            // A literal plus sign is sent as %2B.
            case '+':
                cleanUrl += "%2B";
                break;
            // A percent sign is kept only when two hex digits follow; otherwise it becomes %25.
            // Example: "%2f" is kept, while "50%" becomes "50%25" and "%zz" becomes "%25zz".
            case '%':
                // ilen - i > 2 means at least two characters follow the percent sign.
                if (ilen - i > 2) {
                    char a = url.charAt(i + 1);
                    char b = url.charAt(i + 2);
                    if (!((a >= '0' && (a <= '9' || a >= 'A') && (a <= 'F' || a >= 'a') && a <= 'f')
                            && (b >= '0' && (b <= '9' || b >= 'A')
                            && (b <= 'F' || b >= 'a') && b <= 'f'))) {
                        cleanUrl += "%25";
                    } else {
                        cleanUrl += c;
                    }
                } else {
                    cleanUrl += "%25";
                }
                break;
            default:
                cleanUrl += c;
                break;
            }
        }

        // May still throw URISyntaxException, which validateAndCreateUri turns into
        // BadURIException.
        URI uri = new URI(cleanUrl);

        // java.net.URI reports no host when the authority is not a valid server name, for instance
        // one containing an underscore; the host from RelaxedURIParser, passed through
        // IDN.toASCII, and its port are then written into the URI's private fields. If reflection
        // fails the URI is returned without a host.
        if (uri.getHost() == null) {
            RelaxedURIParser parser = new RelaxedURIParser(cleanUrl);

            try {
                Field hostField = URI.class.getDeclaredField("host");
                hostField.setAccessible(true);
                hostField.set(uri, IDN.toASCII(parser.getHost()));

                Field portField = URI.class.getDeclaredField("port");
                portField.setAccessible(true);
                portField.set(uri, parser.getPort());
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {

            }
        }

        if ((uri.getPort() == 80 && "http".equals(uri.getScheme())) ||
                (uri.getPort() == 443 && "https".equals(uri.getScheme()))) {

            StringBuilder sb = new StringBuilder(uri.getScheme()).append("://");
            if (uri.getRawUserInfo() != null) {
                sb.append(uri.getRawUserInfo()).append("@");
            }

            sb.append(uri.getHost());

            if (uri.getRawPath() != null) {
                sb.append(uri.getRawPath());
            }

            if (uri.getRawQuery() != null) {
                sb.append("?").append(uri.getRawQuery());
            }

            if (uri.getRawFragment() != null) {
                sb.append("#").append(uri.getRawFragment());
            }

            // Private fields are written because URI is immutable; if reflection fails the URI
            // keeps its explicit port.
            try{
                Field portField = URI.class.getDeclaredField("port");
                portField.setAccessible(true);
                portField.set(uri, -1);

                Field stringField = URI.class.getDeclaredField("string");
                stringField.setAccessible(true);
                stringField.set(uri, sb.toString());

            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {

            }

        }

        return uri;
    }

    /**
     * Records a request that failed before any network activity as a zero-length object on the
     * active step and, when a header log exists, as an error entry; holding the writer's lock
     * keeps entries of concurrent requests from interleaving.
     */
    private void logBadUri(final String url, final String method, final int status, final String message) {
        if (activeStep != null) {
            TransactionStepObjectImpl obj = new TransactionStepObjectImpl(url, status, method);
            obj.setStart(new Date());
            obj.setEnd(obj.getStart());
            obj.setErrorMessage(message);
            activeStep.addObject(obj);
        }

        if (headerWriter != null) {
            headerWriter.lock();
            try {
                headerWriter.append(url).append("\n");
                headerWriter.append("Error: " + message + "\n");
                headerWriter.append("----------------------------------------------------------\n");

            } catch (IOException e) {
                LOG.warn("Problem writing out headers", e);

            } finally {
                headerWriter.unlock();
            }
        }
    }

    /**
     * Returned rather than thrown, so the caller's throw ends the branch for the compiler.
     */
    private RuntimeException reportBadURI(String url, String method) {
        logBadUri(url, method, WPMStatusCodes.BAD_URI, WPMStatusCodes.get(WPMStatusCodes.BAD_URI));
        return new BadURIException("Bad URI requested: " + url);
    }

    private RuntimeException reportAbuseDetected(String url, String method) {
        logBadUri(url, method, WPMStatusCodes.ABUSE_DETECTED, WPMStatusCodes.get(WPMStatusCodes.ABUSE_DETECTED));
        return new AbuseDetectedException("Abuse Detected: " + url);
    }

    /**
     * Checks each in-flight request against requestTimeout while holding the set's lock, so
     * requests cannot be added or removed mid-scan.
     */
    public void checkTimeout() {
        synchronized (activeRequests) {
            for (ActiveRequest activeRequest : activeRequests) {
                activeRequest.checkTimeout();
            }
        }
    }

    /**
     * Entry point for one request: it is counted for monitoring units even when refused, rejected
     * while requests are stopped, and requestLock is held for the whole call, redirects included.
     */
    public WebmetricsHttpResponse execute(WebmetricsHttpRequest req, boolean proxyRequest) {

        incrementMonitoringUnitCounterRequests();

        if (!allowNewRequests.get()) {
            throw new StoppedExecutionException("No more requests allowed");
        }

        try {
            // countDown is in finally, so the count drops back even when execute throws, and
            // waitShutdownLock can see all calls leave.
            requestLock.countUp();
            return execute(req, 1, proxyRequest);
        } finally {
            requestLock.countDown();
        }
    }

    public WebmetricsHttpResponse execute(WebmetricsHttpRequest req) {
        return execute(req, false);
    }

    /**
     * Runs one hop: rewrite, mock checks, send, copy the body, record timings and headers,
     * validate, then either recurse for a redirect or build the response. depth is 1 for the first
     * hop and grows by one per redirect followed.
     */
    private WebmetricsHttpResponse execute(WebmetricsHttpRequest req, int depth, boolean isProxyRequest) {
        long startTime = System.currentTimeMillis();
        
        if (LOG_TIMINGS) {
            LOG.info ("execute(" + depth + ") BEGIN req = " + req.getMethod().getURI());
        }
        
        if (depth >= MAX_REDIRECT) {
            throw new IllegalStateException("Max number of redirects (" + MAX_REDIRECT + ") reached");
        }

        RequestCallback callback = req.getRequestCallback();

        HttpRequestBase requestOrig = req.getMethod();
        String verificationText = req.getVerificationText();
        String url = requestOrig.getURI().toString();

        boolean rewrote = false;
        String newUrl = url;
        for (RewriteRule rule : rewriteRules) {
            Matcher matcher = rule.match.pattern().matcher(newUrl);
            newUrl = matcher.replaceAll(rule.replace);
            rewrote = true;
        }
        if (rewrote) {
            try {
                requestOrig.setURI(new URI(newUrl));
                url = newUrl;
            } catch (URISyntaxException e) {
                LOG.warn("Could not rewrite url to %s", newUrl);
            }
        }

        int mockResponseCode = blackListMockCode(url);
        boolean isSPOF = false;
        if (-1 == mockResponseCode) {
            mockResponseCode = whitelistMockCode(url);
            if (-1 == mockResponseCode) {
                isSPOF = spofEntries != null && spofEntries.isPresent(url);
            }
        }

        // Default charset, kept when the response's Content-Type has no charset parameter.
        String charSet = "UTF-8";

        byte[] responseBytes = null;

        InputStream origIS = null;
        InputStream is = null;
        InputStream decompressedIS = null;

        // Starts at the same code handleException uses for a stopped script; every branch below
        // replaces it.
        int statusCode = 904;
        String reasonPhrase = null;

        BytesReceived bytes = new BytesReceived();
        
        // The body goes to the caller's stream when one is set, otherwise into a buffer capped at
        // 1,048,576 bytes whose contents later become responseBytes.
        OutputStream outputStream = req.getOutputStream();
        if (null == outputStream) {
            outputStream = new CappedByteArrayOutputStream(1048576);
        }

        // Make sure there's no existing requestInfo available for this thread,
        // since we're about to start a new request
        RequestInfo.clear(url);

        // Added to the step at once with a sentinel status, so the step lists requests in start
        // order; the finally block fills in the real status and timings.
        TransactionStepObjectImpl obj = new TransactionStepObjectImpl(url, WPMStatusCodes.SENTINEL, requestOrig.getMethod());
        // Read once, so a setActiveStep or setActiveTransaction call while this request runs does
        // not change where its bytes are counted.
        TransactionStepImpl currentStep = activeStep;
        TransactionImpl currentTransaction = activeTransaction;
        if (currentStep != null) {
            currentStep.addObject(obj);
        }

        String errorMessage = null;

        HttpResponse response = null;

        HttpClientContext ctx = new HttpClientContext();
        ctx.setRequestConfig(httpClientConfig.build()); // HttpClientConfig is per-request
        // Proxy requests use the blank store, script requests the shared basic store.
        if (isProxyRequest) {
            ctx.setCookieStore(blankCookieStore);
        } else {
            ctx.setCookieStore(basicCookieStore);
        }

        // Decided from the outgoing headers before sending; it keeps the streams open in
        // copyWithStats and starts the tunnel after the response.
        boolean isWebSocket = isWebSocketUpgrade(requestOrig);

        // Registered before sending, so checkTimeout and abort can reach this request and, through
        // its context, its connection.
        ActiveRequest activeRequest = new ActiveRequest(requestOrig, ctx, obj.getStart());
        synchronized (activeRequests) {
            activeRequests.add(activeRequest);
        }

        setLastNetworkActivity(new Date());

        // The chosen scheme is put into the context for PreemptiveAuth, which sets it on the
        // target auth state before any challenge arrives.
        if (authType == AuthType.NTLM) {
            ctx.setAttribute("preemptive-auth", new NTLMScheme(new JCIFSEngine()));
        } else if (authType == AuthType.BASIC) {
            ctx.setAttribute("preemptive-auth", new BasicScheme());
        }

        // Default User-Agent when the request has none
        if (requestOrig.getHeaders(HTTP.USER_AGENT).length == 0) {
            requestOrig.addHeader(HTTP.USER_AGENT, "WPM HttpClient/1.0");
        }

        HttpEntity entity = null;
        try {
            // Mocked requests never touch the network: the mock code becomes the status and the
            // callback only sees a text/plain Content-Type header.
            if (mockResponseCode != -1) {
                statusCode = mockResponseCode;
                callMockResponseCallback(callback);

            } else if (isSPOF) {

                // Just create a long sleep for 30 minutes
                Thread.sleep(30 * 60 * 1000);
                // After the 30-minute sleep a SocketTimeoutException makes handleException report
                // 909, as for a server that never answers; an abort or interrupt during the sleep
                // also ends up in handleException.
                throw new SocketTimeoutException();

            } else {

                // The body is only attached on the real network path, after the mock checks.
                req.addBodyToRequest();

                response = doActualRequest(requestOrig, response, ctx);

                statusCode = response.getStatusLine().getStatusCode();
                reasonPhrase = (response.getStatusLine() != null) ?
                        response.getStatusLine().getReasonPhrase() : "";

                obj.setStatusCode(statusCode);
                obj.setReasonPhrase(reasonPhrase);

                // The callback gets the status line and headers before the body is copied into its
                // output stream.
                if (callback != null) {
                    callback.handleStatusLine(response.getStatusLine());
                }

                if (callback != null) {
                    callback.handleHeaders(response.getAllHeaders());
                }

                entity = response.getEntity();

                if (entity != null) {
                    is = origIS = entity.getContent();
                }

                if (is != null) {

                    // With decompress on, gzip and deflate bodies are unwrapped, so the output and
                    // responseBytes hold plain content and the bytes counted are decompressed
                    // bytes; prepareForBrowser turns it off so encoded bytes pass through.
                    if (decompress) {
                        Header contentEncodingHeader = response.getFirstHeader("Content-Encoding");
                        if (contentEncodingHeader != null) {
                            if ("gzip".equalsIgnoreCase(contentEncodingHeader.getValue())) {
                                is = decompressedIS = new GZIPInputStream(is);
                            } else if ("deflate".equalsIgnoreCase(contentEncodingHeader.getValue())) {
                                is = decompressedIS = new DeflateInputStream(is);
                            }
                        }
                    }

                    // For a WebSocket the streams stay open, since the tunnel goes on using the
                    // same connection.
                    copyWithStats(is, outputStream, bytes, url, isWebSocket);
                    
                }
            }
        } catch (Exception e) {
            // Every failure, the point-of-failure timeout included, becomes a status code and
            // message instead of propagating.
            RequestError error = handleException(e, url, callback);
            statusCode = error.statusCode;
            reasonPhrase = error.reasonPhrase;
            errorMessage = error.errorMessage;
        } finally {
            // Runs on success and failure alike: byte count, timings and status go onto the step
            // object, the request leaves the active set and every stream is released.
            setLastNetworkActivity(new Date());

            obj.addBytes(bytes.value());
            populateObjectInfo(obj, url, statusCode, reasonPhrase, errorMessage);

            // Marked for whitelist mocks too, since both lists set mockResponseCode.
            if (mockResponseCode != -1) {
                obj.setBlacklisted(true);
            }

            // Clean up when we are done with this request...
            synchronized (activeRequests) {
                activeRequests.remove(activeRequest);
            }

            // Consuming the entity lets the connection return to the pool; the streams are closed
            // quietly because some may be null or already closed.
            EntityUtils.consumeQuietly(entity);
            IOUtils.closeQuietly(decompressedIS);
            IOUtils.closeQuietly(origIS);
            IOUtils.closeQuietly(is);
        }

        if (currentStep != null) {
            currentStep.addBytes(bytes.value());
        }
        if (currentTransaction != null) {
            currentTransaction.addBytes(bytes.value());
        }

        // The context holds the request and response actually sent and received, with headers
        // added by interceptors; the originals stand in when nothing was sent.
        HttpRequest finalRequest = ctx.getRequest();

        if (finalRequest == null) {
            finalRequest = requestOrig;
        }

        HttpResponse finalResponse = ctx.getResponse();
        if (finalResponse == null) {
            finalResponse = response;
        }

        // The header log gets the request as sent and the original response object.
        writeHeaders(callback, requestOrig, obj, finalRequest, response);
        
        if (gtc.shouldCaptureHeadersInMemory()) {
            obj.setRequestHeaders(transmognifyHeaders(finalRequest.getAllHeaders()));
            if (finalResponse != null) {
                obj.setResponseHeaders(transmognifyHeaders(finalResponse.getAllHeaders()));
            }
        }

        // Parameters attached to the request object are merged into any post parameters already on
        // the step object; repeated names collect more values.
        List<NameValuePair> nvpairlist = req.getRequestParameter();
        Map<String, String[]> params = obj.getPostParams();
        if (params == null) {
            params = new HashMap<String, String[]>();
            obj.setPostParams(params);
        }
        populatePostParams(nvpairlist, params);

        //set request raw body
        if(gtc.shouldCaptureFullContentInMemory() &&
                requestOrig instanceof HttpEntityEnclosingRequestBase && req.getCopy() != null) {
            HttpEntityEnclosingRequestBase enclosingReq = (HttpEntityEnclosingRequestBase)requestOrig;
            entity = enclosingReq.getEntity();
            try {
                String content = req.getCopy().toString("UTF-8");

                // Parse URL-encoded bodies as parameters, whatever the request method
                if ((requestedURLEncodedContent(requestOrig) ||
                        (entity != null && URLEncodedUtils.isEncoded(entity))) &&
                        content != null && content.length() > 0) {
                    List<NameValuePair> result = new ArrayList<NameValuePair>();
                    URLEncodedUtils.parse(result, new Scanner(content), null);
                    populatePostParams(result, params);
                }

                // Example: a 70,000-character body is stored as its first 65,000 characters.
                if (content.length() > MAX_POST_BODY_LEN_TO_RECORD) {
                    obj.setPostBody(content.substring(0, MAX_POST_BODY_LEN_TO_RECORD));
                } else {
                    obj.setPostBody(content);
                }
            } catch (Exception e) {
                LOG.info("Unexpected problem when parsing input copy", e);
            }

            // Releases the request entity fetched again above.
            EntityUtils.consumeQuietly(entity);
        }

        // A stop requested during the request is raised only after the step object is complete, so
        // the step still records this request.
        if (isStopped()) {
            throw new StoppedExecutionException("Stop requested");
        }

        String contentType = null;

        // Content type, charset and responseBytes are set only when the output is a byte buffer; a
        // caller's own stream leaves them null and UTF-8. Example: "text/html; charset=ISO-8859-1"
        // stores the full header value and sets charSet to ISO-8859-1.
        if (response != null && outputStream instanceof ByteArrayOutputStream) {
            Header contentTypeHdr = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
            HeaderElement[] headerElements = (contentTypeHdr != null) ? contentTypeHdr.getElements() : null;
            if ((headerElements != null) && (headerElements.length > 0)) {
                contentType = contentTypeHdr.getValue();
                NameValuePair nvp = contentTypeHdr.getElements()[0].getParameterByName("charset");
                if (nvp != null) {
                    charSet = nvp.getValue();
                }
            }
            responseBytes = ((ByteArrayOutputStream)outputStream).toByteArray();

        }

        // Handle redirects
        boolean isRedirect = HttpClientUtils.isRedirect(response);
        // A missing Location header is an error only when redirects are followed; otherwise the
        // redirect comes back with redirectUrl null.
        String redirectUrl = null;
        if (isRedirect) {
            redirectUrl = HttpClientUtils.getRedirectLocation(response);
            if (redirectUrl == null && followRedirects) {
                throw new RuntimeException("Invalid redirect - missing location header");
            }
        }

        int expectedStatusCode = req.getExpectedStatusCode();
        // Skipped for mocked responses and when the expected code is -1; refused while redirects
        // are followed, because the check runs on every hop of the chain.
        if (mockResponseCode == -1 && expectedStatusCode > -1) {
            if (followRedirects) {
                throw new RuntimeException("Response validation cannot be used while following redirects");
            }
            if (expectedStatusCode != statusCode) {
                if (isRedirect) {
                    throw new RuntimeException("Expected status code of " + expectedStatusCode + " but saw " + statusCode
                                + " redirecting to: " + redirectUrl);
                } else {
                    throw new RuntimeException("Expected status code of " + expectedStatusCode + " but saw " + statusCode);
                }
            }
        }

        if (isRedirect && req.getExpectedLocation() != null) {
            if (followRedirects) {
                throw new RuntimeException("Response validation cannot be used while following redirects");
            }
            if (redirectUrl == null || redirectUrl.compareTo(req.getExpectedLocation()) != 0) {
                throw new RuntimeException(String.format("Expected a redirect to %s but saw %s", req.getExpectedLocation(), redirectUrl));
            }
        }

        // Relative Location values are resolved against the current URI; a value URI rejects is
        // tried again through RelaxedURIParser, and if both fail nothing is followed and this
        // response is returned.
        if (isRedirect) {
            URI newUri = null;
            try {
                URI redirectUri = new URI(redirectUrl);
                newUri = requestOrig.getURI().resolve(redirectUri);
                obj.setRedirectUrl(newUri.toString());
            } catch (URISyntaxException e) {
                LOG.warn("Could not parse URL (1)", e);
                RelaxedURIParser rUri = new RelaxedURIParser(redirectUrl);
                try {
                    URI redirectUri = rUri.getURI();
                    newUri = requestOrig.getURI().resolve(redirectUri);
                    obj.setRedirectUrl(newUri.toString());
                } catch (URISyntaxException e1) {
                    LOG.warn("Could not parse URL (2)", e1);
                }
            }
            // The same request object is reused, so its callback and other settings carry over;
            // only a POST is swapped for a new GET, which starts without the POST's headers.
            if (followRedirects && newUri != null) {
                requestOrig.setURI(newUri);
                // Follow a redirected POST with a GET
                if (req.getMethod() instanceof HttpPost) {
                    req.setMethod(new HttpGet(newUri));
                }
                depth++;
                // The last hop's response is returned; each hop adds its own object to the step.
                return execute(req, depth, isProxyRequest);
            }
        }

        // Blocks until either side closes the tunnel; the response object is built afterwards.
        if (isWebSocket) {
            tunnelWebSocketTraffic(req);
        }

        WebmetricsHttpResponse resp = new WebmetricsHttpResponse(requestOrig,
                response, obj, verificationText, errorMessage,
                decompress, responseBytes, contentType, charSet);
        // The content check runs only when a verification text was given.
        if (verificationText != null) {
            resp.checkContentMatched(null);
        }
        
        if (LOG_TIMINGS) {
            long endTime = System.currentTimeMillis();
            LogUtil.logTimings("execute(" + depth + ") req = " + req.getMethod().getURI(), startTime, endTime);
        }

        return resp;
    }

    /**
     * True only if Upgrade equals "websocket" ignoring case and Connection, split on a comma
     * followed by whitespace, has an "upgrade" token. Example: "Connection: keep-alive, Upgrade"
     * matches.
     */
    private boolean isWebSocketUpgrade(HttpRequest request) {
        final String UPGRADE_HEADER = "Upgrade";
        final String WESOCKET  = "websocket";
        Header upgradeHeader = request.getFirstHeader(UPGRADE_HEADER);
        if (upgradeHeader == null) {
            return false;
        }

        if (!upgradeHeader.getValue().equalsIgnoreCase(WESOCKET)) {
            return false;
        }

        final String CONNECTION_HEADER = "Connection";
        final String UPGRADE           = "upgrade";
        Header connectionHeader = request.getFirstHeader(CONNECTION_HEADER);
        if (connectionHeader == null) {
            return false;
        }

        String connectionValue = connectionHeader.getValue();
        if (connectionValue == null) {
            return false;
        }

        String[] connectionValues = connectionValue.split(",\\s+");
        for (String value : connectionValues) {
            if (value.equalsIgnoreCase(UPGRADE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from the executor on the request thread, so tunnelWebSocketTraffic reads the
     * thread-local back within the same execute call.
     */
    private void setUpgradeConnectionSocket(Socket socket) {
        upgradeConnectionSocket.set(socket);
        try {
            socket.setSoTimeout(0); // A WebSocket should not timeout
        } catch (IOException e) {
            LOG.info("Error resetting the socket timeouts", e);
        }
    }

    /**
     * Tunnel the data from the browser to the websocket server and the data from the server
     * back to the browser, until either side closes the connection.
     */
    @SuppressWarnings("resource")
    private void tunnelWebSocketTraffic(WebmetricsHttpRequest request) {
        // Taken and cleared at once, so a later request on this thread cannot pick up this socket.
        Socket webSocket = upgradeConnectionSocket.get();
        upgradeConnectionSocket.set(null);
        if (webSocket == null) {
            LOG.severe("No websocket available on this thread!");
            return;
        }
        
        try {
            // Listed while tunnelling so abortActiveRequests0 can close it and end both copy
            // loops.
            synchronized(webSockets) {
                webSockets.add(webSocket);
            }
            tunnelWebSocketTraffic0(request, webSocket);
        } finally {
            synchronized(webSockets) {
                webSockets.remove(webSocket);
            }
        }
    }

    /**
     * See {@link WebmetricsHttpClient#tunnelWebSocketTraffic(WebmetricsHttpRequest)}
     */
    private void tunnelWebSocketTraffic0(WebmetricsHttpRequest request, final Socket webSocket) {
        
        LOG.info("Tunneling websocket " + request.getUrl());

        // Unwraps the proxy's input layers down to the raw stream below the line reader.
        InputStream getFromBrowser = request.getRequestInputStream();
        if (getFromBrowser instanceof HttpInputStream) {
            HttpInputStream httpInputStream = (HttpInputStream)getFromBrowser;
            InputStream inputStream2 = httpInputStream.getInputStream();
            if (inputStream2 instanceof LineInput) {
                LineInput lineInput = (LineInput)inputStream2;
                // Remove the byte limit on the line input
                lineInput.setByteLimit(-1);
                getFromBrowser = lineInput.getInputStream();
            }
        }
        
        // Unwraps past the buffered layer so each flush below goes straight to the browser
        // connection.
        OutputStream sendToBrowser = request.getOutputStream();
        if (sendToBrowser instanceof HttpOutputStream) {
            HttpOutputStream httpOutputStream = (HttpOutputStream)sendToBrowser;
            OutputStream outputStream2 = httpOutputStream.getOutputStream();
            if (outputStream2 instanceof BufferedOutputStream) {
                BufferedOutputStream bufferedOutputStream = (BufferedOutputStream) outputStream2;
                sendToBrowser = bufferedOutputStream.getOutputStream();
            } else {
                sendToBrowser = outputStream2;
            }
        }

        // Commit the upgrade response to the browser
        try {
            // The upgrade response has to reach the browser before frames start to flow.
            request.getRequestCallback().earlyCommit();
        } catch (IOException e) {
            LOG.info("Error writing upgrade response to browser", e);
        }
        
        // Set timeout to infinite
        try {
            request.getRequestCallback().setSocketTimeout(0);
            webSocket.setSoTimeout(0);
        } catch (IOException e) {
            LOG.info("Error resetting the socket timeouts", e);
        }
        
        // Two copy loops: a helper thread moves browser bytes to the server while this thread
        // moves server bytes to the browser.
        final InputStream finalBrowserInput = getFromBrowser;

        // Thread that reads data from browser and writes it to the server
        Thread threadRead = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65536];
                try {
                    OutputStream outputStream = webSocket.getOutputStream();
                    while (true) {
                        // The loop ends at end of stream or on an IOException, which is also what
                        // happens when the other loop closes the browser input.
                        int bytesRead = finalBrowserInput.read(buffer);
                        if (bytesRead == -1) {
                            break;
                        }
                        outputStream.write(buffer, 0, bytesRead);
                        setLastNetworkActivity(new Date());
                        if (bytesRead <= 0) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    LOG.info("Websocket closed: %s", e.getMessage());
                } finally {
                    try {
                        finalBrowserInput.close();
                    } catch (Throwable ignorable) {}
                }
            }
        });

        // Handle all data from the websocket server
        try {
            InputStream stream = webSocket.getInputStream();
            
            // Started only once the server stream has been obtained, so a failure there leaves no
            // helper thread running.
            threadRead.start();

            byte[] buffer = new byte[65536];
            while (true) {
                int bytesRead = stream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                sendToBrowser.write(buffer, 0, bytesRead);
                // Flushed after every chunk so server frames reach the browser without waiting in
                // a buffer.
                sendToBrowser.flush();
                setLastNetworkActivity(new Date());
                if (bytesRead <= 0) {
                    break;
                }
            }
            
            // Closing the browser input ends the helper's blocking read, so join can return.
            try {
                finalBrowserInput.close();
            } catch (Throwable ignorable) {}
            threadRead.join();

        } catch (IOException e) {
            LOG.info("Websocket server connection closed: %s", e.getMessage());
        } catch (Throwable e) {
            LOG.severe("Error reading websocket server input", e);
        } finally {
            // Both ends are closed whatever happened, which also ends the helper thread if it is
            // still blocked.
            try {
                sendToBrowser.close();
            } catch (Throwable ignorable) {}
            try {
                webSocket.close();
            } catch (Throwable ignorable) {}
        }
    }

    /**
     * Appends one block per request to the header log: URL, any error, a timing summary, the
     * request line and headers, a cloned request body, then the status line and the response
     * headers the callback allows. The writer lock keeps blocks of concurrent requests apart.
     */
    private void writeHeaders(RequestCallback callback, HttpRequestBase origRequest,
            TransactionStepObjectImpl obj, HttpRequest request,
            HttpResponse response) {
        if (headerWriter != null) {
            headerWriter.lock();
            try {
                headerWriter.append(obj.getUrl()).append("\n");

                if (obj.getErrorMessage() != null) {
                    headerWriter.append("Error: ").append(obj.getErrorMessage()).append("\n");
                }
                headerWriter.append("Response time: ").append(obj.getTimeActive()).append(" ms (TTFB ").
                    append(obj.getTimeToFirstByte()).append(" ms)\n");

                if (obj.getResolvedIpAddress() != null) {
                    headerWriter.append("DNS: ").append(obj.getResolvedIpAddress()).
                            append(" (").append(obj.getDnsLookupTime()).append(" ms)\n");
                }
                headerWriter.append("Connect: ").append(obj.getConnectTime()).append(" ms\n");

                if (obj.getUrl().startsWith("https://")) {
                    headerWriter.append("SSL: ").append(obj.getSslHandshakeTime()).append(" ms\n");
                }

                // Send and receive lines appear only for values above zero.
                if (obj.getSendTime() > 0) {
                    headerWriter.append("Send: ").append(obj.getSendTime()).append(" ms\n");
                }
                if (obj.getReceiveTime() > 0) {
                    headerWriter.append("Receive: ").append(obj.getReceiveTime()).append(" ms\n");
                }
                headerWriter.append("\n");

                // The request line is rebuilt from the step object and always labelled HTTP/1.1.
                headerWriter.append(obj.getMethod()).append(" ").
                    append(obj.getPath());

                if (obj.getQueryString() != null) {
                    headerWriter.append("?").append(obj.getQueryString());
                }
                headerWriter.append(" HTTP/1.1\n");

                if (request != null) {
                    for (Header header : request.getAllHeaders()) {
                        headerWriter.append(header.getName()).append(": ").
                            append(header.getValue()).append("\n");
                    }
                }
                headerWriter.append("\n");

                if (origRequest instanceof HttpEntityEnclosingRequestBase) {

                    HttpEntity e = ((HttpEntityEnclosingRequestBase)origRequest).getEntity();
                    if (e != null) {
                        try {
                            InputStream content = e.getContent();
                            // Only bodies wrapped as ClonedInputStream are logged, using the copy
                            // collected while sending, decoded with the platform default charset.
                            if (content != null && content instanceof ClonedInputStream) {
                                byte[] output = ((ClonedInputStream)content).getOutput().toByteArray();
                                headerWriter.append(new String(output)).append("\n");
                                headerWriter.append("\n");
                            }
                        } catch (Exception ignore) {
                            // ignore
                        }
                    }

                    EntityUtils.consumeQuietly(e); // Just in case the body wasn't completely read above
                }

                if (response != null) {
                    headerWriter.append(response.getStatusLine().toString()).append("\n");
                    for (Header header : response.getAllHeaders()) {
                        // With a callback, reportHeader decides which response headers reach the
                        // log; without one every header is written.
                        if (callback == null
                                || callback.reportHeader(header)) {
                            headerWriter.append(header.getName()).append(": ").append(header.getValue())
                                    .append("\n");
                        }
                    }
                }

                headerWriter.append("----------------------------------------------------------\n");

            } catch (IOException e1) {
            } finally {
                headerWriter.unlock();
            }
        }
    }

    /**
     * Copies timings from RequestInfo onto the step object; a phase that never happened, such as
     * DNS for a mocked request, leaves the object's value as it was.
     */
    private void populateObjectInfo(TransactionStepObjectImpl obj,
            String url, int statusCode, String reasonPhrase,
            String errorMessage) {

        // See if we can find timings of the request
        RequestInfo request = RequestInfo.get();
        request.finish(); // Make sure 'end' has been set

        obj.setStart(request.getStart());
        obj.setEnd(request.getEnd());
        if (request.getBlocked() != null) {
            obj.setBlockedTime(request.getBlocked());
        }
        if (request.getDns() != null) {
            obj.setDnsLookupTime(request.getDns());
        }
        obj.setResolvedIpAddress(request.getResolvedAddress());
        if (request.getConnect() != null) {
            obj.setConnectTime(request.getConnect());
        }
        if (request.getSsl() != null) {
            obj.setSslHandshakeTime(request.getSsl());
        }
        if (request.getWait() != null) {
            obj.setTimeToFirstByte(request.getWait());
        }
        if (RequestInfo.get().getSend() != null) {
            obj.setSendTime(request.getSend());
        }
        if (request.getReceive() != null) {
            obj.setReceiveTime(request.getReceive());
        } else {
            LOG.warn("No receive time for %s", url);
        }

        // Total time is always set; a missing receive time is only logged.
        obj.setTimeActive(request.getTotalTime());

        obj.setErrorMessage(errorMessage);
        obj.setStatusCode(statusCode);
        obj.setReasonPhrase(reasonPhrase);

    }

    /**
     * Maps an exception to an agent status code and message, tested in an order that puts
     * subclasses before their parents. Example: a SocketTimeoutException, also an IOException,
     * becomes 909 and never reaches the generic IOException branch. A stopped client reports 904
     * whatever the exception.
     */
    private RequestError handleException(Exception e, String url, RequestCallback callback) {
        RequestError status = new RequestError();
        if (isStopped()) {
            status.setStatus(904, "Script finished");
            return status;
        }

        boolean bHandled;

        if (e instanceof UnknownHostException) {
            LOG.warn("UNKNOWN_HOST %s: %s", e, e.toString(), url);
            status.setStatus(901, String.format("Unknown host: %s", e.getMessage()));
            bHandled = true;

        } else if (e instanceof SocketTimeoutException) {
            LOG.warn("SOCKET_TIMEOUT(1) %s: %s", e, e.getMessage(), url);
            status.setStatus(909, e.getMessage());
            bHandled = true;

        } else if (e instanceof ConnectTimeoutException) {
            LOG.warn("CONNECTION_TIMEOUT(1) %s: %s", e, e.toString(), url);
            status.setStatus(902, e.toString());
            bHandled = true;

        } else if (e instanceof NoHttpResponseException) {
            LOG.warn("SOCKET_CLOSED(1) %s: %s", e, e.toString(), url);
            status.setStatus(906, e.getMessage());
            bHandled = true;

        } else if (e instanceof ConnectException) {
            // Refused connections are told apart from other connect failures only by the message
            // text.
            if (e.getMessage().contains("Connection refused")) {
                LOG.warn("CONNECTION_REFUSED(2) %s: %s", e, e.toString(), url);
                status.setStatus(903, "Connection refused");
            } else {
                LOG.warn("CONNECTION_TIMEOUT(2) %s: %s", e, e.toString(), url);
                status.setStatus(902, e.getMessage());
            }
            bHandled = true;

        } else if (e instanceof ServerReadException) {
            // ServerReadException wraps the IOException thrown while reading the body, so the
            // cause is the real error; message text separates resets from other closes.
            Throwable t = e.getCause();
            if (t instanceof SocketTimeoutException) {
                LOG.warn("SOCKET_TIMEOUT(2) %s: %s", e, t.toString(), url);
                status.setStatus(909,
                        String.format("%s while reading content", t.getMessage()));
            } else if (t.getMessage().startsWith("Connection reset")) {
                LOG.warn("SOCKET_RESET(1) %s: %s", e, t.toString(), url);
                status.setStatus(908,
                    "Socket reset while reading content");
            } else {
                LOG.warn("SOCKET_CLOSED(2) %s: %s", e, t.toString(), url);
                status.setStatus(906,
                        String.format("%s while reading content",  t.getMessage()));
            }
            bHandled = true;

        } else if (e instanceof ClientProtocolException) {
            // A protocol error with a cause is an invalid response (907); without a cause it is
            // reported as a bad URI (911).
            Throwable cause = e.getCause();
            if (cause != null) {
                LOG.warn("INVALID_HTTP_RESPONSE %s: %s", e, cause.toString(), url);
                status.setStatus(907, cause.getMessage());
                bHandled = true;

            } else {
                LOG.warn("BAD_URI %s: %s", e, e.toString(), url);
                status.setStatus(911, e.getMessage());
                bHandled = true;
            }

        } else if (e instanceof ShutdownException) {
            status.setStatus(904, "Script finished");
            bHandled = true;

        } else if (e instanceof BindException) {
            String details = e.toString();
            if (details.contains("Cannot assign requested address: connect")) {
                LOG.warn("NO_ROUTE_TO_HOST %s: %s", e, details, url);
                status.setStatus(912, details);
                bHandled = true;
            } else {
                bHandled = false;
            }

        } else if (e instanceof SocketException) {
            if (e.getMessage().contains("Software caused connection abort")) {
                LOG.warn("SOCKET_TIMEOUT(3): %s: %s", e, e.toString(), url);
                status.setStatus(909, "Server not responding");
                bHandled = true;

            } else if (e.getMessage().contains("Connection reset")) {
                LOG.warn("SOCKET_RESET(2): %s: %s", e, e.toString(), url);
                status.setStatus(908, "Socket reset");
                bHandled = true;

            } else if (e.getMessage().contains("Network is unreachable: ")) {
                LOG.warn("NETWORK_UNREACHABLE: %s: %s", e, e.toString(), url);
                status.setStatus(914, "Network unreachable");
                bHandled = true;

            } else {
                bHandled = false;
            }

        } else if (e instanceof SSLException) {
            LOG.warn("SSL_HANDSHAKE_FAILURE: %s: %s", e, e.toString(), url);
            // A message naming unrecognized_name gets advice to turn SNI off through
            // setEnableSNI(false).
            if (e.getMessage().contains("unrecognized_name")) {
                status.setStatus(
                        910, "server name mismatch, either fix server name or disable SNI in the script: c.enableSNI(false)");
            } else {
                status.setStatus(910, e.getMessage());
            }
            bHandled = true;

        } else if (e instanceof IOException) {
            String details = e.toString();
            if (details.contains("Premature EOF")) {
                LOG.warn("CLIENT_CLOSED(1) %s: %s", e, e.toString(), url);
                status.setStatus(905, "Browser closed connection");
                bHandled = true;
            } else {
                bHandled = false;
            }
        } else if (e instanceof IllegalStateException) {
            String details = e.toString();
            if (details.contains("Header too large")) {
                LOG.warn("HEADERS_TOO_LARGE %s: %s", e, e.toString(), url);
                status.setStatus(913, e.toString());
                bHandled = true;
            } else {
                bHandled = false;
            }

        } else if (e instanceof IllegalArgumentException) {
            if (e.getMessage().startsWith("Host name may not be null")) {
                LOG.warn("UNKNOWN_HOST %s: %s", e, e.toString(), url);
                status.setStatus(901, e.toString());
                bHandled = true;

            } else {
                bHandled = false;
            }

        } else {
            bHandled = false;
        }

        // Anything not recognised becomes 998 with the exception text and is logged as severe.
        if (!bHandled) {
            status.setStatus(998, e.toString());
            LOG.severe("UNEXPECTED_ERROR: %s when requesting %s", e, status.errorMessage, url);
        }

        // 905 means the browser closed its side, so nothing is reported back through the callback.
        if (callback != null && status.statusCode != 905) {
            callback.reportError(status);
        }
        return status;
    }

    /**
     * The field is read once into a local, so a concurrent shutdown, which nulls it, yields either
     * ShutdownException or the client already held.
     */
    private HttpResponse doActualRequest(HttpRequestBase requestBase, HttpResponse response, HttpContext ctx) throws ShutdownException, IOException {
        CloseableHttpClient httpClient = this.httpClient;
        if (httpClient == null) {
            throw new ShutdownException();
        }
        response = httpClient.execute(requestBase, ctx);
        return response;
    }

    /**
     * Mocked requests pass only a text/plain Content-Type header to the callback; no status line
     * is given.
     */
    private void callMockResponseCallback(RequestCallback callback) {
        if (callback == null) {
            return;
        }
        callback.handleHeaders(new Header[] {
                new Header() {

                    @Override
                    public String getName() {
                        return "Content-Type";
                    }

                    @Override
                    public String getValue() {
                        return "text/plain";
                    }

                    @Override
                    public HeaderElement[] getElements() throws ParseException {
                        return new HeaderElement[0];
                    }
                }
        });
    }

    /**
     * True when the first element of the request's Content-Type is
     * application/x-www-form-urlencoded, ignoring case and any parameters such as charset.
     */
    private boolean requestedURLEncodedContent(HttpRequestBase method) {

        Header header = method.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        if (header == null) {
            return false;
        }

        HeaderElement[] elems = header.getElements();
        if (elems == null) {
            return false;
        }

        if (elems.length <= 0) {
            return false;
        }

        String contentType = elems[0].getName();
        if (contentType == null) {
            return false;
        }
        return contentType.equalsIgnoreCase(URLEncodedUtils.CONTENT_TYPE);
    }

    /**
     * Groups headers by exact name into arrays in arrival order. Example: two Set-Cookie headers
     * give one key with two values; names that differ only in case stay separate keys.
     */
    private HashMap<String, String[]> transmognifyHeaders(Header[] headers) {
        HashMap<String, String[]> transmogHeaders = new HashMap<String, String[]>();

        for (Header header : headers) {
            String[] values = transmogHeaders.get(header.getName());
            String value = header.getValue();
            if (values == null) {
                values = new String[] {
                    value
                };
                transmogHeaders.put(header.getName(), values);

            } else {
                String[] oldValues = values;
                values = new String[oldValues.length + 1];
                System.arraycopy(oldValues, 0, values, 0, oldValues.length);
                values[oldValues.length] = value;
                transmogHeaders.put(header.getName(), values);
            }
        }

        return transmogHeaders;
    }

    /**
     * Teardown runs once: stops new requests, aborts the running ones, closes idle connections and
     * the client, then nulls the client so doActualRequest throws ShutdownException. Synchronized
     * so a concurrent call or finalize cannot run it twice.
     */
    public synchronized void shutdown() {
        if (!shutdown) {
            shutdown = true;

            rewriteRules.clear();

            httpClientCredsProvider.clear();

            // Aborting first also sets allowNewRequests to false, so no new request starts while
            // the client is being closed.
            abortActiveRequests0();

            httpClientConnMgr.closeIdleConnections(0, TimeUnit.MILLISECONDS);

            IOUtils.closeQuietly(httpClient);
            httpClient = null;

            HttpClientInterrupter.release(this);

            activeStep = null;
        }
    }

    /**
     * True from abortActiveRequests0 until enableRequests.
     */
    public boolean isStopped() {
        return !allowNewRequests.get();
    }

    /**
     * Stops new requests, aborts the running ones, then waits up to one second for execute calls
     * to leave; enableRequests undoes the stop.
     */
    public void abortActiveRequests() {
        abortActiveRequests0();
        waitShutdownLock();
    }

    /**
     * Also turns the DNS object back on after abortActiveRequests0 called forceStop on it.
     */
    public void enableRequests() {
        allowNewRequests.set(true);

        if (dns != null) {
            dns.enableRequests();
        }
    }

    /**
     * Each request is checked for timeout before it is aborted, and an error while aborting one
     * does not stop the rest; then every tunnelled socket is closed and the DNS object is stopped.
     */
    private void abortActiveRequests0() {
        allowNewRequests.set(false);

        if (activeRequests != null) {
            synchronized (activeRequests) {
                for (ActiveRequest activeRequest : activeRequests) {
                    activeRequest.checkTimeout();
                    try {
                        activeRequest.abort();
                    } catch (Throwable ignore) { }
                }
                activeRequests.clear();
            }
        }

        if (webSockets != null) {
            synchronized (webSockets) {
                for (Socket s : webSockets) {
                    try {
                        s.close();
                    } catch (Throwable e) {
                        // ignorable
                    }
                }
                webSockets.clear();
            }
        }

        if (dns != null) {
            dns.forceStop();
        }
    }

    private void waitShutdownLock() {
        try {
            if (!requestLock.await(1, TimeUnit.SECONDS)) {
                LOG.severe("RequestLock did not unlock within 1 second");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void setActiveStep(TransactionStepImpl activStep) {
        this.activeStep = activStep;
    }

    public void setActiveTransaction(TransactionImpl activeTransaction) {
        this.activeTransaction = activeTransaction;
    }

    /**
     * Bandwidth and latency settings go to the stream manager that the socket factories were built
     * with.
     */
    public void setDownstreamKbps(long downstreamKbps) {
        streamManager.setDownstreamKbps(downstreamKbps);
    }

    public void setUpstreamKbps(long upstreamKbps) {
        streamManager.setUpstreamKbps(upstreamKbps);
    }

    public void setLatency(long latency) {
        streamManager.setLatency(latency);
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    @Override
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    @Override
    public void setSocketOperationTimeout(final int readTimeout) {
        // Applies from the next request, since execute builds a new RequestConfig each time.
        httpClientConfig.setSocketTimeout(readTimeout);
    }

    @Override
    public void setConnectionTimeout(final int connectionTimeout) {
        httpClientConfig.setConnectTimeout(connectionTimeout);
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    @Override
    public void setFollowRedirects(final boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * Turns on preemptive Basic auth for all later requests and stores the credentials for the
     * domain on any port; PreemptiveAuth only uses them when the provider has credentials for the
     * target host.
     */
    @Override
    public void autoBasicAuthorization(String domain, String username, String password) {
        authType = AuthType.BASIC;
        httpClientCredsProvider.setCredentials(new AuthScope(domain, -1), new UsernamePasswordCredentials(username, password));
    }

    @Override
    public void rewriteUrl(String match, String replace) {
        // The pattern is compiled case-insensitively; rules run in insertion order on every
        // request URL.
        rewriteRules.add(new RewriteRule(match, replace));
    }

    public void blacklistRequest(String pattern, int responseCode) {
        blacklistRequests(pattern, responseCode);
    }

    @Override
    public void blacklistRequests(String pattern, int responseCode) {
        // Created on first use; clearBlacklist empties it, the entry added by the constructor
        // included.
        if (blacklistEntries == null) {
            blacklistEntries = new UrlRegexResponseList();
        }
        blacklistEntries.add(pattern, responseCode);
    }

    /**
     * Remove all entries on the blacklist
     */
    @Override
    public void clearBlacklist() {
        if (blacklistEntries != null) {
            blacklistEntries.clear();
        }
    }

    @Override
    public void whitelistRequests(String[] patterns, int responseCode) {
        // Replaces any earlier whitelist. URLs matching a pattern are sent normally; every other
        // URL gets responseCode as a mock status.
        whitelistEntries = new UrlRegexResponseList();
        whitelistEntries.setNonWhitelistedCode(responseCode);
        whitelistEntries.addAll(patterns, 200);
    }

    /**
     * Remove all entries on the whitelist
     */
    @Override
    public void clearWhitelist() {
        if (whitelistEntries != null) {
            whitelistEntries.clear();
        }
    }

    /**
     * Registers a fixed set of third-party analytics, advertising and social widget host patterns,
     * each answered with a mock 200 and never fetched.
     */
    @Override
    public void blacklistCommonUrls() {
        // Google
        blacklistRequests("http(s)?://[^/]+\\.google-analytics\\.com/.*", 200);

        // Quantserve
        blacklistRequests("http://[^/]+\\.quantserve\\.com/.*", 200);
        blacklistRequests("http://www\\.quantcast\\.com/.*", 200);

        // Compete.com
        blacklistRequests("http://c\\.compete\\.com/.*", 200);

        // Traffic tracker
        blacklistRequests("http(s)?://s?b\\.scorecardresearch\\.com/.*", 200);

        // Wordpress stats
        blacklistRequests("http://s\\.stats\\.wordpress\\.com/.*", 200);

        // Google ad services and Adtegrity
        blacklistRequests("http://partner\\.googleadservices\\.com/.*", 200);
        blacklistRequests("http://ad\\.adtegrity\\.net/.*", 200);

        // Doubleclick
        blacklistRequests("http(s)?://[^/]+\\.doubleclick\\.net/.*", 200);

        // Facebook
        blacklistRequests("http(s)?://connect\\.facebook\\.net/.*", 200);

        // Twitter
        blacklistRequests("http://platform\\.twitter\\.com/.*", 200);

        // AddThis
        blacklistRequests("http://[^/]+\\.addthis\\.com/.*", 200);

        // Digg
        blacklistRequests("http://widgets\\.digg\\.com/.*", 200);

        // Google+
        blacklistRequests("http(s)?://plus\\.google\\.com/.*", 200);
        blacklistRequests("http(s)?://plusone\\.google\\.com/.*", 200);
    }

    @Override
    public void blacklistRealUserUrls() {
        // Adds one more fixed host pattern answered with a mock 200.
        blacklistRequests("http(s)?://d2lo2tipcl3aii.cloudfront.net/.*", 200);
    }

    /**
     * Requests matching the pattern simulate a single point of failure: they hang and then time out.
     * @param pattern
     */
    @Override
    public void addPointOfFailureRequests(String pattern) {
        // Created on first use; the 200 stored with the pattern is not used, since execute only
        // asks whether the URL is present.
        if (spofEntries == null) {
            spofEntries = new UrlRegexResponseList();
        }
        spofEntries.add(pattern, 200);
    }

    /**
     * -1 when no blacklist exists; execute treats -1 as "send for real".
     */
    protected int blackListMockCode(String url) {
        int mockResponseCode = -1;
        if (blacklistEntries != null) {
            mockResponseCode = blacklistEntries.responseCode(url);
        }
        return mockResponseCode;
    }

    /**
     * -1 when no whitelist exists or the URL is on it; otherwise the whitelist's code for URLs not
     * on it.
     */
    protected int whitelistMockCode(String url) {
        int mockResponseCode = -1;
        if (whitelistEntries != null) {
            if (!whitelistEntries.isPresent(url)) {
                mockResponseCode = whitelistEntries.getNonWhitelistedCode();
            }
        }
        return mockResponseCode;
    }

    /**
     * Browser proxy mode: bodies pass through still encoded, cookies are stored without
     * validation, redirects are left to the browser and pool limits follow the named browser.
     */
    public void prepareForBrowser(String browserName) {
        decompress = false;
        httpClientConfig.setCookieSpec("easy");
        setFollowRedirects(false);
        setDownloadConcurrency(browserName);
    }

    /**
     * Emulated mode decompresses bodies and validates cookies, but also leaves redirects
     * unfollowed.
     */
    public void prepareForEmulatedBrowser(String browserName) {
        decompress = true;
        httpClientConfig.setCookieSpec("default");
        setFollowRedirects(false);
        setDownloadConcurrency(browserName);
    }

    /**
     * An unknown browser name falls back to the global limits and is logged as severe.
     */
    private void setDownloadConcurrency(String browserName) {
        BrowserInfoMap concurrencyInfo = BrowserInfoMap.getInstance();
        BrowserInfoMap.BrowserInfo browserCaps = concurrencyInfo.getBrowserCapability(browserName);
        if (browserCaps != null) {
            httpClientConnMgr.setDefaultMaxPerRoute(browserCaps.maxConnectionsPerHost);
            httpClientConnMgr.setMaxTotal(browserCaps.maxConnections);
        } else {
            LOG.severe("No browser caps for %s!  Using defaults for number of concurrent connections...",
                browserName);
            httpClientConnMgr.setDefaultMaxPerRoute(concurrencyInfo.getMaxConnectionsPerHostLimit());
            httpClientConnMgr.setMaxTotal(concurrencyInfo.getMaxConnectionsLimit());
        }
    }

    public String remappedHost(String host) {
        return dns.remapping(host);
    }

    public List<String> originalHosts(String host) {
        return dns.original(host);
    }

    /**
     * A tunnelled WebSocket does not count, because its request leaves the set before the tunnel
     * starts.
     */
    @Override
    public boolean isNetworkActive() {
        boolean bRet;
        int size = 0;
        synchronized (activeRequests) {
            size = activeRequests.size();
            bRet = size > 0;
        }
        return bRet;
    }

    @Override
    public Date getLastNetworkActivity() {
        return lastNetworkActivity;
    }

    @Override
    public Date setLastNetworkActivity(Date lastActivity) {
        // Returns the value just stored.
        return lastNetworkActivity = lastActivity;
    }

    /**
     * Context of the current https factory; the next configureSSL call replaces it.
     */
    public SSLContext getSSLContext() {
        return sslSocketFactory.getSslContext();
    }

    @Override
    public void clearDNSCache() {
        dns.clearCache();
    }

    @Override
    public void setDNSCacheTimeout(int timeout) {
        dns.setCacheTimeout(timeout);
    }

    public LockingChainingWriter getHeaderWriter() {
        return headerWriter;
    }

    public void setHeaderWriter(LockingChainingWriter headerWriter) {
        this.headerWriter = headerWriter;
    }

    public void setMonitoringUnitCounter(MonitoringUnitCounter monitoringUnitCounter) {
        this.monitoringUnitCounter = monitoringUnitCounter;
    }

    public void incrementMonitoringUnitCounterRequests() {
        if (monitoringUnitCounter != null) {
            monitoringUnitCounter.incrementRequests();
        }
    }

    public boolean getCheckValidSSL() {
        return checkValidSSL;
    }

    /**
     * Rebuilds the https factory with the new flag, keeping the current algorithm and SNI setting;
     * nulls are passed for the keystore, so a client keystore set earlier is not carried over.
     */
    @Override
    public void setCheckValidSSL(boolean checkValidSSL) {
        this.checkValidSSL = checkValidSSL;
        configureSSL(sslAlgorithm, checkValidSSL, null, null, null);
    }

    @Override
    public boolean getEnableSNI() {
        return this.enableSNI;
    }

    @Override
    public void setEnableSNI(boolean enable) {
        enableSNI = enable;
        // A new factory is built so the SNI setting applies to connections opened afterwards.
        configureSSL(sslAlgorithm, checkValidSSL, null, null, null);
    }

    @Override
    public void configureSSL(String sslAlgorithm) {
        try {
            // An unknown name throws a RuntimeException listing the accepted names.
            configureSSL(SSLAlgorithm.getEnum(sslAlgorithm), checkValidSSL, null, null, null);
        } catch (Exception e) {
            throw new RuntimeException(String.format("configureSSL() called with '%s' must be one of SSLv3, SSLv2Hello, TLSv1, TLSv1.0, TLSv1.1 or TLSv1.2", sslAlgorithm));
        }
    }

    public void configureSSL(String sslAlgorithm, boolean forceSSLCertificateVerification, boolean useSSLQuirksMode) {
        configureSSL(sslAlgorithm, forceSSLCertificateVerification);
    }

    @Override
    public void configureSSL(String sslAlgorithm, boolean forceSSLCertificateVerification) {
        try {
            // On a parse failure the problem is logged and the current SSL setup stays in place.
            configureSSL(SSLAlgorithm.getEnum(sslAlgorithm), forceSSLCertificateVerification, null, null, null);
        } catch (Exception e) {
            LOG.warn("Failed to parse SSL Algorithm [%s]...the default value [SSLv3] will be used", sslAlgorithm);
        }
    }

    @Override
    public void useClientCertificates(String keystoreType, String keystoreFilename, String keystorePassword) {
        // Loads the keystore from the test's data files and rebuilds the https factory with it.
        configureSSL(sslAlgorithm, checkValidSSL, keystoreType, keystoreFilename, keystorePassword);
    }

    /**
     * Marks failures while reading the response body, so handleException can report them as
     * happening "while reading content".
     */
    private class ServerReadException extends Exception {

        public ServerReadException(IOException io) {
            super ("ServerReadException", io);
        }

    }

    /**
     * Only the matcher's pattern is used: execute creates a new matcher for each URL, so the input
     * string given here is never matched.
     */
    private class RewriteRule {
        private Matcher match;
        private String replace;

        private RewriteRule(String match, String replace) {
            this.match = Pattern.compile(match, Pattern.CASE_INSENSITIVE).matcher("Example Corp.");
            this.replace = replace;
        }
    }

    /**
     * In-flight request with its context and start time; the context leads to the live connection
     * when it has to be aborted.
     */
    class ActiveRequest {
        HttpRequestBase request;
        HttpContext ctx;
        Date start;

        ActiveRequest(HttpRequestBase request, HttpContext ctx, Date start) {
            this.request = request;
            this.ctx = ctx;
            this.start = start;
        }

        /**
         * Aborts once the time now minus requestTimeout is later than the start. Example: with
         * 30000 ms and a start 31 s ago it aborts; with -1 it never does.
         */
        void checkTimeout() {
            if (requestTimeout != -1 && request != null && start != null) {
                if (new Date(System.currentTimeMillis() - requestTimeout).after(start)) {
                    LOG.info("Aborting request to %s after it failed to complete in %d ms", request.getURI().toString(), requestTimeout);
                    abort();
                }
            }
        }

        /**
         * Besides aborting the request, closes the connection stored in the context, if there is
         * one.
         */
        public void abort() {
            request.abort();
            HttpConnection conn = (HttpConnection) ctx.getAttribute(HttpCoreContext.HTTP_CONNECTION);
            IOUtils.closeQuietly(conn);
        }
    }

    /**
     * Mutable counter handed to copyWithStats, so the finally block in execute sees the bytes
     * copied before a failure.
     */
    private class BytesReceived {
        long bytes = 0;

        public void add(long count) {
            bytes += count;
        }

        public long value() {
            return bytes;
        }
    }

    /**
     * When no scheme is set yet, puts the "preemptive-auth" scheme from the context into the
     * target auth state, as long as the provider has credentials for the target host and port, so
     * authentication can start without waiting for a challenge.
     */
    static class PreemptiveAuth implements HttpRequestInterceptor {

        @Override
        public void process(final HttpRequest request, final HttpContext context)
                throws HttpException, IOException {

            // Relies on the client having put TARGET_AUTH_STATE into the context before the
            // interceptors run.
            AuthState authState = (AuthState) context.getAttribute(HttpClientContext.TARGET_AUTH_STATE);

            // If no auth scheme avaialble yet, try to initialize it preemptively
            if (authState.getAuthScheme() == null) {
                AuthScheme authScheme = (AuthScheme) context.getAttribute("preemptive-auth");
                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(
                        HttpClientContext.CREDS_PROVIDER);
                HttpHost targetHost = (HttpHost) context.getAttribute(
                        HttpCoreContext.HTTP_TARGET_HOST);
                if (authScheme != null) {
                    Credentials creds = credsProvider.getCredentials(
                            new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                    if (creds != null) {
                        authState.update(authScheme, creds);
                    }
                }
            }
        }
    }

    /**
     * Thrown by doActualRequest after shutdown has nulled the client; handleException maps it to
     * 904.
     */
    private class ShutdownException extends Exception {

        public ShutdownException() {}

    }

    /**
     * Falls back to shutdown when the client is collected without it; the shutdown flag makes a
     * second call do nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            shutdown();
        } catch (Throwable ignore) {
            // Errors during shutdown are ignored
        } finally {
            try {
                super.finalize();
            } catch (Throwable x) {
                // Not supposed to throw, but still defensive
            }
        }
    }

    /**
     * Stores the algorithm and verification flag, loads the keystore when a filename is given,
     * builds a new factory and puts it under "https"; only connections opened afterwards use it.
     */
    private void configureSSL(SSLAlgorithm sslAlgorithm,
            boolean forceSSLCertificateVerification,
            String keystoreType,
            String keystoreFilename,
            String keystorePassword) {
        this.sslAlgorithm = sslAlgorithm;
        this.checkValidSSL = forceSSLCertificateVerification;
        KeyStore keystore = null;
        if (keystoreFilename != null) {
            keystore = loadKeyStore(keystoreType, keystoreFilename, keystorePassword);
        }
        sslSocketFactory = CustomSSLSocketFactory.newInstance(
                streamManager,
                sslAlgorithm,
                forceSSLCertificateVerification,
                enableSNI,
                keystore,
                keystorePassword);
        httpClientConnectionRegistry.put("https", sslSocketFactory);
    }

    /**
     * Load a JKS or PKCS12 keystore as specified by {@code keystoreType} from the data file
     * {@code keystoreFilename}, using the {@code keystorePassword} provided.
     *
     * @throws RuntimeException if the data file is missing, the password is incorrect, or the
     *             keystore cannot be read
     *
     * @return Keystore as specified by {@code keystoreType}, {@code keystoreFilename}, and
     *         {@code keystorePassword}
     */
    private KeyStore loadKeyStore(String keystoreType,
            String keystoreFilename,
            String keystorePassword) {
        // All three keystore arguments are required once a filename is given.
        if (keystoreType == null) {
            throw new IllegalArgumentException("Keystore type must be provided: JKS or PKCS12");
        }
        if (keystoreFilename == null) {
            throw new IllegalArgumentException("Keystore filename must be provided. It should be "
                    + "the name of one of your data files");
        }
        if (keystorePassword == null) {
            throw new IllegalArgumentException("Keystore password must be provided. If you created "
                    + "the keystore using Oracle/Sun 'keytool', then the password is at least 6 "
                    + "characters long. A commonly used password for keystores is 'changeit'");
        }

        InputStream is = null;
        try {
            is = testContext.getDataFile(keystoreFilename).getInputStream();
            KeyStore keystore = KeyStore.getInstance(keystoreType);
            keystore.load(is, keystorePassword.toCharArray());
            return keystore;
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Data file named [" +
                    FilenameUtils.getBaseName(keystoreFilename) +
                    "] does not exist");
        } catch (IOException e) {
            // A wrong password shows up as an IOException caused by UnrecoverableKeyException and
            // gets its own exception type.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new IncorrectKeyStorePasswordException("Failed to read keystore because the "
                        + "password is incorrect", e);
            } else {
                throw new RuntimeException("Failed to read keystore", e);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("The algorithm used to encrypt the keystore is unsupported. "
                    + "Please try using the Oracle/Sun provided 'keytool' program for generating the "
                    + "keystore.", e);
        } catch (CertificateException e) {
            throw new RuntimeException("Failed to read one of the certificates in the keystore", e);
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to read keystore", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Copies the response body while counting bytes. Read errors are wrapped as
     * ServerReadException; write errors mean the browser went away, so copying stops quietly with
     * the count so far. noClose leaves both streams open for a WebSocket tunnel.
     */
    private void copyWithStats(InputStream is, OutputStream os, BytesReceived bytesCopied, String url, boolean noClose) throws ServerReadException {
        byte[] buffer = new byte[BUFFER];
        int length;

        try {
            // Read the first byte on its own
            int firstByte = -1;
            try {
                // The first byte is read alone, so an empty body returns before anything is
                // written to the output.
                firstByte = is.read();
            }  catch (IOException e) {
                throw new ServerReadException(e);
            }
            if (firstByte == -1) {
                return;
            }

            try {
                os.write(firstByte);

            } catch (IOException io) {
                LOG.warn("Browser closed connection: %s: %s", url, io.toString());
                return;
            }

            // Bytes count what was read from the server, including a chunk whose write to the
            // browser then failed.
            bytesCopied.add(1);

            while (true) {
                length = -1;
                try {
                    length = is.read(buffer, 0, buffer.length); //throws SocketTimeoutException
                }  catch (IOException e) {
                    throw new ServerReadException(e);

                }
                if (length != -1) {
                    bytesCopied.add(length);

                    try {
                        os.write(buffer, 0, length);
                        os.flush();
                    } catch (IOException io) {
                        LOG.warn("Browser closed connection: %s: %s", url, io.toString());
                        break;
                    }
                } else {
                    break;
                }
            }

        } finally {
            if (!noClose) {
                try {
                    is.close();
                }  catch (IOException e) {
                }
                try {
                    os.close();
                }  catch (IOException e) {
                }
            }
        }
    }

    /**
     * Null values are stored as empty strings and repeated names add values. Example: a=1, a=null,
     * b=2 gives a to ["1", ""] and b to ["2"].
     */
    private void populatePostParams(List<NameValuePair> nvpairlist, Map<String, String[]> params) {
        if (nvpairlist == null || nvpairlist.isEmpty()) {
            return;
        }

        for (NameValuePair nvp : nvpairlist) {
            String[] values = params.get(nvp.getName());
            String value = nvp.getValue() == null ? "" : nvp.getValue();
            if (values == null) {
                values = new String[] {
                    value
                };
                params.put(nvp.getName(), values);

            } else {
                String[] oldValues = values;
                values = new String[oldValues.length + 1];
                System.arraycopy(oldValues, 0, values, 0, oldValues.length);
                values[oldValues.length] = value;
                params.put(nvp.getName(), values);
            }
        }
    }
}
