// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket;

import java.util.Date;

import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Callbacks of a client connection: the opening handshake and the timing of every frame sent and
 * received.
 */
public interface WebSocketListener {

    /**
     * What a timed transfer carried: the opening handshake or a frame of the given opcode.
     */
    enum MessageType
    {
        HANDSHAKE, TEXT, BINARY, CLOSE, PING, PONG
    }

    /**
     * Called before the handshake request is written; the request may still be changed.
     */
    void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request);

    /**
     * Called once the server's handshake response has been read and accepted.
     */
    void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, ServerHandshake response);

    /**
     * The TCP (and TLS) connect ran from startTime to endTime.
     */
    void connectTiming(Date startTime, Date endTime);

    /**
     * bytesAmount bytes of the given type were written at sentTime.
     */
    void messageSendTiming(Date sentTime, MessageType type, int bytesAmount);

    /**
     * bytesAmount bytes of the given type were read completely at receivedTime.
     */
    void messageReceiveTiming(Date receivedTime, MessageType type, int bytesAmount);
}
