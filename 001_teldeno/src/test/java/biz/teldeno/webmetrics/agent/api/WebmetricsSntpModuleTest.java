package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * require('sntp') from a script against the chrony NTP server (stratum 8) that
 * .ci/setup.d/modules.sh starts on 127.0.0.1:123.
 */
public class WebmetricsSntpModuleTest {

    @Test
    public void oneRequestGivesTheOffsetAndTheServersStratum() {
        // An NTP packet without extensions is 48 bytes, so one request and one reply give 48 each
        // way. Stratum 8 is the local server's setting, and the 1000 ms bounds leave room for a
        // slow host.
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
}
