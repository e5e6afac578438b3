package biz.teldeno.webmetrics.har;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Name and version of the program that wrote the HAR (creator) or of the browser.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarNameVersion
{
    /**
     * Both fields are left out of the JSON when null.
     */
    private String name;
    private String version;

    /**
     * Used by Jackson when reading a HAR.
     */
    public HarNameVersion() {
    }

    /**
     * Either argument may be null, which drops that field from the output.
     */
    public HarNameVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
