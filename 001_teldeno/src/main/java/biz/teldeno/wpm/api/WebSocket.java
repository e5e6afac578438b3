package biz.teldeno.wpm.api;

import org.mozilla.javascript.NativeFunction;

/**
 * A WebSocket opened by test.openWebSocket(url), shaped like the browser's: readyState 0
 * connecting, 1 open, 2 closing, 3 closed.
 */
public interface WebSocket {

    String getUrl();

    /**
     * One of 0 to 3, as listed in the interface comment.
     */
    int getReadyState();

    long getBufferedAmount();

    String getExtensions();

    String getProtocol();

    void send(String data);

    void send(byte[] data);

    /**
     * code is a short, and the shorter forms leave out the code, the reason or both.
     */
    void close(short code, String reason);

    void close(short code);

    void close(String reason);

    void close();

    void setOnerror(NativeFunction onerrorHandler);

    NativeFunction getOnerror();

    /**
     * Called before the handshake is sent; an object it returns adds its properties as request
     * headers.
     */
    void setOnhandshake(NativeFunction onhandshakeHandler);

    NativeFunction getOnhandshake();

    void setOnclose(NativeFunction oncloseHandler);

    NativeFunction getOnclose();

    void setOnopen(NativeFunction onopenHandler);

    NativeFunction getOnopen();

    void setOnmessage(NativeFunction onmessageHandler);

    NativeFunction getOnmessage();

}
