/*
 * Adapts WebmetricsDns to Apache HttpClient's DnsResolver, always returning exactly one address
 * and recording in the current RequestInfo how long each lookup-based resolution took. Literal
 * addresses return immediately with no timing entry.
 */
package biz.teldeno.webmetrics.agent.api;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.http.conn.DnsResolver;
import org.xbill.DNS.Address;
import org.xbill.DNS.TextParseException;

public class WebmetricsDnsResolver implements DnsResolver {
    /**
     * Per-thread one-shot flag: when true, the next non-literal resolution on that thread sleeps 3
     * seconds, counted in the reported time, and then clears the flag.
     */
    public static ThreadLocal<Boolean> fakeSlow = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return false;
        }
    };

    private WebmetricsDns dns;

    public WebmetricsDnsResolver(WebmetricsDns dns) {
        this.dns = dns;
    }

    @Override
    public InetAddress[] resolve(String hostname) throws UnknownHostException {
        String remapping = dns.remapping(hostname);
        if (remapping != null)
            hostname = remapping;

        try {
            InetAddress[] ret = new InetAddress[1];
            ret[0] = Address.getByAddress(hostname);
            return ret;
        } catch (UnknownHostException e) {
            // Checked before resolving, because resolve fills the cache; a hit is recorded as a
            // zero-length interval at the end time.
            boolean isCached = dns.isCached(hostname);
            Date start = new Date();
            InetAddress addr = null;

            try {
                addr = dns.resolve(hostname);
            } catch (TextParseException e1) {
                throw new UnknownHostException(e1.getMessage());
            }

            if (fakeSlow.get()) {
                fakeSlow.set(false);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

            Date end = new Date();

            if (!isCached)
                RequestInfo.get().dns(start, end, addr.getHostAddress());
            else
                RequestInfo.get().dns(end, end, addr.getHostAddress());

            InetAddress[] ret = new InetAddress[1];
            ret[0] = addr;
            return ret;
        }
    }
}
