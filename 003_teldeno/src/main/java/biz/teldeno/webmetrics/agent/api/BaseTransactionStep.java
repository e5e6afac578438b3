/*
 * Holds one step of a transaction: its timing, byte and object counts, the objects downloaded
 * during it, and free-form name/value pairs. Steps are built directly or rebuilt from JSON by
 * fromJson, and toJson writes them back out. Objects are added concurrently through addObject,
 * which numbers them from the shared objectCount. A step starts in the Started state and moves to
 * Ended once, when checkStepTimeout finds its time limit exceeded.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.TransactionStep;
import biz.teldeno.wpm.api.TransactionStepObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for a wpm transaction step.
 */
public class BaseTransactionStep implements Serializable, TransactionStep {

    /**
     * Every constructor sets Started; only checkStepTimeout moves a step to Ended, so a timeout is
     * reported once.
     */
    protected enum StepState {
        Started,
        Ended
    }

    protected int step;
    protected Date start;
    protected int id;
    protected int objectCount;
    protected long bytes;
    protected Date end;
    protected String label;
    protected String txId;
    protected long timePaused;
    protected long timeActive;
    protected String location;
    protected String browser;
    protected String jobId;

    StepState state;

    protected PageTimings pageTimings;

    /**
     * A copy-on-write list lets the scans in getFirstObject, getLastObject and the verify methods
     * iterate a snapshot while other threads call addObject.
     */
    protected List<BaseTransactionStepObject> objects = new CopyOnWriteArrayList<BaseTransactionStepObject>();
    protected Map<String, String> nameValuePairs = new HashMap<String, String>();
    /**
     * -1 disables the timeout check in checkStepTimeout.
     */
    protected long timeoutInMilliseconds = -1L;

    public BaseTransactionStep() {
        setState(StepState.Started);
    }

    public BaseTransactionStep(Date start, String label) {
        setState(StepState.Started);
        this.start = start;
        this.label = label;
        // Only this constructor caps the label at 64 characters; setLabel and fromJson store it as
        // given.
        if (this.label != null && this.label.length() > 64) {
            this.label = this.label.substring(0, 64);
        }
    }

    public BaseTransactionStep(JSONObject json) throws JSONException {
        setState(StepState.Started);
        fromJson(json);
    }

