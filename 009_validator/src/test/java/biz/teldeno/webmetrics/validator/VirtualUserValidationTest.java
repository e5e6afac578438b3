package biz.teldeno.webmetrics.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Virtual User script through the validator's start (Main in a child JVM, as it ends with
 * System.exit), its HTTP client checking status and text against the test's own web server.
 */
public class VirtualUserValidationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The body is read before answering so that /form can echo it.
            String request = IOUtils.toString(ex.getRequestBody(), "UTF-8");
            String path = ex.getRequestURI().getPath();
            // /form answers "Thanks, " and the raw request body; every other path gives
            // "<html>Welcome to /path</html>", so 'Welcome' matches each of them.
            String page = path.equals("/form") ? "Thanks, " + request : "<html>Welcome to " + path + "</html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // A /form request other than POST gets 405; every other request gets 200, the .png
            // paths too.
            ex.sendResponseHeaders(path.equals("/form") && !ex.getRequestMethod().equals("POST") ? 405 : 200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private int validate(String text) throws Exception {
        // text goes between single quotes in the script, so it must hold no quote.
        Files.write(new File(tmp.getRoot(), "script.js").toPath(), Arrays.asList(
                "var c = test.openHttpClient();",
                "c.setFollowRedirects(false);",
                "test.beginTransaction();",
                "test.beginStep('Shop');",
                "c.get('" + base + "/home', {statusCode: 200, text: '" + text + "'});",
                "c.get('" + base + "/about', {statusCode: 200, text: 'Welcome'});",
                "c.post('" + base + "/form', {statusCode: 200, text: 'Thanks', params: {name: 'Ann'}});",
                "test.endStep();",
                "test.beginStep('Images');",
                "var ex = test.createConcurrentHttpExecutor();",
                "ex.addHttpRequest(c.newGet('" + base + "/a.png'));",
                "ex.addHttpRequest(c.newGet('" + base + "/b.png'));",
                "if (ex.execute().length != 2) test.fail('two responses expected');",
                "test.endStep();",
                "test.endTransaction();"), StandardCharsets.UTF_8);
        File home = ValidatorProcess.home(tmp.getRoot(), "CHROME=/usr/bin/chromium\n");
        Process p = ValidatorProcess.builder(home, tmp.getRoot(), new File(tmp.getRoot(), "out.log"),
                "-browser", "CHROME", "script.js").start();
        assertTrue("the validator did not finish", p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void passingRunWritesEachRequestToTheReportAndHar() throws Exception {
        int rc = validate("Welcome");
        assertEquals(file("out.log"), 0, rc);
        String report = file("validation.txt");
        assertTrue(report, report.startsWith("***** TEST PASSED *****"));
        for (String page : new String[] {"/home", "/about", "/form", "/a.png", "/b.png"}) {
            // each object: bytes, status, time, url
            assertTrue(report, Pattern.compile("\t[1-9]\\d*b\t200\t\\d+ms\t" + Pattern.quote(base + page) + "\n")
                    .matcher(report).find());
        }

        JsonNode entries = new ObjectMapper().readTree(file("har.js")).path("log").path("entries");
        // Three requests in Shop and two in Images.
        assertEquals(5, entries.size());
        // Entry 2 is the POST, as the entries keep the order home, about, form.
        JsonNode post = entries.get(2);
        assertEquals("POST", post.path("request").path("method").getTextValue());
        assertEquals("Ann", post.path("request").path("postData").path("params").get(0).path("value").getTextValue());
        for (JsonNode entry : entries) {
            assertEquals(200, entry.path("response").path("status").getIntValue());
            assertTrue(entry.toString(), entry.path("timings").path("wait").getLongValue() >= 0);
            assertTrue(entry.toString(), entry.path("timings").path("send").getLongValue() >= 0);
        }
    }

    @Test
    public void failingCheckFailsTheRunWithItsMessage() throws Exception {
        // "Closed" is not in "<html>Welcome to /home</html>", so the first check fails the run.
        int rc = validate("Closed");
        assertEquals(file("out.log"), 1, rc);
        String report = file("validation.txt");
        assertTrue(report, report.contains("Error Message: Content match failure. Expected 'Closed'."));
    }
}
