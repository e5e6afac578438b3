/*
 * Base result of a job run by an agent: the request it answers, the agent that ran it, timing, and
 * error details, with an org.json parse and write pair. The JSON has a top-level id, from_queue
 * and optional user_data, plus a nested response object holding the agent fields, the timing and
 * an optional error object. Success is not stored but derived by isSuccess from whether an error
 * message or type is set, and toJson writes the error object only for failed results. Of the error
 * fields, errorStack and errorTraceroute are written by toJson but not read by init.
 */
package biz.teldeno.webmetrics.runner.api;

import biz.teldeno.webmetrics.agent.api.WPMScriptStackElement;
import biz.teldeno.webmetrics.core.util.TextUtils;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobResult {
	/**
	 * The request id; getId/setId and getResultId/setResultId all read and write this one field.
	 */
	protected String resultId;
	protected String fromQueue;
	
	protected String agentLocation;
	protected String agentId;
	protected String agentIp;
	
	protected String errorType; 
	protected String errorMessage;
	protected int errorLineNumber;
	protected WPMScriptStackElement[] errorStack;
	protected String stackTrace; // If present, overrides errorStack
	protected String errorTraceroute;
	
	/**
	 * startTime and duration share a unit, since getEndTime adds them; setStartTime(Date) stores
	 * epoch milliseconds.
	 */
	protected long startTime;
	protected long duration;
	
	protected long totalJobTime;

	@JsonProperty("user_data")
	protected JSONObject userData;

	/**
	 * Copies only the request id; every other field stays at its default until set.
	 */
	protected void init(JobRequest jobRequest) {
		resultId = jobRequest.getId();
	}
	
	protected void init(String job) throws JSONException {
		JSONObject json = new JSONObject(job);
		init(json);
	}
	
	protected void init(JSONObject json) throws JSONException {
		// id, from_queue and response, and inside response agent_ip, start_time and duration, are
		// read with getters that throw JSONException when the key is missing.
		resultId = json.getString("id");
		fromQueue = json.getString("from_queue");
		
		if(json.has("user_data")) {
			userData = json.getJSONObject("user_data");
		}

		JSONObject response = json.getJSONObject("response");
		
		// 'agent_location' takes precedence over the older 'location' key
		if(response.has("location")) {
			agentLocation = response.getString("location");
		}
		
		if(response.has("agent_location")) {
			agentLocation = response.getString("agent_location");
		}
		
		// agent_guid wins over agent_id when both exist; with neither, agentId stays null.
		if(response.has("agent_guid")) {
			agentId = response.getString("agent_guid");
		} else if (response.has("agent_id")) {
			agentId = response.getString("agent_id");
		}
		
		agentIp = response.getString("agent_ip");
		startTime = response.getLong("start_time");
		duration = response.getLong("duration");
		
		if(response.has("total_job_time")) {
			totalJobTime = response.getLong("total_job_time");
		}
		
		if(response.has("error")) {
			JSONObject error = response.getJSONObject("error");
			
			// Type, stack trace and line number are read only when a message is present, so an
			// error object carrying only a type leaves the parsed result successful.
			if(error.has("message")) {
				errorMessage = error.getString("message");
				
				if(error.has("type")) {
					errorType = error.getString("type");
				}
				
				if(error.has("stacktrace")) {
					stackTrace = error.getString("stacktrace");
				}
				
				if(error.has("line_num")) {
					errorLineNumber = error.getInt("line_num");
				}
			}
		}
	}
	
    public JSONObject toJson() throws JSONException {
       JSONObject root = new JSONObject();
       root.put("id", resultId);
       root.put("from_queue", fromQueue);

       if(userData != null) {
       	root.put("user_data", userData);
       }

       JSONObject response = new JSONObject();
       root.put("response", response);
       
       // agent_id is the only output key for the agent id, even when the input used agent_guid,
       // and the location is written only as agent_location.
       response.put("agent_id", agentId);
       response.put("agent_ip", agentIp);
       response.put("agent_location", agentLocation);
       response.put("start_time", startTime);
       response.put("duration", duration);
       // Written even when 0, unlike the error line number.
       response.put("total_job_time", totalJobTime);
       
       if(!isSuccess()) {
           JSONObject error = new JSONObject();
           error.put("type", errorType);
           error.put("message", errorMessage);
           
           if(stackTrace != null) {
        	   error.put("stacktrace", stackTrace);
           } else if(errorStack != null) {
        	   JSONArray stack = new JSONArray();
        	   for(WPMScriptStackElement element : errorStack) {
        		   stack.put(element.toJson());
        	   }
        	   error.put("stacktrace", stack);
           }
           
           // Zero or negative line numbers are left out; init leaves the field at 0 when line_num
           // is absent.
           if(errorLineNumber > 0) {
        	   error.put("line_num", errorLineNumber);
           }
           
           if (errorTraceroute != null) {
           	   error.put("traceroute", errorTraceroute);
           }
           
           response.put("error", error);
       }
       
       return root;
    }

    public boolean isSuccess() {
		// Any error message or error type marks the result as failed
		if(TextUtils.stringSet(errorMessage)) { return false; }
		if(TextUtils.stringSet(errorType)) { return false; }
		return true;
	}
	
	public String getResultId() {
		return resultId;
	}

	public void setTotalTimeRun(long totalTimeRun) {
		// Writes the same field as setDuration; addRunTime adds to it instead, e.g.
		// setTotalTimeRun(1200) then addRunTime(300) gives 1500.
		this.duration = totalTimeRun;
	}
	
	public void addRunTime(long runTime) {
		this.duration += runTime;
	}
	
	public void setStartTime(Date time) {
		this.startTime = time.getTime();
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getErrorType() {
		return errorType;
	}
	
	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
	
	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public void setFromQueue(String fromQueue) {
		this.fromQueue = fromQueue;
	}
	
	public String getFromQueue() {
		return this.fromQueue;
	}
	
	public String getAgentId() {
		return this.agentId;
	}
	
	public String getAgentIp() {
		return this.agentIp;
	}
	
	public long getStartTime() {
		return this.startTime;
	}
	
	public long getEndTime() {
		// Derived rather than stored, e.g. a startTime of 1000 and a duration of 250 give 1250.
		return this.startTime + this.duration;
	}
	
	public int getErrorLineNumber() {
		return this.errorLineNumber;
	}
	
	public String getStackTrace() {
		return this.stackTrace;
	}
	
	public long getDuration() {
		return duration;
	}

	public void setAgentLocation(String agentLocation) {
		this.agentLocation = agentLocation;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public void setAgentIp(String agentIp) {
		this.agentIp = agentIp;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setErrorLineNumber(int errorLineNumber) {
		this.errorLineNumber = errorLineNumber;
	}

	public String getAgentLocation() {
		return agentLocation;
	}

	public void setId(String id) {
		this.resultId = id;
	}
	
	public String getId() {
		return resultId;
	}

	public void setTotalJobTime(long totalJobTime) {
		this.totalJobTime = totalJobTime;
	}

	public JSONObject getUserData() {
		return userData;
	}
	
	public void setUserData(JSONObject userData) {
		this.userData = userData;
	}

	public WPMScriptStackElement[] getErrorStack() {
		return errorStack;
	}

	public void setErrorStack(WPMScriptStackElement[] errorStack) {
		this.errorStack = errorStack;
	}

	public String getErrorTraceroute() {
		return errorTraceroute;
	}

	public void setErrorTraceroute(String errorTraceroute) {
		this.errorTraceroute = errorTraceroute;
	}
}
