/*
 * Opens one MQConnection to the configured queue host when constructed and hands that same
 * connection to every get call. Only the part of the host string before the first semicolon is
 * used. If opening fails, the error is logged and get returns null.
 */
package biz.teldeno.webmetrics.core.providers;

import biz.teldeno.webmetrics.core.queue.QueueServerConnection;
import biz.teldeno.webmetrics.core.queue.rabbitmq.MQConnection;
import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

/**
 * The Message Queueing Connection provider
 *  - Handles Initialization and setup for a new MQ connection
 */
@Deprecated
@Singleton
public class MQConnectionProvider implements Provider<QueueServerConnection> {

    private static final Log LOG = new Log();
    private QueueServerConnection queueService = null;

    @Inject
    public MQConnectionProvider(@Named("queue.host") String queueHost, @Named("queue.prefix") String prefix) {
        try {
            int index = queueHost.indexOf(';');

            // For example, "hostA;hostB" becomes "hostA"; with no semicolon the value is used
            // whole.
            if (index != -1) {
                queueHost = queueHost.substring(0, index);
            }

            this.queueService = new MQConnection(queueHost);

            // A null or empty prefix leaves the connection's own prefix untouched.
            if (prefix != null && prefix.length() > 0) {
                this.queueService.setQueuePrefix(prefix);
            }
        } catch (Exception ex) {
            LOG.severe("Unable to access queue host: " + queueHost, ex);
        }
    }

    public QueueServerConnection get() {
        return queueService;
    }
}
