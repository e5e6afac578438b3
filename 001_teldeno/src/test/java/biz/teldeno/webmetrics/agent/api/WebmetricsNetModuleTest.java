package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * require('net') from a script, against servers on 127.0.0.1: the test's own TCP and UDP echo
 * servers, and aiosmtpd and an OCSP responder (openssl ocsp) that the test starts; the dovecot POP3
 * and chrony NTP servers are the ones .ci/setup.d/modules.sh starts.
 */
public class WebmetricsNetModuleTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final LocalServers servers = new LocalServers();

    @After
    public void stop() throws Exception {
        servers.stopAll();
    }

    /**
     * The script is wrapped in a transaction and a step that are closed after it, so any error
     * comes from the script itself.
     */
    private static void assertRuns(String script) {
        TransactionImpl tx = new ScriptRunner().run("test.beginTransaction(); test.beginStep('net');"
            + "var net = require('net');" + script + "test.endStep(); test.endTransaction();");
        assertNull(tx.getErrorMessage());
    }

    /**
     * The transaction is left open, since the script is expected to stop with an error. Only a
     * substring of the error is checked.
     */
    private static void assertFails(String expected, String script) {
        TransactionImpl tx = new ScriptRunner().run("test.beginTransaction(); test.beginStep('net');"
            + "var net = require('net');" + script);
        assertTrue(tx.getErrorMessage(), tx.getErrorMessage().contains(expected));
    }

    @Test
    public void tcpAndUdpSocketsTalkToEchoServersAndARefusedConnectFails() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // This thread serves one TCP exchange and then one UDP packet, in that order, and then
            // exits.
            new Thread(() -> {
                try (Socket s = tcp.accept()) {
                    byte[] b = new byte[64];
                    // Whatever the first read returns, up to 64 bytes, is echoed back.
                    s.getOutputStream().write(b, 0, s.getInputStream().read(b));
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    udp.receive(p);
                    // The reply prefixes the payload, so "ping" comes back as "pong:ping".
                    byte[] reply = ("pong:" + new String(b, 0, p.getLength(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    // The reply goes to the sender's address, which is the script's UDP socket.
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // the script then fails on its read
                }
            }).start();

            assertRuns("var s = net.newSocket(); s.setTimeout(3000); s.connect('127.0.0.1', " + tcp.getLocalPort() + ");"
                + "s.send('hello\\n'); test.assertEquals('hello', s.readLine()); s.close();"
                + "var u = net.newUdpSocket(); u.setTimeout(3000);"
                + "u.send('127.0.0.1', " + udp.getLocalPort() + ", 'ping'); var p = u.readPacket(); u.close();"
                + "test.assertEquals('pong:ping', String(p.data())); test.assertEquals(" + udp.getLocalPort() + ", p.remotePort());");
        }
        // No server is started on this port, so the connect is refused.
        int closed = LocalServers.freePort();
        assertFails("Connection refused: 127.0.0.1:" + closed, "net.newSocket().connect('127.0.0.1', " + closed + ");");
    }

    @Test
    public void aReadThatTimesOutFails() throws Exception {
        // The socket is accepted from the backlog but never written to, so reading 16 bytes hits
        // the 300 ms timeout.
        try (ServerSocket quiet = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertFails("Read timed out", "var s = net.newSocket(); s.setTimeout(300);"
                + "s.connect('127.0.0.1', " + quiet.getLocalPort() + "); s.readBytes(16);");
        }
    }

    @Test
    public void pingAndTracerouteOfTheLoopbackAddress() throws Exception {
        // ping sends 2 packets with a 1000 ms timeout, and none may be lost. The last traceroute
        // hop must be the target itself.
        assertRuns("var p = net.ping('127.0.0.1', 1000, 2);"
            + "test.assertEquals('127.0.0.1', p.ip); test.assertEquals(2, p.packetsSent); test.assertEquals(0, p.packetsLost);"
            + "var t = net.traceroute('127.0.0.1', 10000);"
            + "test.assertEquals('127.0.0.1', t.hops.get(t.hops.size() - 1).ip);");
    }

    @Test
    public void smtpAndPopServersAnswer() throws Exception {
        int smtp = LocalServers.freePort();
        servers.start(smtp, LocalServers.PYTHON, "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + smtp);

        assertRuns("test.assertTrue(net.verifySmtp('127.0.0.1', 'someone@modules.test', " + smtp + ") >= 0);"
            + "test.assertTrue(net.verifyPop('127.0.0.1', 'monitor', 'secret', 110) >= 0);");

        assertFails("Unable to login with supplied username/password: -ERR",
            "net.verifyPop('127.0.0.1', 'monitor', 'wrong', 110);");
    }

    @Test
    public void sntpAndOcspChecks() throws Exception {
        File ca = dir.newFolder("ca");
        openssl(ca, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
            "-subj", "/CN=Modules Test CA", "-days", "3");
        openssl(ca, "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr",
            "-subj", "/CN=leaf.modules.test");
        openssl(ca, "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "4097",
            "-out", "leaf.pem", "-days", "3");
        openssl(ca, "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "gone.key", "-out", "gone.csr",
            "-subj", "/CN=gone.modules.test");
        openssl(ca, "x509", "-req", "-in", "gone.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "4098",
            "-out", "gone.pem", "-days", "3");
        // the responder's database: 1001 valid, 1002 revoked
        Files.write(new File(ca, "index.txt").toPath(), ("V\t301231000000Z\t\t1001\tunknown\t/CN=leaf.modules.test\n"
            + "R\t301231000000Z\t250101000000Z\t1002\tunknown\t/CN=gone.modules.test\n").getBytes(StandardCharsets.US_ASCII));
        HttpServer responder = ocspResponder(ca);
        try {
            String uri = "http://127.0.0.1:" + responder.getAddress().getPort() + "/";
            // the response is valid from now on, so the check is for tomorrow
            String tomorrow = new SimpleDateFormat("MM/dd/yyyy").format(System.currentTimeMillis() + 24 * 3600 * 1000L);
            String caFile = new File(ca, "ca.pem").getPath();
            // %s takes the certificate to check. ca.pem serves as both the issuer and the
            // responder's certificate.
            String check = "net.verifyCertificateOCSP('%s', '" + caFile + "', '" + uri + "', '" + caFile + "', '" + tomorrow + "')";

            assertRuns("test.assertTrue(net.verifySntp('127.0.0.1', 123, 4, 3000) >= 0);"
                + "test.assertTrue(" + String.format(check, new File(ca, "leaf.pem").getPath()) + ");");

            // The revoked certificate must fail with its status in the message.
            assertFails("certificate status: revoked", String.format(check, new File(ca, "gone.pem").getPath()) + ";");
        } finally {
            responder.stop(0);
        }
    }

    private static void openssl(File dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        // Output is discarded, and only the exit code is checked, with the command line as the
        // message.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(String.join(" ", command), 0, p.waitFor());
    }

    /**
     * An HTTP server on 127.0.0.1 that answers each OCSP request (POST body or base64 GET path)
     * with what openssl ocsp, acting as the CA's responder, makes of it.
     */
    private static HttpServer ocspResponder(File ca) throws Exception {
        // Backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                byte[] request;
                if ("POST".equals(exchange.getRequestMethod())) {
                    try (InputStream in = exchange.getRequestBody()) {
                        request = in.readAllBytes();
                    }
                } else {
                    // For GET, the path after the leading slash is the URL-encoded base64 of the
                    // DER request.
                    request = Base64.getDecoder().decode(URLDecoder.decode(
                        exchange.getRequestURI().getRawPath().substring(1), "UTF-8"));
                }
                // Every request overwrites req.der and resp.der in the CA folder.
                Files.write(new File(ca, "req.der").toPath(), request);
                openssl(ca, "ocsp", "-index", "index.txt", "-rsigner", "ca.pem", "-rkey", "ca.key", "-CA", "ca.pem",
                    "-reqin", "req.der", "-respout", "resp.der", "-ndays", "2");
                byte[] response = Files.readAllBytes(new File(ca, "resp.der").toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                exchange.sendResponseHeaders(200, response.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response);
                }
            } catch (Exception e) {
                // Any failure is answered with 500 and no body.
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
