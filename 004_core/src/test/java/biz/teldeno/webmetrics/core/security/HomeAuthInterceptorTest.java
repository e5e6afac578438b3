package biz.teldeno.webmetrics.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.teldeno.webmetrics.core.api.AbstractRestApi;
import biz.teldeno.webmetrics.core.api.JettyTestServer;
import biz.teldeno.webmetrics.core.api.RestResponse;
import biz.teldeno.webmetrics.core.api.SitebricksModule;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.name.Names;
import com.google.sitebricks.At;
import com.google.sitebricks.headless.Reply;
import com.google.sitebricks.headless.Service;
import com.google.sitebricks.http.Get;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Needs Redis on 127.0.0.1:6379 (.ci/setup.d/coreapi.sh starts it).
 */
public class HomeAuthInterceptorTest {

    /**
     * Echoes the caller's identity, and only for callers holding mon_editMon.
     */
    @At("/me")
    @Service
    public static class Me extends AbstractRestApi {
        @Inject
        private Provider<Identity> identity;

        @Get
        @RequirePermission(Permission.mon_editMon)
        public Reply<RestResponse> get() {
            RestResponse response = new RestResponse();
            // Answers with user@account/company, which the tests match on.
            response.addData("who", identity.get().getUsername() + "@" + identity.get().getAccountId() + "/"
                    + identity.get().getCompany());
            return sendReply(response);
        }
    }

    /** What the home API stand-in was asked, one path per request. */
    private static final List<String> homeRequests = new CopyOnWriteArrayList<String>();
    /**
     * Server, client and injector are shared by all tests, built once in start and closed in stop.
     */
    private static HttpServer home;
    private static JettyTestServer server;
    private static String root;
    private static Injector injector;
    private static CloseableHttpClient client = HttpClients.createDefault();

    @BeforeClass
    public static void start() throws Exception {
        home = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        home.createContext("/home/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            homeRequests.add(path);
            String body;
            if (path.equals("/home/user/alice")) {
                body = "{\"result\":\"OK\",\"data\":{\"username\":\"alice\",\"privileges\":[\"mon_editMon\"],"
                        + "\"role\":\"CustomerAdmin\",\"contactInfo\":{\"email\":\"alice@example.test\"},"
                        + "\"account\":{\"id\":\"P1\",\"name\":\"Parent Co\","
                        + "\"childrenAccounts\":[{\"id\":\"C1\",\"name\":\"Child Co\"}]}}}";
            } else if (path.equals("/home/user/carol")) {
                body = "{\"result\":\"OK\",\"data\":{\"username\":\"carol\",\"privileges\":[\"mon_createReport\"],"
                        + "\"account\":{\"id\":\"P2\",\"name\":\"Other Co\"}}}";
            } else {
                body = "{\"result\":\"ERROR\",\"errors\":[{\"code\":\"NotFound\",\"message\":\"no such user\"}]}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        home.start();

        final Properties settings = new Properties();
        settings.setProperty("scheme", "http");
        settings.setProperty("url.iapi.home", "//127.0.0.1:" + home.getAddress().getPort() + "/home");
        settings.setProperty("api.maxConnections", "4");
        settings.setProperty("subaccount.cookie.name", "subaccount");
        // Redis must be running on this host and port, as the class comment says.
        settings.setProperty("redis.enabled", "true");
        settings.setProperty("redis.host", "127.0.0.1");
        settings.setProperty("redis.port", "6379");
        settings.setProperty("redis.timeout", "2000");
        injector = Guice.createInjector(new SitebricksModule(Me.class), new HomeAuthModule(), new AbstractModule() {
            @Override
            protected void configure() {
                Names.bindProperties(binder(), settings);
            }
        });
        server = new JettyTestServer().guice(injector);
        root = server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
        home.stop(0);
        client.close();
    }

    /**
     * Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static String[] get(String... headers) throws Exception {
        HttpGet get = new HttpGet(root + "/me");
        for (int i = 0; i < headers.length; i += 2) {
            get.addHeader(headers[i], headers[i + 1]);
        }
        HttpResponse response = client.execute(get);
        // Returns the status code as text and the response body.
        return new String[] { String.valueOf(response.getStatusLine().getStatusCode()),
                EntityUtils.toString(response.getEntity()) };
    }

    @Test
    public void buildsTheIdentityFromTheHomeApiAndEntersASubAccount() throws Exception {
        // The username header alone identifies the user, who is then looked up in the home API.
        String[] answer = get("X-WM2-Username", "alice");
        assertEquals("200", answer[0]);
        assertTrue(answer[1], answer[1].contains("\"who\":\"alice@P1/Parent Co\""));
        assertTrue(homeRequests.contains("/home/user/alice"));

        // C1 is one of alice's child accounts, so the identity switches to it.
        assertTrue(get("X-WM2-Username", "alice", "X-WM2-AccountId", "C1")[1].contains("\"who\":\"alice@C1/Child Co\""));
        // An account that is not one of the user's sub-accounts is not entered.
        assertTrue(get("X-WM2-Username", "alice", "X-WM2-AccountId", "X9")[1].contains("\"who\":\"alice@P1/Parent Co\""));
    }

    @Test
    public void takesTheIdentityOfASessionTokenFromRedis() throws Exception {
        String token = UUID.randomUUID().toString();
        Identity cached = new Identity();
        cached.setUsername("bob");
        cached.setAccountId("P3");
        cached.setCompany("Cached Co");
        cached.setPermissions(Arrays.asList("mon_editMon"));
        // Stored under the same key the crowd.token_key cookie is looked up by.
        assertTrue(injector.getInstance(JedisClient.class).put("sso_token:" + token, cached));
        try {
            // An unchanged request count shows the identity came from Redis, not from the home
            // API.
            int asked = homeRequests.size();
            String[] answer = get("Cookie", "crowd.token_key=" + token);
            assertEquals("200", answer[0]);
            assertTrue(answer[1], answer[1].contains("\"who\":\"bob@P3/Cached Co\""));
            assertEquals(asked, homeRequests.size());
        } finally {
            // The key is removed even when an assertion fails.
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.del("sso_token:" + token);
            }
        }
    }

    @Test
    public void refusesMissingTokensUnknownUsersAndMissingPermissions() throws Exception {
        // No username header and no token cookie at all.
        String[] noToken = get();
        assertEquals("403", noToken[0]);
        assertTrue(noToken[1], noToken[1].contains("no authentication token found"));

        // The home API has no session for this token (and Redis none either).
        String[] badToken = get("Cookie", "crowd.token_key=" + UUID.randomUUID());
        assertEquals("403", badToken[0]);
        assertTrue(badToken[1], badToken[1].contains("Invalid token or token expired."));

        // The home API answers ERROR for an unknown user, which is refused.
        assertEquals("403", get("X-WM2-Username", "nobody")[0]);

        String[] noPermission = get("X-WM2-Username", "carol");
        assertEquals("403", noPermission[0]);
        // The missing permission's name is sent as the error code.
        assertTrue(noPermission[1], noPermission[1].contains("\"code\":\"mon_editMon\""));
    }
}
