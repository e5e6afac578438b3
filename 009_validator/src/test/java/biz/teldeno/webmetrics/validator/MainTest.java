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

    private int run(String... args) throws Exception {
        File home = new File(tmp.getRoot(), "home");
        File wpm = new File(home, ".wpm");
        wpm.mkdirs();
        Files.write(new File(wpm, "config.properties").toPath(), "CHROME=/usr/bin/chromium\n".getBytes(StandardCharsets.UTF_8));

        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-exports", "java.base/sun.security.provider.certpath=ALL-UNNAMED",
                "-Duser.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"),
                Main.class.getName()));
        cmd.addAll(Arrays.asList(args));

        ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true);
        File log = new File(tmp.getRoot(), "out.log");
        pb.redirectOutput(log);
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

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void usageUnsupportedBrowserAndMissingFile() throws Exception {
        run("-?");
        assertTrue(output, output.contains("Script Validator 1.0.0"));
        assertTrue(output, output.contains("usage: validator script|har [options]"));
        assertTrue(output, output.contains("-checktimeout"));

        run();
        assertTrue(output, output.contains("usage: validator script|har [options]"));

        run("-browser", "NOPE", "s.js");
        assertTrue(output, output.contains("Unsupported browser 'NOPE'."));
        assertTrue(output, output.contains("   CHROME\n"));

        run("-browser", "CHROME", "missing.js");
        assertTrue(output, output.contains("Unable to open file 'missing.js'!"));
    }

    @Test
    public void virtualUserRunWritesReportAndExitCode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "<html>hi</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            script("vu.js",
                    "var c = test.openHttpClient();",
                    "test.beginTransaction();",
                    "test.beginStep('Home');",
                    "c.get('" + url + "');",
                    "test.endStep();",
                    "test.endTransaction();");
            expect(0, "-browser", "CHROME", "-proxyverbose", "vu.js");
            // -proxyverbose logs each request with its timing
            assertTrue(output, output.contains("req = " + url + " : "));
            assertTrue(file("validation.txt").startsWith("***** TEST PASSED *****"));
            assertTrue(file("validation.txt").contains("\t200\t"));
            assertTrue(file("har.js").contains("\"url\" : \"" + url + "\""));

            script("fail.js",
                    "test.beginTransaction();",
                    "test.fail('deliberate');",
                    "test.endTransaction();");
            expect(1, "-browser", "CHROME", "fail.js");
            assertTrue(file("validation.txt").contains("Error Message: script failed! deliberate"));
        }
        finally {
            server.stop(0);
        }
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
        expect(0, "-browser", "CHROME", "-accountid", "123", "crypt.js");
        assertTrue(file("validation.txt").contains("plain=hello world"));

        expect(1, "-browser", "CHROME", "crypt.js");
        assertTrue(file("validation.txt").contains("Local validator requires \"accountid\" command line argument"));
    }
}
