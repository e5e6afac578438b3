/*
 * Resolves host names for the agent through dnsjava with a shared record cache, and exposes the
 * same machinery to scripts through the inner Dns implementation. Address resolution applies a
 * one-level host remapping and accepts literal IPs directly. Otherwise it checks the cache for the
 * first and then the second record type chosen by the lookup mode before asking the name servers,
 * and it sends both queries in parallel when the mode has two types. Script lookups always query
 * the name server and feed the answers into the same cache. The resolver can be replaced at any
 * time, and the timeout, bind address and lookup threads registered for forceStop are state shared
 * across these paths.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.core.util.TextUtils;
import biz.teldeno.wpm.api.Dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.xbill.DNS.Address;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.NameTooLongException;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class WebmetricsDns {
    private static final Log LOG = new Log(WebmetricsDns.class);
    /**
     * Static so the name-server list is logged once per JVM rather than once per instance; it is
     * set only on the default-server branch.
     */
    static boolean printedNameServers = false;
    /**
     * Host to replacement host; one level only, because a target is not looked up again here.
     */
    private Map<String, String> remappings = new ConcurrentHashMap<String, String>();
    /**
     * Target host to every source remapped onto it, in insertion order; a repeated remapHost adds
     * the source again.
     */
    private Map<String, List<String>> reverseMapping = new ConcurrentHashMap<String, List<String>>();
    /**
     * Threads currently blocked in a name-server lookup, guarded by its own monitor, so forceStop
     * can interrupt them.
     */
    private Set<Thread> threads = new HashSet<Thread>();
    private Cache cache;
    private ExtendedResolver resolver;
    private JavaScriptDns javaScriptDns;
    private DnsLookupMode lookupMode;
    /**
     * Last requested timeout in milliseconds; it is reapplied to every resolver setupResolver
     * builds and by enableRequests.
     */
    private int timeoutMS = 0;

    /**
     * Creates the DNS helper with a resolver for the configured test
     * network DNS servers, or the system's default ones otherwise.
     * It also sets up the JavaScript DNS API.
     */
    public WebmetricsDns(Cache cache) {
        this.cache = cache;
        lookupMode = DnsLookupMode.IpV4Only;
        // Must be assigned before setupResolver runs, which splits it into 5 seconds and 0
        // milliseconds; with the initial 0 the first resolver would get a zero timeout.
        timeoutMS = 5000;

        try {
            // Configured test-network servers take precedence; otherwise ExtendedResolver with no
            // arguments uses the system resolver configuration, whose server list is logged once.
            if (AgentSettings.getTestNetworkDnsServers() != null)
                setupResolver(new ExtendedResolver(AgentSettings.getTestNetworkDnsServers()));
            else {
                setupResolver(new ExtendedResolver());

                if(!printedNameServers)
                {
                    String[] servers = ResolverConfig.getCurrentConfig().servers();
                    if(servers == null || servers.length == 0)
                        LOG.severe("No DNS name servers setup in XBill, script DNS requests will fail!");
                    else
                        LOG.info("Using DNS Server: [%s]", TextUtils.join(Arrays.asList(servers), ", "));
                    printedNameServers = true;
                }
            }
        } catch (UnknownHostException e) {
            // A server name that cannot be resolved makes construction fail with an unchecked
            // exception.
            throw new RuntimeException(e);
        }

        javaScriptDns = new JavaScriptDns();
    }

    /**
     * Applies the bind address and the current timeout to a new resolver, then publishes it; the
     * field is assigned last, so a lookup holding the lock never gets a half-configured resolver.
     */
    private void setupResolver(ExtendedResolver resolver) throws UnknownHostException {
        if (AgentSettings.getTestNetworkBindAddress() != null) {
            LOG.info("Configuring DNS bind address %s", AgentSettings.getTestNetworkBindAddress().getHostAddress());

            // Each child resolver is cast to SimpleResolver so its local bind address can be set;
            // a child of any other type would throw ClassCastException.
            for (Resolver r : resolver.getResolvers()) {
                ((SimpleResolver) r).setLocalAddress(AgentSettings.getTestNetworkBindAddress());
            }
        }

        // Splits milliseconds into seconds and remainder; for example 2500 becomes 2 s and 500 ms.
        resolver.setTimeout(timeoutMS / 1000, timeoutMS % 1000);
        this.resolver = resolver;
    }

    public Dns getJavaScriptApi() {
        return javaScriptDns;
    }

    /**
     * Synchronized with setNameServer so a lookup sees either the old resolver or the fully
     * configured new one.
     */
    private synchronized Resolver getResolver() {
        return resolver;
    }

    /**
     * Replaces the xbill resolver with one using the given name servers.
     *
     * @param nameServers  could be a list of ips.
     */
    public synchronized void setNameServer(String[] nameServers) {
        try {
            setupResolver(new ExtendedResolver(nameServers));
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    public void clearCache() {
        cache.clearCache();
    }

    /**
     * Converts milliseconds to whole seconds for the cache's maximum TTL, truncating: 1500 gives
     * 1, and anything under 1000 gives 0.
     */
    public void setCacheTimeout(int timeout) {
        cache.setMaxCache(timeout / 1000);
    }


    /**
     * Reports whether the cache already answers the name for any record type; a name that fails to
     * parse, or any other exception, counts as not cached.
     */
    public boolean isCached(String hostname) {
        try {
            return cache.lookupRecords(Name.fromString(hostname, Name.root), Type.ANY, 3).isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: remapHost("a", "c") then remapHost("b", "c") makes remapping("a") return "c" and
     * original("c") return [a, b]. Remapping the same source again replaces its target but leaves
     * it listed under the old target too.
     */
    public void remapHost(String source, String target) {
        remappings.put(source, target);

        List<String> list = reverseMapping.get(target);
        if (list == null) {
            list = new ArrayList<String>();
        }
        list.add(source);
        reverseMapping.put(target, list);
    }

    /**
     * Returns null when the host has no remapping.
     */
    public String remapping(String host) {
        return remappings.get(host);
    }

    /**
     * Returns null when nothing was remapped onto the host.
     */
    public List<String> original(String host) {
        return reverseMapping.get(host);
    }

    /**
     * After remapping, literal IPv4 or IPv6 text is parsed without any query. Otherwise the
     * lookup-mode path supplies raw address bytes, which become an InetAddress carrying the host
     * name.
     */
    public InetAddress resolve(String hostname) throws UnknownHostException, TextParseException {
        String remapping = remappings.get(hostname);
        if (remapping != null) {
            hostname = remapping;
        }

        try {
            // Square brackets are stripped so URL-style IPv6 literals such as "[::1]" are parsed
            // as addresses too.
            if (hostname.startsWith("[") && hostname.endsWith("]"))
                return Address.getByAddress(hostname.substring(1, hostname.length() - 1));
            else
                return Address.getByAddress(hostname);
        } catch (UnknownHostException e) {
            try {
                byte[] name = lookup(hostname);
                // Null or empty bytes mean neither lookup type produced a record;
                // InetAddress.getByAddress takes 4 or 16 bytes, matching A and AAAA data.
                if (name != null && name.length != 0) {
                    return InetAddress.getByAddress(hostname, name);
                } else {
                    throw new UnknownHostException(hostname);
                }

            } catch (NameTooLongException e1) {
                // An over-long name is reported as an unknown host, so callers handle only
                // UnknownHostException and TextParseException.
                throw new UnknownHostException(e1.getMessage());
            }
        }
    }

    /**
     * Wraps both checked failures into RuntimeException, keeping the host name in the message.
     */
    public String resolveHostToString(String hostname) {
        try {
            return resolve(hostname).getHostAddress();
        } catch (UnknownHostException e) {
            throw new RuntimeException("Unable to resolve ip for " + hostname);
        } catch (TextParseException e) {
            throw new RuntimeException("Unable to resolve ip for " + hostname + ":  invalid hostname");
        }
    }

    /**
     * Switches the current resolver between TCP and UDP; a later setNameServer builds a new
     * resolver without this setting.
     */
    private void setTcp(boolean bUseTcp) {
        synchronized (this) {
            resolver.setTCP(bUseTcp);
        }
    }

    /**
     * Stores the timeout for future resolvers and applies it to the current one.
     */
    private void setTimeout(int timeoutMS) {
        synchronized (this) {
            this.timeoutMS = timeoutMS;

            if (resolver != null) {
                resolver.setTimeout(timeoutMS / 1000, timeoutMS % 1000);
            }
        }
    }

    /**
     * Interrupts in-flight lookups: a helper task zeroes the resolver timeout and interrupts every
     * thread registered in threads, holding that set's monitor so no thread joins or leaves
     * mid-loop. The caller waits at most 15 seconds and logs a warning when that expires. It then
     * leaves the resolver at a 10 second timeout until enableRequests restores the stored value.
     */
    public void forceStop() {
        ExecutorService service = Executors.newSingleThreadExecutor();

        service.submit(new Runnable() {
            public void run() {
                synchronized (threads) {
                    synchronized (this) {
                        if (resolver != null)
                            resolver.setTimeout(0);
                    }

                    for (Thread thread : threads)
                        thread.interrupt();
                }
            }
        });

        service.shutdownNow();

        try {
            if (!service.awaitTermination(15, TimeUnit.SECONDS)) {
                LOG.warn("Could not interrupt DNS resolvers after 15 seconds... ignoring");
            }
        } catch (InterruptedException e) {
        }

        resolver.setTimeout(10);
    }

    /**
     * Undoes forceStop by reapplying the stored timeoutMS to the current resolver.
     */
    public void enableRequests() {
        setTimeout(timeoutMS);
    }

    /**
     * Accepts exactly the four lowercase names; anything else, including other letter case, throws
     * and leaves the mode unchanged, and a null mode throws NullPointerException.
     */
    private void setLookupMode(String mode) {
        if (mode.equals("ipv4")) {
            lookupMode = DnsLookupMode.IpV4Only;
        } else if (mode.equals("ipv6")) {
            lookupMode = DnsLookupMode.IpV6Only;
        } else if (mode.equals("ipv4ipv6")) {
            lookupMode = DnsLookupMode.IpV4ThenIpV6;
        } else if (mode.equals("ipv6ipv4")) {
            lookupMode = DnsLookupMode.IpV6ThenIpV4;
        } else
            throw new RuntimeException("DNS lookup lookupMode must be one of 'ipv4', 'ipv6', 'ipv4ipv6' or 'ipv6ipv4'");
    }

    /**
     * Script lookup for one record type. It always queries the name server, writing to the cache
     * but not reading from it. It records whether the answer was authoritative and its full text,
     * and lists only answer-section records of the requested type, so a CNAME returned for an A
     * query is not listed. Query time covers building, sending and caching, and every failure
     * surfaces as RuntimeException.
     */
    private Dns.DnsLookupResponse lookup(String hostName, int nameType) {
        DnsLookupResponse dnsResponse = new DnsLookupResponse();
        dnsResponse.setHostname(hostName);
        dnsResponse.setAuthoritative(false);

        long startTime = System.currentTimeMillis();

        try {
            Resolver resolver = getResolver();
            Message request = new Message();
            Header header = new Header();
            header.setOpcode(Opcode.QUERY);
            header.setFlag(Flags.RD);
            request.setHeader(header);

            Name name = Name.fromString(hostName);
            // Appending the root label makes the name absolute; this is where an over-long name
            // raises NameTooLongException.
            name = Name.concatenate(name, Name.root);

            Record questionRecord = Record.newRecord(name, nameType, DClass.IN);
            request.addRecord(questionRecord, Section.QUESTION);

            Message response = resolver.send(request);
            dnsResponse.setAuthoritative(response.getHeader().getFlag(Flags.AA));
            dnsResponse.setDetails(response.toString());

            // The response is added to the cache first; a non-existent name or record set is only
            // then turned into an exception.
            SetResponse setResponse = cache.addMessage(response);
            if (setResponse.isNXDOMAIN())
                throw new RuntimeException(hostName + " is a non existent domain");
            else if (setResponse.isNXRRSET())
                throw new RuntimeException(hostName + " no such resource record set");

            Record[] records = asRecords(response, nameType);
            for (Record a : records) {
                biz.teldeno.webmetrics.agent.api.DnsRecord dnsRecord = new biz.teldeno.webmetrics.agent.api.DnsRecord();
                dnsRecord.setDetails(a.toString());
                dnsRecord.setName(a.rdataToString());
                dnsRecord.setTTL(a.getTTL());
                dnsResponse.getListRecords().add(dnsRecord);
            }
        } catch (UnknownHostException e) {
            throw new RuntimeException("Cannot access '" + hostName + "' " + e);
        } catch (TextParseException e) {
            throw new RuntimeException("Cannot parse access " + e);
        } catch (NameTooLongException e) {
            throw new RuntimeException("Hostname too long: " + hostName);
        } catch (IOException e) {
            throw new RuntimeException("Error contacting name server: " + e);
        }

        dnsResponse.setQueryTime(System.currentTimeMillis() - startTime);
        return dnsResponse;
    }

    /**
     * Flattens record sets into one array holding only records of lookupType; null input gives
     * null, and no matches give an empty array.
     */
    private Record[] asRecords(RRset[] rrsets, int lookupType) {
        if (rrsets == null) {
            return (null);
        }

        ArrayList<Record> records = new ArrayList<Record>();
        for (int i = 0; i < rrsets.length; i++) {
            RRset set = rrsets[i];
            Iterator it = set.rrs();
            while (it.hasNext()) {
                Record record = (Record) it.next();
                if (record.getType() == lookupType)
                    records.add(record);
            }
        }
        return records.toArray(new Record[records.size()]);
    }

    /**
     * Uses only the answer section, so authority and additional records never appear in results.
     */
    private Record[] asRecords(Message message, int lookupType) {
        RRset[] rrsets;

        rrsets = message.getSectionRRsets(Section.ANSWER);
        return asRecords(rrsets, lookupType);
    }

    /**
     * Caches the whole message, then returns its matching answer records; a null message, null
     * cache response, NXDOMAIN or NXRRSET gives null.
     */
    private Record[] asRecords(Cache cache, Message message, int lookupType) {
        if (message == null) {
            return (null);
        }

        // Lookup succeeded, so add all the returned entries to the cache.
        SetResponse setResponse = cache.addMessage(message);
        if (setResponse != null &&
                !setResponse.isNXDOMAIN() &&
                !setResponse.isNXRRSET()) {
            return asRecords(message, lookupType);
        }

        return (null);
    }

    /**
     * First record type for the mode: A for the IPv4-first modes, AAAA for the IPv6-first ones.
     */
    private int getFirstLookupType() {
        switch (lookupMode) {
            case IpV4Only:
            case IpV4ThenIpV6:
                return Type.A;
            case IpV6Only:
            case IpV6ThenIpV4:
                return Type.AAAA;
            default:
                return 0;
        }
    }

    /**
     * Fallback type, or 0 when the mode has a single type; callers treat 0 as no second query. For
     * example IpV6ThenIpV4 yields AAAA first and A second.
     */
    private int getSecondLookupType() {
        switch (lookupMode) {
            case IpV4Only:
            case IpV6Only:
                return 0;
            case IpV4ThenIpV6:
                return Type.AAAA;
            case IpV6ThenIpV4:
                return Type.A;
            default:
                return 0;
        }
    }


    /**
     * Builds a standard query with recursion requested and one IN-class question for the given
     * name and type.
     */
    private Message getRequest(Name name, int type) throws NameTooLongException, TextParseException {
        Header header = new Header();

        header.setOpcode(Opcode.QUERY);
        header.setFlag(Flags.RD);


        Message request = new Message();
        request.setHeader(header);

        Record record = Record.newRecord(name, type, DClass.IN);
        request.addRecord(record, Section.QUESTION);

        return request;
    }

    /**
     * Looks up Hosts and IP addresses.
     * Works much like <code>java.net.InetAddress</code>, except using
     * this Resolver's Cache and timeout values.
     *
     * @param hostName The hostname or dotted-quad IP address.
     */
    private byte[] lookup(String hostName) throws TextParseException, NameTooLongException, UnknownHostException {
        // Both types are read from lookupMode at call time, so a mode change affects the next
        // resolution.
        int lookupType1 = getFirstLookupType();
        int lookupType2 = getSecondLookupType();

        Record[] records = lookup(hostName, cache, lookupType1, lookupType2);

        if (records != null && records.length != 0) {
            // Only the first matching record is used; its wire-format data is the raw address, 4
            // bytes for A and 16 for AAAA.
            return records[0].rdataToWireCanonical();
        }

        return null;
    }

    /**
     * Searches for host names or addresses, first in the cache and
     * then through the name servers.
     *
     * @param hostName The host name or address to search for
     */
    private Record[] lookup(String hostName, Cache cache, int lookupType1, int lookupType2) throws TextParseException, NameTooLongException, UnknownHostException {
        Name name;

        // If this isn't a valid name, just throw a
        // TextParseException.
        name = Name.fromString(hostName);

        name = Name.concatenate(name, Name.root);

        // Return the cached value if there is one
        SetResponse sr = cache.lookupRecords(name, lookupType1, 3);
        // A cache hit on the first type wins; the second type is checked only after a miss on the
        // first, and only if the mode defines one.
        if (sr.isSuccessful()) {
            return asRecords(sr.answers(), lookupType1);
        } else if (lookupType2 > 0) {
            sr = cache.lookupRecords(name, lookupType2, 3);
            if (sr.isSuccessful()) {
                return asRecords(sr.answers(), lookupType2);
            }
        }
        // Both types missed the cache, so the name servers are asked.
        return lookup(name, cache, lookupType1, lookupType2);
    }

    /**
     * Looks up the records for a given name from the name servers.
     *
     * @param name The name to search for
     */
    private Record[] lookup(Name name, Cache cache, int lookupType1, int lookupType2) throws UnknownHostException {
        try {
            Resolver resolver = getResolver();

            // Build a query
            Message request1 = getRequest(name, lookupType1);
            Message request2 = null;

            if (lookupType2 > 0) {
                request2 = getRequest(name, lookupType2);
            }

            // Registering the thread lets forceStop interrupt the wait; the finally block
            // unregisters it on every exit, including early returns.
            synchronized (threads) {
                threads.add(Thread.currentThread());
            }

            // With two types both queries are sent at once, but results are taken in preference
            // order. The second answer is used only if the first is missing, an exception, or has
            // no matching records. Both waits share one 10 second budget counted from the
            // listener's creation.
            if (request2 != null) {
                MyResolverListener listener = new MyResolverListener();

                Object id1 = resolver.sendAsync(request1, listener);
                Object id2 = resolver.sendAsync(request2, listener);

                Object response = null;

                if (id1 != null) {
                    response = listener.waitResponse(id1);
                    if (response instanceof Message) {
                        Message message = (Message) response;
                        Record[] records = asRecords(cache, message, lookupType1);
                        if (records != null && records.length > 0)
                            return records;
                    }
                }
                if (id2 != null) {
                    response = listener.waitResponse(id2);
                    if (response instanceof Message) {
                        Message message = (Message) response;
                        Record[] records = asRecords(cache, message, lookupType2);
                        if (records != null && records.length > 0)
                            return records;
                    }
                }
            } else {

                // Single-type mode uses a blocking send bounded by the resolver timeout.
                Message message = resolver.send(request1);
                return asRecords(cache, message, lookupType1);
            }
        } catch (IOException e) {
            throw new UnknownHostException("Error contacting name server: " + e);
        } catch (InterruptedException e) {
            // An interruption, such as one from forceStop, is reported as an unknown host.
            throw new UnknownHostException("Timeout waiting for name server to respond: " + e);
        } finally {
            synchronized (threads) {
                threads.remove(Thread.currentThread());
            }
        }
        // Reached when neither parallel query produced usable records.
        return null;
    }

    /**
     * Preference order of address families for lookups; the constructor starts with IpV4Only.
     */
    enum DnsLookupMode {
        IpV4Only,
        IpV6Only,
        IpV4ThenIpV6,
        IpV6ThenIpV4,
    }

    /**
     * Collects asynchronous replies by id for one waiting lookup thread. messages holds either a
     * Message or the Exception reported for that id, and ids marks which replies have arrived;
     * both are guarded by the ids monitor.
     */
    class MyResolverListener implements ResolverListener {
        final ArrayList<Object> ids = new ArrayList<Object>();
        Map<Object, Object> messages = new HashMap<Object, Object>();
        long beginTimeMS = System.currentTimeMillis();
        /**
         * The deadline is measured from construction, not from each waitResponse call.
         */
        long timeoutMS = 10 * 1000;    // 10 second timeout

        public void receiveMessage(Object id, Message m) {
            synchronized (ids) {
                ids.add(id);
                messages.put(id, m);
                ids.notify();
            }
        }

        public void handleException(Object id, Exception e) {
            synchronized (ids) {
                ids.add(id);
                messages.put(id, e);
                ids.notify();
            }
        }

        /**
         * Blocks until the id's outcome arrives or the shared deadline passes, returning null on
         * timeout. Example: for a listener created at time T, a call at T+4000 ms waits at most
         * 6000 ms. The loop checks again after each wakeup because the notify may have been for
         * the other id.
         */
        public Object waitResponse(Object id) throws InterruptedException {
            synchronized (ids) {
                long waitTime;

                while (true) {
                    if (ids.contains(id))
                        return messages.get(id);

                    if (beginTimeMS + timeoutMS <= System.currentTimeMillis())
                        return null;

                    waitTime = timeoutMS - (System.currentTimeMillis() - beginTimeMS);
                    if (waitTime < 0) {
                        waitTime = 0;
                    }

                    ids.wait(waitTime);

                    if (ids.contains(id))
                        return messages.get(id);
                }
            }
        }
    }

    /**
     * Script-facing Dns facade; every method delegates to the enclosing instance, so scripts share
     * its resolver, cache, remappings, mode and timeout.
     */
    public class JavaScriptDns implements Dns {
        @Override
        public void setNameServer(String nameServer) {
            WebmetricsDns.this.setNameServer(new String[]{nameServer});
        }

        @Override
        public void setNameServer(String[] nameServers) {
            WebmetricsDns.this.setNameServer(nameServers);
        }

        @Override
        public void setLookupMode(String mode) {
            WebmetricsDns.this.setLookupMode(mode);
        }


        @Override
        public DnsLookupResponse lookup(String hostName) {
            try {
                return WebmetricsDns.this.lookup(hostName, getFirstLookupType());
            } catch (RuntimeException e) {
                int type = getSecondLookupType();
                if (type != 0) {
                    return WebmetricsDns.this.lookup(hostName, type);
                } else {
                    throw e;
                }
            }
        }

        @Override
        public DnsLookupResponse lookup(String hostName, String recordType) {
            // Type.value maps a record type mnemonic such as "MX" to its code and returns -1 for
            // unknown names.
            int nameType = Type.value(recordType);
            if (nameType == -1)
                throw new RuntimeException("Unknown DNS name lookup type");
            return WebmetricsDns.this.lookup(hostName, nameType);
        }

        @Override
        public DnsLookupResponse lookupIp4(String hostName) {
            return WebmetricsDns.this.lookup(hostName, Type.A);
        }

        @Override
        public DnsLookupResponse lookupIp6(String hostName) {
            return WebmetricsDns.this.lookup(hostName, Type.AAAA);
        }

        @Override
        public DnsLookupResponse lookupNS(String hostName) {
            return WebmetricsDns.this.lookup(hostName, Type.NS);
        }

        @Override
        public String[] reverseLookup(String ip) throws IOException {
            Resolver resolver = getResolver();
            Name name = ReverseMap.fromAddress(ip);
            int type = Type.PTR;
            int dclass = DClass.IN;
            org.xbill.DNS.Record record = Record.newRecord(name, type, dclass);
            org.xbill.DNS.Message query = Message.newQuery(record);
            org.xbill.DNS.Message response = resolver.send(query);
            org.xbill.DNS.Record[] answers = response.getSectionArray(1);
            if (answers.length == 0) {
                return new String[]{ip};
            } else {
                String[] reversed = new String[answers.length];
                for (int i = 0; i < answers.length; i++) {
                    reversed[i] = answers[i].rdataToString();
                }
                return reversed;
            }
        }

        public void clearCache() {
            WebmetricsDns.this.clearCache();
        }

        public void setCacheTimeout(int timeout) {
            WebmetricsDns.this.setCacheTimeout(timeout);
        }

        public boolean isCached(String hostname) {
            return WebmetricsDns.this.isCached(hostname);
        }

        public void remapHost(String source, String target) {
            WebmetricsDns.this.remapHost(source, target);
        }

        @Override
        public void setTcp(boolean bUseTcp) {
            WebmetricsDns.this.setTcp(bUseTcp);
        }

        @Override
        public void setTimeout(int timeoutMS) {
            WebmetricsDns.this.setTimeout(timeoutMS);
        }
    }
}
