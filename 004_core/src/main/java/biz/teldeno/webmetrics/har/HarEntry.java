package biz.teldeno.webmetrics.har;

import biz.teldeno.webmetrics.core.json.ISO8601DateDeserializer;
import biz.teldeno.webmetrics.core.json.ISO8601DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One request and its response, tied to its page by pageref.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarEntry
{
    private String pageref;
    private Date startedDateTime;
    /**
     * A primitive, so 0 is written when unset, because NON_NULL drops only nulls.
     */
    private long time;
    private HarRequest request;
    private HarResponse response;
    private HarTimings timings;
    private String serverIPAddress;
    /**
     * Also primitive, so every entry writes a webSocketId, 0 when it was never set.
     */
    private int webSocketId;
    /**
     * Stays null, and so out of the JSON, until a message is added.
     */
    private List<HarEntryWebSocketMessage> webSocketMessages;

    /**
     * Jackson needs this constructor; unknown fields in the input are skipped.
     */
    public HarEntry() {
    }

    public String getPageref() {
        return pageref;
    }

    public void setPageref(String pageref) {
        this.pageref = pageref;
    }

    /**
     * The getter's annotation governs writing and the setter's governs reading; both are needed
     * for the date to round-trip.
     */
    @JsonSerialize(using = ISO8601DateFormatter.class)
    public Date getStartedDateTime() {
        return startedDateTime;
    }

    @JsonDeserialize(using = ISO8601DateDeserializer.class)
    public void setStartedDateTime(Date startedDateTime) {
        this.startedDateTime = startedDateTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public HarRequest getRequest() {
        return request;
    }

    public void setRequest(HarRequest request) {
        this.request = request;
    }

    public HarResponse getResponse() {
        return response;
    }

    public void setResponse(HarResponse response) {
        this.response = response;
    }

    public HarTimings getTimings() {
        return timings;
    }

    public void setTimings(HarTimings timings) {
        this.timings = timings;
    }

    public String getServerIPAddress() {
        return serverIPAddress;
    }

    public void setServerIPAddress(String serverIPAddress) {
        this.serverIPAddress = serverIPAddress;
    }

    public int getWebSocketId() {
        return webSocketId;
    }

    public void setWebSocketId(int webSocketId) {
        this.webSocketId = webSocketId;
    }

    /**
     * May return null; callers must check before iterating.
     */
    public List<HarEntryWebSocketMessage> getWebSocketMessages() {
        return webSocketMessages;
    }

    /**
     * Replaces the held list; later addWebSocketMessage calls append to the list passed here.
     */
    public void setWebSocketMessages(List<HarEntryWebSocketMessage> webSocketMessages) {
        this.webSocketMessages = webSocketMessages;
    }

    public void addWebSocketMessage(HarEntryWebSocketMessage message) {
        if (webSocketMessages == null) {
            webSocketMessages = new ArrayList<HarEntryWebSocketMessage>();
        }
        webSocketMessages.add(message);
    }
}
