package biz.teldeno.webmetrics.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the validator as a user does: Main in a child JVM (it ends with System.exit), in a temp
 * working directory, with a temp user.home whose ~/.wpm/config.properties points CHROME at Debian's
 * chromium (the browser configuration is checked before the script is read).
 */
public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String output;

    private HttpServer server;

    /** Put in the environment of every run, so the processes a run leaves behind can be found. */
    private final String mark = "maintest-" + System.nanoTime();

    /**
     * Every run writes home again and overwrites out.log in the temp root, so output holds only
     * the last run. The wait is asserted first, so a hung run fails without its output.
     */
    private int run(String... args) throws Exception {
        File home = ValidatorProcess.home(tmp.getRoot(), "CHROME=/usr/bin/chromium\n");
        File log = new File(tmp.getRoot(), "out.log");
        ProcessBuilder pb = ValidatorProcess.builder(home, tmp.getRoot(), log, args);
        pb.environment().put("DISPLAY", ":0");
        // leftBehind finds the processes of this test by this variable.
        pb.environment().put("MAINTEST_RUN", mark);
        Process p = pb.start();
        assertTrue("validator did not finish", p.waitFor(120, TimeUnit.SECONDS));
        output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    private void expect(int exitCode, String... args) throws Exception {
        int rc = run(args);
        assertEquals(output, exitCode, rc);
    }

    private void script(String name, String... lines) throws IOException {
        Files.write(new File(tmp.getRoot(), name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** A page on 127.0.0.1 served by the test itself. */
    private String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "<html>hi</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Processes still running that a run of this test started (Chrome, chromedriver). */
    private List<ProcessHandle> leftBehind() {
        List<ProcessHandle> left = new ArrayList<>();
        // /proc exists only on Linux; elsewhere listFiles gives null and the loop throws.
        File[] procs = new File("/proc").listFiles((dir, name) -> name.matches("\\d+"));
        for (File proc : procs) {
            try {
                // environ holds NUL-separated NAME=value pairs; ISO_8859_1 turns every byte into
                // one char, so bytes that are no UTF-8 cannot break the read.
                String env = new String(Files.readAllBytes(new File(proc, "environ").toPath()), StandardCharsets.ISO_8859_1);
                // The trailing NUL ends the value, so the mark maintest-12 does not match
                // maintest-123.
                if (env.contains("MAINTEST_RUN=" + mark + "\0")) {
                    ProcessHandle.of(Long.parseLong(proc.getName())).ifPresent(left::add);
                }
            }
            catch (IOException e) {
                // gone, or not ours to read
            }
        }
        return left;
    }

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void usageUnsupportedBrowserAndMissingFile() throws Exception {
        // run, not expect: these cases check only what was printed, not the exit code.
        run("-?");
        assertTrue(output, output.contains("Script Validator 1.0.0"));
        assertTrue(output, output.contains("usage: validator script|har [options]"));
        assertTrue(output, output.contains("-checktimeout"));

        run();
        assertTrue(output, output.contains("usage: validator script|har [options]"));

        run("-browser", "NOPE", "s.js");
        assertTrue(output, output.contains("Unsupported browser 'NOPE'."));
        // Each supported browser is listed on its own line after three spaces.
        assertTrue(output, output.contains("   CHROME\n"));

        run("-browser", "CHROME", "missing.js");
        assertTrue(output, output.contains("Unable to open file 'missing.js'!"));
    }

    @Test
    public void proxyVerboseLogsEachRequestWithItsTiming() throws Exception {
        String url = serve();
        script("vu.js",
                "var c = test.openHttpClient();",
                "test.beginTransaction();",
                "test.beginStep('Home');",
                "c.get('" + url + "');",
                "test.endStep();",
                "test.endTransaction();");
        expect(0, "-browser", "CHROME", "-proxyverbose", "vu.js");
        assertTrue(output, Pattern.compile("req = " + Pattern.quote(url) + " : [0-9.]+ seconds").matcher(output).find());
    }

    @Test
    public void verboseBrowserCommandsAndBrowserKeptOpenOnError() throws Exception {
        String url = serve();
        script("rb.js",
                "var driver = test.openBrowser();",
                "test.beginTransaction();",
                "test.beginStep('Open');",
                "driver.get('" + url + "');",
                "test.fail('deliberate');",
                "test.endStep();",
                "test.endTransaction();");
        expect(1, "-browser", "CHROME", "-verbose", "-keepbrowseronerror", "rb.js");
        assertTrue(output, output.contains("webdriver: get {\"url\":\"" + url + "\"}"));
        List<ProcessHandle> left = leftBehind();
        // Chrome is recognised by "chromium" in its command line.
        boolean chromeOpen = left.stream().anyMatch(ph -> ph.info().command().orElse("").contains("chromium"));
        // Killed before the assertion, so a failure leaves no browser running.
        left.forEach(ProcessHandle::destroyForcibly);
        assertTrue("Chrome was closed", chromeOpen);

        expect(1, "-browser", "CHROME", "rb.js");
        assertFalse(output, output.contains("webdriver:"));
        // Without -keepbrowseronerror the failed run has to leave none of its processes behind.
        assertTrue("Chrome was left open", leftBehind().isEmpty());
    }

    @Test
    public void checkTimeoutStopsStepPastItsTimeout() throws Exception {
        script("loop.js",
                "test.beginTransaction();",
                "test.beginStep('Spin', 500);",
                "for (var i = 0; i < 10; i++) { test.pause(200); }",
                "test.log('loop finished');",
                "test.endStep();",
                "test.endTransaction();");
        expect(1, "-browser", "CHROME", "-checktimeout", "loop.js");
        String report = file("validation.txt");
        assertTrue(report, report.contains("Error Message: Step 1 'Spin' timed out after 500 milliseconds"));
        // The step has to be stopped inside the loop, before the log line.
        assertFalse(report, report.contains("loop finished"));

        // without the flag the step runs on to its end
        run("-browser", "CHROME", "loop.js");
        assertTrue(file("validation.txt").contains("loop finished"));
    }

    @Test
    public void accountIdEnablesEncryptDecrypt() throws Exception {
        script("crypt.js",
                "test.beginTransaction();",
                "test.beginStep('Crypt');",
                "var secret = utils.encrypt('hello world');",
                "if (secret == 'hello world') test.fail('not encrypted');",
                "test.log('plain=' + utils.decrypt(secret));",
                "test.endStep();",
                "test.endTransaction();");
        // Any account id is enough to enable encrypt and decrypt; 123 is just a value.
        expect(0, "-browser", "CHROME", "-accountid", "123", "crypt.js");
        assertTrue(file("validation.txt").contains("plain=hello world"));

        expect(1, "-browser", "CHROME", "crypt.js");
        assertTrue(file("validation.txt").contains("Local validator requires \"accountid\" command line argument"));
    }
}
