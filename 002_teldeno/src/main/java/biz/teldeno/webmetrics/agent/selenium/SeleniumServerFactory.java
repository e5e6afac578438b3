/*
 * Lazily creates and caches one SeleniumServerBundle per display number in a static map, under the
 * class lock, so concurrent callers for the same display share one server. Building a bundle
 * configures a server whose port is derived from the display. It then swaps Jetty's default proxy
 * and driver handlers for the Webmetrics ones, starts the server, and strips two Selenium log
 * handlers from the root logger.
 */
package biz.teldeno.webmetrics.agent.selenium;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.openqa.jetty.http.HttpContext;
import org.openqa.jetty.http.HttpHandler;
import org.openqa.jetty.jetty.Server;
import org.openqa.selenium.remote.server.DefaultDriverSessions;
import org.openqa.selenium.server.ProxyHandler;
import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.SeleniumDriverResourceHandler;
import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.log.PerSessionLogHandler;
import org.openqa.selenium.server.log.ShortTermMemoryHandler;

/**
 * Responsibility for startup and shutdown of Selenium Servers
 *
 */
public class SeleniumServerFactory {
	/**
	 * Display number to bundle; read and written only inside the synchronized getBundle.
	 */
	private static final Map<Integer, SeleniumServerBundle> bundles = new HashMap<Integer, SeleniumServerBundle>();

	public static synchronized SeleniumServerBundle getBundle(int display) {
		SeleniumServerBundle bundle = bundles.get(display);
		
		if (null == bundle) {
			try {
				// One port per display, e.g. display 0 gets 4445 and display 3 gets 4448, so
				// servers on different displays do not collide.
				int seleniumPort = 4445 + display;
								
				final WebmetricsProxyHandler proxyHandler = new WebmetricsProxyHandler();
				RemoteControlConfiguration config = new RemoteControlConfiguration();
				
				config.setPort(seleniumPort);
				config.setTrustAllSSLCertificates(true);
				config.setAvoidProxy(false);
				config.setTimeoutInSeconds(135);
				
				// Overriding makeProxyHandler makes the server use the prebuilt Webmetrics proxy
				// handler instead of creating its own.
				SeleniumServer seleniumServer = new SeleniumServer(config) {
					protected ProxyHandler makeProxyHandler(RemoteControlConfiguration configuration) {
						return proxyHandler;
					}
				};
				
				WebmetricsDriverHandler driverHandler = new WebmetricsDriverHandler(seleniumServer, new DefaultDriverSessions());

				// wrapping the seleniumServer's ProxyHandler so we can call adjustListenerBuffers
				Server jettyServer = seleniumServer.getServer();
				// Remove the default proxy handler from context "/"
				HttpContext root = jettyServer.getContext("/");
				// Any stock ProxyHandler is taken off the root context so that, once the
				// Webmetrics handler is added below, only it serves "/".
				for (HttpHandler h : root.getHandlers()) {
					if (h instanceof ProxyHandler) {
						root.removeHandler(h);
					}
				}
				{
					HttpContext ssCtx = jettyServer.getContext("/selenium-server/");
					for (HttpHandler h : ssCtx.getHandlers()) {
						if (h instanceof SeleniumDriverResourceHandler) {
							ssCtx.removeHandler(h);
						}
					}
					// Replacing the stock driver handler on "/selenium-server/" routes commands
					// through WebmetricsDriverHandler, whose callback sees each "cmd" parameter.
					ssCtx.addHandler(driverHandler);
				}
				
				// The Jetty server is set on the handler before adjustListenerBuffers is called on
				// it, and all handler swaps finish before start().
				proxyHandler.setJettyServer(jettyServer);
				proxyHandler.adjustListenerBuffers();
				root.addHandler(proxyHandler);

				seleniumServer.start();
				
				boolean firebug = false;
						
				bundle = new SeleniumServerBundle(seleniumServer, proxyHandler, driverHandler, seleniumPort, display, firebug);
				
				// Runs after start() so that log handlers attached during startup are removed too.
				cleanUpLogging();

				// Cached only after full success; on any exception nothing is cached and the cause
				// is rethrown wrapped, so a later call for that display tries again from scratch.
				bundles.put(display, bundle);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		return bundle;
	}
	
	/**
	 * Removes only PerSessionLogHandler and ShortTermMemoryHandler instances from the root logger;
	 * other handlers stay attached.
	 */
	private static void cleanUpLogging() {
		final Logger logger = Logger.getLogger("");
		for (Handler handler : logger.getHandlers()) {
			if (handler instanceof PerSessionLogHandler
					|| handler instanceof ShortTermMemoryHandler) {
				logger.removeHandler(handler);
			}
		}
	}
}
