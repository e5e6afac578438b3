/*
 * Holds one monitoring job: a script plus the account, probe, location, browser, timeout,
 * attached-file and storage settings that go with it, read from and written to the job's JSON
 * form. The JSON constructors run initCommon to set the default job type and then init. init lets
 * the JobRequest parent read its share first and then reads the keys below, and toJson mirrors
 * this by adding to the parent's object. Absent optional keys leave the field defaults in place,
 * and toJson leaves out several values that equal those defaults, so the defaults are what a
 * reader assumes.
 */
package biz.teldeno.webmetrics.runner.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synthetic monitoring script.
 *
 */
public class MonitoringJobRequest extends JobRequest implements MonitorRequest {

    /**
     * Is script valid (can be validated and executed).
     */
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
     * Script type.
     */
    protected String scriptType;

    /**
     * Keyword designating logical location where the probe should be performed.
     */
    protected String requestedLocation;

    /**
     * Name of the browser emulated by the driver to execute script.
     */
    protected String browser;

    /**
     * Original probe identifier.
     */
    protected String scriptId;

    /**
     * Script content.
     *
     */
    protected String script;

    /**
     * Alert Script id.
     */
    protected String alertScriptId;
    /**
     * Alert Script version
     */
    protected String alertScriptVersion;

    /**
     * Read with a default of false and written only when true, so a false value and a missing key
     * mean the same.
     */
    protected boolean noSpillover = false;

    /**
     * Job retry number.
     */
    protected int retryNumber = 0;

    /**
     * A value of -1 means no timeout was given: init leaves -1 when the key is missing and toJson
     * writes only values above -1, so 0 is kept and written.
     */
    protected int timeoutTransaction = -1;
    protected int timeoutPage = -1;
    protected int timeoutItem = -1;

    /**
     * Stays null unless init finds a "files" array or setFiles is called; getFiles hands back this
     * array itself.
     */
    protected String[] files;
    /**
     * The only store flag in this class that defaults to true.
     */
    protected boolean storeHAR = true;
    protected boolean storeDOM = false;

    protected boolean storeBrowserSnapshots = false;
    protected boolean storeBrowserVideo = false;
    protected boolean storeHeaders = false;

    /**
     * Read from "store.wm_logs" and written by toJson when true.
     */
    protected boolean storeWMLogs = false;

    /**
     * Read from "script_version" when present and written back only when non-null.
     */
    protected String scriptVersion;

    /**
     * Parses a job from its JSON text.
     *
     * @throws JSONException if required field is missing, or if message format is invalid
     */
    public MonitoringJobRequest(String job) throws JSONException {
        initCommon();
        init(job);
    }

    /**
     * initCommon runs before init so that a "job_type" key read there replaces the monitor default
     * rather than being overwritten by it.
     */
    public MonitoringJobRequest(JSONObject json) throws JSONException {
        initCommon();
        init(json);
    }

    /**
     * Leaves isValid false; the fields are filled through the setters.
     */
    public MonitoringJobRequest() {
        initCommon();
    }

    protected void initCommon() {
        jobType = JobType.monitor.code();
    }

    /**
     * Requires "service_id" and "script_type": getString throws JSONException when either is
     * missing, and the constructor passes it on. Every other key is read only when present, so the
     * field otherwise keeps its default or earlier value. isValid is set last, so it is true only
     * when every read before it succeeded.
     */
    @Override
    protected void init(JSONObject json) throws JSONException {
        super.init(json);
        serviceId = json.getString("service_id");
        scriptType = json.getString("script_type");
        if (json.has("browser")) {
            browser = json.getString("browser");
        }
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
        if (json.has("script_id")) {
            scriptId = json.getString("script_id");
        }
        if (json.has("alert_script_id")) {
            alertScriptId = json.getString("alert_script_id");
        }
        if (json.has("alert_script_version")) {
            alertScriptVersion = json.getString("alert_script_version");
        }
        if (json.has("script_version")) {
            scriptVersion = json.getString("script_version");
        }
        if (json.has("script")) {
            script = json.getString("script");
        }
        if (json.has("job_type")) {
            jobType = json.getString("job_type");
        }
        // optBoolean yields false when "no_spillover" is missing instead of throwing as getBoolean
        // would.
        noSpillover = json.optBoolean("no_spillover", false);

        // Each limit inside "timeouts" is optional; for {"timeouts":{"page":30000}} only
        // timeoutPage becomes 30000 and the other two stay -1.
        if (json.has("timeouts")) {
            JSONObject timeoutJson = json.getJSONObject("timeouts");
            if (timeoutJson.has("transaction")) {
                timeoutTransaction = timeoutJson.getInt("transaction");
            }
            if (timeoutJson.has("page")) {
                timeoutPage = timeoutJson.getInt("page");
            }
            if (timeoutJson.has("item")) {
                timeoutItem = timeoutJson.getInt("item");
            }
        }
        if (json.has("files")) {
            JSONArray filesJson = json.getJSONArray("files");
            // Copies the array element by element, so an empty "files" array gives a zero-length
            // array, not null.
            files = new String[filesJson.length()];
            for (int i = 0; i < filesJson.length(); i++) {
                files[i] = filesJson.getString(i);
            }
        }

        // Flags missing from "store", or a missing "store" object, keep the field defaults: har
        // true, all others false.
        if (json.has("store")) {
            JSONObject storeJson = json.getJSONObject("store");
            if (storeJson.has("har")) {
                storeHAR = storeJson.getBoolean("har");
            }
            if (storeJson.has("screenshots")) {
                storeBrowserSnapshots = storeJson.getBoolean("screenshots");
            }
            if (storeJson.has("screen_video")) {
                storeBrowserVideo = storeJson.getBoolean("screen_video");
            }
            if (storeJson.has("dom")) {
                storeDOM = storeJson.getBoolean("dom");
            }
            if (storeJson.has("headers")) {
                storeHeaders = storeJson.getBoolean("headers");
            }
            if (storeJson.has("wm_logs")) {
                storeWMLogs = storeJson.getBoolean("wm_logs");
            }
        }

        isValid = true;
    }

