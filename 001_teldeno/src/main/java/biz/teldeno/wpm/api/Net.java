/*
 * Declares network probes: factories for TCP, SSL and UDP sockets, ping, traceroute, SMTP, POP and
 * SNTP checks, and OCSP certificate verification. Ping and traceroute return the nested result
 * interfaces declared below.
 */
package biz.teldeno.wpm.api;

import java.util.List;

public interface Net {

    TcpSocket newSocket();

    TcpSocket newSslSocket();

    UdpSocket newUdpSocket();

    PingResult ping(String host) throws Exception;

    PingResult ping(String host, long timeout) throws Exception;

    PingResult ping(String host, long timeout, int count) throws Exception;

    TraceRouteResult traceroute(String host);

    TraceRouteResult traceroute(String host, long timeout);

    TraceRouteResult traceroute(String host, long timeout, int port);

    /**
     * The SMTP, POP and SNTP checks return a long rather than a result object.
     */
    long verifySmtp(String host);

    long verifySmtp(String host, String fromEmail);

    long verifySmtp(String host, String fromEmail, int port);

    long verifyPop(String host);

    long verifyPop(String host, int port);

    long verifyPop(String host, String username, String password);

    long verifyPop(String host, String username, String password, int port);

    long verifySntp(String host, int port, int timeout, int attempts);

    /**
     * Among the probes, only ping and OCSP verification declare checked exceptions.
     */
    boolean verifyCertificateOCSP(String host, String certificateText, String responder, String crlSerialMin, String crlSerialMax) throws Exception;

    interface PingResult {
        String getIp();
        String getHost();
        int getPacketsSent();
        int getPacketsLost();
        int avgResponseTime();
    }

    interface TraceRouteResult {
        String getHost();
        String getIp();
        List<NetworkHop> getHops();

        interface NetworkHop {
            String getHost();
            String getIp();
            /**
             * Hop RTT is available through getRtt with an int argument, alongside getRttLen and
             * the three fixed getters getRtt1 to getRtt3.
             */
            float getRtt(int digits);
            int getRttLen();
            float getRtt1();
            float getRtt2();
            float getRtt3();
        }
    }

}
