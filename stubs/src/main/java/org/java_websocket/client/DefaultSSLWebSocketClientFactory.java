// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket.client;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Layers TLS from the given context over a client's connected socket (for wss URIs).
 */
public class DefaultSSLWebSocketClientFactory {
    private final SSLContext sslContext;

    public DefaultSSLWebSocketClientFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Returns the TLS socket over plain once its handshake is done; closing it closes plain.
     */
    Socket wrap(Socket plain, String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, host, port, true);
        socket.startHandshake();
        return socket;
    }
}
