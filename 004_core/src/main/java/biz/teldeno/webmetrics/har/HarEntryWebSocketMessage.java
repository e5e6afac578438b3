package biz.teldeno.webmetrics.har;

import biz.teldeno.webmetrics.core.json.ISO8601DateDeserializer;
import biz.teldeno.webmetrics.core.json.ISO8601DateFormatter;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One frame sent ("outbound") or received ("inbound") on the WebSocket of an entry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarEntryWebSocketMessage
{
    /**
     * Any string is accepted; nothing here checks it against "outbound" or "inbound".
     */
    private String direction;
    private String type;
    private Date atDateTime;
    private HarContent content;
    /**
     * Timings of this message alone, separate from the entry's; left out of the JSON when null.
     */
    private HarTimings timings;

    /**
     * Jackson needs this constructor; unknown fields in the input are skipped.
     */
    public HarEntryWebSocketMessage() {
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Both date annotations are needed: the getter's for writing and the setter's for reading.
     */
    @JsonSerialize(using = ISO8601DateFormatter.class)
    public Date getAtDateTime() {
        return atDateTime;
    }

    @JsonDeserialize(using = ISO8601DateDeserializer.class)
    public void setAtDateTime(Date atDateTime) {
        this.atDateTime = atDateTime;
    }

    public HarContent getContent() {
        return content;
    }

    public void setContent(HarContent content) {
        this.content = content;
    }

    public HarTimings getTimings() {
        return timings;
    }

    public void setTimings(HarTimings timings) {
        this.timings = timings;
    }
}
