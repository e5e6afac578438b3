package biz.teldeno.wpm.api;

/**
 * SNTP client (RFC 4330): set the host, then execute() sends one request and returns the server's
 * reply.
 */
public interface Sntp {

    Result execute();

    String getHost();

    void setHost(String host);

    int getPort();

    void setPort(int port);

    int getNtpVersion();

    /**
     * 3 or 4.
     */
    void setNtpVersion(int version);

    /**
     * Milliseconds to wait for the reply.
     */
    int getTimeout();

    void setTimeout(int timeout);

    int getBytesSent();

    int getBytesReceived();

    /**
     * The server's reply; times are in milliseconds since 1970, delay and offset in milliseconds.
     */
    interface Result {
        /**
         * Leap indicator, version and mode come from the first header byte.
         */
        int getLeapIndicator();
        int getVersionNumber();
        int getMode();
        int getStratum();
        int getPollInterval();
        double getPrecision();
        double getRootDelay();
        double getRootDispersion();
        String getReferenceIdentifier();
        long getReferenceTime();
        /**
         * Originate is the client's send time echoed back, receive and transmit are the server's,
         * destination is the local arrival.
         */
        long getOriginateTime();
        long getReceiveTime();
        long getTransmitTime();
        long getDestinationTime();
        long getRoundTripDelay();
        long getLocalClockOffset();
    }

}
