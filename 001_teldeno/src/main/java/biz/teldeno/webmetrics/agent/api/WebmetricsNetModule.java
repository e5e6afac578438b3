/*
 * Exposes network checks to scripts: getJavaScriptApi returns a Net object that creates TCP, TLS
 * and UDP sockets and runs ping, traceroute, SMTP, POP3, SNTP and OCSP checks. Host names mostly
 * go through the shared dns resolver, and connections bind to AgentSettings' test bind address
 * when one is set. Every socket handed out is recorded in the module's lists, and the SMTP or POP3
 * client of a running check is published under a lock, so shutdown and forceStop can close them.
 * Bytes read are added to the transaction through TransactionUtils, and failed connects and UDP
 * sends record the host in testContext.failedHost.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.agent.sntp.SntpMessage;
import biz.teldeno.webmetrics.agent.sntp.WebmetricsSntpModule;
import biz.teldeno.webmetrics.agent.util.Ping;
import biz.teldeno.webmetrics.agent.util.TraceRoute;
import biz.teldeno.webmetrics.agent.util.TransactionUtils;
import biz.teldeno.wpm.api.Bytes;
import biz.teldeno.wpm.api.Net;
import biz.teldeno.wpm.api.Sntp;
import biz.teldeno.wpm.api.TcpSocket;
import biz.teldeno.wpm.api.UdpSocket;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.SocketClient;
import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;

import sun.security.provider.certpath.OCSP;

public class WebmetricsNetModule implements WebmetricsModule {
  private WebmetricsDns dns;
  private WebmetricsControl control;
  /**
   * Every TcpSocket handed out by NetImpl, plain or TLS, is appended here and closed by shutdown;
   * entries stay after close, which is harmless because TcpSocketImpl.close does nothing once its
   * socket is null.
   */
  private ArrayList<TcpSocket> sockets = new ArrayList<TcpSocket>();
  private ArrayList<UdpSocket> udpSockets = new ArrayList<UdpSocket>();
  private Ping pinger;
  private TraceRoute traceRouter;
  /**
   * Guards smtpClient and pop3Client so the verify methods' setters and closeClient never
   * interleave.
   */
  private Object lock = new Object();
  /**
   * Non-null only while verifySmtp runs; its finally block sets it back to null, and pop3Client
   * follows the same pattern in verifyPop.
   */
  private SMTPClient smtpClient;
  private POP3Client pop3Client;
  private TestContext testContext;

  public WebmetricsNetModule(WebmetricsDns dns, WebmetricsControl control, TestContext testContext) {
    this.dns = dns;
    this.control = control;
    this.testContext = testContext;

    // One Ping and one TraceRoute are shared by all calls, which lets shutdown abort whichever run
    // is in progress.
    pinger = new Ping(testContext);
    traceRouter = new TraceRoute();
  }

  private Ping getPinger() {
    return pinger;
  }

  private void setSmtpClient(SMTPClient smtpClient) {
    synchronized (lock) {
      this.smtpClient = smtpClient;
    }
  }

  private void setPopClient(POP3Client pop3Client) {
    synchronized (lock) {
      this.pop3Client = pop3Client;
    }
  }

  @Override
  public Object getJavaScriptApi() {
    return new NetImpl();
  }

  /**
   * Closes every socket ever created, aborts the shared pinger and tracer, then disconnects any
   * SMTP or POP3 client still in flight.
   */
  @Override
  public void shutdown() {
    synchronized(sockets) {
      for (TcpSocket socket : sockets) {
        socket.close();
      }
    }

    synchronized(udpSockets) {
      for (UdpSocket socket : udpSockets) {
        socket.close();
      }
    }

    pinger.abort(true);

    traceRouter.abort(true);

    closeClient(smtpClient);
    closeClient(pop3Client);
  }

  /**
   * Disconnect errors are ignored so shutdown goes on to the next client.
   */
  private void closeClient(SocketClient client) {
    synchronized (lock) {
      if (client != null) {
        try {
          client.disconnect();

        } catch (IOException ex) {
        }
      }
    }
  }

  @Override
  public void forceStop() {
    shutdown();
  }

  /**
   * Reuses the control's current HTTP client or opens one when there is none; SslSocketImpl copies
   * its SSLContext and certificate-check flag, so raw TLS sockets follow the same TLS settings as
   * the script's HTTP requests.
   */
  private WebmetricsHttpClient getHttpClient() {
    WebmetricsHttpClient httpClient = (WebmetricsHttpClient)control.getHttpClient();
    if (httpClient == null) {
      return control.openHttpClient();
    } else {
      return httpClient;
    }
  }

  public TraceRoute getTraceRouter() {
    return traceRouter;
  }

  /**
   * Always throws, so callers that need a return value still write one after it; an
   * UnknownHostException with message x becomes "Unknown host: 'x'", anything else keeps its
   * message as is.
   */
  private void reThrowException(IOException e) {
    if (e instanceof UnknownHostException) {
      throw new NetworkException(String.format("Unknown host: '%s'", e.getMessage()));
    } else {
      throw new NetworkException(e.getMessage());
    }
  }

  /**
   * Adapts one runner hop to the script API; index is the 1-based hop number and is used only by
   * toString.
   */
  private static class NetworkHopImpl implements Net.TraceRouteResult.NetworkHop {
    private biz.teldeno.webmetrics.runner.api.TraceRouteResult.NetworkHop hop;
    private int index;

    public NetworkHopImpl(biz.teldeno.webmetrics.runner.api.TraceRouteResult.NetworkHop hop, int index) {
      this.hop = hop;
      this.index = index;
    }

    @Override
    public String getHost() {
      return hop.getHost();
    }

    @Override
    public String getIp() {
      return hop.getIp();
    }

    @Override
    public float getRtt1() {
      return getRtt(0);
    }

    @Override
    public float getRtt2() {
      return getRtt(1);
    }

    @Override
    public float getRtt3() {
      return getRtt(2);
    }

    /**
     * Stored RTTs are divided by 1000 to give milliseconds, as formatRtt's "ms" label shows, so a
     * stored 12500 returns 12.5; an index past rttLen returns -1 instead of throwing.
     */
    @Override
    public float getRtt(int i) {
      if (i < hop.rttLen()) {
	return hop.getRtt(i) / 1000f;
      }

      return -1;
    }

    @Override
    public int getRttLen() {
      return hop.rttLen();
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();

      builder.append(index);
      builder.append('\t');

      // One tab-terminated column per probe, then host and IP, e.g. index 3 with RTTs 12500 and -1
      // gives "3\t12.50ms\t*\thost\tip".
      for (int i = 0; i < hop.rttLen(); i++) {
	builder.append(formatRtt(hop.getRtt(i)));

	builder.append('\t');
      }

      builder.append(hop.getHost());
      builder.append('\t');
      builder.append(hop.getIp());

      return builder.toString();
    }

    private String formatRtt(long rtt) {
      // A negative RTT marks a probe with no reply.
      if (rtt < 0) {
	return "*";
      }

      return String.format("%.2fms", rtt / 1000f);
    }
  }

  private static class TraceRouteResultImpl implements Net.TraceRouteResult {
    private biz.teldeno.webmetrics.runner.api.TraceRouteResult result;
    private List<Net.TraceRouteResult.NetworkHop> hops;

    /**
     * Throws when the runner reported an error, so an instance exists only for runs without an
     * error message; hops are numbered from 1 in the order the runner returns them.
     */
    private TraceRouteResultImpl(biz.teldeno.webmetrics.runner.api.TraceRouteResult result) {
      this.result = result;
      if (result.getErrorMessage() != null) {

	throw new RuntimeException(result.getErrorType() + ": " + result.getErrorMessage());
      }

      hops = new ArrayList<Net.TraceRouteResult.NetworkHop>();
      int index = 1;
      for (biz.teldeno.webmetrics.runner.api.TraceRouteResult.NetworkHop hop : result.getHops()) {
        hops.add(new NetworkHopImpl(hop, index++));
      }
    }

    @Override
    public String getHost() {
      return result.getHost();
    }

    @Override
    public String getIp() {
      return result.getIp();
    }

    @Override
    public List<Net.TraceRouteResult.NetworkHop> getHops() {
      return hops;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(String.format("traceroute %s (%s)\n", getHost(), getIp()));
      for(int i=0; i<getHops().size(); i++) {
        Net.TraceRouteResult.NetworkHop h = getHops().get(i);
	sb.append(h.toString());
      }

      return sb.toString();
    }
  }

  /**
   * Same pattern as the traceroute result: an error message makes the constructor throw, an
   * Internal error type as InternalException and any other type as a RuntimeException prefixed
   * with the type name.
   */
  private static class PingResultImpl implements Net.PingResult {
    private Ping.Result result;

    private PingResultImpl(Ping.Result result) {
      this.result = result;
      if (result.getErrorMessage() != null) {
	switch(result.getErrorType()) {
	  case Internal:
	    throw new InternalException(result.getErrorMessage());
	  default:
	    throw new RuntimeException(result.getErrorType().name() + ": " + result.getErrorMessage());
	}
      }
    }

    @Override
    public String getHost() {
      return result.getHost();
    }

    @Override
    public String getIp() {
      return result.getIp();
    }

    @Override
    public int getPacketsSent() {
      return result.getPacketsSent();
    }

    @Override
    public int getPacketsLost() {
      return result.getPacketsLost();
    }

    @Override
    public int avgResponseTime() {
      return result.avgResponseTime();
    }
    
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();

      // For example a ping with times 10 and 12 prints "Packet 1:\t10ms" and "Packet 2:\t12ms"
      // lines before the totals.
      sb.append(String.format("ping %s (%s)\n", getHost(), getIp()));
      for (int i = 0; i < result.getPingTimes().size(); i++){
        Integer time = result.getPingTimes().get(i);
        sb.append(String.format("Packet %d:\t%dms\n", i + 1, time));
      }
      sb.append(String.format("Packets sent: %d\n", getPacketsSent()));
      sb.append(String.format("Packets lost: %d\n", getPacketsLost()));
      sb.append(String.format("Average response time: %dms\n", avgResponseTime()));

      return sb.toString();
    }    
  }

  /**
   * An inner class, so each script-facing call works on the enclosing module's dns, control,
   * testContext and socket lists.
   */
  class NetImpl implements Net {
    @Override
    public TcpSocket newSocket() {
      TcpSocketImpl socket = new TcpSocketImpl();
      sockets.add(socket);
      return socket;
    }

    @Override
    public TcpSocket newSslSocket() {
      TcpSocketImpl socket = new SslSocketImpl(getHttpClient());
      sockets.add(socket);
      return socket;
    }

    @Override
    public UdpSocket newUdpSocket() {
      UdpSocketImpl socket = new UdpSocketImpl();
      udpSockets.add(socket);

      return socket;
    }

    /**
     * Defaults to a 1000 ms timeout and 4 probes.
     */
    @Override
    public PingResult ping(String hostName) {
      return ping(hostName, 1000, 4);
    }

    @Override
    public PingResult ping(String hostName, long timeoutMS) {
      return ping(hostName, timeoutMS, 4);
    }

    @Override
    public PingResult ping(String hostName, long timeoutMS, int numPingTimes) {
      Ping ping = getPinger();

      // The host is resolved through dns first and Ping gets both the name and the resolved
      // address string.
      return new PingResultImpl(ping.run(hostName, dns.resolveHostToString(hostName), timeoutMS, numPingTimes));
    }

    public TraceRouteResult traceroute(String hostName) {
      // Default timeout is 60 * 1000 / 2 = 30000 ms, and the next overload adds 2 packets per hop.
      return traceroute(hostName, 60 * 1000 / 2);
    }

    public TraceRouteResult traceroute(String hostName, long timeoutMS) {
      return traceroute(hostName, timeoutMS, 2);
    }

    public TraceRouteResult traceroute(String hostName, long timeoutMS, int packetsPerHop) {
      TraceRoute traceRoute = getTraceRouter();
      // Set on each run because the tracer is shared; every overload ends here, so no run inherits
      // an older value.
      traceRoute.setPacketsPerHop(packetsPerHop);
      return new TraceRouteResultImpl(traceRoute.run(hostName, dns.resolveHostToString(hostName), timeoutMS));
    }

    @Override
    public long verifySmtp(String hostname) {
      return verifySmtp(hostname, null, -1);
    }

    @Override
    public long verifySmtp(String hostname, String emailAddress) {
      return verifySmtp(hostname, emailAddress, -1);
    }

    /**
     * Returns milliseconds from before DNS resolution until HELO completes; port -1 means the
     * client's default SMTP port, 25.
     */
    @Override
    public long verifySmtp(String hostname, String emailAddress, int port) {
      SMTPClient smtpClient = new SMTPClient();

      // Published before connecting so shutdown can disconnect this client while the check runs.
      setSmtpClient(smtpClient);

      if (port == -1) {
        port = smtpClient.getDefaultPort();
      }

      long start = System.currentTimeMillis();
      try {
        try {
	  InetAddress address = dns.resolve(hostname);

	  if (AgentSettings.getTestNetworkBindAddress() != null) {		
            smtpClient.connect(address, port, AgentSettings.getTestNetworkBindAddress(), 0);
          } else {
            smtpClient.connect(address, port);
          }

        } catch(IOException e) {
          testContext.failedHost = hostname;
          throw new RuntimeException(String.format("Unable to connect to %s:%d: %s", hostname, port, e.getMessage()));
        }

        // The server's greeting must be a 2xx reply; otherwise its reply text becomes the
        // exception message.
        int reply = smtpClient.getReplyCode();

        if (!SMTPReply.isPositiveCompletion(reply)) {
          throw new RuntimeException(smtpClient.getReplyString());
        }

        try {
          // Commons Net's login() sends HELO with the local host name.
          smtpClient.login();
        } catch (IOException e) {
          throw new RuntimeException(String.format("Unable to login to %s: %s", hostname, e.getMessage()));
        }

	// Taken before the optional recipient check, so the returned time covers only connect,
	// greeting and HELO.
	long end = System.currentTimeMillis();

        // Optionally check that the server accepts a message for the given recipient
        if (emailAddress != null) {
          try {
            // setSender sends MAIL FROM, addRecipient sends RCPT TO, and sendShortMessageData
            // sends DATA with the given text.
            smtpClient.setSender("monitor@mailcheck.example");
          } catch (IOException e) {
            throw new RuntimeException(String.format("Unable to set sender: %s", e.getMessage()));
          }

          try {
            smtpClient.addRecipient(emailAddress);

            // A false result means the server did not accept the message, which counts as a failed
            // recipient check.
            if (!smtpClient.sendShortMessageData("WPM Test")) {
              throw new RuntimeException(String.format("Unable to send message: Email verification failed for " + emailAddress));
            }
          } catch (IOException e) {
            throw new RuntimeException(String.format("Unable to verify recipient address %s: %s ", emailAddress, e.getMessage()));
          }
        }

        return end - start;
      } finally {
        // Cleared first so shutdown no longer sees this client; the disconnect below runs whether
        // the check passed or threw.
        setSmtpClient(null);

        if (smtpClient.isConnected()) {
          try {
            smtpClient.disconnect();
          } catch (IOException ex) {
          }
        }
      }
    }

    @Override
    public long verifyPop(String hostname) {
      return verifyPop(hostname, null, null, -1);
    }

    @Override
    public long verifyPop(String hostname, int port) {
      return verifyPop(hostname, null, null, port);
    }

    @Override
    public long verifyPop(String hostname, String username, String password) {
      return verifyPop(hostname, username, password, -1);
    }

    /**
     * Unlike verifySmtp, the time includes the optional login and logout; port -1 means the POP3
     * default port, 110, and failedHost is reset at the start so an earlier failure does not
     * linger.
     */
    @Override
    public long verifyPop(String hostname, String username, String password, int port) {
      testContext.failedHost = null;
      POP3Client client = new POP3Client();

      if (port == -1) {
        port = client.getDefaultPort();
      }

      long start = System.currentTimeMillis();
      try {
        setPopClient(client);

        try {
	  InetAddress address = dns.resolve(hostname);

	  if (AgentSettings.getTestNetworkBindAddress() != null) {
            client.connect(address, port, AgentSettings.getTestNetworkBindAddress(), 0);
          } else {
            client.connect(address, port);
          }

        } catch (IOException e) {
          testContext.failedHost = hostname;
          throw new RuntimeException(String.format("Unable to connect to %s:%d: %s", hostname, port, e.getMessage()));
        }

        // Only log in when credentials were supplied
        if (username != null && password != null) {
          try {
            if (!client.login(username, password)) {
              throw new RuntimeException(String.format("Unable to login with supplied username/password: %s", client.getReplyString()));
            }

            // Any IOException from login or logout is reported as "Unable to login".
            client.logout();
          } catch (IOException e) {
            throw new RuntimeException(String.format("Unable to login: %s", e.getMessage()));
          }
        }

        return System.currentTimeMillis() - start;
      } finally {
        setPopClient(null);

        if (client.isConnected()) {
          try {
            client.disconnect();
          } catch (IOException ex) {
          }
        }
      }
    }

    /**
     * Uses the client of the module registered as "sntp", configures it for this call, and times
     * only execute(), not the lookup or setup; a null reply counts as failure.
     */
    @Override
    public long verifySntp(String host, int port, int ntpVersion, int timeoutMS) {
      WebmetricsModule module = control.getModuleObjectInternal("sntp");
      if (!(module instanceof WebmetricsSntpModule)) {
        throw new RuntimeException("Unable to load ntp module");
      }

      Sntp client = ((WebmetricsSntpModule) module).getClient();

      client.setHost(host);
      client.setPort(port);
      client.setNtpVersion(ntpVersion);
      client.setTimeout(timeoutMS);

      long start = System.currentTimeMillis();

      SntpMessage sntp = (SntpMessage) client.execute();

      if (sntp == null) {
        throw new RuntimeException("Unexpected error while");
      }

      return System.currentTimeMillis() - start;
    }

    /**
     * Runs the check on a worker thread and polls it every 200 ms so the caller can still be
     * interrupted; only a GOOD status returns true, REVOKED or any other status throws with
     * "revoked" or "unknown".
     */
    @Override
    public boolean verifyCertificateOCSP(String certFilePath, String issuerCertFilePath, String responderURI, String responderCertFilePath, String dateString)
      throws Exception {

      OCSPThread ocspThread = new OCSPThread();
      ocspThread.certFilePath = certFilePath;
      ocspThread.issuerCertFilePath = issuerCertFilePath;
      ocspThread.responderURI = responderURI;
      ocspThread.responderCertFilePath = responderCertFilePath;
      ocspThread.dateString = dateString;

      ocspThread.start();

      // wait for the ocspThread thread to finish
      while (ocspThread.isAlive()) {
        // stop the worker if the calling thread was interrupted
        if (Thread.interrupted()) {
          // Thread.interrupted() clears the caller's interrupt flag, so it is reported by throwing
          // InterruptedException instead.
          ocspThread.stop();
          throw new InterruptedException();
        }

        Thread.sleep(200);
      }

      // Reading the worker's fields is safe once isAlive is false, since thread termination
      // happens-before that observation; its exception is rethrown unchanged.
      if (ocspThread.exception != null) {
        // rethrow the worker's exception in the calling thread
        throw ocspThread.exception;
      }

      if (ocspThread.status != OCSP.RevocationStatus.CertStatus.GOOD) {
        throw new RuntimeException(String.format("certificate status: %s", ocspThread.status == OCSP.RevocationStatus.CertStatus.REVOKED ? "revoked" : "unknown"));
      }

      return true;
    }

    // Loads the certificates and runs the OCSP check on a separate thread.
    class OCSPThread extends Thread {
      /**
       * The path and date fields are filled by the caller before start(), which makes them visible
       * to run().
       */
      OCSP.RevocationStatus.CertStatus status = null;
      String certFilePath;
      String issuerCertFilePath;
      String responderURI;
      String responderCertFilePath;
      String dateString;
      Exception exception = null;

      public void run() {
        try {

          CertificateFactory cf = CertificateFactory.getInstance("X.509");
          X509Certificate cert = null;
          X509Certificate issuerCert = null;
          X509Certificate responderCert = null;
          FileInputStream fis = null;
          BufferedInputStream bis = null;

          fis = new FileInputStream(certFilePath);
          bis = new BufferedInputStream(fis);
          // An empty file leaves its certificate null, and that null is passed on to OCSP.check.
          if (bis.available() > 0) {
            cert = (X509Certificate) cf.generateCertificate(bis);
          }

          fis = new FileInputStream(issuerCertFilePath);
          bis = new BufferedInputStream(fis);
          if (bis.available() > 0) {
            issuerCert = (X509Certificate) cf.generateCertificate(bis);
          }

          fis = new FileInputStream(responderCertFilePath);
          bis = new BufferedInputStream(fis);
          if (bis.available() > 0) {
            responderCert = (X509Certificate) cf.generateCertificate(bis);
          }

          // dateString must match MM/dd/yyyy, month then day then four-digit year; a parse failure
          // lands in exception like any other error.
          status = OCSP.check(cert, issuerCert, new URI(responderURI), responderCert,
            new SimpleDateFormat("MM/dd/yyyy").parse(dateString)).getCertStatus();

        } catch (Exception ex) {
          exception = ex;
        }

      }
    }
  }

  /**
   * timeout -1 means not set; connect applies it only when it is 0 or more, and setTimeout also
   * applies it to a live socket.
   */
  class TcpSocketImpl implements TcpSocket {
    protected Socket socket = null;
    protected BufferedReader reader = null;
    protected int timeout = -1;

    public void setTimeout(int timeout) throws SocketException {
      if (timeout < 0)
        throw new RuntimeException("Timeout cannot be less than 0");

      this.timeout = timeout;
      if (socket != null)
        socket.setSoTimeout(timeout);
    }

    /**
     * A second connect first closes the old socket and reader; binding to port 0 picks an
     * ephemeral local port on the test address.
     */
    public void connect(String host, int port) {
      testContext.failedHost = null;
      if (socket != null)
        close();
      socket = new Socket();
      try {
        if (timeout >= 0)
          socket.setSoTimeout(timeout);

	if (AgentSettings.getTestNetworkBindAddress() != null) {
          socket.bind(new InetSocketAddress(AgentSettings.getTestNetworkBindAddress(), 0));
        }

	// The SO timeout governs later reads; it does not bound this connect call.
	socket.connect(new InetSocketAddress(dns.resolve(host), port));

      } catch (IOException e) {
        testContext.failedHost = host;
        // Any IOException here, resolution included, is replaced by "Connection refused:
        // host:port", so the cause's own text is not reported.
        reThrowException(new IOException("Connection refused: " + host + ":" + port));
      }
    }

    public void send(Bytes bytes) {
      try {
        // Writes are not added to the transaction byte count; only reads are.
        socket.getOutputStream().write(bytes.toByteArray());
      } catch (IOException e) {
        reThrowException(e);
      }
    }

    public void send(byte[] bytes) {
      try {
        socket.getOutputStream().write(bytes);
      } catch (IOException e) {
        reThrowException(e);
      }
    }

    public void send(String str) {
      try {
        // Plain strings are always encoded as UTF-8; the next overload takes an explicit charset.
        socket.getOutputStream().write(str.getBytes("UTF8"));
      } catch (IOException e) {
        reThrowException(e);
      }
    }

    public void send(String str, String charset) {
      try {
        socket.getOutputStream().write(str.getBytes(charset));
      } catch (IOException e) {
        reThrowException(e);
      }
    }

    /**
     * Does one read of at most maxBytes and may return fewer; once readLine has created the reader
     * this returns null, as that reader may already hold buffered bytes.
     */
    public Bytes readBytes(int maxBytes) {
      if (reader == null) {
        byte[] bytes = new byte[maxBytes];
        int read = 0;

        try {
          read = socket.getInputStream().read(bytes);
          // On end of stream read is -1, and that value is passed both to the byte count and to
          // BytesImpl; an IOException is rethrown as a NetworkException.
          TransactionUtils.addBytes(control, read);
        } catch(IOException e) {
          reThrowException(e);
        }

        return new BytesImpl(bytes, read);

      } else {
        return null;
      }
    }

    /**
     * Returns null when never connected or at end of stream; the reader is built lazily with the
     * platform default charset.
     */
    public String readLine() {
      if (socket == null) {
        return null;
      }

      try {
        if (reader == null) {
          InputStreamReader input = new InputStreamReader(socket.getInputStream());
          reader = new BufferedReader(input);
        }

        String line = reader.readLine();
    
        // Record this in the transaction
        if (line != null) {
          // Counts the line's bytes in the default charset, without the line terminator the reader
          // strips.
          TransactionUtils.addBytes(control, line.getBytes().length);
        }

        return line;
      } catch (IOException e) {
        reThrowException(e);
        return null;
      }
    }

    /**
     * Both fields are nulled in finally, so repeated close calls and a later connect work even
     * when closing throws.
     */
    public void close() {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
        } finally {
          socket = null;
        }
      }

      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        } finally {
          reader = null;
        }
      }
    }

    /**
     * Socket.isConnected stays true after the peer closes, so this only reports that connect
     * succeeded and close has not been called.
     */
    public boolean isConnected() {
      return socket != null && socket.isConnected();
    }
  }

  /**
   * Connects plain TCP through super, reusing its bind address, timeout, DNS and failedHost
   * handling, then wraps that socket in TLS.
   */
  class SslSocketImpl extends TcpSocketImpl {
    protected SSLContext sslContext;
    protected boolean checkValidSSL;
    protected Socket rawSocket;

    public SslSocketImpl(WebmetricsHttpClient httpClient) {
      sslContext = httpClient.getSSLContext();
      checkValidSSL = httpClient.getCheckValidSSL();
    }

    @Override
    public void connect(String host, int port) {
      // When this fails, reThrowException has already thrown, so the TLS wrap below is never
      // reached.
      super.connect(host, port);

      rawSocket = socket;

      try {
        // autoClose true makes closing the SSL socket close rawSocket too; the handshake runs on
        // first I/O, so its errors come out of send or readLine as NetworkException.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(rawSocket, host, port, true);
        // The host name is checked only where the client checks certificates, as its own requests do.
        if (checkValidSSL) {
          SSLParameters sslParams = sslSocket.getSSLParameters();
          sslParams.setEndpointIdentificationAlgorithm("HTTPS");
          sslSocket.setSSLParameters(sslParams);
        }
        // Replacing socket makes the inherited send, read and close methods use the TLS streams.
        socket = sslSocket;
      } catch (IOException e) {
        reThrowException(e);
      }
    }
  }

  /**
   * Receives time out after 5000 ms by default; the socket is bound lazily by the first send or
   * read when bind was not called.
   */
  class UdpSocketImpl implements UdpSocket {
    private DatagramSocket socket = null;
    private int timeout = 5000;

    public void setTimeout(int timeout) {
      this.timeout = timeout;

      if (socket != null) {
        try {
          socket.setSoTimeout(timeout);
        } catch (SocketException e) {
          throw new NetworkException(e.getMessage());
        }
      }
    }

    public void bind() {
      bind(0);
    }

    /**
     * Rebinding closes the previous socket; with no test bind address it listens on every IPv4
     * interface, and port 0 picks an ephemeral port.
     */
    public void bind(int localPort) {
      try {
        if (socket != null) {
          socket.close();
        }

	InetSocketAddress localAddress = null;
	if (AgentSettings.getTestNetworkBindAddress() != null) {
	  localAddress = new InetSocketAddress(AgentSettings.getTestNetworkBindAddress(), localPort);
	} else {
	  localAddress = new InetSocketAddress("0.0.0.0", localPort);
	}
        
        socket = new DatagramSocket(localAddress);
        socket.setSoTimeout(timeout);
      } catch (SocketException e) {
        throw new NetworkException(e.getMessage());
      }
    }

    public void send(String remoteAddress, int remotePort, String data) {
      // String.getBytes() here uses the platform default charset, unlike the TCP send, which
      // always uses UTF-8.
      send(remoteAddress, remotePort, data.getBytes());
    }

    public void send(String remoteAddress, int remotePort, Bytes data) {
      send(remoteAddress, remotePort, data.toByteArray());
    }

    public void send(String remoteAddress, int remotePort, byte[] data) {
      testContext.failedHost = null;
      try {
        if (socket == null) {
          bind(); // Must enable before sending
        }

        // The remote host is resolved by InetSocketAddress directly, not through the dns module.
        DatagramPacket packet = new DatagramPacket(data, data.length, new InetSocketAddress(remoteAddress, remotePort));
        socket.send(packet);

      } catch (IOException e) {
        testContext.failedHost = remoteAddress;
        throw new NetworkException(e.getMessage());
      }
    }

    public Packet readPacket() {
      return readPacket(1024);
    }

    /**
     * Blocks up to the timeout; a timeout is an IOException and so becomes a NetworkException, and
     * a datagram longer than length is cut to fit.
     */
    public Packet readPacket(int length) {
      if (socket == null) {
        bind(); // Must enable before reading
      }

      byte[] bytes = new byte[length];
      DatagramPacket packet = new DatagramPacket(bytes, bytes.length);

      try {
        socket.receive(packet);

      } catch (IOException e) {
        throw new NetworkException(e.getMessage());
      }

      // Counts only the bytes received, not the buffer size.
      TransactionUtils.addBytes(control, packet.getLength());

      return new Packet(packet);
    }

    public void close() {
      if (socket != null) {
        socket.close();
        socket = null;
      }
    }

    class Packet implements UdpSocket.Packet {
      private DatagramPacket packet;

      public Packet(DatagramPacket packet) {
        this.packet = packet;
      }

      public String remoteAddress() {
        // getHostName may do a reverse DNS lookup of the sender's address.
        return packet.getAddress().getHostName();
      }

      public int remotePort() {
        return packet.getPort();
      }

      public Bytes data() {
        // Passes the whole receive buffer together with the received length.
        return new BytesImpl(packet.getData(), packet.getLength());
      }
    }
  }
}
