/*
 * Lazily creates one BrowserMobHessianProxyFactory and returns that same factory from every get
 * call.
 */
package biz.teldeno.webmetrics.core.hessian;

import com.caucho.hessian.client.HessianProxyFactory;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class HessianProxyFactoryProvider implements Provider<HessianProxyFactory> {

    private BrowserMobHessianProxyFactory factory;

    public HessianProxyFactory get() {
        if (factory == null) {
            // The factory's default adjustment raises the 20000 read timeout to READ_TIMEOUT_MS;
            // the 15000 connect timeout is kept.
            factory = new BrowserMobHessianProxyFactory(20000, 15000);
        }
        return factory;
    }
}
