package biz.teldeno.webmetrics.core.api;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.apache.http.client.HttpClient;

/**
 * Hands out the pooled client of ApiCloseableHttpClientProvider as a plain HttpClient, so both
 * bindings share one client and one pool.
 */
@Singleton
public class ApiHttpClientProvider implements Provider<HttpClient> {

    private ApiCloseableHttpClientProvider closeableHttpClientProvider;

    @Inject
    public ApiHttpClientProvider(ApiCloseableHttpClientProvider closeableHttpClientProvider) {
        this.closeableHttpClientProvider = closeableHttpClientProvider;
    }

    @Override
    public HttpClient get() {
        // Every call goes to the closeable provider. This class caches nothing, so sharing depends
        // entirely on that provider.
        return closeableHttpClientProvider.get();
    }
}
