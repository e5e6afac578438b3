/*
 * Carries the outcome of an instant test: status text, load time in milliseconds, whether a HAR is
 * available and the location id, on top of the TransactionJobResult fields. It has two mappings:
 * Jackson annotations on the fields, with getters and setters hidden from auto-detection and null
 * values left out, and a hand-written init/toJson pair using org.json. The two mappings use
 * different keys for the status text: Jackson uses wm_logs, while init and toJson use status.
 */
package biz.teldeno.webmetrics.runner.api;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONException;
import org.json.JSONObject;

@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class InstantTestJobResult extends TransactionJobResult {
	/**
	 * Matches the default that InstantTestJobRequest.getResultQueueName returns when the request
	 * names no queue.
	 */
	public static final String QUEUE_NAME = "response.instanttest.result";
	
	@JsonProperty("wm_logs")
	String status;
	
	@JsonProperty("time")
	long loadTimeMs;
	
	@JsonProperty("har_available")
	boolean harAvailable;
	
	@JsonProperty("instanttest_location_id")
	String locationId;
	
	@JsonProperty("job_type")
	String jobType = JobType.instanttest.code();
	
    public InstantTestJobResult() {}
    
    public InstantTestJobResult(JSONObject json) throws JSONException {
        // Parsing goes through init, which runs the superclass parse before reading the
        // instant-test keys.
        this.init(json);
    }
    
    @Override
	protected void init(JSONObject json) throws JSONException {
    	super.init(json);
		if(json.has("status")) {
			this.status = json.getString("status");
		}
		if(json.has("time")) {
			this.loadTimeMs = json.getInt("time");
		}
		
		if(json.has("har_available")) {
			this.harAvailable = json.getBoolean("har_available");
		}
		
		if(json.has("instanttest_location_id")) {
			this.locationId = json.getString("instanttest_location_id");
		}
	}
    
	public JSONObject toJson() throws JSONException {
    	JSONObject root = super.toJson();
    	// Keys absent at parse time come back out with their defaults, time 0 and har_available
    	// false, while a null status or location drops its key, because org.json put removes a key
    	// for a null value.
    	root.put("status", this.getStatus());
    	root.put("time", this.getLoadTime());
    	root.put("har_available", this.isHarAvailable());
    	root.put("instanttest_location_id", this.getLocationId());
    	root.put("job_type", jobType);
    	return root;
    }
    
    public void setStatus(String status) {
		this.status = status;
	}

	public void setLoadTime(long loadTimeMs) {
		this.loadTimeMs = loadTimeMs;
	}

	public void setHarAvailable(boolean harAvailable) {
		this.harAvailable = harAvailable;
	}
	
	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}
    
	public String getStatus() {
		return this.status;
	}
	
	public long getLoadTime() {
		return this.loadTimeMs;
	}
	
	public boolean isHarAvailable() {
		return this.harAvailable;
	}
	
	public String getLocationId() {
		return this.locationId;
	}
}
