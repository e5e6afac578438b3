package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import biz.teldeno.wpm.api.TransactionStepObject;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

/**
 * require('webbot') from a script: a page of the test's own HTTP server on 127.0.0.1 is fetched
 * with its images, script, style sheet and frame, each recorded as an object of the step, and
 * each request carries the User-Agent of the browser emulated at the time (the frame.png that the
 * second page holds comes from the cache).
 */
public class WebmetricsWebBotModuleTest {
    private HttpServer server;

    @After
    public void stop() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void aPageLoadsWithItsResourcesAndFramesAsTheEmulatedBrowser() throws Exception {
        // Synchronized because the server's handler adds entries while the test thread later reads
        // the list.
        List<String> agents = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Each User-Agent is reduced to a short label, so the expected list does not depend on
            // browser version strings. Any other agent is kept whole so that it shows up in the
            // failure message.
            agents.add(agent.contains(" Chrome/") ? "chrome" : agent.contains("iPhone OS 5") ? "iOS5" : agent);
            String body;
            String type = "text/html";
            if (path.equals("/")) {
                body = "<html><head><link rel='stylesheet' href='/style.css'><script src='app.js'></script></head>"
                    + "<body><img src='logo.png'><iframe src='/frame.html'></iframe>Welcome</body></html>";
            } else if (path.equals("/frame.html")) {
                body = "<html><body><img src='frame.png'>inside the frame</body></html>";
            } else {
                type = path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "application/javascript" : "image/png";
                // The body is not a real image or script. Only the Content-Type and the status are
                // needed for the object to be recorded.
                body = "/* " + path + " */";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact length is given, so the response is sent with Content-Length rather than
            // chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        TransactionImpl tx = new ScriptRunner().run(
            "var c = test.openHttpClient(); var w = require('webbot'); w.emulateBrowser('chrome');"
            + "test.beginTransaction(); test.beginStep('webbot'); var r = w.execute(c.newGet('" + base + "/'));"
            + "r.searchString('inside the frame'); r.errorString('Internal Server Error');"
            + "test.assertEquals(6, r.responses.length); test.assertEquals(200, r.response.statusCode);"
            + "test.endStep(); w.emulateBrowser('ios'); test.beginStep('ios');"
            + "w.execute(c.newGet('" + base + "/frame.html')); test.endStep(); test.endTransaction();");
        assertNull(tx.getErrorMessage());
        // The six chrome requests are the page, style.css, app.js, logo.png, frame.html and
        // frame.png. The ios step makes one request, because frame.png comes from the cache.
        assertEquals("[chrome, chrome, chrome, chrome, chrome, chrome, iOS5]", agents.toString());

        // The TreeSet sorts the urls, so the check does not depend on the order in which resources
        // were fetched.
        Set<String> urls = new TreeSet<String>();
        for (TransactionStepObject object : tx.getSteps().get(0).getObjects()) {
            urls.add(object.getUrl().substring(base.length()));
        }
        assertEquals("[/, /app.js, /frame.html, /frame.png, /logo.png, /style.css]", urls.toString());
    }

    /**
     * The timeout fails the test if the load never ends after the failed request.
     */
    @Test(timeout = 30000)
    public void aCallbackLoadEndsWhenARequestFails() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends no body: "/" answers 200 and every other path answers 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The callback returns one extra request on its first call and [] afterwards. The 404
        // against an expected 200 must end the load, leave only the first response counted, and
        // not set an error on the transaction.
        TransactionImpl tx = new ScriptRunner().run(
            "var c = test.openHttpClient(); var w = require('webbot'); var asked = false;"
            + "test.beginTransaction(); test.beginStep('webbot');"
            + "var r = w.execute(c.newGet('" + base + "/'), function(x) {"
            + "  if (asked) return []; asked = true; var q = c.newGet('" + base + "/missing'); q.setExpectedStatusCode(200); return [q]; });"
            + "test.assertEquals(1, r.responses.length);"
            + "test.endStep(); test.endTransaction();");
        assertNull(tx.getErrorMessage());
    }
}
