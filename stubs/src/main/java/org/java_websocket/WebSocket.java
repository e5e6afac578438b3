// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket;

/**
 * One WebSocket connection.
 */
public interface WebSocket {

    enum READYSTATE
    {
        NOT_YET_CONNECTED, CONNECTING, OPEN, CLOSING, CLOSED
    }

    /**
     * The path and query the handshake asked for, e.g. "/chat?room=1".
     */
    String getResourceDescriptor();
}
