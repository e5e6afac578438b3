package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.teldeno.wpm.api.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * WebmetricsHttpClient as WebmetricsControl makes it, against the test's own web server.
 */
public class WebmetricsHttpClientTest {

    /**
     * PAGE is plain ASCII, so its char length equals its UTF-8 byte count. /slow's Content-Length
     * and the byte assertions rely on this.
     */
    private static final String PAGE = "<html><body>Welcome to the shop</body></html>";

    private HttpServer server;
    private String base;
    private WebmetricsHttpClient client;
    private TransactionStepImpl step;

    private static HttpHandler handler() {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                // The request body is read in full before any answer, in every branch.
                byte[] request = IOUtils.toByteArray(ex.getRequestBody());
                byte[] body;
                int status = 200;
                if (path.equals("/slow")) {
                    // the head comes 300 ms late, the second half of the body 300 ms after the first
                    sleep(300);
                    ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
                    // Content-Length is fixed up front, which lets the body go out in two writes.
                    ex.sendResponseHeaders(200, PAGE.length());
                    OutputStream out = ex.getResponseBody();
                    out.write(PAGE.substring(0, 10).getBytes(StandardCharsets.UTF_8));
                    // The flush sends the first 10 bytes before the pause. Without it the split,
                    // and the measured receive time, could vanish.
                    out.flush();
                    sleep(300);
                    out.write(PAGE.substring(10).getBytes(StandardCharsets.UTF_8));
                    out.close();
                    return;
                } else if (path.equals("/form")) {
                    body = ("got " + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/big")) {
                    // 20,000 zero bytes, used by the bandwidth test.
                    body = new byte[20000];
                } else if (path.equals("/secret")) {
                    // Only the exact header "Basic " + base64 of "ann:pw" is let in.
                    boolean authorized = ("Basic " + Base64.getEncoder().encodeToString(
                            "ann:pw".getBytes(StandardCharsets.UTF_8))).equals(ex.getRequestHeaders().getFirst("Authorization"));
                    status = authorized ? 200 : 401;
                    body = (authorized ? "in" : "out").getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/page")) {
                    body = PAGE.getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/deflate")) {
                    // Content-Encoding: deflate in its standard, zlib-wrapped form
                    ByteArrayOutputStream zlib = new ByteArrayOutputStream();
                    // Closing the stream finishes the deflate output before toByteArray reads it.
                    try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
                        out.write(PAGE.getBytes(StandardCharsets.UTF_8));
                    }
                    ex.getResponseHeaders().add("Content-Encoding", "deflate");
                    body = zlib.toByteArray();
                } else {
                    status = 404;
                    body = "Not here".getBytes(StandardCharsets.UTF_8);
                }
                // /slow returned earlier, so no response gets its head sent twice.
                ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        };
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost.
            Thread.currentThread().interrupt();
        }
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        server.createContext("/", handler());
        // A cached pool lets /slow run beside other requests instead of holding them up.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // as WebmetricsControl makes its client, with what the validator captures
        GlobalTestContext gtc = new GlobalTestContext(null);
        gtc.captureHeadersInMemory();
        gtc.captureRequestContentsInMemory();
        gtc.captureFullContentInMemory();
        StreamManager streamManager = new StreamManager();
        // Throttling is off, so the timings reflect only the server's own delays.
        streamManager.setBandwidthLimitMode(StreamManager.BandwidthLimitMode.Off);
        client = new WebmetricsHttpClient(streamManager, null, gtc, new TestContext(), new WebmetricsDns(gtc.getDnsCache()));
        step = new TransactionStepImpl(new Date(), "step");
        // Each request the client makes is recorded as an object on this step.
        client.setActiveStep(step);
    }

    @After
    public void tearDown() {
        client.shutdown();
        server.stop(0);
    }

    private Object script(String source) {
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            // The script sees the client as c and the server's URL as base.
            ScriptableObject.putProperty(scope, "c", Context.javaToJS(client, scope));
            ScriptableObject.putProperty(scope, "base", base);
            return Context.jsToJava(cx.evaluateString(scope, source, "script.js", 1, null), Object.class);
        } finally {
            Context.exit();
        }
    }

    private String scriptError(String source) {
        try {
            script(source);
        } catch (RhinoException e) {
            return e.getMessage();
        }
        fail("the script did not fail: " + source);
        // fail always throws. The return only satisfies the compiler.
        return null;
    }

    @Test
    public void getsAndPostsWithChecksAndRecordsEachRequest() {
        script("c.setFollowRedirects(false);"
                + "c.get(base + '/slow', {statusCode: 200, text: 'Welcome'});"
                + "c.get(base + '/page', {statusCode: 200, text: 'shop'});"
                + "var r = c.post(base + '/form', {statusCode: 200, params: {name: 'Ann', city: 'Oslo'}});"
                + "if (r.getBody() != 'got name=Ann&city=Oslo' && r.getBody() != 'got city=Oslo&name=Ann') throw 'body ' + r.getBody();");

        List<TransactionStepObjectImpl> objects = step.getImplObjects();
        assertEquals(3, objects.size());
        TransactionStepObjectImpl slow = objects.get(0);
        assertEquals(base + "/slow", slow.getUrl());
        assertEquals(200, slow.getStatusCode());
        assertEquals("GET", slow.getMethod());
        assertEquals(PAGE.length(), slow.getBytes());
        // The server waits 300 ms before the head and 300 ms mid-body. 150 leaves a margin.
        assertTrue("wait " + slow.getTimeToFirstByte(), slow.getTimeToFirstByte() >= 150);
        assertTrue("receive " + slow.getReceiveTime(), slow.getReceiveTime() >= 150);
        // The active time covers both the waiting and the receiving.
        assertTrue(slow.getTimeActive() >= slow.getTimeToFirstByte() + slow.getReceiveTime());
        // the test server sends "Content-type"
        assertArrayEquals(new String[] {"text/html; charset=UTF-8"}, slow.getResponseHeaders().get("Content-type"));

        TransactionStepObjectImpl form = objects.get(2);
        assertEquals("POST", form.getMethod());
        assertArrayEquals(new String[] {"Ann"}, form.getPostParams().get("name"));
        // The step's total is /slow and /page, PAGE.length each, plus the form reply's bytes.
        assertEquals(PAGE.length() * 2 + form.getBytes(), step.getBytes());
    }

    @Test
    public void failedChecksAndErrorsTellWhy() {
        assertTrue(scriptError("c.setFollowRedirects(false); c.get(base + '/page', {text: 'Closed'});")
                .contains("Content match failure. Expected 'Closed'."));
        assertTrue(scriptError("c.setFollowRedirects(false); c.get(base + '/nothing', {statusCode: 200});")
                .contains("Expected status code of 200 but saw 404"));

        // nothing listens on a port that was just closed
        int closedPort;
        // The port is bound and then closed at once, so a connect to it is refused.
        try (ServerSocket s = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closedPort = s.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        HttpResponse refused = client.get("http://127.0.0.1:" + closedPort + "/");
        // The client reports 903 together with the "Connection refused" message.
        assertEquals(903, refused.getInfo().getStatusCode());
        assertEquals("Connection refused", refused.getErrorMessage());
    }

    @Test
    public void deflatedBodiesAreReadForAScriptAndForABrowser() {
        assertEquals(PAGE, client.get(base + "/deflate").getBody());
        // After prepareForBrowser("chrome"), the deflated body must still come back decoded.
        client.prepareForBrowser("chrome");
        assertEquals(PAGE, client.get(base + "/deflate").getBody());
    }

    @Test
    public void basicAuthorizationForHostsMatchingTheWildcard() {
        assertEquals(401, client.get(base + "/secret").getInfo().getStatusCode());
        client.autoBasicAuthorization("10.*", "ann", "pw");
        assertEquals(401, client.get(base + "/secret").getInfo().getStatusCode());
        client.autoBasicAuthorization("127.0.*", "ann", "pw");
        assertEquals("in", client.get(base + "/secret").getBody());
    }

    @Test
    public void downloadsKeepToTheSimulatedBandwidth() {
        // test.setSimulatedBps(bps) of a script
        WebmetricsControl control = new WebmetricsControl(new GlobalTestContext(null), new TestContext(), null, null,
                null, null, null, null);
        WebmetricsHttpClient throttled = control.openHttpClient();
        try {
            // 160,000 bits a second is 20,000 bytes a second, so the 20,000-byte /big takes about
            // 1 s.
            control.setSimulatedBps(160000); // 20,000 bytes a second
            long start = System.currentTimeMillis();
            HttpResponse big = throttled.get(base + "/big");
            long elapsed = System.currentTimeMillis() - start;
            assertEquals(20000, big.getInfo().getBytes());
            assertTrue("20 KB at 20 KB/s took " + elapsed + " ms", elapsed >= 900 && elapsed < 3000);
        } finally {
            // The client is closed even when an assertion fails.
            control.closeHttpClient();
        }
    }

    @Test
    public void concurrentExecutorReturnsResponsesInOrder() {
        WebmetricsConcurrentHttpExecutor executor = new WebmetricsConcurrentHttpExecutor("chrome");
        executor.addHttpRequest(client.newGet(base + "/slow"));
        executor.addHttpRequest(client.newGet(base + "/page"));
        executor.addHttpRequest(client.newGet(base + "/nothing"));
        HttpResponse[] responses = executor.execute();
        assertEquals(3, responses.length);
        assertEquals(200, responses[0].getStatusCode());
        assertEquals(PAGE, responses[1].getBody());
        assertEquals(404, responses[2].getStatusCode());
        // All three requests are recorded on the step, the 404 included.
        assertEquals(3, step.getImplObjects().size());
    }

    /**
     * The timeout turns a hang after the failed request into a failure.
     */
    @Test(timeout = 20000)
    public void concurrentExecutorGoesOnPastAFailedRequest() {
        WebmetricsConcurrentHttpExecutor executor = new WebmetricsConcurrentHttpExecutor(1, 1);
        WebmetricsHttpRequest failing = client.newGet(base + "/nothing");
        // /nothing answers 404, so expecting 200 makes this request fail. Its slot comes back
        // null, and the next request still runs.
        failing.setExpectedStatusCode(200);
        executor.addHttpRequest(failing);
        executor.addHttpRequest(client.newGet(base + "/page"));
        HttpResponse[] responses = executor.execute();
        assertNull(responses[0]);
        assertEquals(PAGE, responses[1].getBody());
    }

    @Test
    public void httpsTrustsAnyCertificateUnlessAskedToCheck() throws Exception {
        File dir = Files.createTempDirectory("https").toFile();
        File keystore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).start();
        // keytool's output serves as the failure message.
        assertEquals(IOUtils.toString(keytool.getInputStream()), 0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server only needs its key. Null trust managers and random source take the defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler());
        https.start();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/page";
            client.setCheckValidSSL(true);
            HttpResponse untrusted = client.get(url);
            // With checking on, the self-signed certificate is rejected, and the client reports
            // 910.
            assertEquals(910, untrusted.getInfo().getStatusCode());

            client.setCheckValidSSL(false);
            HttpResponse ok = client.get(url);
            assertEquals(PAGE, ok.getBody());
            // The handshake time is recorded only when TLS is actually used.
            assertTrue(ok.getInfo().getSslHandshakeTime() > 0);
        } finally {
            https.stop(0);
            keystore.delete();
            dir.delete();
        }
    }
}
