// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket.handshake;

/**
 * A client handshake request: "GET resource HTTP/1.1" and its header fields.
 */
public class ClientRequest extends HttpFields implements ClientHandshakeBuilder {
    private final String resourceDescriptor;

    public ClientRequest(String resourceDescriptor) {
        this.resourceDescriptor = resourceDescriptor;
    }

    public String getResourceDescriptor() {
        return resourceDescriptor;
    }
}
