package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.teldeno.webmetrics.agent.config.AgentSettings;

import java.io.File;

import org.junit.Test;

/**
 * require('sntp') from a script against the chrony NTP server (stratum 8) that
 * .ci/setup.d/modules.sh starts on 127.0.0.1:123.
 */
public class WebmetricsSntpModuleTest {

    @Test
    public void oneRequestGivesTheOffsetAndTheServersStratum() {
        TransactionImpl tx = new ScriptRunner().run("test.beginTransaction(); test.beginStep('sntp');"
            + "var sntp = require('sntp'); sntp.host = '127.0.0.1'; sntp.ntpVersion = 3; sntp.timeout = 3000;"
            + "var r = sntp.execute();"
            + "test.assertEquals(8, r.stratum); test.assertEquals(3, r.versionNumber);"
            + "test.assertTrue(Math.abs(r.localClockOffset) < 1000, 'offset ' + r.localClockOffset);"
            + "test.assertTrue(r.roundTripDelay >= 0 && r.roundTripDelay < 1000, 'delay ' + r.roundTripDelay);"
            + "test.assertEquals(48, sntp.bytesSent); test.assertEquals(48, sntp.bytesReceived);"
            + "test.endStep(); test.endTransaction();");
        assertNull(tx.getErrorMessage());
    }

    @Test
    public void aRequestThatCannotBindClosesItsSocket() {
        // an address on no interface of this machine, so every bind fails
        AgentSettings.setConfig("test.local.address", "192.0.2.1");
        try {
            String script = "test.beginTransaction(); test.beginStep('sntp'); var sntp = require('sntp'); sntp.host = '127.0.0.1'; var failed = 0;"
                + "for (var i = 0; i < 500; i++) { try { sntp.execute(); } catch (e) { failed++; } }"
                + "test.assertEquals(500, failed); test.endStep(); test.endTransaction();";
            new ScriptRunner().run(script);
            int before = new File("/proc/self/fd").list().length;
            assertNull(new ScriptRunner().run(script).getErrorMessage());
            int after = new File("/proc/self/fd").list().length;
            assertTrue(before + " open files before, " + after + " after", after < before + 25);
        } finally {
            AgentSettings.setConfig("test.local.address", "");
        }
    }
}
