/*
 * Carries one job for an agent: it is built by parsing a JSON object or its text, read and changed
 * through getters and setters, and written back to JSON by toJson. Parsing requires id, job_type,
 * service_id, script_type and browser. Other fields are filled only when their keys are present
 * and keep their defaults otherwise. toJson writes the core fields every time and the optional
 * blocks only when they hold something, using the same key names that init reads.
 */
package biz.teldeno.webmetrics.core.runner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobRequest {

	/**
	 * Set to true only at the end of init, so it stays false after the no-argument constructor or
	 * a parse that throws.
	 */
	protected boolean	isValid;

	protected String		guid;
	protected String		jobType;
	protected String		accountId;	
	protected String		serviceId;
	protected String		serviceName;
	protected String		name;
	protected String		scriptType;
	protected String		browser;
	protected String		scriptId;	
	protected String		script;
	protected String 		scriptVersion;	
	/**
	 * -1 marks a timeout as unset; toJson leaves out each timeout at -1 and drops the timeouts
	 * block when all three are -1.
	 */
	protected int timeoutTransaction = -1;
	protected int timeoutPage = -1;
	protected int timeoutItem = -1;
	protected String resultQueueName;
	protected String[] files;
	protected boolean storeHAR;
	protected boolean storeDOM;
	protected boolean storeBrowserSnapshots;
	protected boolean storeHeaders;
	protected boolean		storeWMLogs;
	protected String		queueName;
	/**
	 * Stays 0 when the JSON has no queued_at. Since toJson writes it whenever it is not negative,
	 * such a job still gets queued_at 0 on output.
	 */
	protected long			queuedAt;
	protected String 	requestedLocation;
	protected String 	alertScriptId;
	protected String 	alertScriptVersion;
	protected int			retryNumber = 0;
	
	public JobRequest( String job ) throws JSONException{
		init( job );
	}
	
	public JobRequest( JSONObject json ) throws JSONException{
		init( json );
	}
	
	public JobRequest () {
	}

	protected void init( String job ) throws JSONException {
		JSONObject json = new JSONObject(job);
		init(json);		
	}
	protected void init( JSONObject json ) throws JSONException {
		// These five keys are read with getString, so a missing one throws JSONException and
		// leaves only the fields before it set.
		guid = json.getString("id");
		jobType = json.getString("job_type");
		serviceId = json.getString("service_id");
		scriptType = json.getString("script_type");
		browser = json.getString("browser");
		if(json.has("retry_number"))
			retryNumber = json.getInt("retry_number");
		if(json.has("requested_location"))
			requestedLocation = json.getString("requested_location");
		if(json.has("alert_script_id"))
			alertScriptId = json.getString("alert_script_id");
		if(json.has("alert_script_version"))
			alertScriptVersion = json.getString("alert_script_version");
		if(json.has("service_name"))
			serviceName = json.getString("service_name");
		if(json.has("queued_at"))
			queuedAt = json.getLong("queued_at");
		if(json.has("account_id"))
			accountId = json.getString("account_id");
		if(json.has("script_id"))
			scriptId = json.getString("script_id");
		if(json.has("result_queue"))
			resultQueueName = json.getString("result_queue");
		if(json.has("script"))
			script = json.getString("script");		
		if(json.has("script_version"))
			scriptVersion = json.getString("script_version");
		// When timeouts is present, all three of transaction, page and item must be there, or
		// getInt throws JSONException.
		if(json.has("timeouts")){
			JSONObject timeoutJson = json.getJSONObject("timeouts");
			timeoutTransaction = timeoutJson.getInt("transaction");
			timeoutPage = timeoutJson.getInt("page");
			timeoutItem = timeoutJson.getInt("item");
		}
		if(json.has("files")){
			JSONArray filesJson = json.getJSONArray("files");
			files = new String[filesJson.length()];
			for(int i=0; i<filesJson.length();i++)
				files[i] = filesJson.getString(i);
		}
		// Each store flag stays false unless its key appears in the store block.
		if(json.has("store")){
			JSONObject storeJson = json.getJSONObject("store");
			if(storeJson.has("har"))
				storeHAR = storeJson.getBoolean("har");
			if(storeJson.has("screenshots"))
				storeBrowserSnapshots = storeJson.getBoolean("screenshots");
			if(storeJson.has("dom"))
				storeDOM = storeJson.getBoolean("dom");
			if(storeJson.has("headers"))
				storeHeaders = storeJson.getBoolean("headers");
			if(storeJson.has("wm_logs"))
				storeWMLogs = storeJson.getBoolean("wm_logs");
		}
		isValid = true;
	}

	/**
	 * The name and queueName fields are never written, so they are lost when this output is parsed
	 * again by init.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject root = new JSONObject();
		root.put("id", guid);
		root.put("job_type", jobType);
		root.put("service_id", serviceId);
		root.put("service_name", serviceName);
		root.put("script_type", scriptType);
		root.put("browser", browser);		
		root.put("account_id", accountId);
		root.put("script_id", scriptId);
		root.put("script_version", scriptVersion);
		root.put("result_queue", resultQueueName);
		root.put("script", script);
		// retry_number is written every time, even at 0, while the alert and location keys appear
		// only when set.
		root.put("retry_number", retryNumber);
		if(alertScriptId!=null)
			root.put("alert_script_id", alertScriptId );
		if(alertScriptVersion!=null)
			root.put("alert_script_version", alertScriptVersion );
		if(requestedLocation!=null)
			root.put("requested_location", requestedLocation);		
		if(queuedAt >= 0)
			root.put("queued_at", queuedAt );
		if(timeoutTransaction > -1 || timeoutPage > -1 || timeoutItem > -1){
			JSONObject json = new JSONObject();
			if(timeoutTransaction > -1)
				json.put("transaction", timeoutTransaction);
			if(timeoutPage > -1)
				json.put("page", timeoutPage);
			if(timeoutItem > -1)
				json.put("item", timeoutItem);
			root.put("timeouts", json );
		}
		// An empty files array is treated like null, and the files key is left out.
		if(files!=null && files.length>0){
			JSONArray json = new JSONArray();
			for( String file : files){
				json.put(file);
			}
			root.put("files", json);
		}
		// The store section is written only when at least one store flag is set.
		if(storeHAR || storeBrowserSnapshots || storeDOM || storeHeaders || storeWMLogs){
			JSONObject json = new JSONObject();
			// Only true flags are written; a false flag is simply absent, which init reads back as
			// false.
			if(storeHAR)
				json.put("har", true);
			if(storeBrowserSnapshots)
				json.put("screenshots", true);
			if(storeDOM)
				json.put("dom", true);
			if(storeHeaders)
				json.put("headers", true);
			if(storeWMLogs)
				json.put("wm_logs", true);
			root.put("store", json);
		}
		return root;
	}

	public String getScriptId() {
		return scriptId;
	}

	public String getAccountId() {
		return accountId;
	}
	
	public String getServiceId() {
		return serviceId;
	}
	
	public String getServiceName() {
		return serviceName;
	}

	public String getScript() {
		return script;
	}
	
	public String getScriptVersion() {
		return scriptVersion;
	}
	
	public String getScriptType() {
		return scriptType;
	}
	
	public int getRetryNumber(){
		return retryNumber;
	}

	public String getBrowser() {
		return browser;
	}

	/**
	 * Always false here; nothing in this class sets a success state.
	 */
	public boolean isSuccess() {
		return false;
	}

	public String getId() {
		return guid;
	}

	public int getTimeoutTransaction() {
		return timeoutTransaction;
	}

	public int getTimeoutPage() {
		return timeoutPage;
	}

	public int getTimeoutItem() {
		return timeoutItem;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller's changes show up in later toJson
	 * output.
	 */
	public String[] getFiles() {
		return files;
	}

	public String getResultQueueName() {
		return resultQueueName;
	}

	public boolean isStoreHAR() {
		return storeHAR;
	}

	public boolean isStoreBrowserSnapshots() {
		return storeBrowserSnapshots;
	}
	
	public boolean isStoreHeaders() {
		return storeHeaders;
	}

	public boolean isValid(){
		return isValid;
	}

	public boolean isStoreDOM() {
		return storeDOM;
	}

	public boolean isStoreWMLogs() {
		return storeWMLogs;
	}
	
	public String getJobType() {
		return jobType;
	}
	
	public String getQueueName(){
		return queueName;
	}
	
	/**
	 * queueName is set only through this setter; init never reads it from JSON.
	 */
	public void setQueueName(String name){
		queueName = name;
	}
	
	public void setId(String guid) {
		this.guid = guid;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}

	public void setRetryNumber(int retryNumber) {
		this.retryNumber = retryNumber;
	}
	public String getRequestedLocation() {
		return requestedLocation;
	}

	public void setRequestedLocation(String requestedLocation) {
		this.requestedLocation = requestedLocation;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}
	
	public String getAlertScriptVersion() {
		return alertScriptVersion;
	}

	public String getAlertScriptId() {
		return alertScriptId;
	}

	public void setAlertScriptId(String alertScriptId) {
		this.alertScriptId = alertScriptId;
	}

	public void setAlertScriptVersion(String alertScriptVersion) {
		this.alertScriptVersion = alertScriptVersion;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void setScriptVersion(String scriptVersion) {
		this.scriptVersion = scriptVersion;
	}

	public void setTimeoutTransaction(int timeoutTransaction) {
		this.timeoutTransaction = timeoutTransaction;
	}

	public void setTimeoutPage(int timeoutPage) {
		this.timeoutPage = timeoutPage;
	}

	public void setTimeoutItem(int timeoutItem) {
		this.timeoutItem = timeoutItem;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setResultQueueName(String resultQueueName) {
		this.resultQueueName = resultQueueName;
	}

	public void setFiles(String[] files) {
		this.files = files;
	}

	public void setStoreHAR(boolean storeHAR) {
		this.storeHAR = storeHAR;
	}

	public void setStoreDOM(boolean storeDOM) {
		this.storeDOM = storeDOM;
	}

	public void setStoreBrowserSnapshots(boolean storeBrowserSnapshots) {
		this.storeBrowserSnapshots = storeBrowserSnapshots;
	}

	public void setStoreHeaders(boolean storeHeaders) {
		this.storeHeaders = storeHeaders;
	}

	public void setStoreWMLogs(boolean storeWMLogs) {
		this.storeWMLogs = storeWMLogs;
	}

	public void setQueuedAt(long queuedAt) {
		this.queuedAt = queuedAt;
	}
}
