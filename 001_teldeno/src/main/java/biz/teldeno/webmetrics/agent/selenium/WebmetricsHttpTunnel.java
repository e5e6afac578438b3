/*
 * Runs one tunnelled exchange: the listener chooses a plain or TLS connection for the tunnel's
 * streams, and that connection is then handled. IO failures are logged with the thread name and
 * are not rethrown.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.openqa.jetty.http.HttpConnection;
import org.openqa.jetty.http.HttpTunnel;

public class WebmetricsHttpTunnel extends HttpTunnel {
  private static final Log LOG = new Log(WebmetricsHttpTunnel.class);
  HttpConnection httpConnection;

  WebmetricsHttpListener listener;

  WebmetricsHttpTunnel(final HttpConnection httpConnection, final WebmetricsHttpListener listener) {
    this.httpConnection = httpConnection;
    this.listener = listener;
  }

  @Override
  public void handle(InputStream in, OutputStream out) {
    final String threadName = Thread.currentThread().getName();
    try {
      if (LOG.isDebugEnabled())
        LOG.info("%s: HttpTunnel begin", threadName);
      // Runs the created connection's handling before the end line; the begin and end lines appear
      // only when debug logging is enabled.
      listener.createConnection(in, out, httpConnection).handle();

      if (LOG.isDebugEnabled())
        LOG.info("%s: HttpTunnel end", threadName);
    } catch (final IOException e) {
      LOG.warn("%s: HttpTunnel exception", e, threadName);
    }
  }
}
