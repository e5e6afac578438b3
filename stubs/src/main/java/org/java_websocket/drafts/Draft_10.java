// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket.drafts;

/**
 * WebSocket protocol version 8 (hybi draft 10).
 */
public class Draft_10 extends Draft {
    @Override
    public int getVersion() {
        return 8;
    }
}
