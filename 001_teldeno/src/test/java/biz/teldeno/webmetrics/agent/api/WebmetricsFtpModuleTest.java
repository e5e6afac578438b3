package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * require('ftp') from a script against pyftpdlib, which the test starts on 127.0.0.1.
 */
public class WebmetricsFtpModuleTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final LocalServers servers = new LocalServers();

    @After
    public void stop() throws Exception {
        servers.stopAll();
    }

    @Test
    public void connectLoginCdDownloadTwoFilesAndQuitButNotWithAWrongPassword() throws Exception {
        File pub = dir.newFolder("pub");
        Files.write(new File(pub, "hello.txt").toPath(), "hello over ftp".getBytes("US-ASCII"));
        Files.write(new File(dir.newFolder("pub", "sub"), "deep.txt").toPath(), "deeper".getBytes("US-ASCII"));
        // freePort supplies the port that is passed to pyftpdlib on its command line.
        int port = LocalServers.freePort();
        // The FTP root is the temporary folder, so pub/hello.txt and pub/sub/deep.txt are
        // reachable with these credentials.
        servers.start(port, LocalServers.PYTHON, "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", String.valueOf(port),
            "-u", "monitor", "-P", "secret", "-d", dir.getRoot().getPath());
        String connect = "test.beginTransaction(); test.beginStep('ftp');"
            + "var ftp = require('ftp'); ftp.connect('127.0.0.1', " + port + ");";

        // 250 is the FTP reply that completes cd, and 221 answers QUIT.
        TransactionImpl tx = new ScriptRunner().run(connect + "ftp.login('monitor', 'secret');"
            + "ftp.cd('pub'); test.assertEquals('250', ftp.lastResponse.substring(0, 3));"
            + "ftp.setBinary(true); test.assertEquals('hello over ftp', String(ftp.get('hello.txt')));"
            + "test.assertEquals('deeper', String(ftp.get('sub/deep.txt'))); ftp.cd('sub');"
            + "test.assertEquals('221', String(ftp.quit()));"
            + "test.endStep(); test.endTransaction();");
        assertNull(tx.getErrorMessage());

        // A fresh runner keeps this run's transactions apart from the first.
        tx = new ScriptRunner().run(connect + "ftp.login('monitor', 'wrong');");
        // The reply is compared after trim, so surrounding whitespace does not matter.
        assertEquals("530 Authentication failed.", tx.getErrorMessage().trim());
    }
}
