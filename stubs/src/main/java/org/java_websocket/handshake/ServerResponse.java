// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket.handshake;

/**
 * A server handshake response: its status line and header fields.
 */
public class ServerResponse extends HttpFields implements ServerHandshake {
    private final short status;
    private final String statusMessage;

    public ServerResponse(short status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    @Override
    public short getHttpStatus() {
        return status;
    }

    public String getHttpStatusMessage() {
        return statusMessage;
    }
}
