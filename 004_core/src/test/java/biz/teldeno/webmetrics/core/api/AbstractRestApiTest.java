package biz.teldeno.webmetrics.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.sitebricks.At;
import com.google.sitebricks.headless.Reply;
import com.google.sitebricks.headless.Request;
import com.google.sitebricks.headless.Service;
import com.google.sitebricks.http.Get;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the real AbstractRestApi reply logic behind an embedded server, checking the status, the
 * content type and the exact body.
 */
public class AbstractRestApiTest {

    /** Answers /things with one datum, or with the errors named by the "errors" parameter. */
    @At("/things")
    @Service
    public static class Things extends AbstractRestApi {
        @Inject
        private Request request;

        @Get
        public Reply<RestResponse> get() {
            RestResponse response = new RestResponse();
            response.addData("name", "value");
            // Without the errors parameter the reply carries data and no error.
            String errors = request.param("errors");
            if ("mixed".equals(errors)) {
                // The mixed case carries statuses 404 and 403 and one error with none, so 404 is
                // the highest.
                response.addError(new RestError("Gone", "a 404", 404));
                response.addError(RestErrorCode.DeleteScriptNotAuthorized);
                response.addError("Plain", "no status");
            } else if ("plain".equals(errors)) {
                response.addError("Plain", "no status");
            }
            return sendReply(response);
        }
    }

    private static JettyTestServer server;
    private static String root;
    /**
     * One client is shared by all tests and closed after the server.
     */
    private static CloseableHttpClient client = HttpClients.createDefault();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new JettyTestServer().guice(Guice.createInjector(new SitebricksModule(Things.class)));
        // The server listens on a free port, so root changes on every run.
        root = server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
        client.close();
    }

    private static String[] get(String path) throws Exception {
        HttpResponse response = client.execute(new HttpGet(root + path));
        // Returns the status, the Content-Type and the body, in that order. The body is read
        // fully, which frees the connection for the next call.
        return new String[] { String.valueOf(response.getStatusLine().getStatusCode()),
                response.getEntity().getContentType().getValue(), EntityUtils.toString(response.getEntity()) };
    }

    @Test
    public void answersJsonOrJsonpWithACallback() throws Exception {
        String[] json = get("/things");
        assertEquals("200", json[0]);
        assertTrue(json[1], json[1].startsWith("application/json"));
        assertEquals("{\"result\":\"OK\",\"data\":{\"name\":\"value\"}}", json[2]);

        String[] jsonp = get("/things?callback=jsonp42");
        assertEquals("200", jsonp[0]);
        assertTrue(jsonp[1], jsonp[1].startsWith("application/javascript"));
        // The JSONP body must be exactly the JSON body wrapped in the callback, byte for byte.
        assertEquals("jsonp42(" + json[2] + ");", jsonp[2]);

        // A callback outside the whitelist gets plain JSON.
        assertEquals(json[2], get("/things?callback=alert")[2]);
    }

    @Test
    public void errorsSetTheHighestStatusTheyCarryOr500() throws Exception {
        String[] mixed = get("/things?errors=mixed&callback=jsonp7");
        assertEquals("404", mixed[0]);
        // Errors keep the order they were added in, so the 404 error comes first.
        assertTrue(mixed[2], mixed[2].startsWith("jsonp7({\"errors\":[{\"code\":\"Gone\""));
        assertTrue(mixed[2], mixed[2].contains("{\"code\":\"TESTSCRIPT-1\",\"message\":\"Not authorized to delete script\",\"statusCode\":403}"));
        assertTrue(mixed[2], mixed[2].contains("\"result\":\"ERROR\""));

        // An error without a status code gives 500.
        assertEquals("500", get("/things?errors=plain")[0]);
    }
}
