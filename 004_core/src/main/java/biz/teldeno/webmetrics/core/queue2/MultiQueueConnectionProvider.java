/*
 * Guice provider that builds a single MultiQueueConnection from the named queue settings when the
 * singleton is created, with no env and SSL off. If building it or setting the prefix fails, the
 * error is logged and get() returns null.
 */
package biz.teldeno.webmetrics.core.queue2;

import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

@Singleton
public class MultiQueueConnectionProvider implements Provider<MultiQueueConnection> {
	private static final Log LOG = new Log();
    private MultiQueueConnection queueService = null;

	@Inject
    public MultiQueueConnectionProvider(@Named("queue.host")
			String queueHost,
			@Named("queue.prefix")
			String prefix,
			@Named("queue.user")
			String user,
			@Named("queue.password")
			String password) {
		try {
			this.queueService = new MultiQueueConnection(queueHost, null, user, password, false);
			this.queueService.setQueuePrefix(prefix);
		} catch (Exception e) {
			LOG.severe("Unable to access queue host: " + queueHost, e);
		}
	}

	public MultiQueueConnection get() {
		return this.queueService;
	}
	
}
