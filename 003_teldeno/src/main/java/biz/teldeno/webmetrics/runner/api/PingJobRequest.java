/*
 * Ping job request: NetworkMonitoringJobRequest plus a required target host, read from and written
 * as "host". The String constructor relies on Java's implicit call to the parent's no-argument
 * constructor, which runs initCommon before init parses the text.
 */
package biz.teldeno.webmetrics.runner.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PingJobRequest extends NetworkMonitoringJobRequest {

    private int tries;
    private String host;

    public int getTries() {
        return tries;
    }

    public void setTries(int tries) {
        this.tries = tries;
    }

    public PingJobRequest(String job) throws JSONException {
        init(job);
    }
    
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    protected void init(String job) throws JSONException {
        JSONObject json = new JSONObject(job);
        init(json);
    }

    /**
     * The parent's init has already read "timeout", so reading it again gives the same value.
     * "host" is required and throws JSONException when missing.
     */
    @Override
    protected void init(JSONObject json) throws JSONException {
        super.init(json);
        host = json.getString("host");
        timeout = json.getInt("timeout");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = super.toJson();
        root.put("host", host);
        return root;
    }
    

}
