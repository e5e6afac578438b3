/*
 * Holds the result of a scripted transaction run. This covers per-step timings, per-page browser
 * timings and counts, script id and version, browser, user data, logs and optional traceroute
 * results. init fills these from the "response" object of the job JSON, and toJson writes them
 * back into the response object produced by the parent. Page values use -1 for "not reported" and
 * are written only when positive. Byte totals prefer the step sums and fall back to the page sums.
 */
package biz.teldeno.webmetrics.runner.api;

import biz.teldeno.webmetrics.core.util.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionJobResult extends JobResult {
  /**
   * A single script step. Numeric fields start at 0 and the label at empty, and init overwrites
   * only the keys that are present.
   */
  public static class Step {
    public int step;
    public long startTime;
    public long pausedDuration;
    public long duration;
    public long bytes = 0;
    public String label = "";
    public Map<String, String> nameValuePairs = new HashMap<String, String>();
  }

  /**
   * Per-page browser timings and counts. -1, or null for strings, marks a value that was not
   * reported.
   */
  public static class Page {
    public int httpStatusCode = -1;
    public long startTime = -1;
    public int customLoadTime = -1;
    public int duration = -1;
    public int domLoading = -1;
    public int domInteractive = -1;
    public int domContentLoadedEventStart = -1;
    public int domContentLoadedEventEnd = -1;
    public int domComplete = -1;
    public int loadEventStart = -1;
    public int loadEventEnd = -1;
    public int objectCount = -1;
    public int objectMissingCount = -1;
    public int objectErrorCount = -1;
    public String url = null;
    public String title = null;
    public int bytesSent = -1;
    public int bytes = -1;
    public int bytesUncompressed = -1;
  }

  protected String scriptId;
  protected String scriptVersion;
  protected String browser;
  protected boolean screenshotTaken;
  protected boolean screenVideoTaken;
  /**
   * Starts at 0. init changes it only when "paused_duration" is present.
   */
  protected long pausedDuration;
  protected List<Step> steps = new ArrayList<Step>();
  protected List<Page> pages = new ArrayList<Page>();
  protected String wmLogs;
  /**
   * Stays null unless setTraceRouteResults is called, and toJson adds a traceroute array only when
   * it is set.
   */
  protected ArrayList<TraceRouteResult> traceRouteResults;
  protected Map<String, String> nameValuePairs = new HashMap<String, String>();

  public TransactionJobResult() {
  }

  public TransactionJobResult(JSONObject json) throws JSONException {
    this();
    init(json);
  }

  @Override
  protected void init(JSONObject json) throws JSONException {
    super.init(json);

    // script_id and script_version are optional. When absent they stay null, which also keeps
    // toJson from writing them.
    if (json.has("script_id")) {
      scriptId = json.getString("script_id");
    }
    if (json.has("script_version")) {
      scriptVersion = json.getString("script_version");
    }

    // response and its browser string are required, because getJSONObject and getString throw
    // JSONException if either is missing.
    JSONObject response = json.getJSONObject("response");
    browser = response.getString("browser");

    if (response.has("wm_logs")) {
      wmLogs = response.getString("wm_logs");
    }

    if (response.has("paused_duration")) {
      pausedDuration = response.getLong("paused_duration");
    }

    // Each user_data entry is added to nameValuePairs and overwrites any existing value for the
    // same key. The map is not cleared first.
    if (response.has("user_data")) {
      JSONObject userData = response.getJSONObject("user_data");
      for (Iterator it = userData.keys(); it.hasNext();) {
        String key = (String) it.next();
        nameValuePairs.put(key, userData.getString(key));
      }
    }

    // steps stays null when the key is absent. The loop condition checks for that, so a result
    // without steps reads as an empty list.
    JSONArray steps = null;
    if (response.has("steps")) {
      steps = response.getJSONArray("steps");
    }

    for (int i = 0; steps != null && i < steps.length(); i++) {
      JSONObject s = steps.getJSONObject(i);
      Step step = new Step();

      if (s.has("step")) {
        step.step = s.getInt("step");
      }
      if (s.has("start_time")) {
        step.startTime = s.getLong("start_time");
      }
      if (s.has("duration")) {
        step.duration = s.getLong("duration");
      }
      if (s.has("paused_duration")) {
        step.pausedDuration = s.getLong("paused_duration");
      }
      if (s.has("label")) {
        step.label = s.getString("label");
      }
      if (s.has("bytes")) {
        step.bytes = s.getLong("bytes");
      }

      if (s.has("user_data") || s.has("userData")) {
        // When both spellings are present, "user_data" is used and "userData" is ignored.
        JSONObject userData = s.getJSONObject(s.has("user_data") ? "user_data" : "userData");
        for (Iterator it = userData.keys(); it.hasNext();) {
          String key = (String) it.next();
          step.nameValuePairs.put(key, userData.getString(key));
        }
      }

      // Steps are appended in array order to the list, which is never cleared.
      this.steps.add(step);
    }

    JSONArray pages = null;
    if (response.has("pages")) {
      pages = response.getJSONArray("pages");
    }

    for (int i = 0; pages != null && i < pages.length(); i++) {
      JSONObject p = pages.getJSONObject(i);
      // Each page starts with every field at -1 or null, and only the keys that are present
      // replace them.
      Page page = new Page();

      if (p.has("http_status")) {
        page.httpStatusCode = p.getInt("http_status");
      }
      if (p.has("start_time")) {
        page.startTime = p.getLong("start_time");
      }
      if (p.has("duration")) {
        page.duration = p.getInt("duration");
      }
      if (p.has("custom_load_time")) {
        page.customLoadTime = p.getInt("custom_load_time");
      }
      if (p.has("dom_loading")) {
        page.domLoading = p.getInt("dom_loading");
      }
      if (p.has("dom_interactive")) {
        page.domInteractive = p.getInt("dom_interactive");
      }
      if (p.has("dom_content_loaded_event_start")) {
        page.domContentLoadedEventStart = p.getInt("dom_content_loaded_event_start");
      }
      if (p.has("dom_content_loaded_event_end")) {
        page.domContentLoadedEventEnd = p.getInt("dom_content_loaded_event_end");
      }
      if (p.has("dom_complete")) {
        page.domComplete = p.getInt("dom_complete");
      }
      if (p.has("load_event_start")) {
        page.loadEventStart = p.getInt("load_event_start");
      }
      if (p.has("load_event_end")) {
        page.loadEventEnd = p.getInt("load_event_end");
      }
      if (p.has("object_count")) {
        page.objectCount = p.getInt("object_count");
      }
      if (p.has("object_missing_count")) {
        page.objectMissingCount = p.getInt("object_missing_count");
      }
      if (p.has("object_error_count")) {
        page.objectErrorCount = p.getInt("object_error_count");
      }
      if (p.has("url")) {
        page.url = p.getString("url");
      }
      if (p.has("title")) {
        page.title = p.getString("title");
      }
      if (p.has("bytes")) {
        page.bytes = p.getInt("bytes");
      }
      if (p.has("bytes_sent")) {
        page.bytesSent = p.getInt("bytes_sent");
      }
      if (p.has("bytes_uncompressed")) {
        page.bytesUncompressed = p.getInt("bytes_uncompressed");
      }
      this.pages.add(page);
    }

    // The flags are read only when the error object also has a message. An error without a
    // message, or no error at all, leaves both flags false.
    if (response.has("error")) {
      JSONObject error = response.getJSONObject("error");
      if (error.has("message")) {
        if (error.has("screenshot")) {
          screenshotTaken = error.getBoolean("screenshot");
        }
        if (error.has("screen_video")) {
          screenVideoTaken = error.getBoolean("screen_video");
        }
      }
    }
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject root = super.toJson();

    if (scriptId != null) {
      root.put("script_id", scriptId);
    }
    if (scriptVersion != null) {
      root.put("script_version", scriptVersion);
    }

    // The parent's JSON must contain a response object, since getJSONObject throws JSONException
    // otherwise.
    JSONObject response = root.getJSONObject("response");

    response.put("browser", browser);

    // pausedDuration starts at 0, so it is written unless it has been set to a negative value.
    if (pausedDuration >= 0) {
      response.put("paused_duration", pausedDuration);
    }

    if (nameValuePairs.size() > 0) {
      JSONObject userData = new JSONObject();
      for (String key : nameValuePairs.keySet()) {
        userData.put(key, nameValuePairs.get(key));
      }
      response.put("user_data", userData);
    }

    if (wmLogs != null) {
      response.put("wm_logs", wmLogs);
    }

    JSONArray steps = new JSONArray();
    for (Step step : this.steps) {
      JSONObject s = new JSONObject();
      s.put("step", step.step);
      s.put("start_time", step.startTime);
      s.put("duration", step.duration);
      // Zero bytes is left out, and init then keeps the default of 0, so the value reads back
      // unchanged.
      if (step.bytes > 0) {
        s.put("bytes", step.bytes);
      }
      // Written for any value of 0 or more, including the default 0.
      if (step.pausedDuration >= 0) {
        s.put("paused_duration", step.pausedDuration);
      }
      // The label is written only when TextUtils.stringSet accepts it.
      if (TextUtils.stringSet(step.label)) {
        s.put("label", step.label);
      }
      if (step.nameValuePairs.size() > 0) {
        JSONObject userData = new JSONObject();
        for (String key : step.nameValuePairs.keySet()) {
          userData.put(key, step.nameValuePairs.get(key));
        }
        // Written under "userData"; init reads both "userData" and "user_data" for steps.
        s.put("userData", userData);
      }
      steps.put(s);
    }
    // The steps array is always written, and is empty when there are no steps.
    response.put("steps", steps);

    JSONArray pages = new JSONArray();
    for (Page page : this.pages) {
      JSONObject p = new JSONObject();
      // Each field is written only when it is above 0. A reported 0, such as dom_loading 0, is
      // therefore dropped and reads back as -1 after init.
      if (page.httpStatusCode > 0) {
        p.put("http_status", page.httpStatusCode);
      }
      if (page.startTime > 0) {
        p.put("start_time", page.startTime);
      }
      if (page.customLoadTime > 0) {
        p.put("custom_load_time", page.customLoadTime);
      }
      if (page.duration > 0) {
        p.put("duration", page.duration);
      }
      if (page.domLoading > 0) {
        p.put("dom_loading", page.domLoading);
      }
      if (page.domInteractive > 0) {
        p.put("dom_interactive", page.domInteractive);
      }
      if (page.domContentLoadedEventStart > 0) {
        p.put("dom_content_loaded_event_start", page.domContentLoadedEventStart);
      }
      if (page.domContentLoadedEventEnd > 0) {
        p.put("dom_content_loaded_event_end", page.domContentLoadedEventEnd);
      }
      if (page.domComplete > 0) {
        p.put("dom_complete", page.domComplete);
      }
      if (page.loadEventStart > 0) {
        p.put("load_event_start", page.loadEventStart);
      }
      if (page.loadEventEnd > 0) {
        p.put("load_event_end", page.loadEventEnd);
      }
      if (page.objectCount > 0) {
        p.put("object_count", page.objectCount);
      }
      if (page.objectErrorCount > 0) {
        p.put("object_error_count", page.objectErrorCount);
      }
      if (page.objectMissingCount > 0) {
        p.put("object_missing_count", page.objectMissingCount);
      }
      if (page.url != null) {
        p.put("url", page.url);
      }
      if (page.title != null) {
        p.put("title", page.title);
      }
      if (page.bytes > 0) {
        p.put("bytes", page.bytes);
      }
      if (page.bytesSent > 0) {
        p.put("bytes_sent", page.bytesSent);
      }
      if (page.bytesUncompressed > 0) {
        p.put("bytes_uncompressed", page.bytesUncompressed);
      }
      pages.put(p);
    }
    // Like steps, the pages array is always written, even when it is empty.
    response.put("pages", pages);

    // The flags are added only to an error object already present in the parent's response. With
    // no error, neither flag is written.
    if (response.has("error")) {
      JSONObject error = response.getJSONObject("error");

      error.put("screenshot", screenshotTaken);
      error.put("screen_video", screenVideoTaken);
      response.put("error", error);
    }

    // Each result becomes its own object through TraceRouteResult.toJson. The array is placed on
    // root next to response, not inside it.
    if (traceRouteResults != null) {
      JSONArray traceRouteResultsJSON = new JSONArray();
      for (TraceRouteResult traceRouteResult : traceRouteResults) {
        traceRouteResultsJSON.put(traceRouteResult.toJson());
      }
      root.put("traceroute", traceRouteResultsJSON);
    }

    return root;
  }

  public List<Step> getSteps() {
    return steps;
  }

  public void setScreenshotTaken(boolean screenshotTaken) {
    this.screenshotTaken = screenshotTaken;
  }

  public void setScreenVideoTaken(boolean screenVideoTaken) {
    this.screenVideoTaken = screenVideoTaken;
  }

  @Override
  public void setStartTime(Date time) {
    this.startTime = time.getTime();
  }

  @Override
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  @Override
  public void setErrorType(String errorType) {
    this.errorType = errorType;
  }

  @Override
  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String getErrorType() {
    return errorType;
  }

  public String getBrowser() {
    return browser;
  }

  public boolean isScreenshotTaken() {
    return screenshotTaken;
  }

  public boolean isScreenVideoTaken() {
    return screenVideoTaken;
  }

  @Override
  public long getEndTime() {
    return startTime + duration;
  }

  public long getPausedDuration() {
    return pausedDuration;
  }

  public Map<String, String> getNameValuePairs() {
    return nameValuePairs;
  }

  /**
   * Replaces the map itself. It must not be null, because toJson calls size() on it.
   */
  public void setNameValuePairs(Map<String, String> nameValuePairs) {
    this.nameValuePairs = nameValuePairs;
  }

  public void setBrowser(String browser) {
    this.browser = browser;
  }

  public void setPausedDuration(long pausedDuration) {
    this.pausedDuration = pausedDuration;
  }

  public String getWMLogs() {
    return wmLogs;
  }

  public void setWMLogs(String wmLogs) {
    this.wmLogs = wmLogs;
  }

  /**
   * Uses the sum of step bytes, and falls back to page bytes only when that sum is 0. For example,
   * steps with 0 and 0 bytes give 0, so pages with 1200, -1 and 800 give 2000, with the -1
   * skipped.
   */
  public long getTotalBytes() {
    long total = getTotalBytesFromSteps();

    if (total > 0) {
      return total;
    }

    return getTotalBytesFromPages();
  }

  /**
   * Skips non-positive byte counts, so steps left at the default 0 add nothing.
   */
  private long getTotalBytesFromSteps() {
    if (steps == null) {
      return 0;
    }

    long total = 0;
    for (TransactionJobResult.Step step : steps) {
      if (step.bytes > 0) {
        total += step.bytes;
      }
    }

    return total;
  }

  /**
   * Skips pages still at the -1 default or at 0 bytes.
   */
  private long getTotalBytesFromPages() {
    if (pages == null) {
      return 0;
    }

    long total = 0;
    for (Page page : pages) {
      if (page.bytes > 0) {
        total += page.bytes;
      }
    }

    return total;
  }

  /**
   * Sums the objectCount of each page. An empty page list gives 0.
   */
  public int getTotalObjectCount() {
    int count = 0;

    if (pages == null) {
      return count;
    }

    for (Iterator iter = pages.iterator(); iter.hasNext();) {
      TransactionJobResult.Page page = (TransactionJobResult.Page) iter.next();
      // Pages whose object count stays at the -1 default are skipped, like the byte sums.
      if (page.objectCount > 0) {
        count += page.objectCount;
      }
    }

    return count;
  }

  public List<Page> getPages() {
    return pages;
  }

  public String getScriptId() {
    return scriptId;
  }

  public void setScriptId(String scriptId) {
    this.scriptId = scriptId;
  }

  public String getScriptVersion() {
    return scriptVersion;
  }

  public void setScriptVersion(String scriptVersion) {
    this.scriptVersion = scriptVersion;
  }

  /**
   * Keeps the list as given, without copying it. Passing null removes the traceroute array from
   * toJson.
   */
  public void setTraceRouteResults(ArrayList<TraceRouteResult> traceRouteResults) {
    this.traceRouteResults = traceRouteResults;
  }
}
