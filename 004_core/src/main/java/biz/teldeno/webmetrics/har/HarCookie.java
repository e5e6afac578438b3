package biz.teldeno.webmetrics.har;

import biz.teldeno.webmetrics.core.json.ISO8601DateDeserializer;
import biz.teldeno.webmetrics.core.json.ISO8601DateFormatter;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A cookie sent with a request or set by a response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarCookie
{
    private String name;
    private String value;
    private String path;
    private String domain;
    /**
     * Unlike the other fields, this one is converted by custom date handlers.
     */
    private Date expires;
    private String comment;

    /**
     * Jackson needs this constructor. Null fields are left out on write and unknown ones ignored
     * on read.
     */
    public HarCookie() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * The getter's annotation controls writing and the setter's controls reading; both are needed
     * for the date to round-trip.
     */
    @JsonSerialize(using = ISO8601DateFormatter.class)
    public Date getExpires() {
        return expires;
    }

    @JsonDeserialize(using = ISO8601DateDeserializer.class)
    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
