/*
 * Holds the outcome of a validation job on top of JobResult: browser requested and used, page
 * view, request, step and transaction counts, which artifacts were produced, script features, step
 * labels and the script id. It is built empty, from a JSON string, or from the
 * ValidationJobRequest it answers, which supplies the script id. init(JSONObject) reads optional
 * keys after the base class, and toJson writes them back after the base output under matching key
 * names. Counters grow through the add* and inc* methods while the job runs.
 */
package biz.teldeno.webmetrics.runner.api;

import biz.teldeno.webmetrics.testscripts.StepLabel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidationJobResult extends JobResult {

    /**
     * Has a setter and a JSON key but no getter in this class.
     */
    private String requestedBrowser;
    private String actualBrowserUsed;

    protected ArrayList<ScriptFeature> features = new ArrayList<ScriptFeature>();
    protected boolean screenshotTaken = false;
    protected boolean screenVideoTaken = false;
    protected long transactionCount = 0;

    protected long pageViews = 0;
    protected long stepsCount = 0;
    protected boolean harFileAvailable = false;
    protected boolean logFileAvailable = false;

    /**
     * Stays null until a label is added or the JSON has a stepLabels key, so callers of
     * getStepLabels must handle null.
     */
    protected List<StepLabel> stepLabels;

    protected boolean transactionLogAvailable;

    protected long requestCount = 0;

    protected String scriptId;

    public ValidationJobResult() {

    }

    public ValidationJobResult(String result) throws JSONException {
        init(result);
    }

    /**
     * Runs the inherited init for the request, then copies its script id straight from the
     * protected field, which this package can read.
     */
    public ValidationJobResult(ValidationJobRequest jobRequest) {
        init(jobRequest);

        this.scriptId = jobRequest.scriptId;
    }

    /**
     * The base fields are read first; each key here is optional and an absent one leaves the field
     * at its current value, so for example pageViews stays 0.
     */
    @Override
    protected void init(JSONObject json) throws JSONException {
        super.init(json);

        if (json.has("requested_browser")) {
            requestedBrowser = json.getString("requested_browser");
        }

        if (json.has("actual_browser_used")) {
            actualBrowserUsed = json.getString("actual_browser_used");
        }

        if (json.has("page_views")) {
            pageViews = json.getLong("page_views");
        }

        if (json.has("request_count")) {
            requestCount = json.getLong("request_count");
        }

        if (json.has("steps_count")) {
            stepsCount = json.getLong("steps_count");
        }

        if (json.has("screenshot_taken")) {
            screenshotTaken = json.getBoolean("screenshot_taken");
        }

        if (json.has("screen_video_taken")) {
            screenVideoTaken = json.getBoolean("screen_video_taken");
        }

        if (json.has("har_available")) {
            harFileAvailable = json.getBoolean("har_available");
        }

        if (json.has("log_available")) {
            logFileAvailable = json.getBoolean("log_available");
        }

        if(json.has("transaction_log_available")){
            transactionLogAvailable = json.getBoolean("transaction_log_available");
        }

        if (json.has("transaction_count")) {
            transactionCount = json.getInt("transaction_count");
        }

        // Appends to the existing list without the duplicate check addFeature makes, so features
        // already present stay and repeats are kept.
        if (json.has("features")) {
            JSONArray features_json = json.getJSONArray("features");
            for (int i = 0; i < features_json.length(); i++) {
                features.add(ScriptFeature.fromValue(features_json.getString(i)));
            }
        }

        // this is for import from JSON
        if (json.has("script_id")) {
            scriptId = json.getString("script_id");
        }

        // Read under the camelCase key stepLabels, unlike the snake_case keys above, and this
        // replaces any list held before.
        if (json.has("stepLabels")) {
            JSONArray stepLabelArray = json.getJSONArray("stepLabels");
            stepLabels = new ArrayList<StepLabel>(stepLabelArray.length());
            for (int i = 0; i < stepLabelArray.length(); i++) {
                stepLabels.add(StepLabel.fromJson(stepLabelArray.getJSONObject(i)));
            }
        }
    }

    /**
     * Adds this class's keys to the base object; with org.json a null browser or script id value
     * leaves that key out.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = super.toJson();

        root.put("requested_browser", requestedBrowser);
        root.put("actual_browser_used", actualBrowserUsed);

        // Written through getPageViews, so the step-count fallback is stored: pageViews 0 and
        // stepsCount 3 writes 3, which reads back as pageViews 3.
        root.put("page_views", getPageViews());
        root.put("request_count", requestCount);
        root.put("steps_count", stepsCount);
        root.put("screenshot_taken", screenshotTaken);
        root.put("screen_video_taken", screenVideoTaken);
        root.put("log_available", logFileAvailable);
        root.put("har_available", harFileAvailable);
        root.put("transaction_log_available",transactionLogAvailable);
        root.put("transaction_count", transactionCount);

        root.put("script_id", scriptId);

        // Both arrays are written only when non-empty, so an empty stepLabels list reads back as
        // null.
        if (features.size() > 0) {
            JSONArray json = new JSONArray();
            for (ScriptFeature feature : features) {
                json.put(feature.value);
            }

            root.put("features", json);
        }
        if (stepLabels != null && !stepLabels.isEmpty()){
            JSONArray stepLabelArray = new JSONArray();
            for (StepLabel label : stepLabels) {
                stepLabelArray.put(label.toJson());
            }
            root.put("stepLabels", stepLabelArray);
        }

        return root;
    }

    public ArrayList<ScriptFeature> getFeatures() {
        return features;
    }

    public void setFeatures(ArrayList<ScriptFeature> features) {
        this.features = features;
    }

    /**
     * Skips a feature already present, compared with its equals.
     */
    public void addFeature(ScriptFeature feature) {
        if (!features.contains(feature)) {
            features.add(feature);
        }
    }

    public void setScreenshotTaken(boolean screenshotTaken) {
        this.screenshotTaken = screenshotTaken;
    }

    public boolean isScreenshotTaken() {
        return screenshotTaken;
    }

    public void setScreenVideoTaken(boolean videoTaken) {
        this.screenVideoTaken = videoTaken;
    }

    public boolean isScreenVideoTaken() {
        return this.screenVideoTaken;
    }

    public long getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(long transactionCount) {
        this.transactionCount = transactionCount;
    }

    /**
     * Adds to the running total; the add* methods accumulate while the set* methods overwrite.
     */
    public void addPageViews(int pageViews) {
        this.pageViews += pageViews;
    }

    /**
     * Falls back to the step count when no page views were recorded: pageViews 0 and stepsCount 4
     * gives 4, while pageViews 2 gives 2 whatever the step count.
     */
    public long getPageViews() {
        return (pageViews == 0) && (stepsCount > 0) ? stepsCount : pageViews;
    }

    public void addRequests(int requests) {
        this.requestCount += requests;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public void addStepsCount(int steps) {
        this.stepsCount += steps;
    }

    public long getStepsCount() {
        return stepsCount;
    }

    /**
     * Counts one more transaction, matching the transaction_count that toJson writes.
     */
    public void incTransaction() {
        this.transactionCount++;
    }

    public void setPageViews(int pageViews) {
        this.pageViews = pageViews;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public void setStepsCount(int stepsCount) {
        this.stepsCount = stepsCount;
    }

    public String getScriptId() {
        return scriptId;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public boolean isHarFileAvailable() {
        return harFileAvailable;
    }

    public void setHarFileAvailable(boolean harFileAvailable) {
        this.harFileAvailable = harFileAvailable;
    }

    public boolean isLogFileAvailable() {
        return logFileAvailable;
    }

    public void setLogFileAvailable(boolean logFileAvailable) {
        this.logFileAvailable = logFileAvailable;
    }

    public boolean isTransactionLogAvailable() {
        return transactionLogAvailable;
    }

    public void setTransactionLogAvailable(boolean transactionLogAvailable) {
        this.transactionLogAvailable = transactionLogAvailable;
    }
    public String getActualBrowserUsed() {
        return actualBrowserUsed;
    }

    public void setActualBrowserUsed(String browser) {
        actualBrowserUsed = browser;
    }
    public void setRequestedBrowser(String browser) {
        requestedBrowser = browser;
    }

    /**
     * Creates the list on first use and keeps insertion order; duplicate labels are not filtered.
     */
    public void addStepLabel(StepLabel label) {
        if (stepLabels == null) {
            stepLabels = new ArrayList<StepLabel>();
        }
        stepLabels.add(label);
    }

    /**
     * Wraps the number and name in a StepLabel and goes through the same lazy list creation.
     */
    public void addStepLabel(int stepNum, String stepName) {
        final StepLabel label = new StepLabel(stepNum, stepName);
        addStepLabel(label);
    }

    public List<StepLabel> getStepLabels() {
        return stepLabels;
    }

    public void setStepLabels(List<StepLabel> stepLabels) {
        this.stepLabels = stepLabels;
    }
}
