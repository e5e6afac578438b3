package biz.teldeno.webmetrics.agent.api;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

/**
 * Simulates a slower network on the sockets it makes ({@link #createSocket()}): reads keep to
 * the downstream rate, writes to the upstream rate, and every connect and every reply (the first
 * read after a write) is delayed by the latency.
 * <ul>
 * <li>{@link BandwidthLimitMode#Off}: no simulation at all.</li>
 * <li>{@link BandwidthLimitMode#On}: all sockets share one downstream and one upstream link.</li>
 * <li>{@link BandwidthLimitMode#OnPerSocket}: each socket has the rates to itself.</li>
 * </ul>
 * Rates are in kilobits per second; 0 (or less) leaves that direction unlimited.  Changes apply
 * at once, to open sockets too.
 */
public class StreamManager {

    public enum BandwidthLimitMode {
        Off,
        On,
        OnPerSocket
    }

    /**
     * A read or write is cut into pieces of at most this share of a second's worth of bytes, so
     * that a slow rate is kept smoothly.
     */
    private static final int SLICES_PER_SECOND = 10;

    /**
     * Volatile, so a change made on one thread is seen at once by streams in use on others.
     */
    private volatile BandwidthLimitMode bandwidthLimitMode = BandwidthLimitMode.Off;
    private volatile long downstreamKbps;
    private volatile long upstreamKbps;
    private volatile long latency;

    /**
     * Used in mode On only: every socket books its bytes on these two links.
     */
    private final Link sharedDownstream = new Link();
    private final Link sharedUpstream = new Link();

    public StreamManager() {
    }

    public void setBandwidthLimitMode(BandwidthLimitMode bandwidthLimitMode) {
        this.bandwidthLimitMode = bandwidthLimitMode;
    }

    public BandwidthLimitMode getBandwidthLimitMode() {
        return bandwidthLimitMode;
    }

    public void setDownstreamKbps(long downstreamKbps) {
        this.downstreamKbps = downstreamKbps;
    }

    public void setUpstreamKbps(long upstreamKbps) {
        this.upstreamKbps = upstreamKbps;
    }

    /**
     * @param latency milliseconds added to each connect and to each reply
     */
    public void setLatency(long latency) {
        this.latency = latency;
    }

    /**
     * @return an unconnected socket whose streams keep to this manager's limits
     */
    public Socket createSocket() {
        return new SimulatedSocket();
    }

    private boolean isOn() {
        return bandwidthLimitMode != BandwidthLimitMode.Off;
    }

    private void delayForLatency() throws IOException {
        long ms = latency;
        // Nothing happens in mode Off or with latency 0 or less. 50 ms becomes 50,000,000 ns.
        if (isOn() && ms > 0) {
            sleep(ms * 1000000L);
        }
    }

    /**
     * E.g. 1000 kbps is 125,000 bytes per second; kilo counts as 1000.
     */
    private static long bytesPerSecond(long kbps) {
        return kbps * 1000 / 8;
    }

    private static int slice(int len, long bytesPerSecond) {
        // At least 1 byte, so a very low rate still makes progress. E.g. 125,000 B/s gives slices
        // of up to 12,500 bytes.
        long max = Math.max(1, bytesPerSecond / SLICES_PER_SECOND);
        return (int) Math.min(len, max);
    }

    private static void sleep(long nanos) throws IOException {
        // A delay already past returns at once.
        if (nanos <= 0) {
            return;
        }
        try {
            // Thread.sleep takes milliseconds plus the remaining nanoseconds.
            Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and an IOException is thrown because stream methods
            // can throw only that.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while simulating the network");
        }
    }

    /**
     * One direction of a link: the time by which what went through it so far has been carried.
     */
    private static class Link {
        private long freeAt;

        /**
         * Waits until the bytes are carried at the rate, after what went before them.
         */
        void carry(int bytes, long bytesPerSecond) throws IOException {
            long delay;
            synchronized (this) {
                long now = System.nanoTime();
                // An idle link earns no credit: time it sat unused cannot be spent later as a
                // burst.
                if (freeAt < now) {
                    freeAt = now;
                }
                // E.g. 12,500 bytes at 125,000 B/s moves freeAt on by 100,000,000 ns (100 ms).
                freeAt += bytes * 1000000000L / bytesPerSecond;
                delay = freeAt - now;
            }
            // Sleeps outside the lock, so other sockets on a shared link can book their bytes
            // meanwhile. Each waits until its own bytes are through.
            sleep(delay);
        }
    }

    private class SimulatedSocket extends Socket {
        private final Link downstream = new Link();
        private final Link upstream = new Link();
        private volatile boolean awaitingReply;
        private InputStream in;
        private OutputStream out;

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            Date start = new Date();
            super.connect(endpoint, timeout);
            // Latency is added after the real connect, so it counts in the connect time reported.
            delayForLatency();
            RequestInfo.get().connect(start, new Date());
        }

        @Override
        public synchronized InputStream getInputStream() throws IOException {
            // One wrapper per socket, so every caller reads through the same throttle and reply
            // flag.
            if (in == null) {
                in = new SimulatedInputStream(super.getInputStream(), this);
            }
            return in;
        }

        @Override
        public synchronized OutputStream getOutputStream() throws IOException {
            if (out == null) {
                out = new SimulatedOutputStream(super.getOutputStream(), this);
            }
            return out;
        }
    }

    private class SimulatedInputStream extends FilterInputStream {
        private final SimulatedSocket socket;

        SimulatedInputStream(InputStream in, SimulatedSocket socket) {
            super(in);
            this.socket = socket;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            return n == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (!isOn()) {
                return in.read(b, off, len);
            }
            // The first read after a write is the reply, and only it waits the latency.
            if (socket.awaitingReply) {
                socket.awaitingReply = false;
                delayForLatency();
            }
            // Read once, so the rate stays the same for the whole call.
            long kbps = downstreamKbps;
            if (kbps <= 0 || len == 0) {
                return in.read(b, off, len);
            }
            long rate = bytesPerSecond(kbps);
            // Reads at most one slice, so a large read is served a tenth of a second's worth at a
            // time.
            int n = in.read(b, off, slice(len, rate));
            // EOF (-1) and empty reads carry nothing.
            if (n > 0) {
                Link link = bandwidthLimitMode == BandwidthLimitMode.On ? sharedDownstream : socket.downstream;
                link.carry(n, rate);
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skipped bytes are read, so they are throttled too. At most 8192 go per call, and n
            // of 0 or less skips nothing.
            byte[] buffer = new byte[(int) Math.min(Math.max(n, 0), 8192)];
            int read = read(buffer, 0, buffer.length);
            // EOF reports 0 skipped, because skip must not return -1.
            return Math.max(read, 0);
        }
    }

    private class SimulatedOutputStream extends FilterOutputStream {
        private final SimulatedSocket socket;

        SimulatedOutputStream(OutputStream out, SimulatedSocket socket) {
            super(out);
            this.socket = socket;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (!isOn()) {
                out.write(b, off, len);
                return;
            }
            // Marks that the next read is a reply, even when upstream is unlimited.
            socket.awaitingReply = true;
            long kbps = upstreamKbps;
            if (kbps <= 0) {
                out.write(b, off, len);
                return;
            }
            long rate = bytesPerSecond(kbps);
            // Each slice is written and then paid for, so the rate holds over the whole write.
            while (len > 0) {
                int n = slice(len, rate);
                out.write(b, off, n);
                Link link = bandwidthLimitMode == BandwidthLimitMode.On ? sharedUpstream : socket.upstream;
                link.carry(n, rate);
                off += n;
                len -= n;
            }
        }
    }
}
