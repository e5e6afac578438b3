package biz.teldeno.webmetrics.runner.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DNS monitoring job: one or more lookups, each of a host against its own name servers, and one
 * timeout in milliseconds for every query.
 */
public class DnsLookupJobRequest extends JobRequest {

    private List<DnsLookupSubJob> lookups = new ArrayList<DnsLookupSubJob>();
    private int timeout;

    public DnsLookupJobRequest() {
        jobType = JobType.dnsmonitor.code();
    }

    public DnsLookupJobRequest(String job) throws JSONException {
        jobType = JobType.dnsmonitor.code();
        init(job);
    }

    /**
     * "lookups" and "timeout" are required.
     */
    @Override
    protected void init(JSONObject json) throws JSONException {
        super.init(json);
        // getInt and getJSONArray throw a JSONException when "timeout" or "lookups" is absent or
        // of the wrong kind. An empty array gives a job with no lookups.
        timeout = json.getInt("timeout");
        JSONArray array = json.getJSONArray("lookups");
        // Appends to the current list, so calling init on an object that already holds lookups
        // adds to them.
        for (int i = 0; i < array.length(); i++) {
            lookups.add(new DnsLookupSubJob(array.getJSONObject(i)));
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = super.toJson();
        // Always written, including 0 when no timeout was set.
        root.put("timeout", timeout);
        JSONArray array = new JSONArray();
        for (DnsLookupSubJob lookup : lookups) {
            array.put(lookup.toJson());
        }
        root.put("lookups", array);
        return root;
    }

    public List<DnsLookupSubJob> getLookups() {
        return lookups;
    }

    /**
     * The list is kept as given. toJson iterates it, so it must not be null.
     */
    public void setLookups(List<DnsLookupSubJob> lookups) {
        this.lookups = lookups;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * One lookup: the host, the record type (A when not given), the name servers to ask (the
     * system's when none), the IPs the answer must hold one of (exact, "a.b.c.d/nn" or
     * "first-last"; any answer when none) and whether the answer must be authoritative.
     */
    public static class DnsLookupSubJob {
        private String host;
        private String lookupType;
        private List<String> nameServers = new ArrayList<String>();
        private List<String> expectedIps = new ArrayList<String>();
        private boolean checkAuthoritative;

        public DnsLookupSubJob() {
        }

        /**
         * "host" is required, and getString throws when it is absent.
         */
        public DnsLookupSubJob(JSONObject json) throws JSONException {
            host = json.getString("host");
            // Only read when present, so an absent type stays null.
            if (json.has("lookup_type")) {
                lookupType = json.getString("lookup_type");
            }
            // A missing array gives an empty list, never null.
            nameServers = toList(json.optJSONArray("name_servers"));
            expectedIps = toList(json.optJSONArray("expected_ips"));
            // A missing flag means the answer need not be authoritative.
            checkAuthoritative = json.optBoolean("check_authoritative", false);
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("host", host);
            // Left out when null, so a round trip keeps it absent. Both lists are always written,
            // and an empty list reads back the same as a missing one.
            if (lookupType != null) {
                json.put("lookup_type", lookupType);
            }
            json.put("name_servers", new JSONArray(nameServers));
            json.put("expected_ips", new JSONArray(expectedIps));
            json.put("check_authoritative", checkAuthoritative);
            return json;
        }

        /**
         * A null array, which is what optJSONArray returns for a missing key, yields an empty
         * list. DnsLookupSubResult reuses this helper for its lists.
         */
        static List<String> toList(JSONArray array) throws JSONException {
            List<String> list = new ArrayList<String>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            }
            return list;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getLookupType() {
            return lookupType;
        }

        public void setLookupType(String lookupType) {
            this.lookupType = lookupType;
        }

        public List<String> getNameServers() {
            return nameServers;
        }

        public void setNameServers(List<String> nameServers) {
            this.nameServers = nameServers;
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
