/*
 * Keeps one cached RabbitMQ connection to a host and hands out channels and queues on it. The
 * constructor prepares a connection factory (host, credentials, virtual host, optional TLS) and
 * persistent message properties tagged with the environment as cluster id. The connection itself
 * opens lazily, when getRabbitChannel finds none open, through reset(), which retries with growing
 * pauses. syncLock guards the cached connection, the factory's lazy creation and socket close.
 * Queue names get a prefix, and optionally an exchange part, both set through setQueuePrefix.
 */
package biz.teldeno.webmetrics.core.queue.rabbitmq;

import biz.teldeno.webmetrics.core.queue.MessageQueue;
import biz.teldeno.webmetrics.core.queue.QueueConsumer;
import biz.teldeno.webmetrics.core.queue.QueueReader;
import biz.teldeno.webmetrics.core.queue.QueueServerConnection;
import biz.teldeno.webmetrics.core.util.Log;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

public class MQConnection implements QueueServerConnection {
	private static final Log LOG = new Log();
	/**
	 * AMQP delivery mode 2 marks messages as persistent, so the broker keeps them on disk for
	 * durable queues.
	 */
	private static final int PERSISTENT_BASIC = 2;

	protected Connection cachedConn;

	/**
	 * Static in milliseconds (10 seconds) and shared by every instance; MQSocket's one-argument
	 * connect uses it.
	 */
	protected static int connectionTimeout = 10 * 1000;
	protected String queueHost;
	protected MQConnectionFactory factory;
	protected AMQP.BasicProperties messageProperties;
	/**
	 * getRabbitChannel holds this lock while calling reset(), which takes it again through close()
	 * and getConnection(); Java intrinsic locks are reentrant, so this does not deadlock.
	 */
	protected final Object syncLock = new Object();
	protected int maxRetries = 3;
	protected String user = "";
	protected String password = "";
	protected String vhost="/";
	private String queuePrefix="";
	protected String exchange="";

	public class MQSocket extends Socket {
		public void connect(SocketAddress endpoint)
				throws IOException {
			// The one-argument connect applies connectionTimeout instead of the plain Socket
			// default of waiting without limit.
			connect(endpoint, connectionTimeout);
		}
	}

	public class MQConnectionFactory extends ConnectionFactory {
		MQSocket socket = new MQSocket();

		public void configure() throws IOException {
			socket.setTcpNoDelay(true);
		}
		public void close() {
			synchronized(syncLock) {
				if (socket != null) {
					try {
						socket.close();
					}
					catch(Throwable t) {

					}
					finally {
						socket = null;
					}
				}
			}
		}
	}

	public MQConnection(String queueHost) throws IOException {
		this(queueHost, "");
	}
	public MQConnection(String queueHost, String env) throws IOException {
		this(queueHost, env, null, null, false);
	}

	public MQConnection(String queueHost, String env, String user, String password, boolean useSSL) throws IOException {
		this.queueHost = queueHost;
		// A null or blank host falls back to "localhost", a blank user or password keeps the ""
		// defaults, and a null env becomes "".
		if (this.queueHost == null || this.queueHost.trim().equals("")) {
			this.queueHost = "localhost";
		}

		if (env == null) {
			env = "";
		}
		if (user != null && !user.trim().equals("")) {
			this.user = user;
		}
		if (password != null && !password.trim().equals("")) {
			this.password = password;
		}

		MQConnectionFactory cf = getConnectionFactory();
		if (cf != null) {
			cf.configure();
			cf.setHost(this.queueHost);
			cf.setUsername(this.user);
			cf.setPassword(this.password);
			cf.setVirtualHost(vhost);

			if (useSSL) {
				try {
					// verify the server certificate against the default trust store
					cf.useSslProtocol(SSLContext.getDefault());
					// The port changes only once SSL setup succeeds; on failure the constructor
					// throws.
					cf.setPort(5671);
				}
				catch(Exception e) {
					LOG.severe("Rabbit SSL Error.", e);
					throw new IOException("Rabbit SSL Error", e);
				}

			}
		}
		else {
			LOG.severe("No ConnectionFactory");
		}

		// Built once; getMessageProperties hands callers a clone of this when cloning works.
		AMQP.BasicProperties.Builder b = new AMQP.BasicProperties.Builder();
		b.deliveryMode(PERSISTENT_BASIC);
		b.clusterId(env);
		messageProperties = b.build();

	}

