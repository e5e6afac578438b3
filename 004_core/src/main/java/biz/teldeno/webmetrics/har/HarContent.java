package biz.teldeno.webmetrics.har;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Size and MIME type of a response body or of a WebSocket message payload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarContent
{
    /**
     * A primitive, so it is always written despite NON_NULL; an absent size reads as 0.
     */
    private long size;
    private String mimeType;

    /**
     * Jackson needs this constructor. Unknown JSON fields are skipped on read.
     */
    public HarContent() {
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
