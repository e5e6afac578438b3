/*
 * Maps requests that arrive through a parent Jetty listener's tunnel onto a fixed target host and
 * port, serving them either as plain text or over TLS on the same socket. A WebmetricsHttpTunnel
 * passes its streams to createConnection, which returns either a plain HttpConnection or one
 * layered on a server-mode SSLSocket. The SSL socket factory is built lazily from a keystore and
 * shared by all later connections. Server-level queries such as host, port, buffer sizes and
 * schemes go to the parent listener, while customizeRequest rewrites each request URI to the
 * target. cleanup releases the extracted root directory, the loaded keystore and the cached
 * factory.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.agent.api.CheckPlainTextInputStream;
import biz.teldeno.webmetrics.agent.api.SuperRelaxedTrustManager;
import biz.teldeno.webmetrics.core.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.FileUtils;
import org.openqa.jetty.http.HttpConnection;
import org.openqa.jetty.http.HttpHandler;
import org.openqa.jetty.http.HttpListener;
import org.openqa.jetty.http.HttpRequest;
import org.openqa.jetty.http.HttpServer;
import org.openqa.jetty.util.Password;
import org.openqa.jetty.util.Resource;
import org.openqa.jetty.util.URI;

public class WebmetricsHttpListener implements HttpListener {
    public static final String DEFAULT_KEYSTORE = System.getProperty("user.home") + File.separator + ".keystore";
    public static final String PASSWORD_PROPERTY = "jetty.ssl.password";
    public static final String KEYPASSWORD_PROPERTY = "jetty.ssl.keypassword";

    private static final Log LOG = new Log(WebmetricsHttpListener.class);

    /**
     * Guards the lazy creation of factory so that concurrent tunnels build it at most once.
     */
    private final Object LOCK = new Object();

    /**
     * Cached TLS socket factory. It is null until the first non-plain-text connection and again
     * after cleanup, which forces createFactory to run again.
     */
    SSLSocketFactory factory;

    private String serverHost;

    private Integer serverPort;

    private String root;

    private HttpListener parentListener;

    /**
     * Set by touch and null until touch is first called.
     */
    private Date lastAccessed;

    /**
     * Keystore loaded by createFactory and kept so that cleanup can remove its entries.
     */
    private KeyStore keyStore;

    private String _keystore = DEFAULT_KEYSTORE;

    private transient Password _password;
    private transient Password _keypassword;

    private String _protocol = "TLS";
    /**
     * Uses the JVM security property for the key manager algorithm when it is set, and otherwise
     * SunX509.
     */
    private String _algorithm = (Security.getProperty("ssl.KeyManagerFactory.algorithm") == null) ? "SunX509" : Security.getProperty("ssl.KeyManagerFactory.algorithm");
    private String _keystoreType = "JKS";
    /**
     * While this is null, createFactory asks the default provider for the SSL context.
     */
    private String _provider = null;

    /**
     * Host and port are the target that every request URI is rewritten to; the parent supplies all
     * other listener settings.
     */
    WebmetricsHttpListener(final HttpListener parentListener,
                           final String host, final Integer port) {
        this.parentListener = parentListener;
        serverHost = host;
        serverPort = port;
    }

    /**
     * Get the root.
     *
     * @return the root
     */
    public String getRoot() {
        return root;
    }

    /**
     * Set the root.
     *
     * @param root the root to set
     */
    public void setRoot(String root) {
        this.root = root;
    }

    /**
     * Returns the hostname and port this listener maps requests to.
     *
     * @return the hostname and port this listener maps requests to.
     */
    public String getHostWithPort() {
        return serverHost + ":" + serverPort;
    }

    /**
     * @return The HttpServer instance of the parent listener.
     */
    @Override
    public HttpServer getHttpServer() {
        return parentListener.getHttpServer();
    }

    /**
     * Ignored; the server is taken from the parent listener.
     *
     * @param server The HttpServer instance.
     */
    public void setHttpServer(HttpServer server) {
    }

    @Override
    public String getHost() {
        return parentListener.getHost();
    }

    /**
     * Ignored, like setHttpServer; getHost reads the host from the parent listener.
     */
    public void setHost(String host) throws UnknownHostException {
    }

    @Override
    public int getPort() {
        return parentListener.getPort();
    }

    /**
     * Ignored; getPort reads the port from the parent listener.
     */
    public void setPort(int port) {
    }

    @Override
    public int getBufferSize() {
        return parentListener.getBufferSize();
    }

    @Override
    public int getBufferReserve() {
        return parentListener.getBufferReserve();
    }

    @Override
    public String getDefaultScheme() {
        return parentListener.getDefaultScheme();
    }

    @Override
    public void persistConnection(HttpConnection connection) {
        parentListener.persistConnection(connection);
    }

    @Override
    public boolean isLowOnResources() {
        return parentListener.isLowOnResources();
    }

    public boolean isOutOfResources() {
        return parentListener.isLowOnResources();
    }

    @Override
    public String getIntegralScheme() {
        return parentListener.getIntegralScheme();
    }

    @Override
    public int getIntegralPort() {
        return parentListener.getIntegralPort();
    }

    @Override
    public String getConfidentialScheme() {
        return parentListener.getConfidentialScheme();
    }

    @Override
    public int getConfidentialPort() {
        return parentListener.getConfidentialPort();
    }

    @Override
    public HttpHandler getHttpHandler() {
        return parentListener.getHttpHandler();
    }

    /**
     * Does nothing; there is no own server socket to start.
     *
     * @exception Exception Description of Exception
     */
    public void start() throws Exception {
    }

    /**
     * @return always true
     */
    public boolean isStarted() {
        return true;
    }

    /**
     * Does nothing; there is no own server socket to stop.
     *
     * @exception InterruptedException Description of Exception
     */
    public void stop() throws InterruptedException {
    }

    /**
     * Records the current time as the last access, which getLastAccessed returns.
     */
    public void touch() {
        lastAccessed = new Date();
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }

    public void customizeRequest(HttpConnection connection, HttpRequest request) {
        // Map incoming request
        URI uri = request.getURI();
        if (connection.getConnection() instanceof SSLSocket) {
            request.setURI(new URI("https://" + serverHost + ":" + serverPort + uri.toString()));
        } else {
            request.setURI(new URI("http://" + serverHost + ":" + serverPort + uri.toString()));
        }
    }

    public void cleanup() {
        // Deletes the extracted resource quietly, so a missing directory raises nothing, and
        // clears root so that a second call skips this step.
        if (root != null) {
            LOG.info("Cleaning extracted resource at " + root);
            FileUtils.deleteQuietly(new File(root));
            root = null;
        }

        if (keyStore != null) {
            // Removes every alias from the in-memory keystore; a failure to list or delete an
            // entry is swallowed so cleanup carries on.
            try {
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    try {
                        keyStore.deleteEntry(alias);
                    } catch (final KeyStoreException ignore) {

                    }

                }
            } catch (final KeyStoreException ignore) {

            }
            keyStore = null;

            // Dropping the factory makes the next TLS connection rebuild it from the keystore via
            // createFactory.
            factory = null;
        }
    }

    /**
     * Set the keystore password, which is used to load the keystore set with
     * {@link #setKeystore}.
     *
     * @param password The password.
     */
    public void setPassword(String password) {
        _password = Password.getPassword(PASSWORD_PROPERTY, password, null);
    }

    /**
     * Set the key password, which is used to unlock the keys in the keystore.
     *
     * @param password The password for the key.
     */
    public void setKeyPassword(String password) {
        _keypassword = Password.getPassword(KEYPASSWORD_PROPERTY, password, null);
    }

    /**
     * @return String representing the algorithm.
     */
    public String getAlgorithm() {
        return _algorithm;
    }

    public void setKeystore(String keystore) {
        _keystore = keystore;
    }

    /**
     * True when no integral port is set (0) or it equals the parent's port; for example, integral
     * port 8443 with port 8080 gives false.
     */
    public boolean isIntegral(HttpConnection connection) {
        int backup = getIntegralPort();
        return (backup == 0) || (backup == getPort());
    }

    /**
     * Same rule for the confidential port: 0, or a match with getPort, yields true.
     */
    public boolean isConfidential(HttpConnection connection) {
        int redirect = getConfidentialPort();
        return (redirect == 0) || (redirect == getPort());
    }

    /**
     * Create the SSLSocketFactory. Default implementation uses JSSE.
     *
     * @return SSLSocketFactory
     * @throws Exception Description of Exception
     */
    protected SSLSocketFactory createFactory()
            throws Exception {
        // Requires setPassword and setKeyPassword to have been called first; a null password makes
        // toString throw, and createConnection turns that into an IOException.
        SSLContext context;
        if (_provider == null) {
            context = SSLContext.getInstance(_protocol);
        } else {
            context = SSLContext.getInstance(_protocol, _provider);
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(_algorithm);

        keyStore = KeyStore.getInstance(_keystoreType);
        // The location goes through Jetty's Resource, so _keystore may be a file path or a URL;
        // the stream is closed even when loading fails.
        InputStream keystoreStream = Resource.newResource(_keystore).getInputStream();
        try {
            keyStore.load(keystoreStream, _password.toString().toCharArray());
        } finally {
            keystoreStream.close();
        }
        // The key password unlocks the private keys and is separate from the store password used
        // to load the keystore.
        keyManagerFactory.init(keyStore, _keypassword.toString().toCharArray());

        // Passes a SuperRelaxedTrustManager as the only trust manager, together with a fresh
        // SecureRandom.
        context.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{new SuperRelaxedTrustManager()}, new SecureRandom());

        return context.getSocketFactory();
    }

    /**
     * Wraps the tunnelled streams in a plain or an SSL connection, depending
     * on what the client sends first.
     */
    protected HttpConnection createConnection(InputStream in, OutputStream out, HttpConnection httpConnection)
            throws IOException {
        // Both branches read from this wrapper rather than from in: the plain branch reads it
        // directly and the TLS branch reads it through SocketWrapper.
        CheckPlainTextInputStream checkInputStream = new CheckPlainTextInputStream(in);
        if (checkInputStream.checkPlainText()) {
            // On close, the plain branch detaches the tunnel and closes the original socket in a
            // finally block, so the socket is released even if super.close throws.
            return new HttpConnection(this, httpConnection.getRemoteInetAddress(), checkInputStream, out, httpConnection.getConnection()) {
                @Override
                public void close()
                        throws IOException {
                    try {
                        super.close();
                    } finally {
                        setHttpTunnel(null);
                        Object maybeSocket = httpConnection.getConnection();
                        if (maybeSocket instanceof Socket) {
                            Socket sock = (Socket) maybeSocket;
                            sock.close();
                        }
                    }
                }
            };
        }
        try {
            // Only one thread creates the factory; later TLS connections reuse the cached one.
            synchronized (LOCK) {
                if (factory == null) {
                    factory = createFactory();
                }
            }

            // Assumes the tunnel's connection object is a Socket; otherwise the cast fails and the
            // exception is rethrown below as an IOException.
            Socket _socket = new SocketWrapper((Socket) httpConnection.getConnection(), checkInputStream);
            // With autoClose false, TLS is layered over the existing socket without closing it
            // when the SSL socket closes; the close override below closes sslSocket itself.
            final SSLSocket sslSocket = (SSLSocket) factory.createSocket(_socket, serverHost, serverPort, false);
            // Server mode makes this side answer the client's handshake with a key from the loaded
            // keystore.
            sslSocket.setUseClientMode(false);

            return new HttpConnection(this, httpConnection.getRemoteInetAddress(), sslSocket.getInputStream(), sslSocket.getOutputStream(), sslSocket) {
                @Override
                public void close()
                        throws IOException {
                    try {
                        super.close();
                    } finally {
                        setHttpTunnel(null);
                        sslSocket.close();
                    }
                }
            };

        } catch (IOException e) {
            // IO failures pass through unchanged; any other exception, such as a null password or
            // an unknown algorithm, is logged and wrapped in an IOException.
            throw e;
        } catch (Exception e) {
            LOG.warn("EXCEPTION ", e);
            throw new IOException("Could not create JsseListener: " + e.toString());
        }
    }
}
