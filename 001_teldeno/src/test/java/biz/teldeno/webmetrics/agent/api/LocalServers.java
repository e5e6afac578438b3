package biz.teldeno.webmetrics.agent.api;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host programs a test starts (on 127.0.0.1) and stops afterwards.
 */
final class LocalServers {
    /** Debian's python, which has python3-aiosmtpd, python3-pyftpdlib and python3-websockets. */
    static final String PYTHON = "/usr/bin/python3";

    private final List<Process> processes = new ArrayList<Process>();

    static int freePort() throws IOException {
        // The port is free again on return; the started command binds it afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static boolean accepts(int port) {
        try (Socket s = new Socket()) {
            // Each probe waits at most 200 ms.
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the command and waits until something accepts on 127.0.0.1:port.
     */
    Process start(int port, String... command) throws Exception {
        return start(() -> accepts(port), null, command);
    }

    /**
     * Starts the command, its output going to output (or nowhere), and waits until ready.
     */
    Process start(BooleanSupplier ready, File output, String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(output == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(output))
            .start();
        // Recorded before waiting, so stopAll still stops it when start throws.
        processes.add(p);
        // Polls every 100 ms for up to 10 s. A process that exits first fails at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (!ready.getAsBoolean()) {
            if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(Arrays.toString(command) + " did not start");
            }
            Thread.sleep(100);
        }
        return p;
    }

    void stopAll() throws InterruptedException {
        // Stops in reverse start order and waits for each to exit.
        for (int i = processes.size() - 1; i >= 0; i--) {
            processes.get(i).destroy();
            processes.get(i).waitFor();
        }
        processes.clear();
    }
}
