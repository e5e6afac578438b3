// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket.drafts;

/**
 * WebSocket protocol version 13 (hybi draft 17, RFC 6455).
 */
public class Draft_17 extends Draft {
    @Override
    public int getVersion() {
        return 13;
    }
}
