package biz.teldeno.webmetrics.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The validator's browser jobs, run as a user runs them: Main in its own JVM, with
 * CHROME=/usr/bin/chromium in ~/.wpm/config.properties (a HOME of its own here), Chrome on X
 * display :0 (Xvfb, started by .ci/setup.d/browser.sh) and the pages served on 127.0.0.1.
 */
public class BrowserJobsTest {

    /**
     * Path and body of each page the server gives. index.html loads style.css and logo.gif and
     * links form.html; form.html loads app.js and submits q to done.html by GET. The proxy test
     * reads PAGES[3] as form.html's body, so keep the order.
     */
    private static final String[][] PAGES = {
        { "/index.html", "<html><head><title>Home</title><link rel=\"stylesheet\" href=\"style.css\"></head>"
            + "<body><img src=\"logo.gif\"><a id=\"next\" href=\"form.html\">To the form</a></body></html>" },
        { "/style.css", "h1 { color: red; }" },
        { "/logo.gif", "GIF89a" },
        { "/form.html", "<html><head><title>Form</title><script src=\"app.js\"></script></head><body>"
            + "<form action=\"done.html\"><input name=\"q\"><input type=\"submit\" id=\"go\"></form></body></html>" },
        { "/app.js", "var loaded = true;" },
        { "/done.html", "<html><head><title>Done</title></head><body>done</body></html>" },
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private File home;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base below carries it into the scripts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            // No break: paths are unique, so at most one page matches.
            for (String[] page : PAGES) {
                if (page[0].equals(path)) {
                    body = page[1].getBytes(StandardCharsets.UTF_8);
                }
            }
            // The type follows the suffix alone; any other path, the 404 page too, is text/html.
            String type = path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "application/javascript"
                : path.endsWith(".gif") ? "image/gif" : "text/html";
            exchange.getResponseHeaders().set("Content-Type", type);
            // A path not in PAGES gets a 404 with a short HTML body, which the validator has to
            // report as an error.
            if (body == null) {
                body = "<html><body>not here</body></html>".getBytes(StandardCharsets.UTF_8);
                // body.length is the byte count, so the response goes out with a fixed
                // Content-Length matching what is written.
                exchange.sendResponseHeaders(404, body.length);
            } else {
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // the browser's proxy on a free port (else the validator's 4446), so that runs side by side don't meet
        int proxyPort;
        // The socket only finds a free port and is closed here so that the validator can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            proxyPort = socket.getLocalPort();
        }
        home = ValidatorProcess.home(tmp.getRoot(), "CHROME=/usr/bin/chromium\nproxy.port=" + proxyPort + "\n");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ProcessBuilder validator(File dir, String... args) {
        ProcessBuilder pb = ValidatorProcess.builder(home, dir, new File(dir, "validator.log"), args);
        pb.environment().put("DISPLAY", ":0");
        return pb;
    }

    private int validate(File dir, String script) throws Exception {
        Files.write(new File(dir, "rbu.js").toPath(), script.getBytes(StandardCharsets.UTF_8));
        Process process = validator(dir, "-browser", "CHROME", "rbu.js").start();
        try {
            assertTrue("validator still running after 3 minutes", process.waitFor(3, TimeUnit.MINUTES));
            // validation.txt must exist even when the run fails; when it is missing, the log
            // becomes the message.
            assertTrue(read(new File(dir, "validator.log")), new File(dir, "validation.txt").exists());
            return process.exitValue();
        } finally {
            // Does nothing once the process has ended; kills it when an assertion above failed or
            // timed out.
            process.destroyForcibly();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void realBrowserScriptPassesWithEveryObjectTheBrowserFetched() throws Exception {
        File dir = tmp.newFolder("pass");
        int exit = validate(dir, "var driver = test.openBrowser();\n"
            + "test.beginTransaction();\n"
            + "test.beginStep('Home page');\n"
            + "driver.get('" + base + "/index.html');\n"
            + "test.endStep();\n"
            + "test.beginStep('Form');\n"
            + "driver.findElement(By.id('next')).click();\n"
            + "driver.findElement(By.name('q')).sendKeys('hello');\n"
            + "driver.findElement(By.id('go')).click();\n"
            + "test.endStep();\n"
            + "test.endTransaction();\n");

        String validation = read(new File(dir, "validation.txt"));
        assertEquals(read(new File(dir, "validator.log")) + validation, 0, exit);
        assertTrue(validation, validation.startsWith("***** TEST PASSED *****"));
        int home = validation.indexOf("Home page, 1");
        int form = validation.indexOf("Form, 2");
        // home > 0 also means the report does not start with a step; Form has to come after Home
        // page.
        assertTrue(validation, home > 0 && form > home);
        // each object on its own line of its step: size, status, time, url
        for (String object : new String[] { "/index.html", "/style.css", "/logo.gif", "/form.html", "/app.js", "/done.html?q=hello" }) {
            // One report line per object, e.g. "\t512b\t200\t12ms\t<base>/style.css\n";
            // Pattern.quote keeps the dots and the ? of the URL literal.
            Matcher line = Pattern.compile("\t\\d+b\t200\t\\d+ms\t" + Pattern.quote(base + object) + "\n").matcher(validation);
            assertTrue(object + ": " + validation, line.find());
            // These three load with index.html in step 1; the click in step 2 fetches form.html,
            // app.js and done.html.
            boolean first = object.equals("/index.html") || object.equals("/style.css") || object.equals("/logo.gif");
            assertTrue(object + ": " + validation, first ? line.start() > home && line.start() < form : line.start() > form);
        }
        String har = read(new File(dir, "har.js"));
        // Matches the HAR text exactly, with a space on each side of the colon.
        assertTrue(har, har.contains("\"url\" : \"" + base + "/done.html?q=hello\""));
        assertTrue(new File(dir, "screenshot.png").length() > 0);
    }

    @Test
    public void navigationToAMissingPageFailsTheRun() throws Exception {
        File dir = tmp.newFolder("fail");
        int exit = validate(dir, "var driver = test.openBrowser();\n"
            + "test.beginTransaction();\n"
            + "test.beginStep('Missing');\n"
            + "driver.get('" + base + "/missing.html');\n"
            + "test.endStep();\n"
            + "test.endTransaction();\n");

        String validation = read(new File(dir, "validation.txt"));
        assertEquals(validation, 1, exit);
        assertTrue(validation, validation.contains("Error '404"));
        assertTrue(validation, validation.contains("Error Line Num: 4"));
    }

    @Test
    public void standaloneProxyServesThePage() throws Exception {
        File dir = tmp.newFolder("proxy");
        Process process = validator(dir, "-asproxy").start();
        try {
            long deadline = System.currentTimeMillis() + 60000;
            // The standalone proxy is expected on 4445, not on the proxy.port written to the
            // config.
            while (!listening(4445)) {
                // Fails as soon as the process dies or 60 seconds pass, with the log as message.
                assertTrue(read(new File(dir, "validator.log")), process.isAlive() && System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 4445));
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/form.html").openConnection(proxy);
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                // The proxy has to pass the body through unchanged.
                assertEquals(PAGES[3][1], new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            HttpURLConnection missing = (HttpURLConnection) new URL(base + "/missing.html").openConnection(proxy);
            assertEquals(404, missing.getResponseCode());
        } finally {
            // Waits for the end so port 4445 is free for the next test.
            process.destroyForcibly().waitFor();
        }
    }

    private static boolean listening(int port) {
        // A connection only succeeds once something listens on the port.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
