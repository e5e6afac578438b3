package biz.teldeno.webmetrics.har;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Body of a request: the raw text, the form parameters, or both.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarPostData
{
    /**
     * Used by HarToVU as the Content-Type only when the request has no Content-Type header of its
     * own.
     */
    private String mimeType;
    /**
     * HarToVU reads these only when text is null.
     */
    private List<HarPostDataParam> params;
    /**
     * When not null, this is the body HarToVU replays, and params are ignored.
     */
    private String text;

    public HarPostData() {
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public List<HarPostDataParam> getParams() {
        return params;
    }

    public void setParams(List<HarPostDataParam> params) {
        this.params = params;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
