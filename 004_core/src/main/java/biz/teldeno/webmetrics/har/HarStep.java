/*
 * Describes one step of a recorded run for JSON binding: its number, label, start time, duration,
 * paused time and a list of name-value pairs. Null fields are left out when written, and the int
 * fields are always written because they cannot be null.
 */
package biz.teldeno.webmetrics.har;

import biz.teldeno.webmetrics.core.json.ISO8601DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HarStep
{
    @JsonProperty
    protected int step;
    @JsonProperty
    protected String label;
    /**
     * Written through ISO8601DateFormatter instead of the mapper's default date handling.
     */
    @JsonSerialize(using = ISO8601DateFormatter.class)
    protected Date startTime;
    @JsonProperty
    protected int duration;
    @JsonProperty
    protected int timePaused;

    /**
     * Starts as an empty list so that addNameValuePair can append at once; a null list passed to
     * setNameValuePairs is left out when written.
     */
    @JsonProperty("nameValuePairs")
    private List<HarNameValuePair> nameValuePairs = new ArrayList<HarNameValuePair>();

    public String getLabel()
	{
		return label;
	}

    public int getStep()
	{
		return step;
	}

    public Date getStartTime()
	{
		return startTime;
	}

    public int getDuration()
	{
		return duration;
	}

    public int getTimePaused()
	{
		return timePaused;
	}

    public void addNameValuePair(HarNameValuePair item)
    {
        // Rebuilds the list if setNameValuePairs has set it to null.
        if (nameValuePairs == null) {
            nameValuePairs = new ArrayList<HarNameValuePair>();
        }
        nameValuePairs.add(item);
    }

    public List<HarNameValuePair> getNameValuePairs() {
        return nameValuePairs;
    }

    public void setStep(int step) {
		this.step = step;
	}

    public void setLabel(String label) {
		this.label = label;
	}

    public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

    public void setDuration(int duration) {
		this.duration = duration;
	}

    public void setTimePaused(int timePaused) {
		this.timePaused = timePaused;
	}

    public void setNameValuePairs(List<HarNameValuePair> nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }

    public HarStep()
    {
    }
}
