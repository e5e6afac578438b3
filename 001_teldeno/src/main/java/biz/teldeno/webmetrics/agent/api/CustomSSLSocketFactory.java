package biz.teldeno.webmetrics.agent.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * The "https" socket factory.  Its sockets keep to the {@link StreamManager}'s simulated network;
 * the connect and the SSL handshake times go to the {@link RequestInfo} of the request.
 * <p>
 * The {@link SSLAlgorithm} is the oldest protocol offered: a handshake offers it and every newer
 * protocol this Java allows, so the server picks the best it has.  When that handshake fails for
 * a host (a server that cannot cope with newer protocols), the factory has a fallback for the
 * route, if this Java allows the configured protocol: the next connect to it offers that
 * protocol alone.
 * <p>
 * Without verification every certificate and host name is accepted
 * ({@link SuperRelaxedTrustManager}, {@link SuperRelaxedHostnameVerifier}); with it, the Java
 * trust store and HttpClient's host name check apply.  Client certificates come from the key
 * store, if one is given.  SNI can be turned off.
 */
public class CustomSSLSocketFactory extends SSLConnectionSocketFactory {

    public enum SSLAlgorithm {
        SSLv2Hello("SSLv2Hello"),
        SSLv3("SSLv3"),
        TLSv1("TLSv1"),
        TLSv1_1("TLSv1.1"),
        TLSv1_2("TLSv1.2");

        private final String protocolName;

        SSLAlgorithm(String protocolName) {
            this.protocolName = protocolName;
        }

        public String getProtocolName() {
            return protocolName;
        }

        /**
         * @param name a protocol name as scripts give it ("TLSv1.0" is taken for "TLSv1")
         * @throws IllegalArgumentException for any other name
         */
        public static SSLAlgorithm getEnum(String name) {
            // Scripts may write "TLSv1.0"; the Java name is "TLSv1".
            if ("TLSv1.0".equals(name)) {
                return TLSv1;
            }
            for (SSLAlgorithm algorithm : values()) {
                if (algorithm.protocolName.equals(name)) {
                    return algorithm;
                }
            }
            // A null name also ends here, as no protocol name equals it.
            throw new IllegalArgumentException("Unknown SSL algorithm: " + name);
        }
    }

    /**
     * Protocols from the oldest to the newest.
     */
    private static final List<String> PROTOCOL_ORDER =
            Arrays.asList("SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3");

    private final StreamManager streamManager;
    private final SSLContext sslContext;
    private final SSLAlgorithm sslAlgorithm;
    private final boolean sni;
    /**
     * Routes whose full-list handshake failed once. Shared by all threads; entries are never
     * removed, so a route stays on the fallback for this factory's life.
     */
    private final Set<String> fallbackRoutes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * The route being connected on this thread, read by prepareSocket during the handshake;
     * thread-local because one factory serves connections on several threads at once.
     */
    private final ThreadLocal<String> layeringRoute = new ThreadLocal<String>();

    private CustomSSLSocketFactory(StreamManager streamManager, SSLContext sslContext, SSLAlgorithm sslAlgorithm,
            boolean sni, HostnameVerifier hostnameVerifier) {
        super(sslContext, hostnameVerifier);
        this.streamManager = streamManager;
        this.sslContext = sslContext;
        this.sslAlgorithm = sslAlgorithm;
        this.sni = sni;
    }

    /**
     * @param verify whether server certificates and host names are checked
     * @param sni whether the server name is sent in the handshake
     * @param keyStore client certificates, or null
     * @param password password of the key store's keys
     */
    public static CustomSSLSocketFactory newInstance(StreamManager streamManager, SSLAlgorithm sslAlgorithm,
            boolean verify, boolean sni, KeyStore keyStore, String password) {
        try {
            KeyManager[] keyManagers = null;
            // Without a key store no client certificate is offered.
            if (keyStore != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password != null ? password.toCharArray() : null);
                keyManagers = kmf.getKeyManagers();
            }

            TrustManager[] trustManagers;
            HostnameVerifier hostnameVerifier;
            if (verify) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store means the Java default trust store.
                tmf.init((KeyStore) null);
                trustManagers = tmf.getTrustManagers();
                hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
            } else {
                trustManagers = new TrustManager[] {new SuperRelaxedTrustManager()};
                hostnameVerifier = new SuperRelaxedHostnameVerifier();
            }

