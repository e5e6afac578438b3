package biz.teldeno.webmetrics.agent.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * The "http" socket factory: plain sockets that keep to the {@link StreamManager}'s simulated
 * network and report their connect time to the {@link RequestInfo} of the request.
 */
public class SimulatedSocketFactory implements ConnectionSocketFactory {

    private final StreamManager streamManager;

    public SimulatedSocketFactory(StreamManager streamManager) {
        this.streamManager = streamManager;
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        return streamManager.createSocket();
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
            InetSocketAddress localAddress, HttpContext context) throws IOException {
        // A socket from createSocket is used when one is given; otherwise one is made, so the
        // simulated streams always apply.
        Socket sock = socket != null ? socket : createSocket(context);
        if (localAddress != null) {
            sock.bind(localAddress);
        }
        try {
            // The simulated socket records the connect time, latency included.
            sock.connect(remoteAddress, connectTimeout);
        } catch (IOException e) {
            // The socket is closed so a failed connect does not leave it open. The connect
            // exception is rethrown unchanged.
            try {
                sock.close();
            } catch (IOException ignore) {
                // the connect failure is what counts
            }
            throw e;
        }
        return sock;
    }
}
