/*
 * Describes one network object fetched during a step: its request line and status, URL parts,
 * timing phases, headers and post data, redirect target, blacklist flag and WebSocket traffic. The
 * default getMessages narrows getWebSocketMessages to the entries that also implement the nested
 * TransactionStepObjectMessage, which adds send and receive times, so implementations get it
 * without writing it.
 */
package biz.teldeno.wpm.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TransactionStepObject {

        public Date getStart();
        
        public Date getEnd();

        public long getBytes();

        public String getUrl();

        public int getStatusCode();

        public String getReasonPhrase();

        public String getHost();

        public String getProtocol();

        public String getPath();

        public String getQueryString();
        
        public long getTimeActive();

        public long getTimeToFirstByte();

        public String getMethod();

        public String getErrorMessage();

        public String getResolvedIpAddress();

        public long getDnsLookupTime();

        public long getSslHandshakeTime();

        public long getConnectTime();

        @Deprecated
        public long getBlockedTime();

        public long getSendTime();

        public long getReceiveTime();

        /**
         * Headers map each name to an array, so one name can carry several values.
         */
        public Map<String, String[]> getRequestHeaders();

        public Map<String, String[]> getResponseHeaders();
        
        public Map<String, String[]> getPostParams();

        public int getWebSocketId();

        public List<WebSocketMessage> getWebSocketMessages();

        /**
         * The WebSocket messages that carry send and receive times; the HAR export reads these.
         */
        public default List<TransactionStepObjectMessage> getMessages() {
                // A fresh list is built per call, so editing it changes nothing in the object;
                // entries of other WebSocketMessage types are dropped, so it can be shorter than
                // getWebSocketMessages, and a null from that method would throw
                // NullPointerException here.
                List<TransactionStepObjectMessage> messages = new ArrayList<TransactionStepObjectMessage>();
                for (WebSocketMessage message : getWebSocketMessages()) {
                        if (message instanceof TransactionStepObjectMessage) {
                                messages.add((TransactionStepObjectMessage) message);
                        }
                }
                return messages;
        }

        /**
         * A WebSocket message with its send and receive times in milliseconds, -1 where the
         * direction has none.
         */
        public interface TransactionStepObjectMessage extends WebSocketMessage {

                long getSendTime();

                long getReceiveTime();
        }

        public String getPostBody();

        public String getRedirectUrl();
        
        public boolean wasBlacklisted();
        
}
