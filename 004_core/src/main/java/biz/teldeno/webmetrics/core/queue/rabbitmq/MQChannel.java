/*
 * Wraps one RabbitMQ Channel together with the MQConnection that opened it, and serves queue
 * lookup, creation, purge and delete on that channel. Each queue name first gets the connection's
 * prefix through getModifiedName, so callers pass bare names. The get methods pass create=false
 * and the create methods pass create=true, with durable defaulting to true.
 */
package biz.teldeno.webmetrics.core.queue.rabbitmq;

import biz.teldeno.webmetrics.core.queue.MessageQueue;
import biz.teldeno.webmetrics.core.queue.QueueServerChannel;
import biz.teldeno.webmetrics.core.util.Log;

import com.rabbitmq.client.Channel;

public class MQChannel implements QueueServerChannel {
	private static final Log LOG = new Log();

	private Channel channel;

	private MQConnection mqConnection;

	public MQChannel(MQConnection connection, Channel channel) {
		this.mqConnection = connection;
		this.channel = channel;
	}
	@Override
	public Channel getChannel() {
		return channel;
	}
	public MQConnection getConnection() {
		return mqConnection;
	}

	protected MessageQueue getQueue(String name, boolean create, boolean durable) throws Exception {
		// Unlike MQConnection.getQueue, only the prefix is added here and no exchange part.
		return new MQMessageQueue(this, getModifiedName(name), create, durable);
	}

	@Override
	public MessageQueue getQueue(String name) throws Exception {
		return getQueue(name, false, true);
	}
	@Override
	public MessageQueue getQueue(String name, boolean durable) throws Exception {
		return getQueue(name, false, durable);
	}
	@Override
	public MessageQueue createQueue(String name) throws Exception {
		return getQueue(name, true, true);
	}
	@Override
	public MessageQueue createQueue(String name, boolean durable) throws Exception {
		return getQueue(name, true, durable);
	}
	@Override
	public void purge(String queueName) throws Exception {
		channel.queuePurge(getModifiedName(queueName));
	}
	@Override
	public void delete(String queueName) throws Exception {
		channel.queueDelete(getModifiedName(queueName));
	}

	public String getModifiedName(String queueName) {
		return mqConnection.getModifiedName(queueName);
	}
	@Override
	public void close() {
		// Close errors are swallowed and the field is nulled in any case, so a second call does
		// nothing.
		if (channel != null) {
			try {
				channel.close();
			}
			catch(Exception e) {
				//ignore
			}
			finally {
				channel = null;
			}
		}
	}
}
