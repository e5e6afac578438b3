package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * require('dns') from a script, against the dnsmasq that .ci/setup.d/modules.sh starts on
 * 127.0.0.1:53.
 */
public class WebmetricsDnsTest {

    @Test
    public void aAndReverseLookupsAgainstTheNamedServer() {
        // The address and reverse name expected here are the ones that dnsmasq serves.
        TransactionImpl tx = new ScriptRunner().run("test.beginTransaction(); test.beginStep('dns');"
            + "var dns = require('dns'); dns.setNameServer('127.0.0.1');"
            + "var r = dns.lookup('www.modules.test');"
            + "test.assertEquals('127.0.0.10', r.records[0].name); test.assertTrue(r.authoritative);"
            + "test.assertEquals('www.modules.test.', dns.reverseLookup('127.0.0.10')[0]);"
            + "test.endStep(); test.endTransaction();");
        assertNull(tx.getErrorMessage());
    }

    @Test
    public void anUnknownNameIsANonExistentDomain() {
        // The script never ends its step. The failed lookup stops it, and the failure's message
        // becomes the transaction's error.
        TransactionImpl tx = new ScriptRunner().run("test.beginTransaction(); test.beginStep('dns');"
            + "var dns = require('dns'); dns.setNameServer('127.0.0.1'); dns.lookup('nothing.modules.test');");
        assertEquals("nothing.modules.test is a non existent domain", tx.getErrorMessage());
    }
}
