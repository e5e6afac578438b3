/*
 * Builds a Hessian client proxy factory with fixed settings: read and connect timeouts, unchunked
 * posts, and Hessian 2 for both requests and replies. The three shorter constructors all lead into
 * the three-argument one. By default, that constructor raises any read timeout below
 * READ_TIMEOUT_MS to that floor before applying it.
 */
package biz.teldeno.webmetrics.core.hessian;

import biz.teldeno.webmetrics.core.util.Log;

import com.caucho.hessian.client.HessianProxyFactory;

public class BrowserMobHessianProxyFactory extends HessianProxyFactory {

    private static final Log LOG = new Log();

    /**
     * The field is public, static and not final, so changing it alters the floor for every later
     * construction that adjusts timeouts; 300000 ms is five minutes.
     */
    public static long READ_TIMEOUT_MS  = 300000;

    public BrowserMobHessianProxyFactory(long readTimeout, long connectionTimeout) {
        this(readTimeout, connectionTimeout, true);
    }

    public BrowserMobHessianProxyFactory(long readTimeout, long connectionTimeout, boolean adjustTimeoutsIfNeccessary) {
        LOG.info("Incoming readTimeout: %d.", readTimeout);
        // For example, a readTimeout of 20000 with adjustment on becomes 300000, while 400000 is
        // kept; the connection timeout is never adjusted.
        if (adjustTimeoutsIfNeccessary && readTimeout < READ_TIMEOUT_MS) {
            readTimeout = READ_TIMEOUT_MS;
        }
        LOG.info("Adjusted readTimeout: %d.", readTimeout);
        setReadTimeout(readTimeout);
        setConnectTimeout(connectionTimeout);
        setChunkedPost(false);
        setHessian2Request(true);
        setHessian2Reply(true);
    }

    public BrowserMobHessianProxyFactory(long readTimeout) {
        this(readTimeout,readTimeout);
    }

    public BrowserMobHessianProxyFactory(long readTimeout, boolean adjustTimeoutsIfNeccessary) {
        this(readTimeout,readTimeout, adjustTimeoutsIfNeccessary);
    }
}
