/*
 * Holds producer settings injected from named properties and builds a new MultiQProducer from them
 * on each get call. Although the provider is a singleton, every caller receives its own producer
 * instance. If construction fails, the error is logged together with the settings, excluding the
 * password, and get returns null.
 */
package biz.teldeno.webmetrics.core.providers;

import biz.teldeno.webmetrics.core.queue.MultiQProducer;
import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

@Singleton
public class MultiQProducerProvider implements Provider<MultiQProducer> {

    /**
     * These fields are protected, so a subclass can read or change them before get builds a
     * producer.
     */
    protected int timeout;
    protected String userName;
    protected String password;
    protected  String virtualHost;
    protected String hosts;
    protected String name;
    protected String prefix;

    private static final Log LOG = new Log();

    @Inject
    public MultiQProducerProvider(@Named("queue.producer.timeout") int timeout,
                                  @Named("queue.producer.username") String userName,
                                  @Named("queue.producer.password") String password,
                                  @Named("queue.producer.virtualHost") String virtualHost,
                                  @Named("queue.producer.hosts") String hosts,
                                  @Named("queue.producer.name") String name,
                                  @Named("queue.prefix") String prefix) {
        this.timeout = timeout;
        this.userName = userName;
        this.password = password;
        this.virtualHost = virtualHost;
        this.hosts = hosts;
        this.name = name;
        this.prefix = prefix;
    }

    public MultiQProducer get() {
        try{

            // The argument order differs from this provider's constructor: prefix comes second
            // here, ahead of userName.
            return new MultiQProducer(timeout, prefix, userName, password, virtualHost, hosts, name);

        } catch (Exception ex) {
            // The exception is passed ahead of the array of settings, and timeout is converted to
            // a string to sit in the same array as the other values.
            LOG.severe("Unable to instantiate MultiQProducer: %s, %s, %s, %s, %s, %s, %s",
                                                ex, new Object[]{ timeout+"", prefix, userName,
                                                        virtualHost, hosts, name,  });
            return null;
        }
    }

}
