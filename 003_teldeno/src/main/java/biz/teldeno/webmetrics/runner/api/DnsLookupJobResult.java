package biz.teldeno.webmetrics.runner.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a DNS monitoring job: one sub result per lookup under "response"/"lookups".
 */
public class DnsLookupJobResult extends JobResult {

    private List<DnsLookupSubResult> lookups = new ArrayList<DnsLookupSubResult>();

    public DnsLookupJobResult() {
    }

    /**
     * Starts the job's clock now.
     */
    public DnsLookupJobResult(DnsLookupJobRequest request) {
        // A null request leaves the job fields unset, but the start time is still stamped.
        if (request != null) {
            init(request);
        }
        // Stamped after init(request), so the clock starts once the request has been copied in.
        setStartTime(new Date());
    }

    public DnsLookupJobResult(String json) throws JSONException {
        init(json);
    }

    @Override
    protected void init(JSONObject json) throws JSONException {
        super.init(json);
        // "response" is required (getJSONObject throws), while "lookups" inside it is optional.
        // With no lookups the result holds none.
        JSONArray array = json.getJSONObject("response").optJSONArray("lookups");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                lookups.add(new DnsLookupSubResult(array.getJSONObject(i)));
            }
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = super.toJson();
        // Overwrites whatever job_type the base class wrote.
        root.put("job_type", JobType.dnsmonitor.code());
        JSONArray array = new JSONArray();
        for (DnsLookupSubResult lookup : lookups) {
            array.put(lookup.toJson());
        }
        // Depends on super.toJson having put a "response" object. Without one, getJSONObject
        // throws.
        root.getJSONObject("response").put("lookups", array);
        return root;
    }

    public void addLookup(DnsLookupSubResult lookup) {
        lookups.add(lookup);
    }

    public List<DnsLookupSubResult> getLookups() {
        return lookups;
    }

    /**
     * The outcome of one lookup; a lookup failed when it has an error type.
     */
    public static class DnsLookupSubResult {
        private String host;
        private String name_server;
        private long startTime;
        private long duration;
        private String errorType;
        private String errorMessage;
        private String errorTraceRoute;
        private List<String> ips = new ArrayList<String>();
        private List<String> expectedIps = new ArrayList<String>();
        private boolean checkAuthoritative;

        public DnsLookupSubResult() {
        }

        public DnsLookupSubResult(JSONObject json) throws JSONException {
            // optString with a null default gives null for a missing key. The missing numbers
            // below read as 0.
            host = json.optString("host", null);
            name_server = json.optString("name_server", null);
            startTime = json.optLong("start_time");
            duration = json.optLong("duration");
            // The presence of an error object marks the lookup as failed. Each field inside it is
            // optional.
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                errorType = error.optString("type", null);
                errorMessage = error.optString("message", null);
                errorTraceRoute = error.optString("traceroute", null);
            }
            ips = DnsLookupJobRequest.DnsLookupSubJob.toList(json.optJSONArray("ips"));
            expectedIps = DnsLookupJobRequest.DnsLookupSubJob.toList(json.optJSONArray("expected_ips"));
            checkAuthoritative = json.optBoolean("check_authoritative", false);
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("host", host);
            json.put("name_server", name_server);
            json.put("start_time", startTime);
            json.put("duration", duration);
            // An error is written only if it has a type or a message. A trace route on its own
            // writes no error object, so it is lost on a round trip.
            if (errorType != null || errorMessage != null) {
                JSONObject error = new JSONObject();
                // org.json drops a key whose value is put as null, so a null type or message is
                // simply absent.
                error.put("type", errorType);
                error.put("message", errorMessage);
                if (errorTraceRoute != null) {
                    error.put("traceroute", errorTraceRoute);
                }
                json.put("error", error);
            }
            json.put("ips", new JSONArray(ips));
            json.put("expected_ips", new JSONArray(expectedIps));
            json.put("check_authoritative", checkAuthoritative);
            return json;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getName_server() {
            return name_server;
        }

        public void setName_server(String name_server) {
            this.name_server = name_server;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public String getErrorType() {
            return errorType;
        }

        public void setErrorType(String errorType) {
            this.errorType = errorType;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorTraceRoute() {
            return errorTraceRoute;
        }

        public void setErrorTraceRoute(String errorTraceRoute) {
            this.errorTraceRoute = errorTraceRoute;
        }

        public List<String> getIps() {
            return ips;
        }

        public void setIps(List<String> ips) {
            this.ips = ips;
        }

        public List<String> getExpectedIps() {
            return expectedIps;
        }

        public void setExpectedIps(List<String> expectedIps) {
            this.expectedIps = expectedIps;
        }

        public boolean isCheckAuthoritative() {
            return checkAuthoritative;
        }

        public void setCheckAuthoritative(boolean checkAuthoritative) {
            this.checkAuthoritative = checkAuthoritative;
        }
    }
}
