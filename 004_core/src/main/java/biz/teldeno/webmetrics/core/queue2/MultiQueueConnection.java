/*
 * Spreads queue traffic over several RabbitMQ hosts given as one comma-separated list, with one
 * background connection per host. Readers and writers made here share that connection list and
 * walk it in host order.
 */
package biz.teldeno.webmetrics.core.queue2;

import biz.teldeno.webmetrics.core.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class MultiQueueConnection implements QueueConnection {
    private static final Log LOG = new Log();

    protected ArrayList<String> hosts = new ArrayList<String>();
    protected ArrayList<MQBackgroundConnection> connections;

	public MultiQueueConnection(String queueHosts) {
		this(queueHosts, null, null, null, false);
	}
	
	public MultiQueueConnection(String queueHosts, String env, String user, String password, boolean useSSL) {
		// Each entry is trimmed, so "a, b" gives the hosts "a" and "b".
		for (String host : queueHosts.split(",")) {
			hosts.add(host.trim());
		}
		connections = new ArrayList<MQBackgroundConnection>();
		for (String host : hosts) {
			try {
				MQBackgroundConnection conn = new MQBackgroundConnection(host, env, user, password, useSSL);
				connections.add(conn);
			} catch (IOException io) {
				// A host that fails to initialise is logged and left out, so connections can be
				// shorter than hosts.
				LOG.severe("Unable to initialize background connector to queue host: %s", io, host);
			}
		}
	}

    protected ArrayList<MQBackgroundConnection> getConnections() {
		return connections;
	}
	
	public void setQueuePrefix(String prefix) {
    	for (MQBackgroundConnection connection : connections) {
    		connection.setQueuePrefix(prefix);
    	}
	}
	
	public QueueReader newReader() {
		return new MultiQueueReader(this);
	}
	
	/**
	 * Each writer starts its own sending thread.
	 */
	public QueueWriter newWriter() {
		return new MultiQueueWriter(this);
	}
}
