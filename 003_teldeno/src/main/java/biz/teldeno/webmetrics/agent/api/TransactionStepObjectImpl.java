package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.TransactionStepObject;
import biz.teldeno.wpm.api.WebSocketMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fetched object of a step (one request, one HAR entry): its url parts, status, timing phases,
 * headers and, for a WebSocket, the messages sent and received on it.
 */
public class TransactionStepObjectImpl implements Serializable, TransactionStepObject {

    /**
     * Status of an object whose request has not finished (or never got an answer).
     */
    public static int SENTINEL = WPMStatusCodes.SENTINEL;

    protected int objectNum;
    protected Date start;
    protected Date end;
    protected long bytes;
    protected String url;
    protected int statusCode;
    protected String reasonPhrase;
    protected String host;
    protected String protocol;
    protected String path;
    protected String queryString;
    protected String method;
    protected String errorMessage;
    protected String resolvedIpAddress;
    protected long timeActive;
    protected long timeToFirstByte;
    protected long dnsLookupTime;
    protected long sslHandshakeTime;
    protected long connectTime;
    protected long blockedTime;
    protected long sendTime;
    protected long receiveTime;
    protected Map<String, String[]> requestHeaders;
    protected Map<String, String[]> responseHeaders;
    protected Map<String, String[]> postParams;
    protected String postBody;
    protected String redirectUrl;
    protected boolean blacklisted;
    protected int webSocketId;
    /**
     * Messages may be added while the list is copied or written to JSON; iteration works on a
     * snapshot, so it never throws ConcurrentModificationException. The initializer runs before
     * the JSON constructor calls fromJson, so the list exists there too.
     */
    protected List<WebSocketMessage> webSocketMessages = new CopyOnWriteArrayList<WebSocketMessage>();

    /**
     * A new object starts now; its host, protocol, path and query come from the url.
     */
    public TransactionStepObjectImpl(String url, int statusCode, String method) {
        // The start is the creation time; end stays null until set.
        this.start = new Date();
        this.url = url;
        this.statusCode = statusCode;
        this.method = method;
        // The url parts are derived once here. Later setters change them without touching url.
        RelaxedURIParser parser = new RelaxedURIParser(url);
        this.protocol = parser.getProtocol();
        this.host = parser.getHost();
        this.path = parser.getPath();
        this.queryString = parser.getQueryString();
    }

    public TransactionStepObjectImpl(JSONObject jo) throws JSONException {
        // fromJson is called from the constructor, so an override runs before any field
        // initializer of its subclass.
        fromJson(jo);
    }