            // The protocols actually offered are set per socket in prepareSocket.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, new SecureRandom());
            return new CustomSSLSocketFactory(streamManager, context, sslAlgorithm, sni, hostnameVerifier);
        } catch (Exception e) {
            // Any setup failure becomes unchecked, with the original as cause.
            throw new RuntimeException("Unable to set up SSL: " + e.getMessage(), e);
        }
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * Called after a failed connect: whether the route can be tried once more with the fallback
     * protocol.  The first call for a route switches it to the fallback and returns true, if
     * there is a fallback at all (the configured protocol is allowed and newer ones are offered
     * first).
     */
    public boolean hasFallbackFor(HttpRoute route) {
        List<String> protocols = protocols(false);
        // One protocol or none means the fallback would offer nothing different; a first entry
        // other than the configured one means this Java does not allow the configured protocol.
        if (protocols.size() < 2 || !protocols.get(0).equals(sslAlgorithm.getProtocolName())) {
            return false;
        }
        // Set.add is true only the first time, so each route gets exactly one retry with the
        // fallback.
        return fallbackRoutes.add(routeKey(route.getTargetHost().getHostName(), route.getTargetHost().getPort()));
    }

    /**
     * @return the protocols to offer, oldest first: the configured one and all newer ones, or
     *         (fallback) the configured one alone; only those this Java allows
     */
    private List<String> protocols(boolean fallback) {
        List<String> allowed = new ArrayList<String>(Arrays.asList(sslContext.getDefaultSSLParameters().getProtocols()));
        // SSLv2Hello is offered when configured, whether or not the default parameters list it.
        if (sslAlgorithm == SSLAlgorithm.SSLv2Hello) {
            allowed.add(SSLAlgorithm.SSLv2Hello.getProtocolName());
        }
        // Example: configured TLSv1 with TLSv1, TLSv1.1 and TLSv1.2 allowed gives [TLSv1, TLSv1.1,
        // TLSv1.2], or [TLSv1] on fallback; TLSv1.3 joins only if allowed.
        List<String> protocols = new ArrayList<String>();
        int oldest = PROTOCOL_ORDER.indexOf(sslAlgorithm.getProtocolName());
        for (int i = oldest; i < PROTOCOL_ORDER.size(); i++) {
            String protocol = PROTOCOL_ORDER.get(i);
            // On fallback only the configured protocol passes, and only if allowed.
            if (allowed.contains(protocol) && (i == oldest || !fallback)) {
                protocols.add(protocol);
            }
        }
        return protocols;
    }

    private static String routeKey(String host, int port) {
        // Lower case so host name case does not split one route. Example: "Example.com", 443 gives
        // "example.com:443".
        return host.toLowerCase() + ":" + port;
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        return streamManager.createSocket();
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
            InetSocketAddress remoteAddress, InetSocketAddress localAddress,
            HttpContext context) throws IOException {
        // HttpRoute targets carry their port; the key must match hasFallbackFor's
        int port = host.getPort() != -1 ? host.getPort() : remoteAddress.getPort();
        // The handshake run inside the connect below reads this key to choose the protocols.
        layeringRoute.set(routeKey(host.getHostName(), port));
        try {
            return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
        } finally {
            // Removed even on failure, so a later connect on this thread never sees a stale route.
            layeringRoute.remove();
        }
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
            throws IOException {
        // Inside connectSocket the route is already set and is left alone; a direct call sets and
        // clears its own.
        boolean outer = layeringRoute.get() == null;
        if (outer) {
            layeringRoute.set(routeKey(target, port));
        }
        Date start = new Date();
        try {
            return super.createLayeredSocket(socket, target, port, context);
        } finally {
            // Recorded in finally, so a failed handshake still reports its time.
            RequestInfo.get().ssl(start, new Date());
            if (outer) {
                layeringRoute.remove();
            }
        }
    }

    @Override
    protected void prepareSocket(SSLSocket socket) throws IOException {
        String route = layeringRoute.get();
        // Without a route key the full list is offered.
        List<String> protocols = protocols(route != null && fallbackRoutes.contains(route));
        // An empty list leaves the socket's default protocols in place.
        if (!protocols.isEmpty()) {
            socket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        if (!sni) {
            SSLParameters parameters = socket.getSSLParameters();
            // An empty server name list sends no SNI extension.
            parameters.setServerNames(Collections.<SNIServerName>emptyList());
            socket.setSSLParameters(parameters);
        }
    }
}
