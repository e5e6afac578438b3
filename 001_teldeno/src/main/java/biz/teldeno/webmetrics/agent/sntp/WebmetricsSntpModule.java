/*
 * Gives scripts a single SNTP client, created lazily and exposed as the module's JavaScript API.
 * The client resolves its host through the module's DNS service. It sends one time request over a
 * UDP channel, reads a single reply, and parses it into an SntpMessage. I/O failures record the
 * host in the shared TestContext and are rethrown as NetworkException. shutdown and forceStop
 * close any open channel and discard the client, so the next getClient starts over with defaults.
 */
package biz.teldeno.webmetrics.agent.sntp;

import biz.teldeno.webmetrics.agent.api.NetworkException;
import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.api.WebmetricsControl;
import biz.teldeno.webmetrics.agent.api.WebmetricsDns;
import biz.teldeno.webmetrics.agent.api.WebmetricsModule;
import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.agent.util.TransactionUtils;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.wpm.api.Sntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class WebmetricsSntpModule implements WebmetricsModule {

    private static final Log LOG = new Log(WebmetricsSntpModule.class);

    private SntpClientImpl ntpClient;
    private WebmetricsDns dns;
    /**
     * Guards ntpClient so that lazy creation in getClient and clearing in shutdown cannot
     * interleave.
     */
    private Object lock = new Object();
    private WebmetricsControl control;
    private TestContext testContext;

    public WebmetricsSntpModule(WebmetricsDns dns, WebmetricsControl control, TestContext testContext) {
        this.dns = dns;
        this.control = control;
        this.testContext = testContext;
    }

    @Override
    public Object getJavaScriptApi() {
        // Returns the same client instance as getClient, creating it on the first call.
        return getClient();
    }

    @Override
    public void shutdown() {
        // After this, getClient builds a fresh client, so a host, port, version or timeout set by
        // a script is lost.
        synchronized (lock) {
            if (ntpClient != null) {
                ntpClient.stop();
            }
            ntpClient = null;
        }
    }

    @Override
    public void forceStop() {
        shutdown();
    }

    public Sntp getClient() {
        synchronized (lock) {
            if (ntpClient == null) {
                ntpClient = new SntpClientImpl();
            }
            return ntpClient;
        }
    }

    /**
     * Inner class, so it reads the enclosing module's dns, control and testContext.
     */
    class SntpClientImpl implements Sntp {

        /**
         * Must be set before execute, which otherwise throws IllegalStateException; port 123 and
         * version 4 are the defaults.
         */
        private String host = null;
        private int port = 123;
        private int ntpVersion = 4;
        /**
         * Milliseconds, passed to setSoTimeout to bound the blocking receive.
         */
        private int timeout = 3 * 1000;

        /**
         * Overwritten only when a write or receive completes, so after a failed run they can still
         * hold an earlier run's values.
         */
        private int bytesSent;
        private int bytesReceived;

        private DatagramChannel dc;
        /**
         * Separate from the module's lock; it guards only dc, which execute and stop may touch
         * from different threads.
         */
        private Object lock = new Object();


        public SntpClientImpl() {
        }

        @Override
        public SntpMessage execute() {
            // Cleared first so that failedHost reflects only this run.
            testContext.failedHost = null;

            // Closes any channel left open by an earlier or concurrent execute before a new one is
            // opened.
            stop();

            SntpMessage result = null;
            try {
                // IllegalStateException is not an IOException, so it propagates without setting
                // failedHost, while the finally block still runs.
                if (host == null) {
                    throw new IllegalStateException("NTP host name must be set");
                }
                InetAddress address = dns.resolve(host);
                DatagramChannel channel = DatagramChannel.open();
                // Published under the lock as soon as it is open, so the finally block's stop()
                // closes it when a later step fails, and stop() from another thread can close it
                // and unblock the receive.
                synchronized (lock) {
                    dc = channel;
                }
                if (AgentSettings.getTestNetworkBindAddress() != null) {
                    // Port 0 lets the operating system choose an ephemeral local port on the
                    // configured address.
                    channel.bind(new InetSocketAddress(AgentSettings.getTestNetworkBindAddress(), 0));
                }
                channel.connect(new InetSocketAddress(address, port));
                channel.socket().setSoTimeout(timeout);

                SntpMessage msg = new SntpMessage();
                msg.setVersionNumber(ntpVersion);
                msg.setTransmitTimestamp(new Timestamp(System.currentTimeMillis()));

                bytesSent = channel.write(ByteBuffer.wrap(msg.getByteArray()));

                // 48 bytes is the fixed NTP header size; a longer datagram is truncated to fit
                // this buffer.
                byte[] response = new byte[48];
                DatagramPacket in = new DatagramPacket(response, response.length);
                DatagramSocket socket = channel.socket();
                if (socket != null) {
                    socket.receive(in);
                    bytesReceived = in.getLength();
                    // Only received bytes are added to the transaction total; bytesSent is kept
                    // solely for getBytesSent.
                    TransactionUtils.addBytes(control, bytesReceived);
                }
                result = SntpMessage.valueOf(response);
            }
            catch (IOException e) {
                testContext.failedHost = host;
                reThrowException(e);
            }
            finally {
                // Runs on success and on every exception, so the channel never outlives the call.
                stop();
            }
            return result;
        }

        /**
         * Maps I/O failures to NetworkException messages; for example, a timeout of 3000 gives
         * "Socket timeout after 3000 milliseconds".
         */
        void reThrowException(IOException e) {
            if (e instanceof UnknownHostException) {
                throw new NetworkException(String.format("Unknown host: '%s'", e.getMessage()));
            }
            else if (e instanceof SocketTimeoutException) {
                throw new NetworkException(String.format("Socket timeout after %d milliseconds", timeout));
            }
            else {
                throw new NetworkException(e.getMessage());
            }
        }


        /**
         * Idempotent: a second call finds dc null and does nothing. Close errors are swallowed so
         * that cleanup cannot replace the exception execute is already throwing.
         */
        void stop() {
            synchronized (lock) {
                if (dc != null) {
                    try {
                        dc.disconnect();
                        dc.close();
                    }
                    catch (IOException ignore) {
                    }
                    dc = null;
                }
            }
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public void setHost(String host) {
            this.host = host;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public void setPort(int port) {
            this.port = port;
        }

        @Override
        public int getNtpVersion() {
            return ntpVersion;
        }

        @Override
        public void setNtpVersion(int version) {
            // Any value other than 3 is stored as 4; for example, setNtpVersion(2) yields version
            // 4.
            this.ntpVersion = version == 3 ? 3 : 4;
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        public void setTimeout(int timeout) {
            // Not validated; because it goes to setSoTimeout, 0 means the receive waits with no
            // limit.
            this.timeout = timeout;
        }

        @Override
        public int getBytesSent() {
            return bytesSent;
        }

        @Override
        public int getBytesReceived() {
            return bytesReceived;
        }
    }


}
