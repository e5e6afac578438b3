/*
 * Holds one traceroute outcome: the target host and IP, an ordered list of hops with round-trip
 * times, and warning, log, timing and error fields. init reads the hand-built JSON form and
 * accepts two layouts: the older per-key rtt1..rtt3 layout and an rtt array. toJson writes only
 * the array layout. The Jackson annotations give a second mapping in which getters and setters are
 * not auto-detected, so only the @JsonProperty fields take part and null fields are omitted.
 */
package biz.teldeno.webmetrics.runner.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TraceRouteResult {

  /**
   * A single hop of the route. rtt holds one slot per probe, where -1 marks a slot with no value
   * and a null array means no times were given.
   */
  public static class NetworkHop {
    @JsonProperty("host")
    String host;
    @JsonProperty("ip")
    String ip;
    @JsonProperty("rtt")
    long[] rtt;

    public NetworkHop() {
    }

    public NetworkHop(int rttLen) {
      init(rttLen);
    }

    /**
     * Replaces any existing rtt array with rttLen slots, all set to -1. setRtt needs this call
     * first, because rtt starts out null.
     */
    public void init(int rttLen) {
      rtt = new long[rttLen];

      for (int i = 0; i < rttLen; i++) {
        rtt[i] = -1;
      }
    }

    public String getHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public String getIp() {
      return ip;
    }

    public void setIp(String ip) {
      this.ip = ip;
    }

    public long getRtt(int i) {
      return rtt[i];
    }

    public void setRtt(int i, long rtt) {
      this.rtt[i] = rtt;
    }

    /**
     * Returns 0 for a hop whose rtt was never initialised, so loops over the slots need no null
     * check.
     */
    public int rttLen() {
      if (rtt == null) {
        return 0;
      }

      return rtt.length;
    }
  }

  @JsonProperty("wm_logs")
  protected String wmLogs;
  @JsonProperty
  protected String host;
  @JsonProperty
  protected String ip;
  @JsonProperty
  protected List<NetworkHop> hops = new ArrayList<NetworkHop>();
  @JsonProperty
  protected String warning;
  @JsonProperty("start_time")
  protected long startTime;
  @JsonProperty
  protected long duration;
  @JsonProperty("error_type")
  protected String errorType;
  @JsonProperty("error_message")
  protected String errorMessage;

  public TraceRouteResult() {
  }

  public TraceRouteResult(JSONObject json) throws JSONException {
    init(json);
  }

  protected void init(JSONObject json) throws JSONException {
    // Every top-level key is optional, and a missing key leaves its field unchanged.
    if (json.has("wm_logs")) {
      setWmLogs(json.getString("wm_logs"));
    }

    if (json.has("host")) {
      setHost(json.getString("host"));
    }

    if (json.has("ip")) {
      setIp(json.getString("ip"));
    }

    if (json.has("warning")) {
      setWarning(json.getString("warning"));
    }

    // Hops are appended to the existing list rather than replacing it, so a second init call adds
    // a second copy.
    if (json.has("hops")) {
      JSONArray hops = json.getJSONArray("hops");
      for (int i = 0; i < hops.length(); i++) {
        NetworkHop hop = new NetworkHop();
        JSONObject h = hops.getJSONObject(i);

        // A hop without a host keeps a null host.
        if (h.has("host")) {
          hop.setHost(h.getString("host"));
        }
        if (h.has("ip")) {
          hop.setIp(h.getString("ip"));
        }

        // old format
        if (h.has("rtt1")) {
          // The old layout always gets three slots. When rtt2 or rtt3 is absent, that slot keeps
          // -1.
          hop.init(3);
          hop.setRtt(0, convertRtt(h.getDouble("rtt1")));
          if (h.has("rtt2")) {
            hop.setRtt(1, convertRtt(h.getDouble("rtt2")));
          }
          if (h.has("rtt3")) {
            hop.setRtt(2, convertRtt(h.getDouble("rtt3")));
          }
        }
        // new format
        else if (h.has("rtt")) {
          JSONArray rtt = h.getJSONArray("rtt");
          // In the new layout, values are taken as longs without scaling, with one slot per array
          // element.
          hop.init(rtt.length());
          for (int j = 0; j < rtt.length(); j++) {
            hop.setRtt(j, rtt.getLong(j));
          }
        }

        // A hop with neither layout is still added, with rtt left null.
        this.addHop(hop);
      }
    }
  }

  /**
   * Scales an old-format value by 1000 and truncates it: 12.5 becomes 12500 and 0.0004 becomes 0.
   * Any value at or below -1 stays at the -1 marker.
   */
  private long convertRtt(double rtt) {
    if (rtt <= -1) {
      return -1;
    }

    return (long) (rtt * 1000);
  }

  /**
   * Writes into the given object and returns it. Start time, duration and error fields are not
   * written here.
   */
  public JSONObject toJson(JSONObject root) throws JSONException {
    if (getWmLogs() != null) {
      root.put("wm_logs", getWmLogs());
    }

    // host is put even when it is null. org.json's put with a null value removes the key instead
    // of storing null.
    root.put("host", getHost());

    if (getWarning() != null) {
      root.put("warning", getWarning());
    }

    if (getIp() != null) {
      root.put("ip", getIp());
    }

    JSONArray hops = new JSONArray();
    root.put("hops", hops);
    for (NetworkHop hop : getHops()) {
      JSONObject h = new JSONObject();

      h.put("host", hop.getHost());
      if (hop.getIp() != null) {
          h.put("ip", hop.getIp());
      }
      // A hop with no rtt slots gets no rtt key, and init reads that back as a hop with rtt null.
      if (hop.rtt != null && hop.rtt.length > 0) {
        JSONArray rtt = new JSONArray();
        for (int i = 0; i < hop.rtt.length; i++) {
          rtt.put(hop.rtt[i]);
        }
        h.put("rtt", rtt);
      }

      hops.put(h);
    }

    return root;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject root = new JSONObject();
    return toJson(root);
  }

  public String getWmLogs() {
    return wmLogs;
  }

  public void setWmLogs(String wmLogs) {
    this.wmLogs = wmLogs;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getIp() {
    return ip;
  }

  public List<NetworkHop> getHops() {
    return hops;
  }

  public void addHop(NetworkHop hop) {
    hops.add(hop);
  }

  public void setWarning(String warning) {
    this.warning = warning;
  }

  public String getWarning() {
    return warning;
  }

  /**
   * Sets duration, the same field that setDuration sets.
   */
  public void setTotalTimeRun(long totalTimeRun) {
    this.duration = totalTimeRun;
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

  public long getStartTime() {
    return startTime;
  }

  /**
   * The sum of start and duration in the same unit; for example, 1000 + 250 gives 1250.
   */
  public long getEndTime() {
    return startTime + duration;
  }

  public long getDuration() {
    return duration;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }
}
