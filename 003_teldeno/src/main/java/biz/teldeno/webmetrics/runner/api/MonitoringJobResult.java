/*
 * Carries the outcome of a monitoring job, adding the probe, account, location, alert script,
 * retry and job-type values to what TransactionJobResult carries, in both directions of its JSON
 * form. The JSON constructor runs the no-argument one and then init, which lets the parent read
 * first; toJson likewise adds to the parent's object. QUEUE_NAME is the queue that both request
 * classes here fall back to when they name none.
 */
package biz.teldeno.webmetrics.runner.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synthetic monitoring script result.
 */
public class MonitoringJobResult extends TransactionJobResult {

    /**
     * Default result queue returned by MonitoringJobRequest and NetworkMonitoringJobRequest from
     * getResultQueueName when their own name is null or blank.
     */
    public static String QUEUE_NAME = "monitoring.results";

    protected String requestedLocation;

    protected String serviceId;

    protected String accountId;

    protected String alertScriptId;

    protected String alertScriptVersion;

    /**
     * Job retry number.
     */
    protected int retryNumber = 0;

    /**
     * Job type.
     */
    protected String jobType;

    public MonitoringJobResult() {
        super();
    }

    /**
     * Runs the no-argument constructor before init, so defaults such as retryNumber 0 are in place
     * for keys that are missing.
     */
    public MonitoringJobResult(JSONObject json) throws JSONException {
        this();
        init(json);
    }

    /**
     * Only "service_id" is required; getString throws JSONException without it. The other keys are
     * read when present and otherwise stay null, or 0 for the retry number.
     */
    @Override
    protected void init(JSONObject json) throws JSONException {
        super.init(json);
        serviceId = json.getString("service_id");
        if (json.has("account_id")) {
            accountId = json.getString("account_id");
        }
        if (json.has("requested_location")) {
            requestedLocation = json.getString("requested_location");
        }
        if (json.has("alert_script_id")) {
            alertScriptId = json.getString("alert_script_id");
        }
        if (json.has("alert_script_version")) {
            alertScriptVersion = json.getString("alert_script_version");
        }
        if (json.has("retry_number")) {
            retryNumber = json.getInt("retry_number");
        }
        if (json.has("job_type")) {
        	jobType = json.getString("job_type");
        }
    }

    /**
     * service_id, account_id and retry_number are put every time; location, alert script id and
     * version, and job type only when non-null.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject root = super.toJson();
        root.put("service_id", this.serviceId);
        root.put("account_id", this.accountId);
        root.put("retry_number", this.retryNumber);
        if (requestedLocation != null) {
            root.put("requested_location", this.requestedLocation);
        }
        if (alertScriptId != null) {
            root.put("alert_script_id", this.alertScriptId);
        }
        if (alertScriptVersion != null) {
            root.put("alert_script_version", this.alertScriptVersion);
        }
        if (jobType != null) {
            root.put("job_type", jobType);
        }
        return root;
    }

    public String getRequestedLocation() {
        return this.requestedLocation;
    }

    public int getRetryNumber() {
        return this.retryNumber;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setRequestedLocation(String requestedLocation) {
        this.requestedLocation = requestedLocation;
    }

    public void setRetryNumber(int retryNumber) {
        this.retryNumber = retryNumber;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getAlertScriptVersion() {
        return alertScriptVersion;
    }

    public String getAlertScriptId() {
        return alertScriptId;
    }

    /**
     * Sets the scriptVersion field declared in the parent.
     */
    @Override
    public void setScriptVersion(String scriptVersion) {
        this.scriptVersion = scriptVersion;
    }

    public void setAlertScriptId(String alertScriptId) {
        this.alertScriptId = alertScriptId;
    }

    public void setAlertScriptVersion(String alertScriptVersion) {
        this.alertScriptVersion = alertScriptVersion;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String job_type) {
        this.jobType = job_type;
    }
}
