/*
 * Reads and writes an instant-test job request as JSON, adding a target URL, a location id and two
 * storage flags to the common request fields of JobRequest. Both parsing constructors end in the
 * overridden init(JSONObject), which lets the superclass read the shared keys first and then picks
 * up the optional extra ones. toJson likewise starts from the superclass object, then adds its own
 * keys and writes id and job_type again. The no-argument constructor sets only the job type, so
 * callers fill in the rest through the setters.
 */
package biz.teldeno.webmetrics.runner.api;

import org.json.JSONException;
import org.json.JSONObject;

public class InstantTestJobRequest extends JobRequest {
	/**
	 * Set to true only at the end of a successful init, so it stays false for objects built with
	 * the no-argument constructor; it does not check that url or location were present.
	 */
	protected boolean mIsValid = false;
	protected String mUrl = null;
	protected boolean mStoreHAR = false;
	protected boolean mStoreBrowserSnapshots = false;
	protected String mLocationId = null;
	
	public InstantTestJobRequest(String job) throws JSONException {
		init(job);
	}
	
	public InstantTestJobRequest(JSONObject json) throws JSONException {
		init(json);
	}
	
	public InstantTestJobRequest() {
		this.jobType = JobType.instanttest.code();
	}
	
	@Override
	protected void init(JSONObject json) throws JSONException {
		super.init(json);
		if(json.has("url")) {
			mUrl = json.getString("url");
		}
		if(json.has("instanttest_location_id")) {
			mLocationId = json.getString("instanttest_location_id");
		}
		if(json.has("store")) {
			JSONObject storeJson = json.getJSONObject("store");
			if(storeJson.has("har")) {
				mStoreHAR = storeJson.getBoolean("har");
			}
			if(storeJson.has("screenshots")) {
				mStoreBrowserSnapshots = storeJson.getBoolean("screenshots");
			}
		}
				
		mIsValid = true;
		
		if(jobType == null)
			jobType = JobType.instanttest.code();
	}

	public JSONObject toJson() throws JSONException {
		JSONObject root = super.toJson();
		// A null url or location passed to org.json put removes the key rather than writing a null
		// value.
		root.put("url", mUrl);
		root.put("id", id);
		root.put("job_type", jobType);
		root.put("instanttest_location_id", mLocationId);
		
		// The store object is written only when at least one flag is true, and each flag appears
		// only when true; init treats a missing flag as false, so a round trip keeps the same
		// values.
		if(mStoreHAR || mStoreBrowserSnapshots) {
			JSONObject json = new JSONObject();
			if(mStoreHAR) {
				json.put("har", true);
			}
			if(mStoreBrowserSnapshots) {
				json.put("screenshots", true);
			}
			
			root.put("store", json);
		}
		return root;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getLocationId() {
		return mLocationId;
	}
	
	public boolean isValid() {
		return mIsValid;
	}
	
	public boolean isStoreHAR() {
		return mStoreHAR;
	}
	
	public boolean isStoreBrowserSnapshots() {
		return mStoreBrowserSnapshots;
	}
	
	public void setLocationId(String locationId) {
		mLocationId = locationId;
	}
	
	public void setStoreHAR(boolean storeHAR) {
		mStoreHAR = storeHAR;
	}

	public void setStoreBrowserSnapshots(boolean storeBrowserSnapshots) {
		mStoreBrowserSnapshots = storeBrowserSnapshots;
	}

	@Override
	public String getResultQueueName() {
		// Falls back to the fixed instant-test result queue, the same literal as
		// InstantTestJobResult.QUEUE_NAME, when no queue was given or the name is only whitespace.
		if(this.resultQueueName == null || this.resultQueueName.trim().equals(""))
			return "response.instanttest.result";
		return this.resultQueueName;
	}
}
