package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StreamManagerTest {

    private ServerSocket server;
    private ExecutorService threads = Executors.newCachedThreadPool();

    /** Each connection gets the number of bytes the client asks for (its first byte, in KB), or echoes what it is sent. */
    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, bound to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        threads.submit(new Callable<Void>() {
            public Void call() throws Exception {
                while (true) {
                    final Socket s = server.accept();
                    threads.submit(new Callable<Void>() {
                        public Void call() throws Exception {
                            try {
                                // The first byte picks the reply. 1 to 255 asks for that many
                                // thousand zero bytes, so 20 gives 20,000. A 0 byte, or -1 at end
                                // of stream, makes the server drain the upload instead.
                                int kb = s.getInputStream().read();
                                OutputStream out = s.getOutputStream();
                                if (kb > 0) {
                                    out.write(new byte[kb * 1000]);
                                } else {
                                    InputStream in = s.getInputStream();
                                    while (in.read() != -1) {
                                        // drain what the client uploads
                                    }
                                }
                            } finally {
                                // Closing is what ends the client's read loop with -1.
                                s.close();
                            }
                            return null;
                        }
                    });
                }
            }
        });
    }

    @After
    public void stopServer() throws IOException {
        server.close();
        // server.close makes the pending accept throw, which ends the accept loop; shutdownNow
        // interrupts the rest.
        threads.shutdownNow();
    }

    private long download(StreamManager manager, int kb) throws IOException {
        long start = System.nanoTime();
        Socket socket = manager.createSocket();
        socket.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 5000);
        // write(int) sends only the low byte, so kb has to stay within 1 to 255.
        socket.getOutputStream().write(kb);
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            total += n;
        }
        socket.close();
        assertEquals(kb * 1000, total);
        // The time is measured from before the connect to after the close, in ms.
        return (System.nanoTime() - start) / 1000000L;
    }

    @Test
    public void socketsHaveTheRateToThemselvesOrShareIt() throws Exception {
        final StreamManager manager = new StreamManager();
        manager.setDownstreamKbps(160); // 20,000 bytes a second
        manager.setBandwidthLimitMode(StreamManager.BandwidthLimitMode.Off);
        // 20,000 bytes at a limited 20,000 bytes a second would take about 1000 ms. Under 500
        // shows that Off does not throttle.
        assertTrue(download(manager, 20) < 500);

        // two sockets at once: each has the full rate per socket, but shares it when On
        long perSocket = downloadTwice(manager, StreamManager.BandwidthLimitMode.OnPerSocket);
        long shared = downloadTwice(manager, StreamManager.BandwidthLimitMode.On);
        // Each socket moves 10,000 bytes at its own 20,000 bytes a second, about 500 ms. The 400
        // leaves room for timer slack.
        assertTrue("2 x 10 KB at 20 KB/s each took " + perSocket + " ms", perSocket >= 400);
        // Together 20,000 bytes through one shared 20,000 bytes a second takes about 1000 ms.
        assertTrue("2 x 10 KB over a shared 20 KB/s took " + shared + " ms", shared >= 900);
        // The gap checks that sharing is what slows the second run, not a slow machine alone.
        assertTrue(perSocket + " ms per socket, " + shared + " ms shared", shared - perSocket >= 300);
    }

    private long downloadTwice(final StreamManager manager, StreamManager.BandwidthLimitMode mode) throws Exception {
        manager.setBandwidthLimitMode(mode);
        long start = System.nanoTime();
        List<Future<Long>> both = new ArrayList<Future<Long>>();
        for (int i = 0; i < 2; i++) {
            both.add(threads.submit(new Callable<Long>() {
                public Long call() throws Exception {
                    return download(manager, 10);
                }
            }));
        }
        for (Future<Long> f : both) {
            // get rethrows a failed download assertion, so either socket can fail the test.
            f.get();
        }
        return (System.nanoTime() - start) / 1000000L;
    }

    @Test
    public void upstreamAndLatency() throws Exception {
        StreamManager manager = new StreamManager();
        manager.setBandwidthLimitMode(StreamManager.BandwidthLimitMode.OnPerSocket);
        manager.setUpstreamKbps(80); // 10,000 bytes a second
        manager.setLatency(300);

        RequestInfo.clear("test");
        Socket socket = manager.createSocket();
        socket.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 5000);
        // The simulated latency is counted into the recorded connect time.
        assertTrue(RequestInfo.get().getConnect() >= 300);

        long start = System.nanoTime();
        OutputStream out = socket.getOutputStream();
        // A leading 0 sends the server into its draining branch, so it keeps reading until
        // shutdownOutput.
        out.write(0);
        out.write(new byte[10000]);
        long elapsed = (System.nanoTime() - start) / 1000000L;
        // 10,000 bytes at 10,000 bytes a second is about 1000 ms.
        assertTrue("10 KB at 10 KB/s took " + elapsed + " ms", elapsed >= 900 && elapsed < 2500);

        // the reply to what was written comes a latency later
        socket.shutdownOutput();
        start = System.nanoTime();
        // After the upload ends, the server closes, so the reply is end of stream; it arrives only
        // after the latency.
        assertEquals(-1, socket.getInputStream().read());
        assertTrue((System.nanoTime() - start) / 1000000L >= 300);
        socket.close();
    }
}
