/*
 * Builds one pooled Apache HTTP client at construction and returns that same instance on every
 * get. The pool uses plain sockets for http and the default SSL socket factory for https.
 */
package biz.teldeno.webmetrics.core.api;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Singleton scope keeps one connection pool per injector.
 */
@Singleton
public class ApiCloseableHttpClientProvider implements Provider<CloseableHttpClient> {

    private CloseableHttpClient client;

    @Inject
    public ApiCloseableHttpClientProvider(@Named("api.maxConnections") int maxConnections) {

        RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
        registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
        registryBuilder.register("https", SSLConnectionSocketFactory.getSocketFactory());
        Registry<ConnectionSocketFactory> schemeRegistry = registryBuilder.build(); 
        
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
                        schemeRegistry);
        // The total and per-route limits are both set to maxConnections, so a single host can take
        // the whole pool. With 20, up to 20 requests to one host run at once, and further requests
        // wait for a free connection.
        connManager.setMaxTotal(maxConnections);
        connManager.setDefaultMaxPerRoute(maxConnections);
        client = HttpClientBuilder.create().setConnectionManager(connManager).build();
    }

    @Override
    public CloseableHttpClient get() {
        return client;
    }
}
