package biz.teldeno.webmetrics.har;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One posted form parameter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarPostDataParam
{
    /**
     * Null name and value are passed on by HarToVU as the literal null.
     */
    private String name;
    private String value;

    /**
     * Used by Jackson when reading a HAR.
     */
    public HarPostDataParam() {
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
}
