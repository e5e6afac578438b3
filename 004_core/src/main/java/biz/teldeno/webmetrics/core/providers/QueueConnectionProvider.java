/*
 * Opens one MQConnection with the configured host, user and password when constructed and returns
 * that connection from every get call. As in MQConnectionProvider, only the host text before the
 * first semicolon is kept. Any failure is logged, leaving get to return null.
 */
package biz.teldeno.webmetrics.core.providers;

import biz.teldeno.webmetrics.core.queue.QueueServerConnection;
import biz.teldeno.webmetrics.core.queue.rabbitmq.MQConnection;
import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

@Singleton
public class QueueConnectionProvider implements Provider<QueueServerConnection> {

    private static final Log LOG = new Log();
    private QueueServerConnection queueService = null;

    @Inject
    public QueueConnectionProvider(@Named("queue.host") String queueHost, @Named("queue.user") String queueUsername, @Named("queue.password") String queuePassword) {
        try {
            int index = queueHost.indexOf(';');

            if (index != -1) {
                queueHost = queueHost.substring(0, index);
            }

            // The empty string and false are fixed for every connection this provider opens; only
            // host and credentials vary.
            this.queueService = new MQConnection(queueHost, "", queueUsername, queuePassword, false);
        } catch (Exception ex) {
            LOG.severe("Unable to access queue host: " + queueHost, ex);
        }
    }

    public QueueServerConnection get() {
        return queueService;
    }
}
