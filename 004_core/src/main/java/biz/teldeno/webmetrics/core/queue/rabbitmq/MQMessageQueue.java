package biz.teldeno.webmetrics.core.queue.rabbitmq;

import biz.teldeno.webmetrics.core.queue.Message;
import biz.teldeno.webmetrics.core.queue.MessageQueue;
import biz.teldeno.webmetrics.core.util.Log;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import java.util.Date;
import java.util.HashMap;

/**
 * A message queue class that is backed by a RabbitMQ channel.
 *
 */
public class MQMessageQueue implements MessageQueue {

    private static final Log LOG = new Log();

    /** The last message we received. */
    private Message lastMessage = null;

    /** The short name of this queue. */
    private String name = null;

    /** The exchange name, if any. */
    private String exchange = "";

    /** The channel we use to transmit messages. */
    private MQChannel channel;
    /**
     * True only when the channel came from a connection passed to the constructor; close() shuts
     * the channel down only in that case, so a shared channel stays open for its other users.
     */
    private boolean ownsChannel = false;

    /** True if we automatically acknowledge all messages. 
     * Note: Do NOT set this to true unless you really know what you're doing,
     * because it'll wipe out messages on the queue if something subsequently goes
     * wrong and the queue's connection goes away before ack is called on a 
     * bunch of messages.
     */
    private boolean autoAck = false;
    
    private boolean logMessages = true;

    /** Maps a message's GUID to the acknowledgement info for it. */
    private HashMap<String, Ack> ackMap = new HashMap<String, Ack>();

    private static final int MAX_GET_PUT_RETRIES = 1;

    /**
     * Splits "exchange:queue" at the first colon only, so "ex:a:b" gives exchange "ex" and queue
     * "a:b". A name that starts with a colon has indexOf 0, fails the > 0 test and is kept whole
     * as the queue name.
     */
    private void init(MQChannel channel, String name, boolean create, boolean durable) throws Exception {

        this.channel = channel;

        if (name.indexOf(":") > 0) {
        	String[] exchange_name = name.split(":", 2);
        	this.exchange = exchange_name[0];
        	this.name = exchange_name[1];
        } else {
        	 this.name = name;
        }
        Channel ch = getRabbitChannel();
        if (ch == null)
        	throw new Exception("Rabbit channel not available.");
        // Any failure while declaring or binding closes the queue (and an owned channel) before
        // rethrowing, so a half-built queue never keeps a channel open.
        try {
	        if (create) {
	        	// Non-durable queues and exchanges are declared auto-delete, so the broker drops
	        	// them once their last consumer goes away.
	        	boolean autoDelete = false;
	        	if (!durable) {
	        		autoDelete = true;
	        	}
	            ch.queueDeclare(this.name, durable, false, autoDelete, null);
	            if (this.exchange != null && !"".equals(this.exchange)) {
	            	ch.exchangeDeclare(this.exchange, "direct", durable, autoDelete, null);
	            }
	        } else {
	            // With create false, the queue and exchange must already exist; the passive
	            // declare throws instead of creating them.
	            ch.queueDeclarePassive(this.name);
	            if (this.exchange != null && !"".equals(this.exchange)) {
	            	ch.exchangeDeclarePassive(this.exchange);
	            }
	        }
	        if (this.exchange != null && !"".equals(this.exchange)) {
	        	// Binds with the queue name as the routing key, matching putMessage, which
	        	// publishes to this exchange with the queue name as key.
	        	ch.queueBind(this.name, this.exchange, this.name);
	        }
        } catch (Exception e) {
        	close();
        	throw e;
        }
    }
    
    /**
     * This constructor takes a fresh channel from the connection and owns it; the channel
     * constructor below shares the caller's channel and never closes it.
     */
    public MQMessageQueue(MQConnection connection, String name, boolean create, boolean durable) throws Exception {
    	this.ownsChannel = true;
    	init(connection.getChannel(), name, create, durable);
    }
    
    public MQMessageQueue(MQChannel channel, String name, boolean create, boolean durable) throws Exception {
    	init(channel, name, create, durable);
    }

    public void setLogMessages(boolean logMessages)
    {
    	this.logMessages = logMessages;
    }
    /**
     * Get the name of this message queue.
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Get the channel this queue is on
     */
    public MQChannel getChannel() throws Exception {
    	return channel;
    }

    /**
     * Get the count of items in the queue.
     */
    @Override
    public int getSize() throws Exception {
        // Returns -1 when no channel is available or the passive declare gives no result; any
        // exception closes the queue and is rethrown.
        int qsize = -1;
        try {
	        AMQP.Queue.DeclareOk ok = null;
	        Channel ch = getRabbitChannel();
	        if (ch != null) {
	            ok = ch.queueDeclarePassive(name);
	            if (ok != null) {
	                qsize = ok.getMessageCount();
	            } else {
	                String msg = "Unable to get queue size for: " + name;
	                LOG.severe(msg);
	            }
	        }
        } catch (Exception e) {
        	close();
        	throw e;
        }
        return qsize;
    }