    /**
     * Builds on the parent's JSON. Service, script, browser, account and retry values are put
     * every time, while script version, alert script, location, job type, timeouts and files go in
     * only when set.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject root = super.toJson();
        root.put("service_id", serviceId);
        root.put("service_name", serviceName);
        root.put("script_type", scriptType);
        root.put("browser", browser);
        root.put("account_id", accountId);
        root.put("script_id", scriptId);
        root.put("script", script);
        root.put("retry_number", this.retryNumber);
        if (scriptVersion != null) {
            root.put("script_version", scriptVersion);
        }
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
        if (jobType != null) {
            root.put("job_type", jobType);
        }
        // Writes "timeouts" only if at least one limit was set; with transaction -1, page 30000
        // and item 0 it becomes {"page":30000,"item":0}.
        if (timeoutTransaction > -1 || timeoutPage > -1 || timeoutItem > -1) {
            final JSONObject json = new JSONObject();

            if (timeoutTransaction > -1) {
                json.put("transaction", timeoutTransaction);
            }
            if (timeoutPage > -1) {
                json.put("page", timeoutPage);
            }
            if (timeoutItem > -1) {
                json.put("item", timeoutItem);
            }
            root.put("timeouts", json);
        }

        // A null or empty array writes no "files" key, so a job read with "files":[] and written
        // out comes back from a second read with files null.
        if (files != null && files.length > 0) {
            final JSONArray json = new JSONArray();
            for (int i = 0; i < files.length; i++) {
                json.put(files[i]);
            }
            root.put("files", json);
        }

        // "har" is always written, since a reader defaults it to true; the other flags are
        // written only when true.
        final JSONObject json = new JSONObject();
        json.put("har", storeHAR);
        if (storeBrowserSnapshots) {
            json.put("screenshots", true);
        }
        if (storeBrowserVideo) {
            json.put("screen_video", true);
        }
        if (storeDOM) {
            json.put("dom", true);
        }
        if (storeHeaders) {
            json.put("headers", true);
        }
        if (storeWMLogs) {
            json.put("wm_logs", true);
        }
        root.put("store", json);

        return root;
    }

    public String getScriptId() {
        return scriptId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getScript() {
        return script;
    }

    public String getScriptType() {
        return scriptType;
    }

    public int getRetryNumber() {
        return retryNumber;
    }

    public String getBrowser() {
        return this.browser;
    }

    @Override
    public String getRequestedLocation() {
        return requestedLocation;
    }

    /**
     * Returns false in all cases.
     */
    public boolean isSuccess() {
        return false;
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

    public String[] getFiles() {
        return files;
    }

    /**
     * Falls back to MonitoringJobResult.QUEUE_NAME when no result queue name is set or it is only
     * blank; a name of "  " yields "monitoring.results".
     */
    @Override
    public String getResultQueueName() {
        if (this.resultQueueName == null || this.resultQueueName.trim().equals("")) {
            return MonitoringJobResult.QUEUE_NAME;
        }
        return this.resultQueueName;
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

    /**
     * True only after init(JSONObject) has run to its end; the no-argument constructor and the
     * setters leave it false.
     */
    public boolean isValid() {
        return isValid;
    }

    public boolean isStoreDOM() {
        return storeDOM;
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

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    public void setRequestedLocation(String requestedLocation) {
        this.requestedLocation = requestedLocation;
    }

    public void setRetryNumber(int retryNumber) {
        this.retryNumber = retryNumber;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public void setScript(String script) {
        this.script = script;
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

    public String getScriptVersion() {
        return scriptVersion;
    }

    public String getAlertScriptVersion() {
        return alertScriptVersion;
    }

    public String getAlertScriptId() {
        return alertScriptId;
    }

    public void setScriptVersion(String scriptVersion) {
        this.scriptVersion = scriptVersion;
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
