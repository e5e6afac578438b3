// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket.drafts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A version of the WebSocket opening handshake. Drafts 10 and 17 share the RFC 6455 key/accept
 * exchange and framing; they differ in the version they announce.
 */
public abstract class Draft {
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * The value of the Sec-WebSocket-Version header.
     */
    public abstract int getVersion();

    /**
     * The Sec-WebSocket-Accept value a server must answer the given key with.
     */
    private static String acceptFor(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the response switches protocols to websocket and answers the request's key.
     */
    public boolean acceptsHandshake(ClientHandshake request, ServerHandshake response) {
        return response.getHttpStatus() == 101
            && response.getFieldValue("Upgrade").equalsIgnoreCase("websocket")
            && response.getFieldValue("Connection").toLowerCase().contains("upgrade")
            && response.getFieldValue("Sec-WebSocket-Accept").equals(acceptFor(request.getFieldValue("Sec-WebSocket-Key")));
    }
}
