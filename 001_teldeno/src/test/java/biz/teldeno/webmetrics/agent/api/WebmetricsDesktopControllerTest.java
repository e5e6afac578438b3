package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * test.getDesktopController() from a script: a click and typed keys reach an xev window on an Xvfb
 * display through x11vnc (with the controller's password); the test starts all three.
 */
public class WebmetricsDesktopControllerTest {
    /**
     * The display number sets both the X socket path, /tmp/.X11-unix/X57, and the VNC port, 5900 +
     * 57 = 5957.
     */
    private static final int DISPLAY = 57;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final LocalServers servers = new LocalServers();

    @After
    public void stop() throws Exception {
        servers.stopAll();
    }

    @Test
    public void aClickAndTypedKeysReachAWindow() throws Exception {
        String display = ":" + DISPLAY;
        // Xvfb counts as up once its socket file exists.
        servers.start(() -> new File("/tmp/.X11-unix/X" + DISPLAY).exists(), null,
            "Xvfb", display, "-screen", "0", "640x480x24", "-nolisten", "tcp");
        File events = new File(dir.getRoot(), "xev.txt");
        // stdbuf -oL makes xev write each line at once. An Expose line means its window is mapped.
        servers.start(() -> read(events).contains("Expose"), events,
            "stdbuf", "-oL", "xev", "-display", display, "-geometry", "300x300+0+0");
        servers.start(5900 + DISPLAY, "x11vnc", "-display", display, "-rfbport", String.valueOf(5900 + DISPLAY),
            "-localhost", "-passwd", WebmetricsDesktopController.UNIX_PASSWORD, "-forever", "-shared", "-quiet");
        ScriptRunner runner = new ScriptRunner();
        runner.testContext.display = DISPLAY;

        TransactionImpl tx = runner.run("test.beginTransaction(); test.beginStep('desktop');"
            + "var desktop = test.getDesktopController(); desktop.click(100, 120); desktop.typeKeys('aB');"
            + "test.endStep(); test.endTransaction();");
        assertNull(tx.getErrorMessage());

        // The events can land after the script returns, so the file is polled for up to 5 s until
        // the last key, B, shows.
        long deadline = System.currentTimeMillis() + 5000;
        String seen;
        do {
            Thread.sleep(100);
            seen = read(events);
        } while (!seen.contains("keysym 0x42, B") && System.currentTimeMillis() < deadline);
        // Typing the capital B must bring a Shift_L press with it.
        assertTrue(seen, seen.contains("ButtonPress") && seen.contains("root:(100,120)")
            && seen.contains("keysym 0x61, a") && seen.contains("keysym 0xffe1, Shift_L") && seen.contains("keysym 0x42, B"));
    }

    private static String read(File file) {
        try {
            // ISO-8859-1 maps every byte, so decoding never fails. A file that is not there yet
            // reads as empty, and the polling goes on.
            return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        } catch (IOException e) {
            return "";
        }
    }
}
