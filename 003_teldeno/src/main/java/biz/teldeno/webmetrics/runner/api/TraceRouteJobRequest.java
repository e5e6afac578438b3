/*
 * Holds the settings for a traceroute job: target host, timeout, packets per hop and IP version.
 * These are read from and written to JSON next to the base job request fields. init requires host
 * and timeout, and resets the two optional settings to their defaults when they are out of range.
 */
package biz.teldeno.webmetrics.runner.api;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceRouteJobRequest extends JobRequest {

  public static final String JOB_TYPE = "traceroute";

  private String host;
  private int timeout = 6000;
  private int packetsPerHop = 2;
  private int ipVersion = 4;
  
  public TraceRouteJobRequest() {
    jobType = JOB_TYPE;
  }

  public TraceRouteJobRequest(String job) throws JSONException {
    jobType = JOB_TYPE;
    init(job);
  }

  @Override
  protected void init(JSONObject json) throws JSONException {
    super.init(json);
    // host and timeout are required, because getString and getInt throw JSONException when the key
    // is missing.
    host = json.getString("host");
    timeout = json.getInt("timeout");
    //check presence and range, fall back to default value
    if (json.has("packets_per_hop")) {
      // optInt gives 0 for a value that is not a number, and the range check turns that into 2.
      // For example, 0 or 25 become 2, while 7 stays 7.
      packetsPerHop = json.optInt("packets_per_hop");
      if (packetsPerHop <= 0 || packetsPerHop > 20) {
        packetsPerHop = 2;
      }
    }
    if (json.has("ip_version")) {
      ipVersion = json.optInt("ip_version");
      // Any value other than 4 or 6, such as 5, falls back to 4.
      if (ipVersion != 4 && ipVersion != 6) {
        ipVersion = 4;
      }
    }
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject root = super.toJson();

    root.put("host", host);
    root.put("timeout", timeout);
    root.put("ip_version", ipVersion);
    root.put("packets_per_hop", packetsPerHop);

    return root;
  }

  public int getIpVersion() {
    return ipVersion;
  }

  /**
   * The setters store values as given, without the range checks that init applies.
   */
  public void setIpVersion(int ipVersion) {
    this.ipVersion = ipVersion;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public int getPacketsPerHop() {
    return packetsPerHop;
  }

  public void setPacketsPerHop(int packetsPerHop) {
    this.packetsPerHop = packetsPerHop;
  }

}
