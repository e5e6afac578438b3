/*
 * Carries a ping job's outcome: host, packet loss, per-ping times, average, warning and log text,
 * kept under the "response" object of the JSON form that JobResult handles. init reads these keys
 * after the parent's init, and toJson adds them to the "response" object that the parent's toJson
 * has built, so the parent must produce that object. The per-ping times are held as plain strings
 * and each is wrapped in an object with a "pingTime" key in the JSON.
 */
package biz.teldeno.webmetrics.runner.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingJobResult extends JobResult {
    protected String host;
    protected String pctPktLoss;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Starts empty so init can append to it; a second init call on the same object adds to the
     * times already held.
     */
    protected List<String> pingTime = new ArrayList<String>();
    protected String avgTime;
    protected String wmLogs;
    protected String warning;

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getWmLogs() {
        return wmLogs;
    }

    public void setWmLogs(String wmLogs) {
        this.wmLogs = wmLogs;
    }

    public PingJobResult() {
        super();
    }

    public PingJobResult(String json) throws JSONException {
        init(json);
    }

    public String getPctPktLoss() {
        return pctPktLoss;
    }

    public void setPctPktLoss(String pctPktLoss) {
        this.pctPktLoss = pctPktLoss;
    }

    public List<String> getPingTime() {
        return pingTime;
    }

    public void setPingTime(List<String> pingTime) {
        this.pingTime = pingTime;
    }

    public String getAvgTime() {
        return avgTime;
    }

    public void setAvgTime(String avgTime) {
        this.avgTime = avgTime;
    }

    @Override
    protected void init(JSONObject json) throws JSONException {
        super.init(json);

        // A missing "response" object throws JSONException; every key inside it is optional.
        JSONObject response = json.getJSONObject("response");
        if(response.has("wm_logs")){
            setWmLogs(response.getString("wm_logs"));
        }
        if(response.has("warning")){
            setWarning(response.getString("warning"));
        }
        if(response.has("host")){
            setHost(response.getString("host"));
        }
        if(response.has("pctPktLoss")){
            setPctPktLoss(response.getString("pctPktLoss"));
        }
        if(response.has("pingTime") || response.has("pingTimes")){
            // When both keys are present, "pingTimes" is read and "pingTime" is ignored.
            JSONArray pTime = response.getJSONArray(response.has("pingTimes") ? "pingTimes" : "pingTime");
            for (int i = 0; i < pTime.length(); i++) {
                JSONObject pingTm = pTime.getJSONObject(i);
                // Collects the "pingTime" value of each "pingTime" element; an element with no
                // "pingTime" throws.
                pingTime.add(pingTm.getString("pingTime"));
            }
        }
    }

    /**
     * getJSONObject throws if the parent's JSON lacks a "response" object. "host" is put every
     * time; log text, packet loss and warning only when non-null.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject root = super.toJson();
        JSONObject response = root.getJSONObject("response");
        response.put("host", this.host);
        if(this.wmLogs != null){
            response.put("wm_logs", this.wmLogs);
        }
        if(this.pctPktLoss != null){
            response.put("pctPktLoss", this.pctPktLoss);
        }
        if(this.warning != null){
            response.put("warning",this.warning);
        }
        JSONArray pngTime = new JSONArray();
        for (String pTime : this.pingTime) {
            JSONObject h = new JSONObject();
            h.put("pingTime",pTime);
            pngTime.put(h);
        }
        // Written as "pingTimes" with "pingTime" items; init reads both "pingTimes" and
        // "pingTime", so the times round-trip.
        response.put("pingTimes", pngTime);
        return root;
    }
}