	public void close() {
		synchronized(syncLock) {
			if (cachedConn != null) {
				try {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Closing Queue Connection", new Exception());
					}

					cachedConn.close();
				}
				catch(Throwable t) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("close()  CONN EXCEPTION: " + t.getMessage());
					}
				}
				finally {
					cachedConn = null;
				}
			}
		}
	}

	@Override
	public void setQueuePrefix(String prefix) {

		// The split happens only when a colon sits past the first character. Example: "audit:prod"
		// gives exchange "audit" and prefix "prod.", while ":x" is not split and becomes prefix
		// ":x.". For "ex:" the prefix part is "", which does not end in ".", so the prefix becomes
		// ".".
		if(prefix != null && prefix.indexOf(":") > 0) {
			String[] exchange_prefix = prefix.trim().split(":", 2);
			this.exchange = exchange_prefix[0];
			prefix = exchange_prefix[1];
		}

		if(prefix == null) {
			this.queuePrefix = "";
		}
		else if(prefix.endsWith(".") == false) {
			this.queuePrefix = prefix + ".";
		}
		else {
			this.queuePrefix = prefix;
		}
	}

	public String getQueuePrefix() {
		return queuePrefix;
	}

	@Override
	protected void finalize() throws Throwable {
		// The cached connection is closed when the object is collected, and super.finalize() runs
		// whether or not close() throws.
		try {
			close();
		}
		catch(Throwable t) {
			try {
				super.finalize();
			}
			catch(Throwable t2) {

			}
			return;
		}
		try {
			super.finalize();
		}
		catch(Throwable t2) {

		}
	}


	protected void reset() throws Exception {
		reset(maxRetries);
	}

	/**
	 * Each attempt closes the current connection, sleeps attempts times 2 seconds (2, 4, then 6
	 * seconds with the default of 3 retries), then calls getConnection(). Interrupts during the
	 * sleep are ignored. Because newConnection() logs connect failures and returns null, a failed
	 * attempt usually just loops. If every attempt yields null, reset returns quietly and
	 * cachedConn stays null. Only an exception that isIgnoreRetryException does not match is kept,
	 * and the last one is rethrown.
	 */
	protected void reset(int maxRetryCount) throws Exception {
		Exception te = null;
		Connection qconn = null;
		int attempts = 0;
		do {
			attempts++;
			te = null;
			close();

			try {
				try {
					Thread.sleep(attempts * 2 * 1000);
				}
				catch(InterruptedException ie) {

				}
				qconn = getConnection();
			}
			catch(Exception e) {
				if (!isIgnoreRetryException(e)) {
					LOG.severe("Error resetting connection [%s]", e, queueHost);
					te = e;
				}
				else if (LOG.isDebugEnabled()){
					LOG.info("Error resetting connection [%s]", queueHost);
				}
			}
		} while((te != null || qconn == null) && attempts < maxRetryCount);
		if (te != null) {
			throw te;
		}
	}

	protected Connection getConnection() {
		Connection conn = null;
		synchronized(syncLock) {
			// With no host, null is returned after logging, and callers go on as if connecting
			// failed.
			if (queueHost != null) {
				conn = getConnectionNoLock();
			}
			else {
				LOG.severe("getConnection() no host");
			}
		}
		return conn;
	}
	protected Connection getConnectionNoLock() {
		// The caller must hold syncLock; an open cached connection is reused, otherwise a new one
		// is opened and cached, possibly as null.
		if ((cachedConn == null || !cachedConn.isOpen())
				&& (cachedConn == null || !cachedConn.isOpen())) {
			cachedConn = newConnection();
		}
		return cachedConn;
	}
	/**
	 * The listed network, auth, IO and timeout failures are logged and give null; any other
	 * exception propagates to the caller.
	 */
	protected Connection newConnection() {
		Connection conn = null;
		ConnectionFactory cf = getConnectionFactory();
		if (cf != null) {
			try {
				conn = cf.newConnection();
				LOG.info("Connected to %s", queueHost);
			}
			catch(UnknownHostException ce) {
				LOG.severe("getConnection() Unknown host exception [%s]", ce.getMessage());
			}
			catch(NoRouteToHostException e) {
				LOG.severe("getConnection() No route to host exception [%s]", e.getMessage());
			}
			catch(java.net.ConnectException ce) {
				LOG.severe("getConnection() Connect exception [%s] host %s", ce.getMessage(), queueHost);
			}
			catch(com.rabbitmq.client.PossibleAuthenticationFailureException ae) {
				LOG.severe("getConnection() Connect exception [%s] host %s", ae.getMessage(), queueHost);
			}
			catch(java.io.IOException ioe) {
				LOG.severe("getConnection() Connect exception [ioexception] host %s", queueHost);
			}
			catch(java.util.concurrent.TimeoutException te) {
				LOG.severe("getConnection() Connect exception [timeoutexception] host %s", queueHost);
			}
		}
		else {
			LOG.severe("getConnection() No Factory");
		}
		return conn;
	}

	public MQChannel getChannel() throws Exception {
		MQChannel channel = null;
		synchronized(syncLock) {
			channel = new MQChannel(this, getRabbitChannel());
		}
		return channel;
	}
	public Channel getRabbitChannel() throws Exception {
		Channel ch = null;
		Exception te = null;
		int attempts = 0;
		synchronized(syncLock) {
			// Loops until a channel is created, at most maxRetries rounds; each failing round calls
			// reset(), which may sleep up to 12 seconds.
			do {
				attempts++;
				te = null;
				try {
					if (cachedConn == null || !cachedConn.isOpen()) {
						reset();
					}
					if (cachedConn != null) {
						ch = cachedConn.createChannel();
					}
				}
				catch(Exception e) {
					LOG.severe("Error getting channel", e);
					te = e;
					// A second reset() here can throw in turn, and that exception leaves the loop
					// and the method at once.
					reset();
				}
			} while ((te != null || cachedConn == null || ch == null) && attempts < maxRetries);
			// After the loop, a missing channel rethrows the last error if there is one, else an
			// IOException naming the host.
			if (ch == null) {
				if (te != null) {
					throw te;
				}
				throw new IOException("No channel for host " + queueHost);
			}
		}
		return ch;
	}

	public AMQP.BasicProperties getMessageProperties() {
		AMQP.BasicProperties mp;
		try {
			// Falls back to the shared instance itself if cloning throws.
			mp = (AMQP.BasicProperties)messageProperties.clone();
		}
		catch(Exception e) {
			mp = messageProperties;
		}
		return mp;
	}

	public String getModifiedName(String name) {
		// Example: prefix "prod." and name "events" give "prod.events"; with no prefix set, the
		// name is unchanged.
		return queuePrefix + name;
	}

	public String getModifiedNameWithExchange(String name) {
		// With exchange "audit", "events" becomes "audit:prod.events"; getQueue on this class uses
		// this form.
		if(exchange != null && !"".equals(exchange))
			return exchange + ":" + getModifiedName(name);
		else
			return getModifiedName(name);
	}

	public void purge(String queueName) throws Exception {
		// Each call opens its own channel and closes it afterwards.
		MQChannel ch = getChannel();
		try {
			if (ch != null) {
				ch.purge(queueName);
			}
			else {
				LOG.warn("purge() [" + queueName + "] No Channel");
			}
		}
		finally {
			ch.close();
		}
	}

	public void delete(String queueName) throws Exception {
		MQChannel ch = getChannel();

		try {
			if (ch != null) {
				ch.delete(queueName);
			}
			else {
				LOG.warn("delete() [" + queueName + "] No Channel");
			}
		}
		finally {
			if (ch != null) {
				ch.close();
			}
		}
	}

	public MQConnectionFactory getConnectionFactory() {
		// The factory is created once under syncLock, with a 30-second heartbeat and automatic
		// connection recovery turned on.
		if (factory == null) {
			synchronized(syncLock) {
				if (factory == null) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("getConnectionFactory()");
					}

					factory = new MQConnectionFactory();
					factory.setRequestedHeartbeat(30);
					factory.setAutomaticRecoveryEnabled(true);

				}
			}
		}
		return factory;
	}

	@Override
	public QueueConsumer createConsumer(QueueReader reader) {
		return new MQQueueConsumer(this, reader);
	}

	@Override
	public String toString() {
		return queueHost;
	}

	@Override
	public MessageQueue getQueue(String name)
			throws Exception {
		return getQueue(name, false, true);
	}

	@Override
	public MessageQueue getQueue(String name, boolean durable)
			throws Exception {
		return getQueue(name, false, durable);
	}

	@Override
	public MessageQueue createQueue(String name)
			throws Exception {
		return getQueue(name, true, true);
	}

	@Override
	public MessageQueue createQueue(String name, boolean durable)
			throws Exception {
		return getQueue(name, true, durable);
	}

	public MessageQueue getQueue(String name, boolean create, boolean durable) throws Exception {
		return new MQMessageQueue(this, getModifiedNameWithExchange(name), create, durable);
	}

	/**
	 * True when the message mentions a closed channel, or when the cause is a
	 * ShutdownSignalException or mentions a clean connection or channel shutdown. reset() does not
	 * rethrow such errors. A null input gives false.
	 */
	public static boolean isIgnoreRetryException(Exception e) {
		boolean ret = false;
		if (e != null) {
			if (e.getMessage() != null && e.getMessage().contains("Attempt to use closed channel")) {
				ret = true;
			}
            else {
                final Throwable cause = e.getCause();
                if ((cause != null) && (cause.getMessage() != null) && cause.getMessage().contains("clean connection shutdown")) {
                    ret = true;
                }
                else if ((cause != null) && (cause instanceof com.rabbitmq.client.ShutdownSignalException ||
						(cause.getMessage() != null && cause.getMessage().contains("clean channel shutdown")))) {
                	ret = true;
				}
			}
    	}

		return ret;
	}
}
