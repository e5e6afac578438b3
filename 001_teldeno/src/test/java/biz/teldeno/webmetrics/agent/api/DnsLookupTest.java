package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.teldeno.webmetrics.runner.api.DnsLookupJobRequest;
import biz.teldeno.webmetrics.runner.api.DnsLookupJobResult;
import biz.teldeno.webmetrics.runner.api.DnsLookupJobResult.DnsLookupSubResult;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The DNS lookup job against the dnsmasq that .ci/setup.d/modules.sh starts on 127.0.0.1:53
 * (www.modules.test is 127.0.0.10, ns.modules.test is 127.0.0.11).
 */
public class DnsLookupTest {

    private static DnsLookupJobResult run(String lookups) throws Exception {
        DnsLookupJobRequest request = new DnsLookupJobRequest(
            "{\"id\":\"job-1\",\"job_type\":\"dnsmonitor\",\"timeout\":3000,\"lookups\":" + lookups + "}");
        DnsLookup lookup = new DnsLookup(request, null);
        lookup.run();
        return lookup.getJobResult();
    }

    @Test
    public void twoLookupsGiveTheirIpsTheExpectedIpCheckAndTheAuthoritativeFlag() throws Exception {
        // The first lookup gives no lookup_type. The second asks for "A" and expects a CIDR range
        // that covers 127.0.0.11.
        DnsLookupJobResult result = run("[{\"host\":\"www.modules.test\",\"name_servers\":[\"127.0.0.1\"],"
            + "\"expected_ips\":[\"127.0.0.10\"],\"check_authoritative\":true},"
            + "{\"host\":\"ns.modules.test\",\"lookup_type\":\"A\",\"name_servers\":[\"127.0.0.1\"],"
            + "\"expected_ips\":[\"127.0.0.0/24\"]}]");

        assertTrue(result.getErrorMessage(), result.isSuccess());
        List<DnsLookupSubResult> lookups = result.getLookups();
        assertEquals(2, lookups.size());
        assertEquals("www.modules.test", lookups.get(0).getHost());
        assertEquals(Arrays.asList("127.0.0.10"), lookups.get(0).getIps());
        // The server actually asked is reported back.
        assertEquals("127.0.0.1", lookups.get(0).getName_server());
        assertTrue(lookups.get(0).isCheckAuthoritative());
        assertNull(lookups.get(0).getErrorType());
        assertEquals(Arrays.asList("127.0.0.11"), lookups.get(1).getIps());
    }

    @Test
    public void unexpectedIpsAndUnknownNamesAreTheLookupsErrors() throws Exception {
        DnsLookupJobResult result = run("[{\"host\":\"www.modules.test\",\"name_servers\":[\"127.0.0.1\"],"
            + "\"expected_ips\":[\"10.0.0.1\",\"127.0.1.0-127.0.1.255\"]},"
            + "{\"host\":\"nothing.modules.test\",\"name_servers\":[\"127.0.0.1\"]}]");

        DnsLookupSubResult wrongIp = result.getLookups().get(0);
        assertEquals(ErrorType.LookupFailed.code(), wrongIp.getErrorType());
        assertEquals(Arrays.asList("127.0.0.10"), wrongIp.getIps());
        DnsLookupSubResult unknown = result.getLookups().get(1);
        // A name dnsmasq does not know gives NonExistentDomain, not LookupFailed.
        assertEquals(ErrorType.NonExistentDomain.code(), unknown.getErrorType());
        assertEquals("nothing.modules.test: Host Not Found", unknown.getErrorMessage());
        // The job message joins each failed lookup as "host: message", separated by ", ", in
        // request order.
        assertEquals("www.modules.test: " + wrongIp.getErrorMessage() + ", nothing.modules.test: "
            + unknown.getErrorMessage(), result.getErrorMessage());
    }

    @Test
    public void aJobWithNoTimeoutSetHasNoTimeoutCap() throws Exception {
        // timeout 0 must not make the lookup time out at once.
        DnsLookupJobRequest request = new DnsLookupJobRequest("{\"id\":\"job-2\",\"job_type\":\"dnsmonitor\",\"timeout\":0,"
            + "\"lookups\":[{\"host\":\"www.modules.test\",\"name_servers\":[\"127.0.0.1\"]}]}");
        DnsLookup lookup = new DnsLookup(request, null);
        lookup.run();
        assertTrue(lookup.getJobResult().getErrorMessage(), lookup.getJobResult().isSuccess());
        assertNull(lookup.getJobResult().getLookups().get(0).getErrorType());
    }
}
