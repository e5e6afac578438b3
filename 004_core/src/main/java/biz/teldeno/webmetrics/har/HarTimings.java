package biz.teldeno.webmetrics.har;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Phases of a request in milliseconds; -1 marks a phase that does not apply. Phases never set are
 * left out of the JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarTimings
{
    private Long blocked;
    private Long dns;
    private Long connect;
    private Long send;
    private Long wait;
    private Long receive;
    private Long ssl;

    /**
     * With this constructor every phase stays null and is left out.
     */
    public HarTimings() {
    }

    /**
     * Boxes all seven values, so every phase, -1 included, is written.
     */
    public HarTimings(long blocked, long dns, long connect, long send, long wait, long receive, long ssl) {
        this.blocked = blocked;
        this.dns = dns;
        this.connect = connect;
        this.send = send;
        this.wait = wait;
        this.receive = receive;
        this.ssl = ssl;
    }

    /**
     * May return null; callers unboxing it need a check.
     */
    public Long getBlocked() {
        return blocked;
    }

    public void setBlocked(Long blocked) {
        this.blocked = blocked;
    }

    public Long getDns() {
        return dns;
    }

    public void setDns(Long dns) {
        this.dns = dns;
    }

    public Long getConnect() {
        return connect;
    }

    public void setConnect(Long connect) {
        this.connect = connect;
    }

    public Long getSend() {
        return send;
    }

    public void setSend(Long send) {
        this.send = send;
    }

    public Long getWait() {
        return wait;
    }

    public void setWait(Long wait) {
        this.wait = wait;
    }

    public Long getReceive() {
        return receive;
    }

    public void setReceive(Long receive) {
        this.receive = receive;
    }

    public Long getSsl() {
        return ssl;
    }

    public void setSsl(Long ssl) {
        this.ssl = ssl;
    }
}
