package biz.teldeno.webmetrics.har;

import biz.teldeno.webmetrics.core.json.ISO8601DateDeserializer;
import biz.teldeno.webmetrics.core.json.ISO8601DateFormatter;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A page (one step of a transaction); entries refer to it by its id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarPage
{
    /**
     * Read and written in ISO 8601 by the custom deserializer and formatter rather than as a
     * timestamp.
     */
    private Date startedDateTime;
    /**
     * HarToVU gathers entries whose pageref equals this id. A null id also claims entries with a
     * null pageref, and two pages sharing an id both get the same entries.
     */
    private String id;
    /**
     * A null title gives HarToVU an untitled step.
     */
    private String title;
    private HarPageTimings pageTimings;

    public HarPage() {
    }

    @JsonSerialize(using = ISO8601DateFormatter.class)
    public Date getStartedDateTime() {
        return startedDateTime;
    }

    @JsonDeserialize(using = ISO8601DateDeserializer.class)
    public void setStartedDateTime(Date startedDateTime) {
        this.startedDateTime = startedDateTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public HarPageTimings getPageTimings() {
        return pageTimings;
    }

    public void setPageTimings(HarPageTimings pageTimings) {
        this.pageTimings = pageTimings;
    }
}
