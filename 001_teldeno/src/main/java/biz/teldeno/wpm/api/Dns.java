/*
 * Declares DNS lookups and reverse lookups with a configurable name server, transport, timeout,
 * result cache and host remapping. Forward lookups return a response object carrying query time,
 * an authority flag, details and records.
 */
package biz.teldeno.wpm.api;

import java.io.IOException;

public interface Dns {

    void setNameServer(String server);

    /**
     * This overload takes several name servers in one call instead of one.
     */
    void setNameServer(String[] server);

    void setLookupMode(String ipVersion);

    DnsLookupResponse lookup(String host) throws Exception;

    DnsLookupResponse lookup(String host, String server) throws Exception;

    DnsLookupResponse lookupIp4(String host) throws Exception;

    DnsLookupResponse lookupIp6(String host) throws Exception;

    DnsLookupResponse lookupNS(String host) throws Exception;

    /**
     * Reverse lookup returns plain strings rather than a response object, and declares only
     * IOException.
     */
    String[] reverseLookup(String ip) throws IOException;

    void clearCache();

    void setCacheTimeout(int seconds);

    boolean isCached(String domain);

    void remapHost(String host, String newHost);

    void setTcp(boolean tcp);

    void setTimeout(int milliseconds);

    interface DnsLookupResponse {
        long getQueryTime();
        boolean isAuthoritative();
        String getDetails();
        DnsRecord[] getRecords();
    }

    interface DnsRecord {
        String getName();
        String getDetails();
        long getTTL();
    }

}
