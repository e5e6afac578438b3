/*
 * Holds a network check job: probe, account, location, alert script, retry and no-spillover
 * values, a single timeout and one storage flag, read from and written to the job's JSON form. As
 * in MonitoringJobRequest, the constructors call initCommon to set the monitor job type and then
 * init, which calls the parent's init before reading its own keys, and toJson adds to the parent's
 * object. Unlike that class it reads no "job_type" key itself, and its only storage flag is
 * "wm_logs". PingJobRequest extends it with a target host.
 */
package biz.teldeno.webmetrics.runner.api;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMonitoringJobRequest extends JobRequest {

    /**
     * Required by init and written by toJson every time; no -1 value marks it as unset, so an
     * object built with the no-argument constructor writes 0.
     */
    protected int timeout;

    /**
     * Keyword designating logical location where alert execution should be performed.
     */
    protected String requestedLocation;

    /**
     * Alert Script id.
     */
    protected String alertScriptId;
    /**
     * Alert Script version
     */
    protected String alertScriptVersion;

    /**
     * Defaults to false; init reads it with optBoolean and toJson writes it only when true.
     */
    protected boolean noSpillover = false;
    /**
     * Job retry number.
     */
    protected int retryNumber = 0;
    protected boolean isValid;

    /**
     * Customer account id.
     */
    protected String accountId;

    /**
     * Probe identifier.
     */
    protected String serviceId;

    /**
     * Probe name.
     */
    protected String serviceName;

    /**
     * Probe description.
     */
    protected String name;

    /**
     * The only flag read from "store"; other keys inside that object are not read here.
     */
    protected boolean storeWMLogs = false;

    public NetworkMonitoringJobRequest(String job) throws JSONException {
        initCommon();
        init(job);
    }

    public NetworkMonitoringJobRequest(JSONObject json) throws JSONException {
        initCommon();
        init(json);
    }

    public NetworkMonitoringJobRequest() {
        initCommon();
    }

    protected void initCommon() {
        jobType = JobType.monitor.code();
    }

    /**
     * Requires "service_id" and "timeout", which getString and getInt reject with JSONException
     * when missing; the rest are optional. timeout is read after the optional keys, so a missing
     * timeout throws after they are already set, and isValid stays false.
     */
    @Override
    protected void init(JSONObject json) throws JSONException {
        super.init(json);
        serviceId = json.getString("service_id");
        if (json.has("retry_number")) {
            retryNumber = json.getInt("retry_number");
        }
        if (json.has("requested_location")) {
            requestedLocation = json.getString("requested_location");
        }
        if (json.has("service_name")) {
            serviceName = json.getString("service_name");
        }
        if (json.has("account_id")) {
            accountId = json.getString("account_id");
        }
        if (json.has("alert_script_id")) {
            alertScriptId = json.getString("alert_script_id");
        }
        if (json.has("alert_script_version")) {
            alertScriptVersion = json.getString("alert_script_version");
        }
        if (json.has("store")) {
            JSONObject storeJson = json.getJSONObject("store");

            if (storeJson.has("wm_logs")) {
                storeWMLogs = storeJson.getBoolean("wm_logs");
            }
        }
        noSpillover = json.optBoolean("no_spillover", false);
        timeout = json.getInt("timeout");
        isValid = true;
    }

    /**
     * Writes "store" only when storeWMLogs is true, so init's default of false covers the missing
     * case; MonitoringJobRequest, by contrast, always writes a "store" object.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject root = super.toJson();
        root.put("service_id", serviceId);
        root.put("service_name", serviceName);
        root.put("account_id", accountId);
        root.put("retry_number", this.retryNumber);

        if (alertScriptId != null) {
            root.put("alert_script_id", this.alertScriptId);
        }
        if (alertScriptVersion != null) {
            root.put("alert_script_version", this.alertScriptVersion);
        }
        if (noSpillover) root.put("no_spillover", noSpillover);

        if (requestedLocation != null) {
            root.put("requested_location", this.requestedLocation);
        }
        if(storeWMLogs){
            final JSONObject json = new JSONObject();
            json.put("wm_logs",  true);
            root.put("store", json);
        }
        root.put("timeout", timeout);
        return root;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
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

    public int getRetryNumber() {
        return retryNumber;
    }

    public String getRequestedLocation() {
        return requestedLocation;
    }

    public boolean isSuccess() {
        return false;
    }

    /**
     * Same fallback as MonitoringJobRequest: a null or blank name gives
     * MonitoringJobResult.QUEUE_NAME.
     */
    @Override
    public String getResultQueueName() {
        if (this.resultQueueName == null || this.resultQueueName.trim().equals("")) {
            return MonitoringJobResult.QUEUE_NAME;
        }
        return this.resultQueueName;
    }

    /**
     * Set true only at the end of init(JSONObject).
     */
    public boolean isValid() {
        return isValid;
    }

    public boolean isStoreWMLogs() {
        return storeWMLogs;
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

    public void setRequestedLocation(String requestedLocation) {
        this.requestedLocation = requestedLocation;
    }

    public void setRetryNumber(int retryNumber) {
        this.retryNumber = retryNumber;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setStoreWMLogs(boolean storeWMLogs) {
        this.storeWMLogs = storeWMLogs;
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

    public void setNoSpillover(boolean noSpillover) {
        this.noSpillover = noSpillover;
    }

    public boolean getNoSpillover() {
        return noSpillover;
    }

}
