package biz.teldeno.webmetrics.agent.api;

import java.util.Date;

/**
 * Timings of the request in flight on the current thread.  {@link WebmetricsHttpClient} starts
 * one with {@link #clear(String)}; the connection manager, DNS resolver, socket factories and
 * request executor report their phases into it as they run on the same thread, and
 * {@link #finish()} closes it when the body has been read.  The phases are those of a HAR entry:
 * blocked (waiting for a pooled connection), dns, connect, ssl, send, wait (until the response
 * head arrived) and receive (reading the body).  A phase that did not happen stays null.
 */
public class RequestInfo {

    /**
     * One per thread, because every phase of a request is reported on the thread that runs it.
     */
    private static final ThreadLocal<RequestInfo> current = new ThreadLocal<RequestInfo>();

    private final String url;
    private final Date start;
    private Date end;
    private Long blocked;
    private Long dns;
    private String resolvedAddress;
    private Long connect;
    private Long ssl;
    private Long send;
    private Long wait;
    private Date waitEnd;
    private Long receive;

    private RequestInfo(String url) {
        this.url = url;
        this.start = new Date();
    }

    /**
     * @return the request in flight on this thread; one is started if there is none
     */
    public static RequestInfo get() {
        // Starts one with a null url when this thread has none, so reporters never get null.
        RequestInfo info = current.get();
        if (info == null) {
            info = new RequestInfo(null);
            current.set(info);
        }
        return info;
    }

    /**
     * Drop what this thread measured so far and start timing a new request to the url.
     */
    public static void clear(String url) {
        current.set(new RequestInfo(url));
    }

    /**
     * Clamped at 0, so a wall clock set back mid-request gives 0 ms rather than a negative time.
     */
    private static long between(Date from, Date to) {
        return Math.max(0, to.getTime() - from.getTime());
    }

    public void blocked(Date from, Date to) {
        blocked = between(from, to);
    }

    public void dns(Date from, Date to, String address) {
        dns = between(from, to);
        resolvedAddress = address;
    }

    public void connect(Date from, Date to) {
        connect = between(from, to);
    }

    public void ssl(Date from, Date to) {
        ssl = between(from, to);
    }

    public void send(Date from, Date to) {
        send = between(from, to);
    }

    /**
     * Overloads Object.wait, since the Date parameters make it a different method. The end is kept
     * as the start of the receive phase.
     */
    public void wait(Date from, Date to) {
        wait = between(from, to);
        waitEnd = to;
    }

    /**
     * Ends the request now, unless it has ended already; the time since the response head
     * arrived is the receive time.
     */
    public void finish() {
        // Only the first call counts; a later finish does not move the end.
        if (end == null) {
            end = new Date();
            // There is no receive time when the response head was never timed.
            if (waitEnd != null) {
                receive = between(waitEnd, end);
            }
        }
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public Long getBlocked() {
        return blocked;
    }

    public Long getDns() {
        return dns;
    }

    public String getResolvedAddress() {
        return resolvedAddress;
    }

    public Long getConnect() {
        return connect;
    }

    public Long getSsl() {
        return ssl;
    }

    public Long getSend() {
        return send;
    }

    public Long getWait() {
        return wait;
    }

    public Long getReceive() {
        return receive;
    }

    /**
     * @return milliseconds from the start to the end (or to now while the request is in flight)
     */
    public long getTotalTime() {
        // E.g. a request started 1250 ms ago and not yet finished gives 1250.
        return between(start, end != null ? end : new Date());
    }

    @Override
    public String toString() {
        return "RequestInfo[" + url + ": blocked=" + blocked + " dns=" + dns + " connect=" + connect
                + " ssl=" + ssl + " send=" + send + " wait=" + wait + " receive=" + receive + "]";
    }
}
