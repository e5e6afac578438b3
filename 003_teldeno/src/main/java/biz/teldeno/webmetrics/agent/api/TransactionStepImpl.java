/*
 * Records one step of a monitored transaction and converts it to and from JSON. The step holds
 * timing, byte and object totals, the objects downloaded during it, and name/value pairs capped at
 * 100 characters. addObject numbers objects as it appends them, and the first/last-object lookups
 * and URL checks all scan that same list. Every step starts as Started and moves to Ended once
 * checkStepTimeout finds the elapsed time past the timeout. Some mutators are synchronized on the
 * instance, while the getters and plain setters are not.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.util.Log;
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

public class TransactionStepImpl implements Serializable, TransactionStep {
  private static final Log LOG = new Log(TransactionStepImpl.class);
  protected int step;
  protected Date start;
  protected String label;
  protected Date end;
  protected long bytes;
  protected int objectCount;
  protected long timePaused;
  protected long timeActive;
  protected int id;
  protected String txId;
  protected String location;
  protected String browser;
  protected String jobId;
  /**
   * Copy-on-write so that getObjects and the scans below can iterate while another thread adds
   * objects. fromJson replaces this with a new copy-on-write list.
   */
  protected List<TransactionStepObjectImpl> objects = new CopyOnWriteArrayList<TransactionStepObjectImpl>();
  /**
   * Filled through put; fromJson adds to this map rather than replacing it.
   */
  protected Map<String,String> nameValuePairs = new HashMap<String,String>();
  protected long timeoutInMilliseconds = -1;	//-1 means no timeout

  protected PageTimings pageTimings;

  /**
   * Every constructor sets this to Started; only checkStepTimeout or a direct setState call moves
   * it to Ended.
   */
  StepState state;

  public TransactionStepImpl() {
    setState(StepState.Started);
  }

  public TransactionStepImpl(Date start, String label) {
    setState(StepState.Started);
    this.start = start;
    this.label = label;
    // Labels given here are cut to their first 64 characters; setLabel and fromJson do not cut.
    if (this.label != null && this.label.length() > 64) this.label = this.label.substring(0, 64);
  }

  public TransactionStepImpl(JSONObject jo) throws JSONException {
    setState(StepState.Started);
    fromJson(jo);
  }

  /**
   * Missing numeric fields read as 0 through optInt/optLong, matching toJson, which leaves zero
   * values out; a missing or null start or end leaves the current date unchanged.
   */
  protected void fromJson(JSONObject jo) throws JSONException {
    step = jo.optInt("step");
    label = jo.optString("label");
    if (!jo.isNull("start")) start = new Date(jo.optLong("start"));
    if (!jo.isNull("end"))   end = new Date(jo.optLong("end"));
    bytes = jo.optLong("bytes");
    objectCount = jo.optInt("objectCount");
    timePaused = jo.optLong("timePaused");
    timeActive = jo.optLong("timeActive");
    // The replacement list stays copy-on-write.
    objects = new CopyOnWriteArrayList<TransactionStepObjectImpl>();
    // The objects array is required: getJSONArray throws JSONException when it is absent.
    JSONArray ja = jo.getJSONArray("objects");
    for (int i = 0; i < ja.length(); i++) {
      objects.add(new TransactionStepObjectImpl((JSONObject)ja.get(i)));
    }

    if(jo.has("nameValuePairs")) {
      JSONObject np = jo.getJSONObject("nameValuePairs");
      // getNames returns null for an empty object, hence the check.
      String[] nvpNames = JSONObject.getNames(np);
      if(nvpNames != null) {
        for(String name : nvpNames) {
          nameValuePairs.put(name, np.getString(name));
        }
      }
    }

  }

  /**
   * Builds the form fromJson reads back; zero counters and null dates or strings are omitted,
   * while objects and nameValuePairs are always written, even when empty.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject jo = new JSONObject();
    jo.put("step", step);
    // getLabel is used so an unlabelled step is written as Step N.
    jo.put("label", getLabel());
    if (start != null)      jo.put("start", start.getTime());
    if (end != null)        jo.put("end",   end.getTime());
    if (bytes > 0)          jo.put("bytes", bytes);
    if (objectCount > 0)    jo.put("objectCount", objectCount);
    if (timePaused > 0)     jo.put("timePaused", timePaused);
    if (timeActive > 0)     jo.put("timeActive", timeActive);
    if (txId != null)       jo.put("txId", txId);
    if (location != null)   jo.put("location", location);
    if (browser != null)    jo.put("browser", browser);
    if (jobId != null)      jo.put("jobId", jobId);
    List<JSONObject> objects = new ArrayList<JSONObject>();
    for (TransactionStepObjectImpl obj : this.objects) {
      objects.add(obj.toJson());
    }
    jo.put("objects", objects);
    jo.put("nameValuePairs", nameValuePairs);
    return jo;
  }

  /**
   * Returns the object with the earliest start, or null for an empty list; on equal starts the
   * earlier list entry wins because the comparison is strict.
   */
  public TransactionStepObject getFirstObject() {
    TransactionStepObjectImpl match = null;
    for (TransactionStepObjectImpl obj : objects) {
      if (match == null) {
        match = obj;
      }
      else {
        if (match.getStart().after(obj.getStart())) {
          match = obj;
        }
      }
    }
    return match;
  }

  /**
   * Returns the object with the latest end, skipping null entries and objects not yet ended, so it
   * is null when none has an end; ties keep the earlier entry.
   */
  public TransactionStepObject getLastObject() {
    TransactionStepObjectImpl match = null;
    for (TransactionStepObjectImpl obj : objects) {
      if (obj == null || obj.getEnd() == null) continue;
      if (match == null) {
        match = obj;
      }
      else {
        if (obj.getEnd().after(match.getEnd())) {
          match = obj;
        }
      }
    }
    return match;
  }

  /**
   * Snapshot copy, so callers may change it without touching the step's list.
   */
  public List<TransactionStepObject> getObjects() {
    return new ArrayList<TransactionStepObject>(this.objects);
  }

  public List<TransactionStepObjectImpl> getImplObjects() {
    return new ArrayList<TransactionStepObjectImpl>(this.objects);
  }

  /**
   * Synchronized so the count bump and numbering stay paired; numbering continues from the current
   * objectCount, so after fromJson or setObjectCount sets it to 5 the next object gets number 6.
   */
  public synchronized void addObject(TransactionStepObjectImpl obj) {
    objectCount++;
    obj.setObjectNum(objectCount);
    objects.add(obj);
  }
  public boolean hasObject(TransactionStepObjectImpl o) {
	  return objects.contains(o);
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

  public Map<String,String> getNameValuePairs() {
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
   * Sets the timePaused without running the
   * timeActive calculation.
   */
  public void setTimePausedDirect(long timePaused) {
    this.timePaused = timePaused;
  }

  /**
   * Returns the time paused in millis
   */
  public long getTimePaused() {
    return timePaused;
  }

  /**
   * Sets the timePaused in millis and runs the
   * timeActive calculation.
   */
  public void setTimePaused(long timePaused) {
    this.timePaused = timePaused;
    // With start 1000 ms and end 6000 ms, a pause of 1500 gives timeActive 6000 - 1000 - 1500 =
    // 3500; without both dates timeActive keeps its old value.
    if(start != null && end != null) {
      setTimeActive((end.getTime() - start.getTime()) - timePaused);
    }
  }

  public long getTimeActive() {
    return timeActive;
  }

  public void setTimeActive(long timeActive) {
    this.timeActive = timeActive;
  }

  public PageTimings getPageTimings() {
    return this.pageTimings;
  }

  public void setPageTimings(PageTimings timings) {
    this.pageTimings = timings;
  }

  public synchronized void addBytes(long bytes) {
    // Synchronized because += reads then writes; setBytes is not synchronized.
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

  public String getLabel() {
    // For example a null label on step 3 reads as Step 3.
    if (label == null) {
      return "Step " + step;
    }
    else {
      return label;
    }
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public long getStepTimeout() {
    return timeoutInMilliseconds;
  }

  public synchronized void setStepTimeout(long timeout) {
	  timeoutInMilliseconds = timeout;
  }

  /**
   * Returns whether the step has run longer than the step timeout,
   * measured up to now if the step has not ended yet.
   */
  public synchronized boolean isTimedOut() {
	  // A timeout of -1 never times out. With a 30000 ms timeout and a start 31000 ms earlier the
	  // step has timed out; exactly 30000 ms has not, since the test is strictly greater. A start
	  // date is required.
	  if(getStepTimeout() == -1)//unbounded
		  return false;
	  Date endDate = (getEnd() == null)?new Date():getEnd();
    long result = (endDate.getTime()) - getStart().getTime();
    if( result > getStepTimeout()){
  		return true;
	}
	return false;
  }

  public synchronized boolean checkStepTimeout() {
    boolean timedOut = isTimedOut();
    // Returns true only on the call that moves the step to Ended; later calls return false even
    // while the step stays past its timeout.
    if (state != StepState.Ended && timedOut) {
      setState(StepState.Ended);
      return true;
    }
    return false;
  }

  public synchronized boolean setState(StepState state) {
    // Returns whether the state changed, so setting the current state again reports false.
    if (this.state != state) {
      this.state = state;
      return true;
    }
    return false;
  }

  protected enum StepState {
    Started, Ended
  }

  public String put(String key, String value) {
    if (key == null) throw new IllegalArgumentException("Key cannot be null");
    if (value == null) throw new IllegalArgumentException("Value cannot be null");
    // Both key and value are cut to 100 characters, so two keys sharing their first 100 characters
    // overwrite each other; returns the key's previous value, or null.
    if (key.length() > 100) key = key.substring(0, 100);
    if (value.length() > 100) value = value.substring(0, 100);
    return nameValuePairs.put(key, value);
  }

  /**
   * Returns quietly if any recorded object's URL equals url exactly, otherwise throws an Exception
   * naming it; scans a snapshot from getObjects.
   */
  public void verifyItemDownload(String url) throws Exception {
    List<TransactionStepObject> ls = getObjects();
    for(TransactionStepObject i:ls) {
      if(i.getUrl().equals(url)) {
        return;
      }
    }
    throw new Exception(String.format("%s not found.",url));
  }

  /**
   * Uses find, so the pattern may match any part of a URL; an invalid regex throws
   * PatternSyntaxException from compile.
   */
  public void verifyItemDownloadRegex(String regex) throws Exception {
    Pattern p = Pattern.compile(regex);
    List<TransactionStepObject> ls = getObjects();
    for(TransactionStepObject i:ls) {
      if(p.matcher(i.getUrl()).find()) {
        return;
      }
    }
    throw new Exception(String.format("%s not found.",regex));
  }
}
