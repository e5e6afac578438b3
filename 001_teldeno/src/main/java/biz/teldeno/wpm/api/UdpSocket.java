package biz.teldeno.wpm.api;

/**
 * UDP socket for scripts; send and readPacket bind it to a free local port when it is not bound
 * yet.
 */
public interface UdpSocket {

    /**
     * Receive timeout in milliseconds.
     */
    void setTimeout(int timeout);

    void bind();

    void bind(int localPort);

    void send(String remoteAddress, int remotePort, String data);

    void send(String remoteAddress, int remotePort, Bytes data);

    void send(String remoteAddress, int remotePort, byte[] data);

    /**
     * Waits for one datagram of at most 1024 bytes.
     */
    Packet readPacket();

    /**
     * length sets the largest datagram accepted, where readPacket() uses 1024.
     */
    Packet readPacket(int length);

    void close();

    /**
     * Holds the sender's address and port, so a reply can be sent back.
     */
    interface Packet {
        String remoteAddress();
        int remotePort();
        Bytes data();
    }

}