    protected void fromJson(JSONObject json) throws JSONException {
        // required elements
        step = json.optInt("step");
        label = json.optString("label");

        // org.json's isNull is true for an absent key as well as an explicit null, so start and
        // end stay unset unless a value is present.
        if (!json.isNull("start")) {
            start = new Date(json.optLong("start"));
        }

        // optional elements
        if (!json.isNull("end")) {
            end = new Date(json.optLong("end"));
        }
        // optLong and optInt give 0 for missing keys, which matches toJson leaving out zero
        // values.
        bytes = json.optLong("bytes");
        objectCount = json.optInt("objectCount");
        timePaused = json.optLong("timePaused");
        timeActive = json.optLong("timeActive");

        // objects
        objects = new CopyOnWriteArrayList<BaseTransactionStepObject>();
        // getJSONArray throws JSONException when "objects" is absent, so every input must carry an
        // objects array, even an empty one.
        JSONArray jsonArray = json.getJSONArray("objects");
        for (int i = 0; i < jsonArray.length(); i++) {
            objects.add(new BaseTransactionStepObject((JSONObject) jsonArray.get(i)));
        }

        // namevaluepairs
        if (json.has("nameValuePairs")) {
            // Names are added to the existing map rather than replacing it.
            JSONObject np = json.getJSONObject("nameValuePairs");
            String [] nvpNames = JSONObject.getNames(np);
            if (nvpNames != null) {
                for(String name : nvpNames) {
                    nameValuePairs.put(name, np.getString(name));
                }
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // required elements
        json.put("step", step);
        // getLabel never returns null, so the written label is always present.
        json.put("label", getLabel());

        // optional elements
        if (start != null) {
            json.put("start", start.getTime());
        }
        if (end != null) {
            json.put("end", end.getTime());
        }

        // Zero and negative counts and times are left out of the JSON.
        if (bytes > 0L) {
            json.put("bytes", bytes);
        }

        if (objectCount > 0) {
            json.put("objectCount", objectCount);
        }
        
        if (timePaused > 0L) {
        	json.put("timePaused", timePaused);
        }
        
        if (timeActive > 0L) {
        	json.put("timeActive", timeActive);
        }

        if (txId != null) {
            json.put("txId", txId);
        }

        if (location != null) {
            json.put("location", location);
        }

        if (browser != null) {
            json.put("browser", browser);
        }

        if (jobId != null) {
            json.put("jobId", jobId);
        }

        // objects
        List<JSONObject> objects = new ArrayList<JSONObject>();
        for (BaseTransactionStepObject stepObject : this.objects) {
            objects.add(stepObject.toJson());
        }
        json.put("objects", objects);

        // namevaluepairs
        json.put("nameValuePairs", nameValuePairs);
        return json;
    }

    /**
     * Returns the object with the earliest start; on equal starts the one met first is kept,
     * because only a strictly later match start causes replacement. Returns null for an empty
     * step.
     */
    public TransactionStepObject getFirstObject() {
        BaseTransactionStepObject match = null;
        for (BaseTransactionStepObject object : objects) {
            if (match == null) {
                match = object;
            } else {
                if (match.getStart().after(object.getStart())) {
                    match = object;
                }
            }
        }
        return match;
    }

    /**
     * Objects with no end time are ignored, so this returns null when none has ended, even if
     * objects exist.
     */
    public TransactionStepObject getLastObject() {
        BaseTransactionStepObject match = null;
        for (BaseTransactionStepObject object : objects) {
            if ((object != null) && (object.getEnd() != null)) {
                if (match == null) {
                    match = object;
                } else {
                    if (object.getEnd().after(match.getEnd())) {
                        match = object;
                    }
                }
            }
        }
        return match;
    }

    /**
     * Callers get a separate list, so adding to or removing from it does not change the step.
     */
    public List<TransactionStepObject> getObjects() {
        return new ArrayList<TransactionStepObject>(objects);
    }

    /**
     * Synchronized so the counter increment and the number given to the object stay paired under
     * concurrent adds. Numbering continues from the current count: with objectCount 3 the next
     * object gets number 4.
     */
    public synchronized void addObject(BaseTransactionStepObject object) {
        objectCount++;
        object.setObjectNum(objectCount);
        objects.add(object);
    }
    
    public boolean hasObject(BaseTransactionStepObject object) {
    	return objects.contains(object);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Returns the live map, so changes made through it bypass the null checks in put.
     */
    public Map<String, String> getNameValuePairs() {
        return nameValuePairs;
    }

    public Date getStart() {
        return start;
    }

    public synchronized void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public int getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(int objectCount) {
        this.objectCount = objectCount;
    }

    /**
     * Derives active time from the step span once both ends are known: start 1000 ms, end 6000 ms
     * and 1500 ms paused give 3500 ms active. If start or end is unset, only the paused time
     * changes.
     */
    public void setTimePaused(long timePaused) {
    	this.timePaused = timePaused;
    	if ((start != null) && (end != null)) {
    		setTimeActive((end.getTime() - start.getTime()) - timePaused);
    	}
    }
    
    /**
     * Stores the paused time without recomputing timeActive.
     */
    public void setTimePausedDirect(long timePaused) {
    	this.timePaused = timePaused;
    }
    
    public long getTimePaused() {
    	return timePaused;
    }
    
    public long getTimeActive() {
    	return timeActive;
    }
    
    public void setTimeActive(long timeActive) {
    	this.timeActive = timeActive;
    }
    
    public PageTimings getPageTimings() {
        return pageTimings;
    }

    public void setPageTimings(PageTimings timings) {
        pageTimings = timings;
    }

    public synchronized void addBytes(long bytes) {
        this.bytes += bytes;
    }
    
    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * Falls back to a generated label, e.g. step 3 yields "Step 3".
     */
    public String getLabel() {
    	if (label == null) {
    		return "Step " + step;
    	}
    	return label;
    }
    
    public void setLabel(String label) {
    	this.label = label;
    }
    
    public synchronized void setStepTimeout(long stepTimeout) {
        timeoutInMilliseconds = stepTimeout;
    }
    
    public long getStepTimeout() {
        return timeoutInMilliseconds;
    }
    
    /**
     * Returns true only on the call that moves a Started step to Ended. With a 30000 ms limit and
     * a start 31 s ago, the first call returns true and later calls return false. Requires start
     * to be set when a timeout is active.
     */
    public synchronized boolean checkStepTimeout() {
        if ((state == StepState.Ended) || (getStepTimeout() == -1L)) {
            return false;
        }
        
        long time = new Date().getTime()-getStart().getTime();
        if (time > getStepTimeout()) {
            return setState(StepState.Ended);
        }
        
        return false;
    }
    
    /**
     * Reports whether the state actually changed, which lets checkStepTimeout signal the
     * transition once.
     */
    public synchronized boolean setState(StepState state) {
        if (this.state != state) {
            this.state = state;
            return true;
        }
        return false;
    }

    /**
     * Rejects null keys and values with IllegalArgumentException, shortens long keys and values,
     * and returns the value previously stored under the key.
     */
    public String put(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        if (key.length() > 100) {
            key = key.substring(0, 99);
        }
        if (value.length() > 100) {
            value = value.substring(0, 99);
        }
        return nameValuePairs.put(key, value);
    }

    /**
     * Exact URL match over the step's objects; throws when nothing matches.
     */
    public void verifyItemDownload(String url) throws Exception {
        for (TransactionStepObject object : getObjects()) {
            if (object.getUrl().equals(url)) {
                return;
            }
        }
        throw new Exception(String.format("%s not found.", url));
    }

    /**
     * The pattern may match any part of an object's URL; throws when none does.
     */
    public void verifyItemDownloadRegex(String regex) throws Exception {
        // Compiled once and matched against every object URL; an invalid pattern raises
        // PatternSyntaxException before any object is checked.
        Pattern p = Pattern.compile(regex);
        for (TransactionStepObject object : getObjects()) {
            if (p.matcher(object.getUrl()).find()) {
                return;
            }
        }
        throw new Exception(String.format("%s not found.", regex));
    }
}
