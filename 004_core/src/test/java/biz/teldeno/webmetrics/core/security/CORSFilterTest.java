package biz.teldeno.webmetrics.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import biz.teldeno.webmetrics.core.api.JettyTestServer;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.name.Names;

import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class CORSFilterTest {

    @Test
    public void answersAPreflightFromAWhitelistedOriginOnly() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("security.cors.enabled", "true");
        // With echo, the answer repeats the request's Origin, as the Allow-Origin assertion below
        // shows.
        settings.setProperty("security.cors.allowOrigin", "echo");
        // app.example.test is let through only by the .example.test entry; evil.test matches
        // neither entry.
        settings.setProperty("security.cors.whitelist", ".example.test,http://localhost:*");
        settings.setProperty("security.cors.allowCredentials", "true");
        settings.setProperty("security.cors.allowHeaders", "Content-Type");
        settings.setProperty("security.cors.maxAge", "600");
        CORSFilter filter = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                Names.bindProperties(binder(), settings);
            }
        }).getInstance(CORSFilter.class);

        try (JettyTestServer server = new JettyTestServer().filter(filter);
             CloseableHttpClient client = HttpClients.createDefault()) {
            String root = server.start();

            HttpOptions preflight = new HttpOptions(root + "/things");
            preflight.addHeader("Origin", "http://app.example.test");
            preflight.addHeader("Access-Control-Request-Method", "PUT");
            HttpResponse answer = client.execute(preflight);
            // The body is consumed so the connection can be reused for the next request.
            EntityUtils.consume(answer.getEntity());
            assertEquals(200, answer.getStatusLine().getStatusCode());
            assertEquals("http://app.example.test", answer.getFirstHeader("Access-Control-Allow-Origin").getValue());
            // No methods are configured, so this is the list the filter sends by default.
            assertEquals("HEAD,GET,POST,PUT,PATCH,DELETE,OPTIONS",
                    answer.getFirstHeader("Access-Control-Allow-Methods").getValue());
            assertEquals("Content-Type", answer.getFirstHeader("Access-Control-Allow-Headers").getValue());
            assertEquals("true", answer.getFirstHeader("Access-Control-Allow-Credentials").getValue());
            assertEquals("600", answer.getFirstHeader("Access-Control-Max-Age").getValue());

            // An origin outside the whitelist gets no Allow-Origin header at all.
            HttpOptions stranger = new HttpOptions(root + "/things");
            stranger.addHeader("Origin", "http://evil.test");
            answer = client.execute(stranger);
            EntityUtils.consume(answer.getEntity());
            assertNull(answer.getFirstHeader("Access-Control-Allow-Origin"));
        }
    }
}
