package biz.teldeno.webmetrics.core.api;

import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * An embedded Jetty on 127.0.0.1 for the tests: the given filters in front of a Guice
 * (Sitebricks) application or of Jetty's 404 servlet.
 */
public class JettyTestServer implements Closeable {

    /**
     * Port 0 lets the system choose a free port. start() reads the chosen port back.
     */
    private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    private final ServletContextHandler context = new ServletContextHandler();

    public JettyTestServer filter(Filter filter) {
        // Only plain requests pass through the filters, not forwards, includes or error
        // dispatches. Every filter must be added before start().
        context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        return this;
    }

    /**
     * The injector must already have the Sitebricks module installed. Only its GuiceFilter is
     * added here.
     */
    public JettyTestServer guice(Injector injector) {
        return filter(injector.getInstance(GuiceFilter.class));
    }

    /** Starts the server and gives its root URL, without a trailing slash. */
    public String start() throws Exception {
        server.setHandler(context);
        server.start();
        // The constructor makes exactly one connector, so index 0 is the one listening.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.stop();
        } catch (Exception e) {
            // Wrapped because stop() throws a checked Exception that close() cannot declare as is.
            throw new IllegalStateException(e);
        }
    }
}
