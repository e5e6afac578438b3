/*
 * Creates and caches one Selenium server per display number, each listening on the agent's proxy
 * base port plus the display. Building a bundle configures the server and replaces the default
 * proxy and driver resource handlers in its Jetty contexts with the agent's own. It then starts
 * the server and stores the result, and later calls for the same display return the cached bundle.
 * getBundle is synchronized, so concurrent calls for one display build a single server.
 */
package biz.teldeno.webmetrics.agent.selenium;

import biz.teldeno.webmetrics.agent.config.AgentSettings;

import java.util.HashMap;
import java.util.Map;

import org.openqa.jetty.http.HttpContext;
import org.openqa.jetty.http.HttpHandler;
import org.openqa.jetty.jetty.Server;
import org.openqa.selenium.remote.server.DefaultDriverSessions;
import org.openqa.selenium.server.ProxyHandler;
import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.SeleniumDriverResourceHandler;
import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.browserlaunchers.BrowserLauncherFactory;

public class SeleniumServerFactory
{
	/** 
	 * A map/cache of Selenium servers bundles from display number to bundle instance.
	 */
    private static final Map<Integer, SeleniumServerBundle> bundles =
            new HashMap<Integer, SeleniumServerBundle>();
    
    public static synchronized SeleniumServerBundle getBundle(int display)
    {
        SeleniumServerBundle bundle = bundles.get(display);
        if (bundle == null) {
	    	try
	    	{
	            // With the default base port 4445, display 3 listens on 4448.
	            int seleniumPort = AgentSettings.getProxyBasePort() + display;
	            final WebmetricsProxyHandler proxyHandler = new WebmetricsProxyHandler();
	            final RemoteControlConfiguration config = new RemoteControlConfiguration();
	            config.setPort(seleniumPort);
	            config.setTrustAllSSLCertificates(true);
	            config.setAvoidProxy(false);
	            config.setTimeoutInSeconds(135);
	
	            // Overriding makeProxyHandler makes the server use the agent's proxy handler
	            // instead of building its own.
	            final SeleniumServer seleniumServer = new SeleniumServer(config) {
	                @Override
	                protected ProxyHandler makeProxyHandler(RemoteControlConfiguration configuration) {
	                    return proxyHandler;
	                }
	            };
	
	            SeleniumDriverResourceHandler driverHandler =
	                    new SeleniumDriverResourceHandler(seleniumServer, new BrowserLauncherFactory(new DefaultDriverSessions()));
	
	            // Fix our proxy handler in place of the one installed by SeleniumServer
	            final Server jettyServer = seleniumServer.getServer();
	
	            HttpContext root = jettyServer.getContext("/");
	            // Any ProxyHandler in the root context is removed, so only the agent's handler
	            // added below serves proxied requests there.
	            for (HttpHandler handler : root.getHandlers()) {
	                if (handler instanceof ProxyHandler) {
	                    root.removeHandler(handler);
	                }
	            }
	
	            HttpContext ssCtx = jettyServer.getContext("/selenium-server/");
	            // The driver handler installed by the server is replaced by one built on this
	            // server with a new DefaultDriverSessions.
	            for (HttpHandler handler : ssCtx.getHandlers()) {
	            	if (handler instanceof SeleniumDriverResourceHandler) {
	            		ssCtx.removeHandler(handler);
	            	}
	            }
	
	            ssCtx.addHandler(driverHandler);
	
	            proxyHandler.setJettyServer(jettyServer);
	            proxyHandler.adjustListenerBuffers();
	            root.addHandler(proxyHandler);
	
	            seleniumServer.start();
	            bundle = new SeleniumServerBundle(
	            		seleniumServer,
	            		proxyHandler,
	            		driverHandler,
	            		seleniumPort);
	            // The bundle is cached only after start succeeds. Any failure is rethrown
	            // unchecked and leaves no entry, so the next call for that display tries again.
	            bundles.put(display, bundle);
	    	}
	    	catch (Exception e)
	    	{
	    		throw new RuntimeException(e);
	    	}
        }
        return bundle;
    }
}
