/*
 * One WebSocket message: its type, direction, timestamp, content size and MIME type.
 */
package biz.teldeno.wpm.api;

import java.util.Date;

public interface WebSocketMessage {

    enum Type { TEXT, BINARY, CLOSE };
    enum Direction { INBOUND, OUTBOUND};

    Type getType();
    Direction getDirection();
    Date getAtDateTime();
    int getContentSize();
    String getContentMimeType();
}