    /**
     * Put a {@link Message} onto the queue.
     */
    @Override
    public boolean putMessage(Message msg) throws Exception {
        boolean ret = false;
        try {
	        // Set the GUID as the messageId and the timestamp.
	        AMQP.BasicProperties messageProperties = channel.getConnection().getMessageProperties();
	        AMQP.BasicProperties.Builder builder = messageProperties.builder();
	        builder.messageId(msg.getGuid());
	        builder.timestamp(new Date(msg.getTimestamp()));
	        messageProperties = builder.build();
	
	        Channel ch = getRabbitChannel();
	        if (ch == null) {
	        	LOG.severe("putMessage() No Channel");
	            throw new NullPointerException("No Channel Available");
	        } else {
	            // With an empty exchange this publishes to the default exchange, which routes by
	            // the queue name.
	            ch.basicPublish(exchange, name, messageProperties, msg.getBody().getBytes());
	            ret = true;
	            if (this.logMessages) {
	                LOG.info(ch.getConnection().getAddress().getHostName() + ": Put message into queue " + exchange
	                		+ ":" + name + ": " + msg);
	            }
	        }
        } catch (Exception e) {
        	close();
        	throw e;
        }
        return ret;
    }

    /**
     * Put a simple string into the queue.
     */
    @Override
    public boolean put(String body) throws Exception {
        return putMessage(new Message(body));
    }

    /**
     * Get a simple string from the queue.
     */
    @Override
    public String get() throws Exception {
        Message msg = getMessage();
        return (msg == null) ? null : msg.getBody();
    }

    /**
     * Get a message from the queue.
     */
    @Override
    public Message getMessage() throws Exception {
        Message msg = null;
        String body = null;
        GetResponse gr = null;
        Envelope env = null;
        AMQP.BasicProperties bp = null;

        Channel ch = getRabbitChannel();
        if (ch != null) {
	        try {
	            // With autoAck false the broker holds the message as unacked until ack(msg) is
	            // called on this same channel.
	            gr = ch.basicGet(this.name, this.autoAck);
	            if (gr != null) {
	                body = new String(gr.getBody());
	                env = gr.getEnvelope();
	                    bp = gr.getProps();
	                    long timestamp = 0;
	                    // A message published without a timestamp gets 0 here instead of a null
	                    // dereference.
	                    if (bp.getTimestamp() != null) {
	                        timestamp = bp.getTimestamp().getTime();
	                    }
	                    msg = new Message(this, bp.getMessageId(), new String(gr.getBody()), timestamp);
	
	                    // Map this message's GUID to the specific ack tag. We do this here rather than
	                    // in the constructor because here is the only place the envelope is available.
	                    if (!this.autoAck) {
	                        // Unacked deliveries stay in ackMap keyed by GUID until acked, so the
	                        // map grows with every message that is never acked.
	                        Ack ack = new Ack();
	                        ack.tag = env.getDeliveryTag();
	                        ackMap.put(msg.getGuid(), ack);
	                }
	
	                // We need to note the last one we got, so 'ack' will ack this one if no arg.
	                lastMessage = msg;
	            }
	            if ((body != null) && (this.logMessages)) {
	                LOG.info(ch.getConnection().getAddress().getHostName() + ": Got message from queue: " + exchange
	                		+ ":" + name + ": " + body);
	            }
	        } catch (Exception e) {
	        	close();
	        	throw e;
	        }
        } else {
        	LOG.severe("getMessage() No Channel Available");
        	throw new NullPointerException("No Channel Available");
        }

        return msg;
    }

    /**
     * Called to ack the last message we got. If you have more than one thread
     * getting messages from this queue, or you actually want to ack keep around
     * your own messages, this is not usually safe -- you should call ack(msg) on
     * the message you want to ack.
     */
    @Override
    public void ack() throws Exception {
        // Acks whatever getMessage returned last on this instance, whichever thread fetched it.
        ack(lastMessage);
    }

    /**
     * Ack this message. (The message MUST be from this queue, or this will fail).
     */
    @Override
    public void ack(Message msg) throws Exception {
        // The delivery tag is only valid on the channel that delivered it, so the message must
        // have been read through this queue and not yet acked.
        Ack ack = ackMap.get(msg.getGuid());
        Channel ch = getRabbitChannel();
        ch.basicAck(ack.tag, false);
        ackMap.remove(msg.getGuid());
    }

    /**
     * Close this message queue. For now, simply closes the channel, if we
     * aren't sharing the channel.
     */
    @Override
    public void close() {
    	if (channel != null) {
    		try {
    			if (this.ownsChannel) {
            		channel.close();
    			}
    		} catch (Throwable t) {
    			LOG.warn("Error closing channel for queue %s", t, name);
    		} finally {
    			// The channel is cleared even when it is shared or closing fails, so this queue
    			// can no longer be used after close().
    			this.channel = null;
    		}
    	}
    }
    
    @Override
    protected void finalize() throws Throwable {
    	try {
    		close();
    	} catch (Throwable t) {
    	} finally {
    		try {
    			super.finalize();
    		} catch (Throwable t) {
    		}
    	}
    }

    /**
     * Returns the queue name.
     */
    @Override
    public String toString() {
        return name;
    }

    public Channel getRabbitChannel()
    {
        return channel != null ? channel.getChannel() : null;
    }

    /**
     * Holds the delivery tag used to ack one message.
     */
    private class Ack {
        protected long tag = 0;
    }

	@Override
	public String getFullName() {
		return name;
	}
}
