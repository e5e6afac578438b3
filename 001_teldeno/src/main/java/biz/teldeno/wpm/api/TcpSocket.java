package biz.teldeno.wpm.api;

import java.net.SocketException;

/**
 * TCP client socket for scripts: connect, then send and read; readBytes cannot be used once
 * readLine has been used.
 */
public interface TcpSocket {

    /**
     * Read timeout in milliseconds.
     */
    void setTimeout(int timeout) throws SocketException;

    /**
     * Connect before send or read.
     */
    void connect(String host, int port);

    void send(Bytes bytes);

    void send(byte[] bytes);

    /**
     * Sends the text as UTF-8.
     */
    void send(String str);

    /**
     * charset replaces the UTF-8 used by send(String).
     */
    void send(String str, String charset);

    /**
     * Reads what has arrived, at most maxBytes.
     */
    Bytes readBytes(int maxBytes);

    String readLine();

    void close();

    boolean isConnected();

}
