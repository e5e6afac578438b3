// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket.handshake;

/**
 * A handshake request that can still be changed before it is sent.
 */
public interface ClientHandshakeBuilder extends ClientHandshake {

    /**
     * Sets a header, replacing one of the same name (case-insensitive).
     */
    void put(String name, String value);
}
