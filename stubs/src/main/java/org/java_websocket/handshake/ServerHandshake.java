// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket.handshake;

import java.util.Iterator;

/**
 * The server's opening handshake response.
 */
public interface ServerHandshake {

    Iterator<String> iterateHttpFields();

    /**
     * The value of the named header (case-insensitive), or "" when it is absent.
     */
    String getFieldValue(String name);

    short getHttpStatus();
}