    protected void fromJson(JSONObject jo) throws JSONException {
        objectNum = jo.optInt("objectNum");
        // isNull is true for a missing key as well as for JSON null, so start and end stay null
        // instead of becoming the epoch.
        if (!jo.isNull("start")) start = new Date(jo.optLong("start"));
        if (!jo.isNull("end")) end = new Date(jo.optLong("end"));
        bytes = jo.optLong("bytes");
        // Uses the helper because optString would turn a missing or null value into "" rather than
        // null.
        url = optString(jo, "url");
        statusCode = jo.optInt("statusCode");
        reasonPhrase = optString(jo, "reasonPhrase");
        host = optString(jo, "host");
        protocol = optString(jo, "protocol");
        path = optString(jo, "path");
        queryString = optString(jo, "queryString");
        method = optString(jo, "method");
        errorMessage = optString(jo, "errorMessage");
        resolvedIpAddress = optString(jo, "resolvedIpAddress");
        timeActive = jo.optLong("timeActive");
        timeToFirstByte = jo.optLong("timeToFirstByte");
        dnsLookupTime = jo.optLong("dnsLookupTime");
        sslHandshakeTime = jo.optLong("sslHandshakeTime");
        connectTime = jo.optLong("connectTime");
        blockedTime = jo.optLong("blockedTime");
        sendTime = jo.optLong("sendTime");
        receiveTime = jo.optLong("receiveTime");
        // A missing header or parameter object leaves the map null, not empty.
        requestHeaders = mapFromJson(jo.optJSONObject("requestHeaders"));
        responseHeaders = mapFromJson(jo.optJSONObject("responseHeaders"));
        postParams = mapFromJson(jo.optJSONObject("postParams"));
        postBody = optString(jo, "postBody");
        redirectUrl = optString(jo, "redirectUrl");
        blacklisted = jo.optBoolean("blacklisted");
        webSocketId = jo.optInt("webSocketId");
        JSONArray messages = jo.optJSONArray("webSocketMessages");
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                // An unknown type or direction name throws IllegalArgumentException, and a missing
                // "type", "direction" or "at" throws JSONException. A missing "size" reads as 0.
                WebSocketMessage.Type type = WebSocketMessage.Type.valueOf(m.getString("type"));
                WebSocketMessage.Direction direction = WebSocketMessage.Direction.valueOf(m.getString("direction"));
                // A missing "receive" with "send" present reads as -1.
                Date at = new Date(m.getLong("at"));
                // a message written with its send and receive times comes back with them
                webSocketMessages.add(m.has("send")
                        ? new TransactionStepObjectMessageImpl(type, direction, at, m.optInt("size"),
                                m.getLong("send"), m.optLong("receive", -1L))
                        : new WebSocketMessageImpl(type, direction, at, m.optInt("size")));
            }
        }
    }

    /**
     * Null fields are left out, so fromJson reads them back as null (numbers as 0).
     */
    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value drops the key, which is how null fields are left out.
        JSONObject jo = new JSONObject();
        jo.put("objectNum", objectNum);
        if (start != null) jo.put("start", start.getTime());
        if (end != null) jo.put("end", end.getTime());
        jo.put("bytes", bytes);
        jo.put("url", url);
        jo.put("statusCode", statusCode);
        jo.put("reasonPhrase", reasonPhrase);
        jo.put("host", host);
        jo.put("protocol", protocol);
        jo.put("path", path);
        jo.put("queryString", queryString);
        jo.put("method", method);
        jo.put("errorMessage", errorMessage);
        jo.put("resolvedIpAddress", resolvedIpAddress);
        jo.put("timeActive", timeActive);
        jo.put("timeToFirstByte", timeToFirstByte);
        jo.put("dnsLookupTime", dnsLookupTime);
        jo.put("sslHandshakeTime", sslHandshakeTime);
        jo.put("connectTime", connectTime);
        jo.put("blockedTime", blockedTime);
        jo.put("sendTime", sendTime);
        jo.put("receiveTime", receiveTime);
        jo.put("requestHeaders", mapToJson(requestHeaders));
        jo.put("responseHeaders", mapToJson(responseHeaders));
        jo.put("postParams", mapToJson(postParams));
        jo.put("postBody", postBody);
        jo.put("redirectUrl", redirectUrl);
        jo.put("blacklisted", blacklisted);
        jo.put("webSocketId", webSocketId);
        // The array is written only when there are messages; fromJson reads a missing array as
        // none.
        if (!webSocketMessages.isEmpty()) {
            JSONArray messages = new JSONArray();
            for (WebSocketMessage msg : webSocketMessages) {
                JSONObject m = new JSONObject();
                m.put("type", msg.getType().name());
                m.put("direction", msg.getDirection().name());
                m.put("at", msg.getAtDateTime().getTime());
                m.put("size", msg.getContentSize());
                // Only a TransactionStepObjectMessage carries send and receive times. fromJson
                // chooses the message class by whether "send" is present.
                if (msg instanceof TransactionStepObjectMessage) {
                    m.put("send", ((TransactionStepObjectMessage) msg).getSendTime());
                    m.put("receive", ((TransactionStepObjectMessage) msg).getReceiveTime());
                }
                messages.put(m);
            }
            jo.put("webSocketMessages", messages);
        }
        return jo;
    }

    private static String optString(JSONObject jo, String key) {
        // isNull also covers a missing key, so both read back as null.
        return jo.isNull(key) ? null : jo.optString(key);
    }

    private static JSONObject mapToJson(Map<String, String[]> map) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject jo = new JSONObject();
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            String[] values = entry.getValue();
            // A null value array is written as [], so it reads back as an empty String[] rather
            // than null.
            jo.put(entry.getKey(), new JSONArray(values == null ? new ArrayList<String>() : Arrays.asList(values)));
        }
        return jo;
    }

    private static Map<String, String[]> mapFromJson(JSONObject jo) throws JSONException {
        if (jo == null) {
            return null;
        }
        Map<String, String[]> map = new HashMap<String, String[]>();
        // getNames returns null for an empty object. This gives an empty map, so a null map and an
        // empty map stay distinct across JSON.
        String[] names = JSONObject.getNames(jo);
        if (names != null) {
            for (String name : names) {
                JSONArray ja = jo.getJSONArray(name);
                String[] values = new String[ja.length()];
                for (int i = 0; i < values.length; i++) {
                    // getString throws JSONException for a value that is not a string.
                    values[i] = ja.getString(i);
                }
                map.put(name, values);
            }
        }
        return map;
    }

    public int getObjectNum() {
        return objectNum;
    }

    public void setObjectNum(int objectNum) {
        this.objectNum = objectNum;
    }

    @Override
    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    @Override
    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    @Override
    public long getBytes() {
        return bytes;
    }

    /**
     * Synchronized so that concurrent += updates on the long are not lost.
     */
    public synchronized void addBytes(long bytes) {
        this.bytes += bytes;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    @Override
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    @Override
    public long getTimeActive() {
        return timeActive;
    }

    public void setTimeActive(long timeActive) {
        this.timeActive = timeActive;
    }

    @Override
    public long getTimeToFirstByte() {
        return timeToFirstByte;
    }

    public void setTimeToFirstByte(long timeToFirstByte) {
        this.timeToFirstByte = timeToFirstByte;
    }

    @Override
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getResolvedIpAddress() {
        return resolvedIpAddress;
    }

    public void setResolvedIpAddress(String resolvedIpAddress) {
        this.resolvedIpAddress = resolvedIpAddress;
    }

    @Override
    public long getDnsLookupTime() {
        return dnsLookupTime;
    }

    public void setDnsLookupTime(long dnsLookupTime) {
        this.dnsLookupTime = dnsLookupTime;
    }

    @Override
    public long getSslHandshakeTime() {
        return sslHandshakeTime;
    }

    public void setSslHandshakeTime(long sslHandshakeTime) {
        this.sslHandshakeTime = sslHandshakeTime;
    }

    @Override
    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    @Override
    @Deprecated
    public long getBlockedTime() {
        return blockedTime;
    }

    public void setBlockedTime(long blockedTime) {
        this.blockedTime = blockedTime;
    }

    @Override
    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    @Override
    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    @Override
    public Map<String, String[]> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String[]> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    @Override
    public Map<String, String[]> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String[]> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    @Override
    public Map<String, String[]> getPostParams() {
        return postParams;
    }

    public void setPostParams(Map<String, String[]> postParams) {
        this.postParams = postParams;
    }

    @Override
    public int getWebSocketId() {
        return webSocketId;
    }

    public void setWebSocketId(int webSocketId) {
        this.webSocketId = webSocketId;
    }

    @Override
    public List<WebSocketMessage> getWebSocketMessages() {
        // Returns a copy, so callers cannot change the object's list through it.
        return new ArrayList<WebSocketMessage>(webSocketMessages);
    }

    public void addMessage(WebSocketMessageImpl message) {
        webSocketMessages.add(message);
    }

    @Override
    public String getPostBody() {
        return postBody;
    }

    public void setPostBody(String postBody) {
        this.postBody = postBody;
    }

    @Override
    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public boolean wasBlacklisted() {
        return blacklisted;
    }

    public void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }
}
