/*
 * Root object of a HAR document, wrapping one log; Jackson binds it directly, and a null log is
 * left out when it is written.
 */
package biz.teldeno.webmetrics.har;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@SuppressWarnings("unused")
@JsonAutoDetect
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Har
{

    @JsonProperty
    private HarLog log;

    public Har() {
    }

    public HarLog getLog() {
        return log;
    }

    public void setLog(HarLog log) {
        this.log = log;
    }
}
