/*
 * Base job request holding an id, a job type, a result queue name, a queue timestamp and free-form
 * user data. It has Jackson annotations on the fields and an org.json parse and write pair.
 * init(String) parses the text and hands off to init(JSONObject), which subclasses override and
 * call first, so the common keys are read before their own. id and job_type are required, and the
 * other keys keep their defaults when missing.
 */
package biz.teldeno.webmetrics.runner.api;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE)
public class JobRequest {
	@JsonProperty
	protected String id;
	
	@JsonProperty("job_type")
	protected String jobType;
	
	@JsonProperty("result_queue")
	protected String resultQueueName;
	
	/**
	 * Epoch milliseconds, as produced by Date.getTime in setQueuedAt(Date); defaults to 0.
	 */
	@JsonProperty("queued_at")
	protected long queuedAt;
	
	@JsonProperty("user_data")
	protected JSONObject userData;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getJobType() {
		return jobType;
	}
	
	/** use setJobType(JobType) */
	@Deprecated
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}
	
	/**
	 * Stores the enum's code string through the deprecated String setter, e.g. JobType.instanttest
	 * becomes "instanttest".
	 */
	public void setJobType(JobType jobType) {
		setJobType(jobType.code());
	}
	
	public String getResultQueueName() {
		return resultQueueName;
	}
	
	public void setResultQueueName(String resultQueueName) {
		this.resultQueueName = resultQueueName;
	}

	public long getQueuedAt() {
		return queuedAt;
	}

	public void setQueuedAt(long queuedAt) {
		this.queuedAt = queuedAt;
	}

	public void setQueuedAt(Date date) {
		setQueuedAt(date.getTime());
	}
	
	/**
	 * Stamps the current wall-clock time in milliseconds.
	 */
	public void setQueuedAtNow() {
		setQueuedAt(new Date());
	}
	
	public JSONObject getUserData() {
		return userData;
	}
	
	public void setUserData(JSONObject userData) {
		this.userData = userData;
	}
	
	protected void init(String job) throws JSONException {
		JSONObject json = new JSONObject(job);
		init(json);
	}
	
	protected void init(JSONObject json) throws JSONException {
		// getString throws JSONException when id or job_type is missing, so both keys are required
		// for parsing.
		id = json.getString("id");
		jobType = json.getString("job_type");
		
		if(json.has("queued_at")) {
			queuedAt = json.getLong("queued_at");
		}

		if (json.has("result_queue")) {
			resultQueueName = json.getString("result_queue");
	    }
		
		if(json.has("user_data")) {
			userData = json.getJSONObject("user_data");
		}
	}
		    
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("id", id);
        root.put("job_type", jobType);
        // A null queue name removes the key under org.json put semantics.
        root.put("result_queue", resultQueueName);
        
        // Since the field defaults to 0, this holds unless a negative time was set, so a request
        // that never had queued_at still writes 0.
        if(queuedAt >= 0) {
        	root.put("queued_at", queuedAt);
        }
        
        if(userData != null) {
        	root.put("user_data", userData);
        }
        
        return root;
    }
}
