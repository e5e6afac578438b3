package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.TransactionStepObject;
import biz.teldeno.wpm.api.WebSocketMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object (request and response) of a BaseTransactionStep, read from and written to JSON.
 */
public class BaseTransactionStepObject implements Serializable, TransactionStepObject {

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
    protected List<TransactionStepObjectMessage> messages = new ArrayList<TransactionStepObjectMessage>();

    public BaseTransactionStepObject(JSONObject json) throws JSONException {
        fromJson(json);
    }

    /**
     * Absent keys leave nulls and zeros; only "url" is required.
     */
    protected void fromJson(JSONObject json) throws JSONException {
        url = json.getString("url");
        objectNum = json.optInt("objectNum");
        if (!json.isNull("start")) {
            start = new Date(json.optLong("start"));
        }
        if (!json.isNull("end")) {
            end = new Date(json.optLong("end"));
        }
        bytes = json.optLong("bytes");
        statusCode = json.optInt("statusCode");
        reasonPhrase = optString(json, "reasonPhrase");
        host = optString(json, "host");
        protocol = optString(json, "protocol");
        path = optString(json, "path");
        queryString = optString(json, "queryString");
        method = optString(json, "method");
        errorMessage = optString(json, "errorMessage");
        resolvedIpAddress = optString(json, "resolvedIpAddress");
        timeActive = json.optLong("timeActive");
        timeToFirstByte = json.optLong("timeToFirstByte");
        dnsLookupTime = json.optLong("dnsLookupTime");
        sslHandshakeTime = json.optLong("sslHandshakeTime");
        connectTime = json.optLong("connectTime");
        blockedTime = json.optLong("blockedTime");
        sendTime = json.optLong("sendTime");
        receiveTime = json.optLong("receiveTime");
        requestHeaders = mapFromJson(json, "requestHeaders");
        responseHeaders = mapFromJson(json, "responseHeaders");
        postParams = mapFromJson(json, "postParams");
        postBody = optString(json, "postBody");
        redirectUrl = optString(json, "redirectUrl");
        blacklisted = json.optBoolean("blacklisted");
        webSocketId = json.optInt("webSocketId");

        messages = new ArrayList<TransactionStepObjectMessage>();
        JSONArray jsonMessages = json.optJSONArray("messages");
        if (jsonMessages != null) {
            for (int i = 0; i < jsonMessages.length(); i++) {
                messages.add(new BaseTransactionStepObjectMessage(jsonMessages.getJSONObject(i)));
            }
        }
    }

