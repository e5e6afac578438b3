package biz.teldeno.webmetrics.core.api.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.teldeno.webmetrics.core.api.Api;
import biz.teldeno.webmetrics.core.api.ApiHttpClientProvider;
import biz.teldeno.webmetrics.core.api.ObjectMapperProvider;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.name.Names;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.HttpClient;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class MonitoringServiceImplTest {

    @Test
    public void listsMonitorsAndLocationsFromTheMonitoringApi() throws Exception {
        // The handler runs on the server's own thread while the test reads the list, so appends
        // and reads happen on different threads.
        final List<String> asked = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back when the URL is built below.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/monitor/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            String items = "";
            // Only the location path and the exact list query for A1 get items; every other
            // request is answered with an empty item list.
            if (exchange.getRequestURI().getPath().equals("/monitor/location/")) {
                items = "{\"id\":\"DC\",\"name\":\"Washington, DC\"},{\"id\":\"SF\",\"name\":\"SF Bay Area, CA\"}";
            } else if ("accountId=A1&include=deleted".equals(exchange.getRequestURI().getQuery())) {
                items = "{\"id\":\"m1\",\"name\":\"Home page\",\"accountName\":\"Acme\",\"interval\":5}";
            }
            byte[] body = ("{\"result\":\"OK\",\"data\":{\"items\":[" + items + "],\"offset\":0,\"more\":false}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        try {
            final Properties settings = new Properties();
            settings.setProperty("scheme", "http");
            settings.setProperty("url.iapi.monitor", "//127.0.0.1:" + api.getAddress().getPort() + "/monitor");
            settings.setProperty("api.maxConnections", "2");
            MonitoringService service = Guice.createInjector(new AbstractModule() {
                @Override
                protected void configure() {
                    Names.bindProperties(binder(), settings);
                    bind(ObjectMapper.class).toProvider(ObjectMapperProvider.class);
                    bind(HttpClient.class).annotatedWith(Api.class).toProvider(ApiHttpClientProvider.class);
                }
            }).getInstance(MonitoringService.class);

            List<Monitor> monitors = service.getAllMonitorsByAccount("A1", true);
            assertEquals(1, monitors.size());
            assertEquals("Home page", monitors.get(0).getName());
            assertEquals("Acme", monitors.get(0).getAccountName());
            // Each service call here makes one request, so the list index matches the order of the
            // calls.
            assertEquals("/monitor/monitoring/list/?accountId=A1&include=deleted", asked.get(0));

            List<Location> locations = service.getLocations();
            assertEquals(2, locations.size());
            assertEquals("SF Bay Area, CA", locations.get(1).getName());
            assertEquals("/monitor/location/", asked.get(1));

            try {
                service.getMonitor("m404");
                fail("a monitor the service does not list");
            } catch (IOException expected) {
                assertEquals("/monitor/monitoring/list/?monitorId=m404", asked.get(2));
            }
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            api.stop(0);
        }
    }
}
