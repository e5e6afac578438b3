package biz.teldeno.webmetrics.har;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A header, query string parameter or custom name-value pair.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarNameValuePair
{
    /**
     * A null name makes HarToVU skip the header, and a null value is written into the script as
     * the literal null.
     */
    private String name;
    private String value;

    /**
     * Used by Jackson when reading a HAR.
     */
    public HarNameValuePair() {
    }

    public HarNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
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