    /**
     * Null fields and zero counters are left out, and fromJson reads them back as null and 0.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("objectNum", objectNum);
        if (start != null) {
            json.put("start", start.getTime());
        }
        if (end != null) {
            json.put("end", end.getTime());
        }
        if (bytes > 0L) {
            json.put("bytes", bytes);
        }
        json.put("statusCode", statusCode);
        json.putOpt("reasonPhrase", reasonPhrase);
        json.putOpt("host", host);
        json.putOpt("protocol", protocol);
        json.putOpt("path", path);
        json.putOpt("queryString", queryString);
        json.putOpt("method", method);
        json.putOpt("errorMessage", errorMessage);
        json.putOpt("resolvedIpAddress", resolvedIpAddress);
        putTime(json, "timeActive", timeActive);
        putTime(json, "timeToFirstByte", timeToFirstByte);
        putTime(json, "dnsLookupTime", dnsLookupTime);
        putTime(json, "sslHandshakeTime", sslHandshakeTime);
        putTime(json, "connectTime", connectTime);
        putTime(json, "blockedTime", blockedTime);
        putTime(json, "sendTime", sendTime);
        putTime(json, "receiveTime", receiveTime);
        json.putOpt("requestHeaders", mapToJson(requestHeaders));
        json.putOpt("responseHeaders", mapToJson(responseHeaders));
        json.putOpt("postParams", mapToJson(postParams));
        json.putOpt("postBody", postBody);
        json.putOpt("redirectUrl", redirectUrl);
        if (blacklisted) {
            json.put("blacklisted", true);
        }
        if (webSocketId != 0) {
            json.put("webSocketId", webSocketId);
        }
        if (!messages.isEmpty()) {
            JSONArray jsonMessages = new JSONArray();
            for (TransactionStepObjectMessage message : messages) {
                jsonMessages.put(BaseTransactionStepObjectMessage.toJson(message));
            }
            json.put("messages", jsonMessages);
        }
        return json;
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static void putTime(JSONObject json, String key, long value) {
        if (value != 0L) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new RuntimeException("Failed to serialize " + key + " to json", e);
            }
        }
    }

    private static Map<String, String[]> mapFromJson(JSONObject json, String key) throws JSONException {
        JSONObject jsonMap = json.optJSONObject(key);
        if (jsonMap == null) {
            return null;
        }
        Map<String, String[]> map = new HashMap<String, String[]>();
        // getNames returns null for an empty object.
        String[] names = JSONObject.getNames(jsonMap);
        if (names != null) {
            for (String name : names) {
                JSONArray values = jsonMap.getJSONArray(name);
                String[] array = new String[values.length()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = values.getString(i);
                }
                map.put(name, array);
            }
        }
        return map;
    }

    private static JSONObject mapToJson(Map<String, String[]> map) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject jsonMap = new JSONObject();
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            JSONArray values = new JSONArray();
            if (entry.getValue() != null) {
                for (String value : entry.getValue()) {
                    values.put(value);
                }
            }
            jsonMap.put(entry.getKey(), values);
        }
        return jsonMap;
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

    @Override
    public Date getEnd() {
        return end;
    }

    @Override
    public long getBytes() {
        return bytes;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public long getTimeActive() {
        return timeActive;
    }

    @Override
    public long getTimeToFirstByte() {
        return timeToFirstByte;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getResolvedIpAddress() {
        return resolvedIpAddress;
    }

    @Override
    public long getDnsLookupTime() {
        return dnsLookupTime;
    }

    @Override
    public long getSslHandshakeTime() {
        return sslHandshakeTime;
    }

    @Override
    public long getConnectTime() {
        return connectTime;
    }

    @Override
    @Deprecated
    public long getBlockedTime() {
        return blockedTime;
    }

    @Override
    public long getSendTime() {
        return sendTime;
    }

    @Override
    public long getReceiveTime() {
        return receiveTime;
    }

    @Override
    public Map<String, String[]> getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Map<String, String[]> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public Map<String, String[]> getPostParams() {
        return postParams;
    }

    @Override
    public int getWebSocketId() {
        return webSocketId;
    }

    @Override
    public List<WebSocketMessage> getWebSocketMessages() {
        return new ArrayList<WebSocketMessage>(messages);
    }

    @Override
    public List<TransactionStepObjectMessage> getMessages() {
        return messages;
    }

    @Override
    public String getPostBody() {
        return postBody;
    }

    @Override
    public String getRedirectUrl() {
        return redirectUrl;
    }

    @Override
    public boolean wasBlacklisted() {
        return blacklisted;
    }

    /**
     * One WebSocket message of the object, with the send time of an outbound message or the
     * receive time of an inbound one.
     */
    public static class BaseTransactionStepObjectMessage implements TransactionStepObjectMessage, Serializable {
        private Type type;
        private Direction direction;
        private Date atDateTime;
        private long sendTime;
        private long receiveTime;
        private int contentSize;

        public BaseTransactionStepObjectMessage(JSONObject json) throws JSONException {
            type = Type.valueOf(json.getString("type"));
            direction = Direction.valueOf(json.getString("direction"));
            atDateTime = new Date(json.getLong("at"));
            sendTime = json.optLong("send", -1L);
            receiveTime = json.optLong("receive", -1L);
            contentSize = json.optInt("size");
        }

        static JSONObject toJson(TransactionStepObjectMessage message) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("type", message.getType().name());
            json.put("direction", message.getDirection().name());
            json.put("at", message.getAtDateTime().getTime());
            json.put("send", message.getSendTime());
            json.put("receive", message.getReceiveTime());
            json.put("size", message.getContentSize());
            return json;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public Direction getDirection() {
            return direction;
        }

        @Override
        public Date getAtDateTime() {
            return atDateTime;
        }

        @Override
        public long getSendTime() {
            return sendTime;
        }

        @Override
        public long getReceiveTime() {
            return receiveTime;
        }

        @Override
        public int getContentSize() {
            return contentSize;
        }

        /**
         * Close frames have no content type; binary frames are octet streams and the rest text.
         */
        @Override
        public String getContentMimeType() {
            switch (type) {
            case BINARY:
                return "application/octet-stream";
            case CLOSE:
                return null;
            default:
                return "text/plain";
            }
        }
    }
}
